/*
 * Builds analytics events as JSON objects, stores them through MktoDataManager and uploads stored
 * batches on a background reporting thread. Named sessions share one concurrent map from name to a
 * System.nanoTime start value, and ending a session turns the elapsed whole seconds into a
 * "session" event. An app-wide session under the key mkt_app_session starts when activities begin
 * and is closed two seconds after a stop if no activity is then counted. Apart from the init
 * record and batched sessions, events go through saveEvent, which first stores a one-time init
 * event with device state. reportEvents limits uploads to one per report window unless forced, and
 * removes stored events only after a successful response.
 */
package com.dorderia.ab;

import android.content.Context;
import android.text.TextUtils;

import b.a.a_2;
import b.c.b_2;
import b.c.f;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the backbone of core tracking and reporting engine.
 * <p>
 * <p>
 * The main function of this class is to provide set of methods to report device specific information and all user defined
 * events interacted with an application.
 * <p>
 * </p>
 */
public final class MktoEventManager {
    /**
     * Value of the event_type field for the one-time device record; EVENT_GCM_INIT has the same
     * text but is used as a push subtype.
     */
    private static final String EVENT_INIT = "init";
    private static final String EVENT_USER = "user";
    private static final String EVENT_PUSH = "push";
    private static final String EVENT_CHECKPOINT = "checkpoint";
    private static final String EVENT_GCM_OPENED = "opened";
    private static final String EVENT_GCM_DELIVERED = "delivered";
    private static final String EVENT_GCM_INIT = "init";
    private static final String EVENT_GCM_UNREGISTER = "unregister";
    private static final String EVENT_UPDATE_TEST_DEVICE = "update_test_device";
    private static final String EVENT_SESSION = "session";
    private static final String KEY_DEVICE = "device_state";
    private static final String KEY_SUBTYPE = "subtype";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PROJECT_ID = "gcm_project_number";
    private static final String KEY_NAME = "name";
    private static final String KEY_META = "metadata";
    private static final String KEY_CAMPAIGN_ID = "cid";
    private static MktoEventManager eventManager = null;
    /**
     * Five minutes in milliseconds (300000); reportEvents halves it to 150000 in debug mode.
     */
    private static final long REPORT_DELAY = 5 * 60 * 1000;
    /**
     * Preference key recording that the device init event has already been stored.
     */
    public static final String INIT_REPORTED = "mkto.reported";
    private static final String KEY_TYPE = "type";
    /**
     * Shares the text "name" with KEY_NAME, so either constant writes the same JSON key.
     */
    private static final String KEY_DEVICENAME = "name";
    private static final String KEY_TDUUID = "tduuid";
    Context mContext = null;
    /**
     * Milliseconds stopAppSession waits before checking whether any activity is still running.
     */
    final int RUNNABLE_DELAY = 2000;
    /**
     * Volatile because it is set on the reporting thread and read on whichever thread calls
     * reportEvents.
     */
    volatile boolean isReporting = false;
    boolean isDebugMode = false;
    /**
     * Wall-clock milliseconds of the last finished upload attempt; starting at 0 means the first
     * non-forced report is never held back.
     */
    long lastReportTime = 0;
    /**
     * Incremented by activityStarted and decremented by activityStoped; stopAppSession closes the
     * app session only when this is zero or less.
     */
    int totalActivities = 0;
    /**
     * Maps session name to its System.nanoTime start value; user sessions and the mkt_app_session
     * entry share this map.
     */
    ConcurrentHashMap<String, Long> sessions = new ConcurrentHashMap<>();

    /**
     * isDebugMode is fixed here from f.g and later selects the shorter report window.
     */
    public MktoEventManager(Context context) {
        mContext = context;
        isDebugMode = f.g(mContext);
    }

    /**
     * The first call with a non-null context creates the shared manager; later contexts are
     * ignored, and a null context before that returns null.
     */
    public static synchronized MktoEventManager getManager(Context context) {
        if (context != null && eventManager == null) {
            eventManager = new MktoEventManager(context);
        }
        return eventManager;
    }

    /**
     * Produces the object stored under the "push" key, for example {"subtype":"opened","cid":42}
     * for a tap on campaign 42.
     */
    static JSONObject getPushSubType(long campaignId, String subTypeVal) throws JSONException {
        JSONObject pushData = new JSONObject();
        pushData.put(KEY_SUBTYPE, subTypeVal);
        pushData.put(KEY_CAMPAIGN_ID, campaignId);
        return pushData;

    }


