/*
 * Queues the contact sync calls: paged fetches of own and shared contacts, single and batch add,
 * update, delete, unmerge, photo upload and photo URL refresh, suggestions and external
 * principals. Each public method builds one request and adds it to the queue from
 * CBUtil.getRequestQueue(). Contact writes serialize their beans with a Gson that disables HTML
 * escaping and applies CBUtil.ContactExclusionStrategy. Several success listeners also write to
 * local storage through CBData or CBDataManager, before or after calling back, so the local
 * contact store changes as replies arrive. The paged fetches, photo upload and batch add get a
 * 50-second timeout with one retry.
 */
package com.fenratix.circleback.request;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBContactImageBean;
import com.fenratix.circleback.bean.CBExternalPrincipalBean;
import com.fenratix.circleback.bean.CBGetContactImagesBean;
import com.fenratix.circleback.bean.CBSuggestionsBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactDeleteBean;
import com.fenratix.circleback.bean.contact.CBContactResponseBean;
import com.fenratix.circleback.bean.contact.CBGetContactsBean;
import com.fenratix.circleback.bean.contact.ContactListResponseBean;
import com.fenratix.circleback.bean.contact.ContactListUploadBean;
import com.fenratix.circleback.bean.contact.ContactUploadBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonStringRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedJsonObjRequest;
import com.fenratix.circleback.request.volley.CBImageUploadRequest;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class CBContactsRequests {


    // get a page of contacts changed since the given ticks
    public static void getContacts(int page, long changesAfterTicks,
                                   Response.Listener<CBGetContactsBean> listener,
                                   Response.ErrorListener errorListener) {

        // changesAfterTicks is sent as the changesAsOfTicks query value; page and ticks are plain
        // decimal text, so no encoding is needed.
        CBAuthorizedGsonRequest<CBGetContactsBean> getContacts = new CBAuthorizedGsonRequest<>(Request.Method.GET,
                "https://mobilebackend-api.example/contacts?page=" + page + "&changesAsOfTicks=" + changesAfterTicks,
                CBGetContactsBean.class,
                listener,
                errorListener);
        // With DefaultRetryPolicy(50000, 1, 1f), the first try times out after 50000 ms. Volley
        // then retries once and grows the timeout by timeout × multiplier, so the retry waits
        // 100000 ms; a second failure goes to errorListener.
        getContacts.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
        CBUtil.getRequestQueue().add(getContacts);

    }

    // get a page of shared contacts
    public static void getSharedContacts(int page,
                                         long changesAsOfTicks,
                                         Response.Listener<CBGetContactsBean> listener,
                                         Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest<CBGetContactsBean> getSharedContacts =
                new CBAuthorizedGsonRequest<>(Request.Method.GET,
                        "https://mobilebackend-api.example/contacts/shared?page=" + page +
                        "&changesAsOfTicks=" + changesAsOfTicks,
                        CBGetContactsBean.class, listener, errorListener);

        // This uses the same policy as getContacts: 50 s, then one retry at 100 s.
        getSharedContacts.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));

        CBUtil.getRequestQueue().add(getSharedContacts);

    }

    // upload a contact image
    public static void uploadImage(File imageFile, String imageType,
                                   Response.Listener<CBContactImageBean> listener,
                                   Response.ErrorListener errorListener) {


        // The contact id is taken from the file's name, so the image must be saved under the
        // contact's id. A file named abc123 goes to contacts/abc123/photo, and any extension in
        // the name would become part of that path.
        String contactId = imageFile.getName();

        CBImageUploadRequest request = new CBImageUploadRequest(
                Request.Method.POST, "https://mobilebackend-api.example/contacts/" + contactId + "/photo" +
                "?imageType=" + imageType, listener, errorListener);

        request.addFile("file", imageFile.getPath());
        // The photo upload uses the same 50 s timeout and single retry as the paged fetches.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
        CBUtil.getRequestQueue().add(request);


    }

    // get contact images from server and update the local photo urls
    public static void getImages(String imageType, final Response.Listener<String> listener, 
                                 final Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest<CBGetContactImagesBean> getImages =
                new CBAuthorizedGsonRequest<>(Request.Method.GET,
                        "https://mobilebackend-api.example/contactimages?fileType=" + imageType,
                        CBGetContactImagesBean.class,
                        new Response.Listener<CBGetContactImagesBean>() {
                            @Override
                            public void onResponse(CBGetContactImagesBean cbGetContactImagesBean) {
                                // The server time is stored first, even when contactImages is null
                                // or an update below throws.
                                CBPreferences.saveLastBusinessCardImagesUpdated(
                                        cbGetContactImagesBean.currentServerTime);

                                // A null image list means nothing is updated, yet the caller still
                                // gets "success".
                                if (cbGetContactImagesBean.contactImages != null) {
                                    for (CBContactImageBean cbContactImageBean :
                                            cbGetContactImagesBean.contactImages) {
                                        CBData.getInstance().updateContactPhotoUrl(cbContactImageBean);
                                    }
                                }

                                // Either caller listener may be null. Errors are still logged in
                                // that case.
                                if (listener != null) listener.onResponse("success");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.d("log.circleback", volleyError.getClass().toString() +
                                        " in get contact image: " + volleyError.toString());
                                if (errorListener != null) errorListener.onErrorResponse(volleyError);
                            }
                        });


        CBUtil.getRequestQueue().add(getImages);

    }

    public static void getSuggestions(Response.Listener<CBSuggestionsBean> listener,
                                      Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest<CBSuggestionsBean> getSuggestions = 
                new CBAuthorizedGsonRequest<>(Request.Method.GET,
                "https://mobilebackend-api.example/suggestions?take=1000", CBSuggestionsBean.class, listener, errorListener);

        CBUtil.getRequestQueue().add(getSuggestions);

    }

    public static void saveSuggestion(String suggestionId,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // saveSuggestion and ignoreSuggestion send the same one-field body and differ only in the
        // endpoint path. A failure while building the body is logged, and the request still goes
        // out.
        JSONObject requestBodyObj = new JSONObject();
        try {
            requestBodyObj.put("suggestionId", suggestionId);
        } catch (Exception exception) {
            Log.d("log.circleback", exception.toString());
        }

        CBAuthorizedJsonObjRequest postSaveSuggestions =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                "https://mobilebackend-api.example/suggestions/save", requestBodyObj, listener, errorListener);

        CBUtil.getRequestQueue().add(postSaveSuggestions);
    }

    public static void ignoreSuggestion(String suggestionId,
                                        Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {

        JSONObject requestBodyObj = new JSONObject();
        try {
            requestBodyObj.put("suggestionId", suggestionId);
        } catch (Exception exception) {
            Log.d("log.circleback", exception.toString());
        }

        CBAuthorizedJsonObjRequest postIgnoreSuggestion =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                "https://mobilebackend-api.example/suggestions/ignore", requestBodyObj, listener, errorListener);

        CBUtil.getRequestQueue().add(postIgnoreSuggestion);
    }

    // update a contact
    public static void updateContact(ContactUploadBean contactUploadBean,
                                     final Response.Listener<Integer> listener,
                                     Response.ErrorListener errorListener) {

        // A profile whose birthDay is 0 is removed before serializing, so none of its fields are
        // sent. This changes the caller's bean: the profile is gone from it after the call
        // returns.
        if (contactUploadBean.contact.profile != null && contactUploadBean.contact.profile.birthDay == 0) {
            contactUploadBean.contact.profile = null;
        }

        // put request
        CBAuthorizedGsonStringRequest<CBContactResponseBean> putUpdateContact =
                new CBAuthorizedGsonStringRequest<>(Request.Method.PUT,
                        "https://mobilebackend-api.example/contacts/" + contactUploadBean.contact.contactId,
                        CBContactResponseBean.class, new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy()).create().toJson(contactUploadBean), new Response.Listener<CBContactResponseBean>() {
                    @Override
                    public void onResponse(CBContactResponseBean cbUpdateResponseBean) {

                        // On success the listener always gets 1, and the parsed response bean is
                        // not used. diagnoseContacts runs only after the caller's handling
                        // returns.
                        listener.onResponse(1);
                        CBDataManager.INSTANCE.diagnoseContacts();
                    }
                }, errorListener);
        CBUtil.getRequestQueue().add(putUpdateContact);
    }

    public static void deleteContacts(List<String> contactIdsToDelete,
                                      final Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {

        CBContactDeleteBean cbContactDeleteBean = new CBContactDeleteBean();
        // The given ids are copied into a fresh CBContactDeleteBean, which is serialized as the
        // DELETE body; the reply is read back as the same bean type.
        cbContactDeleteBean.contactIds.addAll(contactIdsToDelete);

        CBAuthorizedGsonStringRequest<CBContactDeleteBean> deleteContacts = new CBAuthorizedGsonStringRequest<>(
                Request.Method.DELETE, "https://mobilebackend-api.example/contacts/delete", CBContactDeleteBean.class,
                new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new CBUtil
                .ContactExclusionStrategy()).create().toJson(cbContactDeleteBean), new Response.Listener<CBContactDeleteBean>() {
            @Override
            public void onResponse(CBContactDeleteBean response) {
                JSONObject jsonObject = null;
                try {
                    // The reply bean is written out with a default Gson and parsed into a
                    // JSONObject. If that step fails, the listener receives null.
                    jsonObject = new JSONObject(new GsonBuilder().create().toJson(response));
                } catch (Exception exception) {
                    Log.d("log.circleback", exception.toString());
                }
                listener.onResponse(jsonObject);
            }
        }, errorListener);

        CBUtil.getRequestQueue().add(deleteContacts);
    }

    // unmerge preview
    public static CBAuthorizedJsonObjRequest postContactsUnmergePreview(String id,
                                                                        final Response.Listener<JSONObject> listener,
                                                                        Response.ErrorListener errorListener) {
        // isPreview is fixed to true; the request returned is the one postContactsUnmerge has
        // already queued.
        return postContactsUnmerge(id, true, listener, errorListener);
    }

    // unmerge, or only its preview
    public static CBAuthorizedJsonObjRequest postContactsUnmerge(String id, boolean isPreview,
                                                                 final Response.Listener<JSONObject> listener,
                                                                 Response.ErrorListener errorListener) {
        // id is sent both in the path and in the body, along with isPreview and showAllContacts
        // (always true).
        JSONObject requestBodyObj = new JSONObject();
        try {
            requestBodyObj.put("id", id);
            requestBodyObj.put("isPreview", isPreview);
            requestBodyObj.put("showAllContacts", true);
        } catch (Exception exception) {
            Log.d("log.circleback", exception.toString());
        }
        // Fetch Unmerge Options
        CBAuthorizedJsonObjRequest postUnmergePreview = new CBAuthorizedJsonObjRequest(
                Request.Method.POST, "https://mobilebackend-api.example/contacts/unmerge/" + id, requestBodyObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        listener.onResponse(jsonObject);
                    }
                }, errorListener);

        CBUtil.getRequestQueue().add(postUnmergePreview);
        // The queued request is returned so the caller keeps a handle to it, for example to call
        // Volley's Request.cancel.
        return postUnmergePreview;
    }

    // add a contact
    public static void addContact(final ContactUploadBean contact,
                                  final Response.Listener<CBContactBean> listener,
                                  Response.ErrorListener errorListener) {

        CBAuthorizedGsonStringRequest<CBContactResponseBean> addContact =
                new CBAuthorizedGsonStringRequest<>(Request.Method.POST,
                        "https://mobilebackend-api.example/contact", CBContactResponseBean.class,
                        new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy()).create().toJson(contact), new Response.Listener<CBContactResponseBean>() {
                    @Override
                    public void onResponse(CBContactResponseBean contactBean) {

                        // When the reply has no contact, neither listener is called, so a caller
                        // waiting on this add gets no signal.
                        if (contactBean.contact != null) {

                            // The local id is mapped to the server id before it is overwritten
                            // below; reversing that order would pass the server id twice. A null
                            // or empty local id skips the mapping.
                            if (contact.contact.contactId != null && !contact.contact.contactId.isEmpty()) {
                                CBData.getInstance().setContactUploadDone(contact.contact.contactId, contactBean.contact.contactId);
                            }

                            // The local bean takes the server's id and creation time and is marked
                            // uploaded. It is then upserted, so the stored copy matches the server
                            // before the caller hears back.
                            contact.contact.contactId = contactBean.contact.contactId;
                            contact.contact.createdOn = contactBean.contact.createdOn;
                            contact.contact.isUploaded = true;

                            CBData.getInstance().upsertContact(contact.contact, false);
                            CBDataManager.INSTANCE.diagnoseContacts();

                            listener.onResponse(contactBean.contact);
                        }
                    }
                }, errorListener);

        CBUtil.getRequestQueue().add(addContact);
    }

    public static void addContactList(final ContactListUploadBean contactList,
                                      final Response.Listener<ContactListResponseBean> listener,
                                      Response.ErrorListener errorListener) {

        CBAuthorizedGsonStringRequest<ContactListResponseBean> addContact =
                new CBAuthorizedGsonStringRequest<>(Request.Method.POST,
                        "https://mobilebackend-api.example/contacts", ContactListResponseBean.class,
                        new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy()).create().toJson(contactList), new Response.Listener<ContactListResponseBean>() {
                    @Override
                    public void onResponse(ContactListResponseBean contactListBean) {

                        // A null or empty contact list in the reply calls no listener. Otherwise
                        // loadContactsFromServer, which pairs the uploaded list with the server's
                        // and stores it, runs before the listener, whose last batch starts the
                        // photo upload that reads the stored contacts.
                        if (contactListBean.contact != null && !contactListBean.contact.isEmpty()) {
                            CBDataManager.INSTANCE.loadContactsFromServer(contactList.contact, contactListBean.contact);
                            listener.onResponse(contactListBean);
                        }
                    }
                }, errorListener);

        // The batch upload gets the same 50 s timeout and single 100 s retry as the paged fetches.
        addContact.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));

        CBUtil.getRequestQueue().add(addContact);
    }

    public static void getExternalPrincipals(Response.Listener<CBExternalPrincipalBean> listener,
                                             Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest<CBExternalPrincipalBean> getExternalPrincipals =
                new CBAuthorizedGsonRequest<>(Request.Method.GET,
                        "https://mobilebackend-api.example/externalprincipals?includeJobDetails=true", CBExternalPrincipalBean.class, listener, errorListener);

        CBUtil.getRequestQueue().add(getExternalPrincipals);

    }

    public static void deleteExternalPrincipals(String externalPrincipalId,
                                                final Response.Listener<Boolean> listener,
                                                Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest<JSONObject> deleteExternalPrincipal =
                new CBAuthorizedGsonRequest<>(Request.Method.DELETE,
                        "https://mobilebackend-api.example/externalprincipals/" + externalPrincipalId, JSONObject.class,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                // Any success reply becomes true, whatever its body; failures
                                // reach only errorListener, so the listener never sees false.
                                listener.onResponse(true);
                            }
                        },
                        errorListener);

        CBUtil.getRequestQueue().add(deleteExternalPrincipal);
    }

}
