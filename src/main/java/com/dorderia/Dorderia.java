/*
 * Acts as the single shared entry point of the SDK: getInstance creates one instance bound to the
 * first non-null context, and every static helper treats a missing instance or context as "not
 * initialized". initializeSDK validates the credentials on a reporting thread, compares them and
 * the app version code with values stored through SdkUtils, and then either fetches remote
 * configuration or reuses the cached state. Activity start and stop are forwarded to the event
 * manager on an event thread, and each one triggers a time-throttled configuration resync.
 * isSDKInitalized only becomes true after getLatestConfiguration stores a non-empty app secret, so
 * getInstance must be followed by initializeSDK.
 */
package com.dorderia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import sdk.device.DeviceInfo;
import sdk.core.ApiClient;
import sdk.core.SdkUtils;
import sdk.push.PushRegistrar;

import com.dorderia.ab.MktoEventManager;
import com.dorderia.ab.MktoOperation;
import com.dorderia.errors.MktoException;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Entry point of the Dorderia SDK.
 */
public final class Dorderia {

  public static final String SDK_VERSION = "DorderiaSDK 0.4.5";
  public static final String SDK_VERSION_CODE = "0.4.5";
  public static final int SDK_VERSION_INT = 3;
  /**
   * Created lazily under lock; the static methods read it directly and log an error instead of
   * acting when it is null.
   */
  static Dorderia sInstance;
  private static final Object lock = new Object();
  /**
   * Default resync window in seconds (3600 here), used when neither the server config nor the
   * stored "mkto.syncTimeOut" value supplies one.
   */
  private static long syncTimeOut = 3600L;
  private static int networkTimeout = 10000;
  /**
   * Both flags are volatile because they are read outside any lock as cheap re-entry guards:
   * isSyncing in resyncConfiguration and isAddingTestDevice in addingTestDevice.
   */
  volatile boolean isSyncing = false;
  volatile boolean isAddingTestDevice = false;
  private MktoEventManager eventManager = null;
  private DorderiaConfig.Notification mktoConfig = null;
  String customerMunchkinId;
  /**
   * Holds the secret only after getLatestConfiguration succeeds; a failed fetch resets it to "",
   * which keeps isSDKInitalized false.
   */
  String mktoAppSecret;
  Context context;

  private Dorderia(Context context) {
    this.context = context;
    this.eventManager = MktoEventManager.getManager(context);
  }

  /**
   * A null context does not create anything and returns whatever instance exists, possibly null.
   * Once an instance exists, later contexts are ignored.
   */
  public static Dorderia getInstance(Context context) {
    if (context == null) {
      SdkUtils.logError("Invalid or Null application context");
      return sInstance;
    }
    synchronized (lock) {
      if (sInstance == null) {
        sInstance = new Dorderia(context);
      }
    }
    return sInstance;
  }

  public static boolean isSDKInitalized() {
    return sInstance != null && !TextUtils.isEmpty(sInstance.mktoAppSecret);
  }

  public static int getNetworkTimeout() {
    return networkTimeout;
  }

  public static void setNetworkTimeout(int networkTimeout) {
    Dorderia.networkTimeout = networkTimeout;
  }

  /**
   * Returns null when the SDK is not initialized or when addingTestDevice throws something other
   * than MktoException. Otherwise it returns the response JSON text or the MktoException message.
   */
  static String addTestDevice(String deviceName, String token) {
    if (isSDKInitalized()) {
      try {
        return sInstance.addingTestDevice(deviceName, token);
      } catch (Exception e) {
        SdkUtils.logError("Error whiles starting app session");
      }
      return null;
    }
    return null;
  }

  /**
   * Registration is inferred only from a non-empty token stored under "mkto.push_token", not from
   * a query to the push service.
   */
  public static boolean isPushRegistered() {
    if (sInstance != null && sInstance.context != null) {
      String token = SdkUtils.getString(sInstance.context, "mkto.push_token");
      if (!TextUtils.isEmpty(token)) {
        SdkUtils.logInfo("Dorderia push is active on this device.");
        return true;
      }
    }
    return false;
  }

  public static void onStop(Activity activity) {
    if (activity != null && sInstance != null && sInstance.context != null) {
      sInstance.onStopOperation(activity);
    } else {
      SdkUtils.logError("Dorderia SDK not yet initialized");
    }
  }

