/*
 * Static helpers for contact-upload jobs and suggestion reports: each builds one Volley request to
 * the mobile backend, adds it to CBUtil's shared queue and returns at once. Three of the four
 * methods turn the JSON reply into a bean themselves, using a fresh Gson inside a relaying
 * listener. getJobsContactUpload instead passes CBJobBean.class to a Gson-based request type and
 * hands the caller's listener over directly.
 */
package com.fenratix.circleback.request;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.bean.CBJobBean;
import com.fenratix.circleback.bean.CBMatchesWithUpdatesBean;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedJsonObjRequest;
import com.fenratix.circleback.request.volley.CBUnauthorizedJsonObjRequest;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class CBNabuRequests {

    /**
     * Builds a request that posts a new contact upload job.
     * The request is added to the request queue.
     */
    public static void postJobsContactUpload(
            final Response.Listener<CBJobBean> listener,
            Response.ErrorListener errorListener
    ) {
        // The body is built by hand from three pairs: contextType from CBConfig.OS_NAME,
        // applicationVersion from CBUtil.getVersion() and a constant application name.
        JSONObject body = new JSONObject();

        try {
            body.put("contextType", CBConfig.OS_NAME);
            body.put("applicationVersion", CBUtil.getVersion());
            body.put("applicationName", "ContactsApp");
        } catch (JSONException e) {
            // A JSONException is only logged, so the request is still sent, carrying whichever
            // keys were put before the failure.
            Log.d("log.contactsapp", e.toString());
        }

        CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(
                Request.Method.POST,
                "https://mobilebackend-api.example/jobs/contactupload",
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        // The reply JSONObject is turned back into text and parsed by Gson into
                        // CBJobBean; Gson fills only the fields whose names match keys in the
                        // reply.
                        CBJobBean cbJobBean =
                                new Gson().fromJson(object.toString(), CBJobBean.class);
                        listener.onResponse(cbJobBean);
                    }
                },
                errorListener);

        CBUtil.getRequestQueue().add(request);
    }

    /**
     * Updates an existing job. The caller supplies the whole JSON body, which is sent as given
     * with PUT to contactupload/{jobId}, and the reply is mapped to CBJobBean the same way as in
     * postJobsContactUpload.
     */
    public static void putJobsContactUpload(
            String jobId,
            JSONObject body,
            final Response.Listener<CBJobBean> listener,
            Response.ErrorListener errorListener
    ) {
        CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(
                Request.Method.PUT,
                "https://mobilebackend-api.example/jobs/contactupload/" + jobId,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        CBJobBean cbJobBean =
                                new Gson().fromJson(object.toString(), CBJobBean.class);
                        listener.onResponse(cbJobBean);
                    }
                },
                errorListener);

        CBUtil.getRequestQueue().add(request);
    }

    public static void getJobsContactUpload(
            String jobId,
            Response.Listener<CBJobBean> listener,
            Response.ErrorListener errorListener
    ) {
            // The caller's listener goes straight to the request because CBJobBean.class is given
            // as the reply type; no Gson step is done in this method.
            CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<CBJobBean>(
                Request.Method.GET,
                "https://mobilebackend-api.example/jobs/contactupload/" + jobId,
                CBJobBean.class,
                listener,
                errorListener);

            CBUtil.getRequestQueue().add(request);
    }

    public static void postSuggestionsReport(
            JSONObject body,
            final Response.Listener<CBMatchesWithUpdatesBean> listener,
            Response.ErrorListener errorListener
    ) {
        // Uses a different request class from the other three methods. The caller builds the body,
        // and the reply is mapped to CBMatchesWithUpdatesBean by Gson in the listener.
        CBUnauthorizedJsonObjRequest request = new CBUnauthorizedJsonObjRequest(
                Request.Method.POST,
                "https://mobilebackend-api.example/suggestions/save",
                body,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        listener.onResponse(
                                new Gson().fromJson(response.toString(),
                                        CBMatchesWithUpdatesBean.class));
                    }
                },
                errorListener);

        CBUtil.getRequestQueue().add(request);
    }
}