    public enum EVENT_TYPE {
        /**
         * This denotes an event visiting particular activity
         */
        EVENT_SCREEN_VISITED,

        /**
         * This denotes an event application opened
         */
        EVENT_APP_OPEN
    }

    /**
     * Drops every start time, including the app session, without recording any session event.
     */
    public void discardAllSession() {
        if (sessions != null && sessions.size() > 0) {
            sessions.clear();
        }
    }

    /**
     * This method will start the spent session. Session time will only be
     * calculated if {@link #endSession(String, long)} is called with same name.
     *
     * @param sessionName name for the session
     */
    public void startSession(String sessionName) {
        // Empty or null names are ignored, and a repeated start keeps the first start time instead
        // of restarting the clock.
        if (!TextUtils.isEmpty(sessionName) && sessions != null) {
            if (sessions.containsKey(sessionName)) {
                f.c(sessionName + " session already started.");
            } else if (sessions.size() <= 500) {
                sessions.put(sessionName, System.nanoTime());
            } else {
                f.c("Session threshold exceeded, unable to start this session.");

            }
        }
    }

    /**
     * This method will end session with given name. This method should be
     * preceded by startSession(). Session time is only calculated in seconds
     *
     * @param sessionName Name of the session
     * @param endTime     end time of the session in nanoseconds
     */
    public void endSession(String sessionName, long endTime) {
        // endTime must come from System.nanoTime to match the stored start; for example a start of
        // 1000000000 and an end of 3500000000 gives 2.5 seconds, truncated to 2.
        synchronized (this) {
            try {
                if (sessions != null && !sessions.isEmpty()
                        && sessions.containsKey(sessionName)) {
                    long time = sessions.get(sessionName);
                    // The entry is removed before the event is built, so a failure below still
                    // ends the session and a second endSession logs that none is in progress.
                    sessions.remove(sessionName);
                    if (time > 0) {
                        sessionEvent(sessionName, time, endTime);
                    }
                } else {
                    f.c("No session with name " + sessionName
                            + " in progress.");
                }
            } catch (Exception e) {
                f.c("Failed to save session time");
            }
            // Runs whether or not a session matched, scheduling a delayed check that closes the
            // app session if no activity is counted.
            stopAppSession();
        }
    }

    /**
     * Returns true only when the app session entry was absent and has just been added;
     * activityStarted forwards this as the force flag, so the first activity triggers an immediate
     * report.
     */
    public boolean startAppSesson() {
        synchronized (this) {
            try {
                if (sessions.containsKey("mkt_app_session")) {
                    return false;
                } else {
                    f.e("Starting app session");
                    sessions.put("mkt_app_session", System.nanoTime());
                    return true;
                }
            } catch (Exception e) {
                f.c("Failed to start app session");
            }
        }
        return false;
    }