  public static void onStart(Activity activity) {
    if (activity != null && sInstance != null && sInstance.context != null) {
      sInstance.onStartOperation(activity);
    } else {
      SdkUtils.logError("Invalid activity or Dorderia is not initialized yet");
    }

  }

  public static void reportAction(String checkpointName, DorderiaActionMetaData info) {
    if (TextUtils.isEmpty(checkpointName) ||
        sInstance == null || sInstance.context == null) {
      SdkUtils.logError("DorderiaSDK is not initialized or invalid checkpoint name");
      return;
    }
    MktoEventManager mktoEventManager = sInstance.getManager(sInstance.context);
    mktoEventManager.reportCheckpoint(checkpointName, info);
  }

  private static void discardAllSessions() {
    if (sInstance != null && sInstance.context != null) {
      MktoEventManager mktoEventManager = sInstance.getManager(sInstance.context);
      mktoEventManager.discardAllSession();
    } else {
      SdkUtils.logError("DorderiaSDK is not initialized. Failed to discard sessions");
    }
  }

  private static void startSession(String sessionName) {
    if (TextUtils.isEmpty(sessionName) || sInstance == null || sInstance.context == null) {
      SdkUtils.logError("DorderiaSDK is not initialized or invalid session name.Failed to start session.");
      return;
    }
    MktoEventManager mktoEventManager = sInstance.getManager(sInstance.context);
    mktoEventManager.startSession(sessionName);
  }

