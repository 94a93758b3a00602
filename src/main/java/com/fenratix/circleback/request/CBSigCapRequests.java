/*
 * Static helpers for signature capture and email scanning. Each builds one request to the mobile
 * backend, adds it to CBUtil's shared queue and reports back only through the listeners passed in.
 * getSignatures parses its JSON reply itself and turns a Gson failure into a ParseError on the
 * error listener. The two signature-id writes serialize SignatureIdsBean with the same Gson
 * settings and allow one 30-second attempt. The class holds no fields, so calls share no state.
 */
package com.fenratix.circleback.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.fenratix.circleback.bean.CSEmailScanOperationsResponseBean;
import com.fenratix.circleback.bean.SignatureListsBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonStringRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedJsonObjRequest;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class CBSigCapRequests {

    /**
     * Enables email scanning for the given external principal.
     */
    public static void putExternalPrincipalEmailScanEnable(
            String id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // An empty JSONObject fills the body argument of the PUT; id is appended unencoded before
        // /enable, so "5" gives .../externalprincipals/5/enable.
        JSONObject emptyObj = new JSONObject();
        CBAuthorizedJsonObjRequest req = new CBAuthorizedJsonObjRequest(
                Request.Method.PUT,
                "https://mobilebackend-api.example/externalprincipals/" + id + "/enable",
                emptyObj,
                listener,
                errorListener);
        CBUtil.getRequestQueue().add(req);
    }

    /**
     * Gets signatures.
     */
    public static void getSignatures(
            final Response.Listener<SignatureListsBean> listener,
            final Response.ErrorListener errorListener) {

        // The JSON-object request type takes a body argument, so an empty object fills it for this
        // GET.
        JSONObject emptyObj = new JSONObject();
        CBAuthorizedJsonObjRequest req = new CBAuthorizedJsonObjRequest(
                Request.Method.GET,
                "https://mobilebackend-api.example/signatures",
                emptyObj,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        // A parse failure is reported to errorListener; the caller's listener
                        // is called outside the try.
                        SignatureListsBean bean;
                        try {
                            // Gson parses the reply's text form into SignatureListsBean; a reply
                            // that does not fit the bean throws here.
                            bean = new Gson().fromJson(response.toString(), SignatureListsBean.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Wrapping the exception in ParseError lets the caller handle a bad
                            // reply through the same errorListener as a network failure. The
                            // return keeps listener from also firing.
                            errorListener.onErrorResponse(new ParseError(e));
                            return;
                        }
                        // Reached only after a successful parse.
                        listener.onResponse(bean);
                    }
                },
                errorListener);
        CBUtil.getRequestQueue().add(req);
    }

    /**
     * Save signatures request.
     */
    public static void saveSignatures(
            SignatureIdsBean signatureIdsBean,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Serializes signatureIdsBean with HTML escaping off and CBUtil.ContactExclusionStrategy
        // applied, then POSTs the string to saveSignatures; the reply is relayed as a JSONObject.
        CBAuthorizedGsonStringRequest req =
                new CBAuthorizedGsonStringRequest<>(
                        Request.Method.POST,
                        "https://mobilebackend-api.example/saveSignatures",
                        SignatureIdsBean.class,
                        new GsonBuilder()
                                .disableHtmlEscaping()
                                .addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy())
                                .create()
                                .toJson(signatureIdsBean),
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                listener.onResponse(response);
                            }
                        },
                        errorListener);

        // DefaultRetryPolicy(30000, 0, 1f) sets a 30000 ms timeout, zero retries and a backoff
        // multiplier of 1. The POST is therefore tried once, and after about 30 seconds without a
        // reply errorListener receives a timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

        CBUtil.getRequestQueue().add(req);
    }

    /**
     * Ignore signatures request.
     */
    public static void ignoreSignatures(
            SignatureIdsBean signatureIdsBean,
            final Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Identical to saveSignatures apart from the ignoreSignatures path, including the bean
        // format and the single attempt.
        CBAuthorizedGsonStringRequest req =
                new CBAuthorizedGsonStringRequest<>(
                        Request.Method.POST,
                        "https://mobilebackend-api.example/ignoreSignatures",
                        SignatureIdsBean.class,
                        new GsonBuilder()
                                .disableHtmlEscaping()
                                .addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy())
                                .create()
                                .toJson(signatureIdsBean),
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                listener.onResponse(response);
                            }
                        },
                        errorListener);

        // The same one-attempt, 30-second policy as saveSignatures; without it the queue's default
        // policy would apply.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

        CBUtil.getRequestQueue().add(req);
    }

    /**
     * Get previous email scan operations.
     */
    public static void getEmailScanOperations(
            final Response.Listener<CSEmailScanOperationsResponseBean> listener,
            Response.ErrorListener errorListener) {
        // A bodiless GET whose reply is delivered as CSEmailScanOperationsResponseBean and relayed
        // unchanged to the caller's listener.
        CBAuthorizedGsonRequest req = new CBAuthorizedGsonRequest<CSEmailScanOperationsResponseBean>(
                Request.Method.GET,
                "https://mobilebackend-api.example/emailscan/operations",
                CSEmailScanOperationsResponseBean.class,
                new Response.Listener<CSEmailScanOperationsResponseBean>() {
                    public void onResponse(CSEmailScanOperationsResponseBean response) {
                        listener.onResponse(response);
                    }
                },
                errorListener);

        CBUtil.getRequestQueue().add(req);
    }
}