    /**
     * The check runs two seconds later on the event thread and reads totalActivities then, so an
     * activity that stops and another that starts within that gap (count back to 1) keeps the same
     * app session going.
     */
    public void stopAppSession() {
        MktoOperation.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (totalActivities <= 0) {
                        if (sessions != null && !sessions.isEmpty()
                                && sessions.containsKey("mkt_app_session")) {
                            long time = sessions.get("mkt_app_session");
                            sessions.remove("mkt_app_session");
                            if (time > 0) {
                                // The app session is closed with the current System.nanoTime and
                                // saved as an internal session event.
                                sessionEvent("mkt_app_session", time, System.nanoTime());
                            }
                            f.e("Ending app session");
                        }

                    }
                } catch (Exception e) {
                    f.c("Failed to save session time");
                }
            }
        }, RUNNABLE_DELAY);
    }

    /**
     * Counting happens before the session start so the delayed stop check sees this activity.
     */
    public void activityStarted() {
        synchronized (this) {
            totalActivities++;
            boolean justStarted = startAppSesson();
            reportEvents(justStarted);
        }
    }

    /**
     * Reports without forcing, so the upload only happens if the report window has passed.
     */
    public void activityStoped() {
        synchronized (this) {
            totalActivities--;
            stopAppSession();
            reportEvents(false);
        }
    }

    /**
     * Runs on the event thread; the map is copied and then cleared so all open sessions, the app
     * session included, are saved once as a single batch.
     */
    public void endAllSessions(final long endTime) {
        synchronized (this) {
            MktoOperation.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Long> temp = new HashMap<String, Long>(sessions);
                        sessions.clear();
                        saveSessions(temp, endTime);
                    } catch (Exception e) {
                        f.c("Fail to save all sessions");
                    }
                }
            });
        }
    }

    /**
     * Each entry becomes a custom session event; entries under one second yield null and are
     * skipped, and the batch is saved with one saveEvents call followed by an unforced report.
     */
    final void saveSessions(HashMap<String, Long> sessions, long endTime) {
        synchronized (this) {
            if (sessions != null && !sessions.isEmpty()) {
                List<String> sessionjson = new ArrayList<String>(
                        sessions.size());
                for (Map.Entry<String, Long> entry : sessions.entrySet()) {
                    JSONObject json = sessionJSONEvent(entry.getKey(), entry.getValue(), endTime);
                    if (json != null) {
                        sessionjson.add(json.toString());
                    }
                }
                if (sessions.size() > 0) {
                    MktoDataManager.getSharedInstance(mContext).saveEvents(
                            sessionjson);
                    reportEvents(false);
                }
            }
        }
    }

    /**
     * Same duration rule as sessionEvent but returns the object tagged custom; returns null when
     * the duration truncates to 0 seconds or building fails.
     */
    private JSONObject sessionJSONEvent(String sessionName, long time,
                                        long endTime) {
        long dataSpent = endTime - time;
        JSONObject sessionJSON = null;
        try {
            long spentTime = TimeUnit.SECONDS
                    .convert(dataSpent, TimeUnit.NANOSECONDS);
            if (spentTime > 0) {
                sessionJSON = getEventJSON(EVENT_SESSION);
                sessionJSON.put(KEY_NAME, sessionName);
                sessionJSON.put("duration", spentTime);
                sessionJSON.put(KEY_TYPE, "custom");
            }
        } catch (Exception e) {
            f.c("Failed to create session JSON Object");
        }

        return sessionJSON;
    }

    /**
     * Durations are truncated to whole seconds, so a session of 999 ms or less records nothing;
     * longer ones are saved as internal events and followed by an unforced report.
     */
    final void sessionEvent(String sessionName, long time, long endTime) {
        long dataSpent = endTime - time;
        try {
            long spentTime = TimeUnit.SECONDS.convert(dataSpent, TimeUnit.NANOSECONDS);
            if (spentTime > 0) {
                JSONObject session = getEventJSON(EVENT_SESSION);
                session.put(KEY_NAME, sessionName);
                session.put("duration", spentTime);
                session.put(KEY_TYPE, "internal");
                saveEvent(session.toString());
                reportEvents(false);
            }
        } catch (Exception e) {
            f.c("Failed to create session JSON Object");
        }
    }

    public void reportAppOpened() {
        // Stored as an internal checkpoint with no metadata, and no report is requested here.
        checkpointEvent("mkt_app_open", "internal", null);
        int opens = f.a(mContext, "mkt_app_open", 0);
        f.b(mContext, "mkt_app_open", ++opens);
    }

    /**
     * Report a Checkpoint
     *
     * @param checkpointName Name of Checkpoint to be reported.
     * @param metadata       metadata to be attached to Checkpoint.
     */
    public void reportCheckpoint(final String checkpointName, final JSONObject metadata) {
        // Work is posted to the event thread, so the checkpoint is built and saved off the
        // caller's thread; the unforced report afterwards may be held back by the report window.
        synchronized (this) {
            MktoOperation.runOnEventThread(new Runnable() {

                @Override
                public void run() {
                    checkpointEvent(checkpointName, "custom", metadata);
                    reportEvents(false);
                }
            });
        }
    }

    /**
     * Metadata is attached only when present, and only custom checkpoints produce the success log.
     */
    public void checkpointEvent(String checkpointName, String type, JSONObject metadata) {
        synchronized (this) {
            try {
                JSONObject checkpoint = getEventJSON(EVENT_CHECKPOINT);
                checkpoint.put(KEY_NAME, checkpointName);
                if (metadata != null) {
                    checkpoint.put(KEY_META, metadata);
                }
                checkpoint.put(KEY_TYPE, type);
                saveEvent(checkpoint.toString());
                if (type.equalsIgnoreCase("custom")) {
                    f.e(checkpointName + " saved successfully.");
                }
            } catch (Exception e) {
                f.c("Failed to create & save checkpoint");
            }
        }
    }

    /**
     * Every event starts from this object; the timestamp is whole seconds, for example 1234567 ms
     * becomes 1234.
     */
    public JSONObject getEventJSON(String eventName) throws JSONException {
        synchronized (this) {
            JSONObject eventobj = new JSONObject();
            eventobj.put("event_type", eventName);
            eventobj.put("timestamp", System.currentTimeMillis() / 1000);
            return eventobj;

        }
    }

    /**
     * Writes straight to the data manager instead of through saveEvent, so storing the init record
     * does not re-enter the init check.
     */
    public void initEvent(JSONObject deviceData) {

        try {
            JSONObject eventobj = getEventJSON(EVENT_INIT);
            eventobj.put(KEY_DEVICE, deviceData);
            MktoDataManager.getSharedInstance(mContext).saveEvent(eventobj.toString());
        } catch (Exception e) {
            f.c("Failed to create user JSON Object");
        }

    }

    public void updateTestDevicePushToken(String token) {
        try {
            // The event is saved only when f.b returns true for the key mkto.testDevice.
            boolean isTestDevice = f.b(mContext, "mkto.testDevice", false);

            if (isTestDevice) {
                JSONObject eventobj = getEventJSON(EVENT_UPDATE_TEST_DEVICE);
                eventobj.put(KEY_PUSH_TOKEN, token);
                saveEvent(eventobj.toString());
                f.e("Updating test device push token.");
            }
        } catch (Exception e) {
            f.c("failed to create user JSON Object");
        }

    }

    /**
     * Falls back to f.d().toString() when the value stored under mkto.devicename is empty or null.
     */
    private String getDeviceName() {
        String deviceName = f.b(mContext, "mkto.devicename");
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = f.d().toString();
        }
        return deviceName;
    }

    /**
     * Nests subtype init, the token and the project number under "push", then sends the same token
     * as a test-device update and forces an upload.
     */
    public void initPushEvent(String pushToken, String projectId) {
        try {
            JSONObject eventobj = getEventJSON(EVENT_PUSH);
            JSONObject pushData = new JSONObject();
            pushData.put(KEY_SUBTYPE, EVENT_GCM_INIT);
            pushData.put(KEY_PUSH_TOKEN, pushToken);
            pushData.put(KEY_PROJECT_ID, projectId);
            eventobj.put(EVENT_PUSH, pushData);
            saveEvent(eventobj.toString());
            updateTestDevicePushToken(pushToken);
            reportEvents(true);
        } catch (Exception e) {
            f.c("Failed to create user JSON Object");
        }
    }

    /**
     * Records a delivered subtype for the campaign and forces an upload, skipping the report
     * window.
     */
    public void pushDelivered(long campaignId) {
        try {
            JSONObject eventobj = getEventJSON(EVENT_PUSH);
            eventobj.put(EVENT_PUSH, getPushSubType(campaignId, EVENT_GCM_DELIVERED));
            saveEvent(eventobj.toString());
            reportEvents(true);
        } catch (Exception e) {
            f.c("Failed to create push JSON Object");
        }
    }

    /**
     * Same as pushDelivered but with the opened subtype.
     */
    public void pushTapped(long campaignId) {
        try {
            JSONObject eventobj = getEventJSON(EVENT_PUSH);
            eventobj.put(EVENT_PUSH, getPushSubType(campaignId, EVENT_GCM_OPENED));
            saveEvent(eventobj.toString());
            reportEvents(true);
        } catch (Exception e) {
            f.c("Failed to create push open JSON Object");
        }
    }

    /**
     * Wraps the lead object under the "user" key and forces an upload.
     */
    public void saveLead(JSONObject lead) {
        try {
            JSONObject eventobj = getEventJSON(EVENT_USER);
            eventobj.put(EVENT_USER, lead);
            saveEvent(eventobj.toString());
            reportEvents(true);
        } catch (Exception e) {
            f.c("Failed to create push JSON Object");
        }
    }

    /**
     * Runs on the event thread; campaign ids of zero or below are rejected there and nothing is
     * saved.
     */
    public void reportPushTapped(final long campaignId) {
        MktoOperation.runOnEventThread(new Runnable() {

            @Override
            public void run() {
                if (campaignId <= 0) {
                    f.c("Invalid campaign id");
                    return;
                } else {
                    pushTapped(campaignId);
                }
            }
        });

    }

    /**
     * The flag is checked when the call is made but set only when the task starts, so calls made
     * before then still queue tasks; they run one at a time on the single reporting thread.
     */
    public void reportEvents(final boolean force) {
        if (isReporting) {
            f.a("data reporting already in progress.");
            return;
        }
        Runnable reportTask = new Runnable() {
            @Override
            public void run() {
                isReporting = true;
                if (Dorderia.isSDKInitalized() == false) {
                    f.c("Failed to report data, DorderiaSDK is not initialized.");
                    isReporting = false;
                    return;
                }
                if (!force) {
                    // Example without debug: last report at 1000000 ms and now 1200000 gives
                    // 1000000 >= 900000, so it waits; with the debug window of 150000 the limit is
                    // 1050000 and the upload goes ahead.
                    long newReportTime = isDebugMode ? (REPORT_DELAY / 2)
                            : REPORT_DELAY;
                    if (lastReportTime >= (System.currentTimeMillis() - newReportTime)) {
                        f.a("wait, it's too soon to report next batch of data");
                        isReporting = false;
                        return;
                    }
                }
                JSONObject reponse;
                try {
                    MktoDataManager dataManager = MktoDataManager.getSharedInstance(mContext);
                    MktoEventDecriptor dataDecriptor = dataManager.getAllEvents();
                    // A null descriptor or one with no ids means nothing is stored to upload.
                    if (dataDecriptor == null || dataDecriptor.ids.length == 0) {
                        f.a("No enough data to report");
                        isReporting = false;
                        return;
                    }
                    // Send data to apiServer includes JSON Array of events
                    f.a(dataDecriptor.events);
                    // Only a true success flag clears the uploaded ids; otherwise they stay stored
                    // for a later attempt, but lastReportTime is still updated so the next
                    // unforced report waits a full window.
                    reponse = b_2.a("/report/events/", dataDecriptor.events, mContext);
                    boolean success = reponse.optBoolean("success");
                    if (success) {
                        dataManager.clearEvents(dataDecriptor.ids);
                    }
                    updateLastReportTime();
                    f.e("Submitted all data successfully");
                } catch (MktoException e) {
                    f.a("Failed to submit data");
                    return;
                } finally {
                    isReporting = false;
                }
            }

        };
        synchronized (this) {
            MktoOperation.runOnReportingThread(reportTask);
        }
    }

    /**
     * Keeps the in-memory time used by the report window and passes the same value to f.b under
     * last_report.
     */
    final void updateLastReportTime() {
        synchronized (this) {
            lastReportTime = System.currentTimeMillis();
            f.b(mContext, "last_report", lastReportTime);
        }
    }

    /**
     * The first event stored ever is preceded by the init record, and the flag is written only
     * after that record is saved.
     */
    private void saveEvent(String event) {
        synchronized (this) {
            // Check if device info is reported.
            boolean isReported = f.b(mContext, INIT_REPORTED, false);
            if (!isReported) {
                // Save the device state once, before the first event.
                eventManager.initEvent(a_2.a(mContext));
                f.a(mContext, INIT_REPORTED, true);
            }
            MktoDataManager.getSharedInstance(mContext).saveEvent(event);

        }
    }

    /**
     * Records an unregister subtype with no token, sends an empty token as the test-device update,
     * and forces an upload.
     */
    public void clearPushEvent() {
        try {
            JSONObject eventobj = getEventJSON(EVENT_PUSH);
            JSONObject pushData = new JSONObject();
            pushData.put(KEY_SUBTYPE, EVENT_GCM_UNREGISTER);
            eventobj.put(EVENT_PUSH, pushData);
            saveEvent(eventobj.toString());
            updateTestDevicePushToken("");
            reportEvents(true);
        } catch (Exception e) {
            f.c("Failed to create user JSON Object");
        }
    }

}