  /**
   * The end time is taken inside the runnable, so it records when the event thread runs the task,
   * not when endSession was called.
   */
  private static void endSession(final String sessionName) {
    if (TextUtils.isEmpty(sessionName) || sInstance == null || sInstance.context == null) {
      SdkUtils.logError("DorderiaSDK is not initialized or invalid session name");
      return;
    }
    MktoOperation.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        MktoEventManager mktoEventManager = sInstance.getManager(sInstance.context);
        long endTime = System.nanoTime();
        mktoEventManager.endSession(sessionName, endTime);
      }
    });
  }


  private static void endAllSessions() {
    if (sInstance != null && sInstance.context != null) {
      // Unlike the other session helpers, this one goes straight to the static manager lookup
      // instead of the instance's getManager.
      MktoEventManager mktoEventManager = MktoEventManager.getManager(sInstance.context);
      mktoEventManager.endAllSessions(System.nanoTime());
    } else {
      SdkUtils.logError("DorderiaSDK is not initialized");
    }
  }

  protected boolean isInitalized() {
    return isSDKInitalized();
  }


  /**
   * Falls back to a fresh static lookup only when the field is null; the constructor normally sets
   * it.
   */
  final MktoEventManager getManager(Context context) {
    return this.eventManager != null ? eventManager : MktoEventManager.getManager(context);
  }

  /**
   * Checks run in a fixed order and the first failure wins. Empty credentials are rejected first.
   * Credentials matching the current ones case-insensitively are reported as already initialized;
   * after a failed init the secret is "", which can never match, because empty keys were already
   * rejected. The blocked-version check happens before the empty-versionCode check.
   */
  final boolean verifyConfiguration(Context context, String appSecretKey, String munchkinId) {
    if (TextUtils.isEmpty(appSecretKey) || TextUtils.isEmpty(munchkinId)) {
      SdkUtils.logError("Invalid appSecretKey or munchkinId, failed to initialize.");
      return false;
    }
    if (appSecretKey.equalsIgnoreCase(mktoAppSecret) && munchkinId.equalsIgnoreCase(customerMunchkinId)) {
      SdkUtils.logWarning("Already initialized.");
      return false;
    }

    String versionCode = SdkUtils.getVersionCode(context);
    if (SdkUtils.isVersionBlocked(context, versionCode)) {
      SdkUtils.logError("Current version is blocked. Please contact support.");
      return false;
    }

    if (!SdkUtils.hasPermission(context, Manifest.permission.INTERNET)) {
      SdkUtils.logError("Please add android.permission.INTERNET in manifest file, failed to initialize DorderiaSDK.");
      return false;
    }

    if (TextUtils.isEmpty(versionCode)) {
      SdkUtils.logError("Invalid versionCode, failed to initialize DorderiaSDK.");
      return false;
    }

    return true;
  }

  /**
   * Returns before any initialization work happens, because the lock only covers scheduling the
   * runnable on the reporting thread.
   */
  public void initializeSDK(final String munchkinId, final String appSecretKey) {

    synchronized (this) {
      if (context != null) {
        MktoOperation.runOnReportingThread(new Runnable() {
          @Override
          public void run() {
            SdkUtils.logInfo("Initializing " + SDK_VERSION);

            if (!verifyConfiguration(context, appSecretKey, munchkinId)) {
              return;
            }

            String mktoClientKeySecret = munchkinId + appSecretKey;
            String versionCode = SdkUtils.getVersionCode(context);
            String currenVersionCode = SdkUtils.getString(context, "version_code");
            String mktoClientKeySecretPrev = SdkUtils.getString(context, "mkto.munchkinid") +
                SdkUtils.getString(context, "mkto.secretkey");
            // The munchkin id is persisted before the fetch decision, whereas the secret is
            // written only after a successful fetch in getLatestConfiguration.
            customerMunchkinId = munchkinId;
            SdkUtils.putString(context, "mkto.munchkinid", customerMunchkinId);

            // Three outcomes are possible. No stored version code, or a stored id+secret that
            // differs, means a new user: the stored secret is cleared, the install date is
            // recorded and config is fetched. Identical credentials with a new app version, for
            // example stored "3" and current "4", fetch config without the new-user flag.
            // Identical credentials and version skip the fetch.
            if (TextUtils.isEmpty(currenVersionCode)
                    || !mktoClientKeySecretPrev.equalsIgnoreCase(mktoClientKeySecret)) {
              SdkUtils.remove(context, "mkto.secretkey");
              SdkUtils.putLong(context, "mkto_install_date", SdkUtils.currentTime());
              SdkUtils.putBoolean(context, "mkto.newuser", true);
              getLatestConfiguration(true, versionCode, appSecretKey);
            } else {// same munchkin id and secret key as stored before
              if (!currenVersionCode.equalsIgnoreCase(versionCode)) {
                SdkUtils.putBoolean(context, "mkto.newuser", false);
                getLatestConfiguration(true, versionCode, appSecretKey);
              } else {
                SdkUtils.putBoolean(context, "mkto.newuser", false);
                getLatestConfiguration(false, versionCode, appSecretKey);
              }
            }

          }
        });
      }
    }
  }


  /**
   * A null argument is only logged; the previously set configuration stays in place.
   */
  public void setNotificationConfig(DorderiaConfig.Notification mktoConfig) {
    if (mktoConfig != null) {
      this.mktoConfig = mktoConfig;
    } else {
      SdkUtils.logError("Invalid configuration");
    }
  }

  public DorderiaConfig.Notification getNotificationConfig() {
    return mktoConfig;
  }

  /**
   * Returns a relative path such as "/delivery/init/get/<secret>/", or null when the secret is
   * empty.
   */
  final String getConfigurationUrl(String appSecret) {
    if (TextUtils.isEmpty(appSecret)) return null;
    return String.format("/delivery/init/get/%s/", appSecret);
  }


  /**
   * With fetchConfig true, the secret is assigned only if ApiClient.request returns without
   * throwing. "version_code" is stored only after parsing succeeds, so a failed fetch leaves the
   * old value and the next initializeSDK fetches again. Any exception resets the secret. With
   * fetchConfig false, cached state is reused and events are reported without a fetch.
   */
  final void getLatestConfiguration(boolean fetchConfig, String versionCode, String mktoAppSecret) {
    if (context != null) {
      synchronized (this) {
        JSONObject result = null;
        if (fetchConfig) {//parsing result from configuration api.

          try {
            String url = getConfigurationUrl(mktoAppSecret);
            result = ApiClient.request(url, this.context);
            this.mktoAppSecret = mktoAppSecret;
            SdkUtils.putString(context, "mkto.secretkey", this.mktoAppSecret);
            getManager(this.context).reportAppOpened();
            parseResult(context, result);
            // nanoTime values are only comparable within one process, which is why isSyncReady
            // treats a negative elapsed time as ready.
            SdkUtils.putLong(context, "mkto.lastSync", System.nanoTime());
            SdkUtils.putString(context, "version_code", versionCode);//update version code
            SdkUtils.logInfo("Initialized " + SDK_VERSION + " successfully");
            // The boolean passed to reportEvents mirrors whether a configuration fetch took place
            // on this path.
            getManager(context).reportEvents(true);
          } catch (MktoException e) {
            resetMktoAppSecret();
            SdkUtils.logError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
          } catch (Exception e) {
            resetMktoAppSecret();
            SdkUtils.logError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
          }
        } else {//No need to fetch latest configuration.
          this.mktoAppSecret = mktoAppSecret;
          SdkUtils.logInfo("initialized " + SDK_VERSION + " successfully");
          getManager(context).reportAppOpened();
          getManager(context).reportEvents(false);
        }
      }
    }
  }

  private void resetMktoAppSecret() {
    this.mktoAppSecret = "";
  }


  /**
   * The readiness check and the flag updates happen inside the runnable on the reporting thread.
   * The finally block clears isSyncing even when the request throws MktoException.
   */
  final void resyncConfiguration() {
    if (isSyncing) return;
    synchronized (this) {
      MktoOperation.runOnReportingThread(new Runnable() {
        @Override
        public void run() {
          isSyncing = true;
          if (!isSyncReady()) {
            isSyncing = false;
            return;
          }
          // The sync time is stamped before the request, so a failed request still starts a new
          // waiting window instead of being retried on the next activity start or stop.
          updateSyncTime();
          try {
            SdkUtils.logDebug("Get latest configuration operation started.");
            String url = getConfigurationUrl(mktoAppSecret);
            JSONObject result = ApiClient.request(url, context);
            parseResult(context, result);
          } catch (MktoException e) {
            SdkUtils.logError("Failed to update configuration " + e.getMessage());
          } finally {
            SdkUtils.logDebug("Get latest configuration operation complete.");
            isSyncing = false;
          }
        }
      });
    }
  }


  final void updateSyncTime() {
    synchronized (this) {
      if (context != null) {
        SdkUtils.putLong(context, "mkto.lastSync", System.nanoTime());
      }
    }
  }


  /**
   * A forced sync or no stored time (0) means ready. Otherwise a sync is withheld while the
   * elapsed seconds stay within the window. With a 3600-second window, a last sync 1800 s ago
   * returns false, 3700 s ago returns true, and a negative difference returns true.
   */
  final boolean isSyncReady() {
    synchronized (this) {
      if (SdkUtils.isSyncForced(context))
        return true;
      long lastSyncTime = SdkUtils.getLong(context, "mkto.lastSync", 0L);
      if (lastSyncTime != 0) {
        long timeSpent = System.nanoTime() - lastSyncTime;
        long second = TimeUnit.SECONDS.convert(timeSpent, TimeUnit.NANOSECONDS);
        long syncDuartion = SdkUtils.getLong(context, "mkto.syncTimeOut", syncTimeOut);
        if (timeSpent >= 0 && second <= syncDuartion) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * On success the device name is stored and "mkto.testDevice" is set to true, after parseResult
   * may already have written that flag from the server config. The finally block clears the guard
   * flag on every exit.
   */
  private String addingTestDevice(String deviceName, String token) {
    if (isAddingTestDevice) return null;
    synchronized (this) {
      try {
        isAddingTestDevice = true;
        String pushToken = getPushToken();
        String url = getAddTestDeviceUrl(deviceName, pushToken, token);
        SdkUtils.logDebug("adding a new test device " + url);
        JSONObject addTestDeviceJsonObj = ApiClient.request(url, context);
        parseResult(context, addTestDeviceJsonObj);
        SdkUtils.putString(context, "mkto.devicename", deviceName);
        SdkUtils.putBoolean(context, "mkto.testDevice", true);
        return addTestDeviceJsonObj.toString();
      } catch (MktoException e) {
        SdkUtils.logError("Failed to update configuration " + e.getMessage());
        return e.getMessage();
      } finally {
        SdkUtils.logDebug("test device operation complete.");
        isAddingTestDevice = false;
      }
    }
  }

  private String getPushToken() {
    if (sInstance != null && sInstance.context != null) {
      return SdkUtils.getString(sInstance.context, "mkto.push_token");
    }
    return null;
  }

  /**
   * Every query value is URL-encoded as UTF-8. push_token is appended only when a token is both
   * stored and non-null. Any encoding failure is rethrown as MktoException so that
   * addingTestDevice can return its message.
   */
  private String getAddTestDeviceUrl(String deviceName, String pushToken, String token) throws MktoException {
    String deviceType = DeviceInfo.getDeviceType(sInstance.context.getResources().getConfiguration());
    try {
      if (isPushRegistered() && pushToken != null) {
        return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s&push_token=%s",
            URLEncoder.encode(deviceName, "UTF-8"),
            URLEncoder.encode(token, "UTF-8"),
            URLEncoder.encode(deviceType, "UTF-8"),
            URLEncoder.encode(pushToken, "UTF-8"));
      } else {
        return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s",
            URLEncoder.encode(deviceName, "UTF-8"),
            URLEncoder.encode(token, "UTF-8"),
            URLEncoder.encode(deviceType, "UTF-8"));
      }
    } catch (Exception e) {
      SdkUtils.logError("Unable to encode url");
      throw new MktoException("Error while encoding the test devices url");
    }
  }

  /**
   * Returns the "response" sub-object, or null when the input is null or any step throws, since
   * exceptions are swallowed. The push token is sent to the event manager only when "test_device"
   * changes from false to true, so repeated syncs do not resend it. The etag is written through
   * this.context, not through the context parameter.
   */
  final synchronized JSONObject parseResult(Context context, JSONObject jsonObject) {
    JSONObject resultJsonObject = null;
    try {
      if (jsonObject != null) {
        SdkUtils.processResponse(context, jsonObject);
        JSONObject config = jsonObject.optJSONObject("config");
        if (config != null) {
          // A config without "syncTimeOut" stores the static default, so an older server value is
          // overwritten rather than kept.
          long syncTimeout = config.optLong("syncTimeOut", syncTimeOut);
          SdkUtils.putLong(context, "mkto.syncTimeOut", syncTimeout);
          boolean oldFlag = SdkUtils.getBoolean(context, "mkto.testDevice", false);
          boolean currentFlag = config.optBoolean("test_device");
          SdkUtils.putBoolean(context, "mkto.testDevice", currentFlag);
          if (!oldFlag && currentFlag) {
            SdkUtils.logInfo("Enabling test device functionality on the device.");
            eventManager.updateTestDevicePushToken(getPushToken());
          }
        }
        if (jsonObject.has("etag")) {//store the etag of the response
          SdkUtils.putString(this.context, "initETag", jsonObject.optString("etag"));
        }
        resultJsonObject = jsonObject.optJSONObject("response");
      }
    } catch (Exception e) {
    }
    return resultJsonObject;
  }

  /**
   * Registration is requested only when the platform supports it and no push token is stored yet,
   * so repeated calls after a token exists do nothing.
   */
  public void initializeDorderiaPush(String projectId) {
    if(context == null){
      SdkUtils.logError("Failed to initialize Dorderia push.");
      return;
    }

    if(TextUtils.isEmpty(projectId)){
      SdkUtils.logError("Invalid projectId");
      return;
    }

    if(PushRegistrar.isSupported(context) && !isPushRegistered()) {
      PushRegistrar.register(context, projectId);
    }
  }
  /**
   * A null lead or context is ignored silently. Otherwise the lead is saved on the event thread,
   * not on the caller's thread.
   */
  public void associateLead(final DorderiaLead lead){
    if(lead != null && context != null) {
      MktoOperation.runOnEventThread(new Runnable() {
        @Override
        public void run() {
          getManager(context).saveLead(lead);
        }
      });
    }
  }

  /**
   * Runs the manager callback and then resyncConfiguration on the event thread;
   * resyncConfiguration itself queues its network work on the reporting thread. The catch only
   * covers scheduling failures.
   */
  private void onStartOperation(final Activity activity) {
    try {
      MktoOperation.runOnEventThread(new Runnable() {
        @Override
        public void run() {
          MktoEventManager eventManager = getManager(context);
          eventManager.activityStarted();
          resyncConfiguration();
        }
      });

    } catch (Exception e) {
      SdkUtils.logError("Error whiles starting app session");
    }
  }

  private void onStopOperation(final Activity activity) {
    try {
      synchronized (this) {
        MktoOperation.runOnEventThread(new Runnable() {
          @Override
          public void run() {
            MktoEventManager eventManager = getManager(context);
            eventManager.activityStoped();
            resyncConfiguration();
          }
        });
      }
    } catch (Exception e) {
      SdkUtils.logError("Error whiles stopping app session");
    }
  }

}
