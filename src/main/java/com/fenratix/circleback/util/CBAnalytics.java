/*
 * Puts three analytics SDKs behind one lazily created singleton. getInstance builds the object and
 * calls resetInstance, which starts Amplitude and stores the Firebase and Mixpanel clients in
 * static fields. The instance methods then send user properties to Amplitude and Firebase, and
 * events and super properties to Mixpanel, through those fields. So resetInstance must have run,
 * normally through getInstance, before any of them is used.
 */
package com.fenratix.circleback.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for analytics calls to Amplitude, Firebase and Mixpanel
 */

public class CBAnalytics {

    private static CBAnalytics instance;
    private static FirebaseAnalytics firebaseAnalytics;
    public static MixpanelAPI mixpanelAPI;

    /**
     * The SDKs are set up only on the first call; later calls return the existing object without
     * touching them.
     */
    public static CBAnalytics getInstance() {
        if (instance == null){
            instance = new CBAnalytics();
            resetInstance();
        }
        return instance;
    }

    /**
     * Can be called on its own to fetch the clients again. Each client is built from the
     * application context, so CBApplication must already be initialised.
     */
    public static void resetInstance() {
        Amplitude.getInstance().initialize(CBApplication.context(), "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(CBApplication.getInstance());
        firebaseAnalytics = FirebaseAnalytics.getInstance(CBApplication.context());
        mixpanelAPI = MixpanelAPI.getInstance(CBApplication.context(), CBApplication.context().getString(R.string.mixpanel_account_id), true);
    }

    public void identify() {
        // The same current time feeds both date properties, and each is formatted as
        // year-month-day T hour:minute:second with no zone suffix.
        long appFirstInstalledTime = System.currentTimeMillis();
        // set overwrites "App Last Opened" on every call. setOnce writes "App First Usage" only
        // when Amplitude has no value for it yet, so the first call's timestamp is the one that
        // stays.
        Identify identify = new Identify()
                .set("$email", CBPreferences.getLoginUser())
                .set("Distribution", "Prod")
                .set("Environment", "Prod")
                .set("App Last Opened", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(CBUtil.convertTimeZoneToUTC(appFirstInstalledTime))))
                .set("build", getBuild()).setOnce("App First Usage", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(CBUtil.convertTimeZoneToUTC(appFirstInstalledTime))));
        Amplitude.getInstance().identify(identify);
        firebaseAnalytics.setUserProperty("Email", CBPreferences.getLoginUser());
    }

    public void updateUserProperty(String key,Object value) {
        new HashMap<>().put(key, value);
        // Firebase property names have " - " replaced before single spaces, so "Plan - Type"
        // becomes "Plan_Type" rather than "Plan_-_Type". The value goes through objectToString and
        // then has its own spaces replaced.
        firebaseAnalytics.setUserProperty(key.replaceAll(" - ","_").replaceAll(" ","_"),objectToString(value).replaceAll(" ","_"));
    }

    public void addIdentityParams(String param,String value){
        Identify identify = new Identify().set(param, value);
        Amplitude.getInstance().identify(identify);
    }

    /**
     * Identify.add adds the amount to the user's numeric property instead of setting it, so
     * passing 1 counts up by one per call.
     */
    public void incrementIdentityParams(String param,int increment) {
        Identify identify = new Identify()
                .add(param, increment);
        Amplitude.getInstance().identify(identify);
    }

    /**
     * Turns a property value into text. A non-empty String is kept as is, an Integer or Long
     * becomes decimal text, and a Boolean becomes "Yes" or "No". Null, an empty string or any
     * other type, such as a Double, gives "".
     */
    private String objectToString(Object value) {
        String valueIsOK = "";

        if (value instanceof String) {
            if (((String) value).length() >= 1) {
                valueIsOK = value.toString();
            }
        }

        if (value instanceof Integer || value instanceof Long) {
            valueIsOK = String.valueOf(value);
        }

        if (value instanceof Boolean) {
            valueIsOK = (boolean) value ? "Yes" : "No";
        }
        return valueIsOK;
    }

    private String getBuild() {
        return CBUtil.getVersion() + " (" + CBUtil.getVersionCode() + ")";
    }

    public void reset() {
    }

    public void addMixpanelEvent(String eventName) {
        mixpanelAPI.track(eventName);
    }

    public void addMixpanelWithParam(String eventName,JSONObject jsonObj) {
        mixpanelAPI.track(eventName,jsonObj);
    }

    /**
     * Registers country, build and device id as Mixpanel super properties, which Mixpanel then
     * attaches to each event tracked afterwards.
     */
    public void addCountryProperty() {
        String android_id;
        android_id = Settings.Secure.getString(CBApplication.context().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TelephonyManager tm = (TelephonyManager) CBApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        JSONObject props = new JSONObject();
        try {
            // The network country code is upper-cased, so "us" is sent as "US".
            props.put("countryCode", countryCodeValue.toUpperCase());
            props.put("build", CBUtil.getVersion() + " (" + CBUtil.getVersionCode() + ")");
            props.put("Device ID", android_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanelAPI.registerSuperProperties(props);
    }

    public void setSuperProperties(String eventName, String eventValue){
        JSONObject props = new JSONObject();
        try {
            props.put(eventName, eventValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanelAPI.registerSuperProperties(props);
    }

    /**
     * The whole list is stored as one JSON array under a single key, for example ["a","b"].
     */
    public void setSuperProperties(String eventName,List<String> values){
        JSONObject props = new JSONObject();
        try {
            props.put(eventName, new JSONArray(values));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanelAPI.registerSuperProperties(props);
    }

    public void setIdentity(String identity){
        mixpanelAPI.identify(identity);
    }
}
