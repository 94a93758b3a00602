/*
 * Static helpers that each build one HTTP request against the group endpoints of the mobile
 * backend and add it to the shared queue from CBUtil.getRequestQueue. Every method is void, so
 * callers learn the outcome only through the listener or error listener they pass in. The four
 * write calls (create, update, add contacts, share) turn a bean into a JSON string with a freshly
 * built Gson and send it through CBAuthorizedGsonStringRequest. The other seven calls take no body
 * argument and use CBAuthorizedGsonRequest. The class holds no fields, so calls share no state and
 * may be made in any order.
 */
package com.fenratix.circleback.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fenratix.circleback.bean.groups.AllGroupContactsResponseBean;
import com.fenratix.circleback.bean.groups.AllGroupsResponseBean;
import com.fenratix.circleback.bean.groups.GroupInviteResponse;
import com.fenratix.circleback.bean.groups.GroupResponseBean;
import com.fenratix.circleback.bean.groups.PostGroupBean;
import com.fenratix.circleback.bean.groups.PostGroupContactsBean;
import com.fenratix.circleback.bean.groups.PostGroupShare;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonStringRequest;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Holds only static methods; each one enqueues its request and returns at once, before any reply
 * exists.
 */
public class CBGroupRequests {

    /**
     * Creates a group by POSTing the serialized PostGroupBean to the groups collection, with
     * GroupResponseBean.class given as the type the reply is delivered as.
     */
    public static void postGroup(
            PostGroupBean postGroupBean,
            Response.Listener<GroupResponseBean> listener,
            Response.ErrorListener errorListener) {
        // disableHtmlEscaping keeps characters such as <, > and & literal in the JSON instead of
        // unicode escapes. The exclusion strategy drops whatever fields or classes
        // CBUtil.ContactExclusionStrategy rejects during serialization. A new Gson is built on
        // every call, so these settings affect only this request.
        CBAuthorizedGsonStringRequest request = new CBAuthorizedGsonStringRequest<GroupResponseBean>(
                Request.Method.POST,
                "https://mobilebackend-api.example/groups",
                GroupResponseBean.class,
                new GsonBuilder()
                        .disableHtmlEscaping()
                        .addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy())
                        .create()
                        .toJson(postGroupBean),
                listener,
                errorListener);

        // Enqueuing is the last step; the method returns before any network work, and listener or
        // errorListener fires later.
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Same body handling as postGroup, but uses PUT on the group's own URL. groupId is appended
     * unencoded, so "42" yields .../groups/42, and a null id becomes the text null in the path.
     */
    public static void updateGroupById(
            String groupId,
            PostGroupBean postGroupBean,
            Response.Listener<GroupResponseBean> listener,
            Response.ErrorListener errorListener) {
        CBAuthorizedGsonStringRequest request = new CBAuthorizedGsonStringRequest<GroupResponseBean>(
                Request.Method.PUT,
                "https://mobilebackend-api.example/groups/" + groupId,
                GroupResponseBean.class,
                new GsonBuilder()
                        .disableHtmlEscaping()
                        .addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy())
                        .create()
                        .toJson(postGroupBean),
                listener,
                errorListener);

        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Adds contacts to groups by POSTing the serialized PostGroupContactsBean to groups/contacts;
     * the reply reaches the caller through a wrapping listener.
     */
    public static void postGroupsContacts(
            PostGroupContactsBean postGroupContactsBean,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        CBAuthorizedGsonStringRequest request = new CBAuthorizedGsonStringRequest<>(
                Request.Method.POST,
                "https://mobilebackend-api.example/groups/contacts",
                PostGroupContactsBean.class,
                new GsonBuilder()
                        .disableHtmlEscaping()
                        .addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy())
                        .create()
                        .toJson(postGroupContactsBean),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Forwards unchanged; the wrapper adds no handling, so the caller's
                        // listener sees exactly what the request delivers.
                        listener.onResponse(response);
                    }
                },
                errorListener);

        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Fetches the groups list with a bodiless GET; the anonymous listener only relays
     * AllGroupsResponseBean to the caller's listener.
     */
    public static void getAllGroups(
            final Response.Listener<AllGroupsResponseBean> listener,
            Response.ErrorListener errorListener) {
        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<AllGroupsResponseBean>(
                Request.Method.GET,
                "https://mobilebackend-api.example/groups",
                AllGroupsResponseBean.class,
                new Response.Listener<AllGroupsResponseBean>() {
                    @Override
                    public void onResponse(AllGroupsResponseBean response) {
                        listener.onResponse(response);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * The path is rooted at contacts, as contacts/groups/{groupId}, rather than at groups; groupId
     * is concatenated as given.
     */
    public static void getGroupContactsById(
            String groupId,
            final Response.Listener<AllGroupContactsResponseBean> listener,
            Response.ErrorListener errorListener) {
        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<AllGroupContactsResponseBean>(
                Request.Method.GET,
                "https://mobilebackend-api.example/contacts/groups/" +groupId,
                AllGroupContactsResponseBean.class,
                new Response.Listener<AllGroupContactsResponseBean>() {
                    @Override
                    public void onResponse(AllGroupContactsResponseBean response) {
                        listener.onResponse(response);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    public static void deleteGroupById(
            String groupId,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // JSONObject.class is the reply type handed to the request, so the listener receives a
        // JSONObject rather than a bean.
        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<JSONObject>(
                Request.Method.DELETE,
                "https://mobilebackend-api.example/groups/" + groupId,
                JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        listener.onResponse(jsonObject);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Leaving uses POST on the singular group/leave/{id} path, not DELETE; id is appended as
     * given.
     */
    public static void leaveGroupById(
            String id,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<JSONObject>(
                Request.Method.POST,
                "https://mobilebackend-api.example/group/leave/" +id,
                JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        listener.onResponse(jsonObject);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Shares a group by POSTing the serialized PostGroupShare with the same Gson settings as
     * postGroup. Here the caller's listener is passed straight to the request with no relaying
     * wrapper.
     */
    public static void postGroupShare(
           PostGroupShare postGroupShare,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        CBAuthorizedGsonStringRequest request = new CBAuthorizedGsonStringRequest<JSONObject>(
                Request.Method.POST,
                "https://mobilebackend-api.example/group/share",
                JSONObject.class,
                new GsonBuilder()
                        .disableHtmlEscaping()
                        .addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy())
                        .create()
                        .toJson(postGroupShare),
                listener,
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Lists group invites with a GET on group/invites and relays the GroupInviteResponse
     * unchanged.
     */
    public static void getGroupInvites(
            final Response.Listener<GroupInviteResponse> listener,
            Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<GroupInviteResponse>(
                Request.Method.GET,
                "https://mobilebackend-api.example/group/invites",
                GroupInviteResponse.class,
                new Response.Listener<GroupInviteResponse>() {
                    @Override
                    public void onResponse(GroupInviteResponse response) {
                        listener.onResponse(response);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * inviteId is an int, so it is appended in decimal: 7 gives .../group/accept/7. The POST
     * carries no body.
     */
    public static void acceptGroupInvite(
            int inviteId,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<JSONObject>(
                Request.Method.POST,
                "https://mobilebackend-api.example/group/accept/" + inviteId,
                JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        listener.onResponse(jsonObject);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Mirror of acceptGroupInvite; only the reject path segment differs.
     */
    public static void rejectGroupInvite(
            int inviteId,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<JSONObject>(
                Request.Method.POST,
                "https://mobilebackend-api.example/group/reject/" + inviteId,
                JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        listener.onResponse(jsonObject);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(request);
    }

}
