/*
 * Builds and queues the app's account-level HTTP calls: session resume, login, logout, sign-up,
 * migration check, password and verification steps, single sign-on, linked external accounts,
 * notification settings and email-domain lookup. Each method assembles a URL or a JSON body, wraps
 * it in one of the request classes from the volley subpackage, and ends by adding exactly one
 * request to the queue returned by CBUtil.getRequestQueue(). Nothing here blocks, so results
 * arrive only through the listeners passed in. Where an endpoint answers with a plain JSONObject,
 * an inner listener turns it into a bean with Gson before handing it on. The class has no fields,
 * so no state is kept between calls.
 */
package com.fenratix.circleback.request;

import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.bean.CBApiKeysBean;
import com.fenratix.circleback.bean.CBEmailDomainBean;
import com.fenratix.circleback.bean.CBExternalPrincipalsOauthBean;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.bean.CBSIQNotificationBean;
import com.fenratix.circleback.bean.CBSSOLoginBean;
import com.fenratix.circleback.bean.UserCheckBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.ocr.UtilityKt;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedGsonRequestHMAC;
import com.fenratix.circleback.request.volley.CBAuthorizedJsonObjRequest;
import com.fenratix.circleback.request.volley.CBAuthorizedJsonObjRequestHMAC;
import com.fenratix.circleback.request.volley.CBLoginRequest;
import com.fenratix.circleback.request.volley.CBUnauthorizedJsonObjRequest;
import com.fenratix.circleback.request.volley.CBUserCheckRequest;
import com.fenratix.circleback.request.volley.CBUserResumeRequest;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBAccountRequests {

    // resume
    public static void postUsersResume(Response.Listener<CBLoginBean> listener,
                                       Response.ErrorListener errorListener) {

        // The caller's listeners go straight into the request, so CBUserResumeRequest itself hands
        // back the CBLoginBean; no body is built here.
        CBUserResumeRequest cbAuthorizedPostUsersResumeRequest = new CBUserResumeRequest(
                Request.Method.POST, "https://mobilebackend-api.example/users/resume", listener, errorListener);

        CBUtil.getRequestQueue().add(cbAuthorizedPostUsersResumeRequest);
    }

    // logout
    public static void logOutUser() {

        // Both listeners are empty, so the DELETE's outcome is dropped. Callers get no signal
        // either way and must not wait on this call. The session is cleared right after it is
        // queued (CBAccountManager.doLogout), so the request takes its token now and is not
        // dropped by finishLogout's cancel of the session's pending calls.
        CBAuthorizedGsonRequest<JSONObject> cbAuthorizedDeleteUsersTokenRequest =
                new CBAuthorizedGsonRequest<JSONObject>(Request.Method.DELETE,
                        "https://mobilebackend-api.example/users/token", JSONObject.class,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {

                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {

                            }
                        }
                ) {
                    // A field initializer runs when the anonymous request is constructed, so the
                    // headers are read once here, before the request is queued. getHeaders below
                    // then returns that same map when the request is sent, rather than reading the
                    // session again.
                    private final Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();

                    @Override
                    public Map<String, String> getHeaders() {
                        return headers;
                    }

                    @Override
                    public void cancel() {
                    }
                };
        CBUtil.getRequestQueue().add(cbAuthorizedDeleteUsersTokenRequest);
    }

    // check whether the user has been migrated
    public static void userMigrationCheck(String email, 
                                          Response.Listener<UserCheckBean> listener, 
                                          Response.ErrorListener errorListener) {
        // Unlike getDomainType below, the email is not encoded or trimmed here; it is handed to
        // CBUserCheckRequest exactly as given.
        CBUserCheckRequest cbUserCheckRequest =
                new CBUserCheckRequest( email, listener, errorListener);
        CBUtil.getRequestQueue().add(cbUserCheckRequest);
    }

    // login
    public static void getUsersLogin(String email, String password,
                                     Response.Listener<CBLoginBean> listener,
                                     Response.ErrorListener errorListener) {

        CBLoginRequest cbLoginRequest = new CBLoginRequest(email, password,
                listener, errorListener);
        CBUtil.getRequestQueue().add(cbLoginRequest);
    }
    

    // create account
    public static void postUsers(String email, String password,
                                 final Response.Listener<CBLoginBean> listener,
                                 Response.ErrorListener errorListener) {

        // The sign-up body pairs the credentials with client details: the app version from CBUtil,
        // the fixed name "CircleBack", CBConfig.OS_NAME and the Android release string.
        JSONObject requestBodyObj = new JSONObject();
        try {
            requestBodyObj.put("email", email);
            requestBodyObj.put("password", password);
            requestBodyObj.put("applicationVersion", CBUtil.getVersion());
            requestBodyObj.put("applicationName", "CircleBack");
            requestBodyObj.put("osName", CBConfig.OS_NAME);
            requestBodyObj.put("osVersion", Build.VERSION.RELEASE);
        } catch (JSONException jsonException) {
            // A JSONException is only logged; the request is still queued with whatever fields
            // were put before the failure.
            Log.d("log.circleback", jsonException.toString());
        }

        // The reply arrives as a raw JSONObject, so the inner listener converts it to the
        // CBLoginBean the caller expects; errors go straight to errorListener.
        CBUnauthorizedJsonObjRequest cbCreateAccountRequest =
                new CBUnauthorizedJsonObjRequest(Request.Method.POST,
                        "https://mobilebackend-api.example/user", requestBodyObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                // The JSONObject is turned back into a string and read by a new
                                // Gson instance. Keys with no matching field in CBLoginBean are
                                // ignored, and fields missing from the reply are not set.
                                CBLoginBean cbLoginBean = new Gson().fromJson(jsonObject.toString(), CBLoginBean.class);
                                listener.onResponse(cbLoginBean);
                            }
                        },
                        errorListener
                );
        CBUtil.getRequestQueue().add(cbCreateAccountRequest);
    }

    public static void getSIQNotificationConfig(Response.Listener<CBSIQNotificationBean> listener,
                                                Response.ErrorListener errorListener) {

        // A GET with no body; the caller's listener is passed directly, so the request class does
        // the parsing into CBSIQNotificationBean.
        CBAuthorizedGsonRequest<CBSIQNotificationBean> cbAuthorizedGsonRequest
                = new CBAuthorizedGsonRequest<CBSIQNotificationBean>(Request.Method.GET,
                "https://mobilebackend-api.example/notifications/SIQNotification/config",
                CBSIQNotificationBean.class,
                listener,
                errorListener);
        CBUtil.getRequestQueue().add(cbAuthorizedGsonRequest);
    }

    /**
     * Only the frequency comes from the caller, and it is sent with no range check, so 0 or a
     * negative value reaches the server unchanged. The type and channel are fixed to
     * "SIQNotification" and "Email".
     */
    public static void putSIQNotificationConfig(int frequencyInDays,
                                                final Response.Listener<CBSIQNotificationBean> listener,
                                                Response.ErrorListener errorListener) {

        JSONObject data = new JSONObject();
        try {
            data.put("notificationType", "SIQNotification");
            data.put("notificationChannel", "Email");
            data.put("notificationFrequencyInDays", frequencyInDays);
        } catch (Exception exception) {
            // Any failure while building the body is logged with its stack trace, and the PUT
            // still goes out with the fields added so far.
            Log.d("log.circleback", Log.getStackTraceString(exception));
        }


        CBAuthorizedJsonObjRequest cbAuthorizedPutNotificationsSIQNotification
                = new CBAuthorizedJsonObjRequest(Request.Method.PUT,
                "https://mobilebackend-api.example/notifications/SIQNotification/config", data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // This is the same conversion as in postUsers, so the caller gets the same
                        // bean type that getSIQNotificationConfig returns.
                        CBSIQNotificationBean cbSIQResponseBean = new Gson().fromJson(jsonObject.toString(),
                                CBSIQNotificationBean.class);
                        listener.onResponse(cbSIQResponseBean);
                    }
                }, errorListener);

        CBUtil.getRequestQueue().add(cbAuthorizedPutNotificationsSIQNotification);
    }


    // set a new user password
    public static void putUserPassword(JSONObject params,
                                       final Response.Listener<CBLoginBean> listener,
                                       Response.ErrorListener errorListener) {
        // The caller builds the whole body in params, which is sent unchanged with PUT. The reply
        // is read as a CBLoginBean, the same type that login and sign-up return.
        CBAuthorizedJsonObjRequest putUserPassword = new CBAuthorizedJsonObjRequest(Request.Method.PUT,
                "https://mobilebackend-api.example/user/password", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        CBLoginBean cbLoginBean = new Gson().fromJson(jsonObject.toString(), CBLoginBean.class);
                        listener.onResponse(cbLoginBean);
                    }
                }, errorListener);

        CBUtil.getRequestQueue().add(putUserPassword);
    }

    // request a verification code
    public static void putVerification(String email,
                                       String countryCode,
                                       final Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {

        // Unlike sign-up, this body carries no password. It adds the device model, the caller's
        // country code and the migration flag.
        JSONObject requestBodyObj = new JSONObject();


        try {
            requestBodyObj.put("email", email);
            requestBodyObj.put("applicationVersion", CBUtil.getVersion());
            requestBodyObj.put("applicationName", "CircleBack");
            requestBodyObj.put("applicationDevice", Build.MODEL);
            requestBodyObj.put("countryCode", countryCode);
            requestBodyObj.put("osName", CBConfig.OS_NAME);
            requestBodyObj.put("osVersion", Build.VERSION.RELEASE);
            // isMigrated is read from CBPreferences while the body is built, so a value saved
            // after this call does not change a request already queued.
            requestBodyObj.put("isMigrated", CBPreferences.isMigrated());
        } catch (JSONException jsonException) {
            Log.d("log.circleback", jsonException.toString());
        }


        // The inner listener only forwards the reply, so the caller receives the server's
        // JSONObject as is.
        CBAuthorizedJsonObjRequest cbAuthorizedJsonObjRequest =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                        "https://mobilebackend-api.example/getVerificationCode",
                        requestBodyObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                listener.onResponse(response);
                            }
                        },
                        errorListener
                );
        CBUtil.getRequestQueue().add(cbAuthorizedJsonObjRequest);
    }

    public static void putResetPassword(JSONObject requestBodyObj,
                                        final Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {

        // The caller's body is sent with POST to confirmResetPassword; as in putVerification, the
        // reply JSONObject is passed on untouched.
        CBAuthorizedJsonObjRequest putResetPasswordRequest =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                        "https://mobilebackend-api.example/confirmResetPassword",
                        requestBodyObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                listener.onResponse(response);
                            }
                        },
                        errorListener
                );

        CBUtil.getRequestQueue().add(putResetPasswordRequest);
    }

    public static void getOauthSettings(final Response.Listener<CBApiKeysBean> listener, Response.ErrorListener errorListener) {
        // This uses the HMAC variant of the Gson request rather than the plain authorized one used
        // for notification settings. The reply is parsed into CBApiKeysBean by the request class.
        CBAuthorizedGsonRequestHMAC<CBApiKeysBean> getOauthSettings =
                new CBAuthorizedGsonRequestHMAC<CBApiKeysBean>(Request.Method.GET,
                        "https://mobilebackend-api.example/settings/oauth", CBApiKeysBean.class,
                        listener, errorListener);
        CBUtil.getRequestQueue().add(getOauthSettings);
    }

    public static void postBasicAuth(JSONObject params,
                                            final Response.Listener<CBSSOLoginBean> listener,
                                            Response.ErrorListener errorListener) {
        CBAuthorizedJsonObjRequest cbAuthorizedJsonObjRequest =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                        "https://mobilebackend-api.example/users/sso/basicauth", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply becomes a CBSSOLoginBean, the same type postOauth hands back,
                        // so both sign-in routes give the caller one shape.
                        listener.onResponse(new Gson().fromJson(response.toString(), CBSSOLoginBean.class));
                    }
                },
                        errorListener);
        CBUtil.getRequestQueue().add(cbAuthorizedJsonObjRequest);
    }
    public static void postExternalPrincipalsBasicAuth(JSONObject params,
                                     final Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {

        // Unlike postBasicAuth, the raw JSONObject reply is forwarded without conversion.
        CBAuthorizedJsonObjRequest postExternalPrincipals =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                        "https://mobilebackend-api.example/externalprincipals/basicauth", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                listener.onResponse(response);
                            }
                        },
                        errorListener);

        CBUtil.getRequestQueue().add(postExternalPrincipals);
    }

    
    public static void postOauth(final JSONObject params,
                                            final Response.Listener<CBSSOLoginBean> listener,
                                            Response.ErrorListener errorListener) {
        // This uses the HMAC JSON request. Before the caller's listener runs, fields from the
        // reply are copied into an analytics event.
        CBAuthorizedJsonObjRequestHMAC cbAuthorizedJsonObjRequest =
                new CBAuthorizedJsonObjRequestHMAC(Request.Method.POST,
                        "https://mobilebackend-api.example/users/sso/oauth", params, 
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                JSONObject jsonObject = new JSONObject();
                                boolean isRegistrationBool = false;
                                try {
                                    // isRegistration is read first, and getBoolean throws if the
                                    // key is missing or is neither a boolean nor a "true"/"false"
                                    // string. In that case nothing is put and the event below goes
                                    // out empty. If only isEmailScan is missing, the event holds
                                    // just type, state and sso.
                                    isRegistrationBool = response.getBoolean("isRegistration");
                                    
                                    jsonObject.put("type", "new");
                                    jsonObject.put("state", "success");
                                    jsonObject.put("sso", "true");
                                    jsonObject.put("enableSigCapture", response.getBoolean("isEmailScan"));
                                    // "registration" and "new user" carry the same isRegistration
                                    // value: one is read again from the reply and the other comes
                                    // from the local copy.
                                    jsonObject.put("registration", response.getBoolean("isRegistration"));
                                    jsonObject.put("view", "login");
                                    jsonObject.put("network", "gmail");
                                    jsonObject.put("new user", isRegistrationBool);
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                // The event is sent whether or not the reads above succeeded, and
                                // always before the caller's listener runs.
                                CBAnalytics.getInstance().addMixpanelWithParam("network authorization completed", jsonObject);

                                // The bean is parsed from the full reply, not from the analytics
                                // object, so a reply missing isRegistration still reaches the
                                // caller.
                                listener.onResponse(new Gson().fromJson(response.toString(), CBSSOLoginBean.class));
                            }
                        },
                        errorListener);
        CBUtil.getRequestQueue().add(cbAuthorizedJsonObjRequest);
    }

    public static void postExternalPrincipalsOauth(JSONObject params,
                                                final Response.Listener<CBExternalPrincipalsOauthBean> listener,
                                                Response.ErrorListener errorListener) {
        CBAuthorizedJsonObjRequest cbAuthorizedJsonObjRequest =
                new CBAuthorizedJsonObjRequest(Request.Method.POST,
                        "https://mobilebackend-api.example/externalprincipals/oauth", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The JSON reply is restringified and read by Gson into
                                // CBExternalPrincipalsOauthBean.
                                listener.onResponse(new Gson().fromJson(response.toString(), CBExternalPrincipalsOauthBean.class));
                            }
                        },
                        errorListener);
        CBUtil.getRequestQueue().add(cbAuthorizedJsonObjRequest);
    }

    public static void getDomainType(String email,
                                                 final Response.Listener<CBEmailDomainBean> listener,
                                                 Response.ErrorListener errorListener) {

        try {
            // email is overwritten with the percent-encoded result of
            // UtilityKt.getDomainFromEmail, so the query carries only what that function returns.
            // Characters such as & or = become %26 and %3D, and a space becomes +, so they cannot
            // break the query string.
            String encodedDomain = URLEncoder.encode(UtilityKt.getDomainFromEmail(email), "UTF-8");
            email = encodedDomain;
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this catch is not expected to run; if it did,
            // email would keep the full address as passed.
            e.printStackTrace();
        }

        // The encoded domain fills the domain parameter, and the reply is parsed into
        // CBEmailDomainBean by the request class.
        CBAuthorizedGsonRequest<CBEmailDomainBean> cbAuthorizedGsonRequest =
                new CBAuthorizedGsonRequest<CBEmailDomainBean>(Request.Method.GET,
                        "https://mobilebackend-api.example/lookup?domain=" + email, CBEmailDomainBean.class,
                        listener,
                        errorListener);
        CBUtil.getRequestQueue().add(cbAuthorizedGsonRequest);
    }

}
