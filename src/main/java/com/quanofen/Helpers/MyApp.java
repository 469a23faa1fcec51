/*
 * Holds process-wide state and sets it up at startup: attachBaseContext and onCreate choose a
 * speech-to-text language code from saved preferences or the network country, then derive the
 * locale, Google and audio codes from it. onCreate also installs a crash handler that reports to
 * Mixpanel before passing the crash on to the previous handler. It registers for process lifecycle
 * events that flip backgroundOrNot. The rest is connection, sensor, location, trip and BLE values
 * kept in fields behind getters and setters, plus a camera-flash toggle and a lookup of strings in
 * the chosen language.
 */
package com.quanofen.Helpers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quanofen.Helpers.iot_utils.DeviceSensor;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application implements LifecycleObserver {

    /**
     * Speech-to-text language in the three-part form such as "eng-GBR"; it is set in onCreate and
     * feeds languageCode, languageCodeForMp3 and getStringByLocal.
     */
    public String languageForSTT = "";
    /**
     * Locale language derived from languageForSTT by getLanguageFromSTT, e.g. "heb-ISR" gives
     * "iw".
     */
    public String languageCode = "";
    private static final String TAG = MyApp.class.getName();
    private final ArrayList<String> messageLog = new ArrayList<>();
    private float[] accelData;
    private String currentRunningActivity;
    private boolean connected = false;
    private Constants.ConnectionType connectionType;
    private int receiveCount;
    private int publishCount;
    private DeviceSensor deviceSensor;
    private String deviceType = "Quanofen_Wheel";
    /**
     * Alpha is 1 out of 255, so this default colour is almost fully transparent.
     */
    private int color = Color.argb(1, 0x3a, 0x4a, 0x53);
    private int unreadCount;
    /**
     * Interface language read from the "InterfaceLang" preference in onCreate; unlike
     * languageForSTT it is not written back there.
     */
    public String languageInterface;
    public Constants.BLE_MODE ble_mode;
    public Constants.BLE_MODE last_ble_mode;
    public Intent mIntent;
    private Camera camera;
    private boolean isCameraOn = false;
    private boolean accelEnabled = true;
    private float speed = 0;
    /**
     * Trip counter loaded and advanced only by setTrip_id; it stays zero until that is first
     * called.
     */
    private long trip_id = 0;
    private float heading = 0;
    private String organization = "YOUR_ORG_ID";
    private String deviceId = "YOUR_DEVICE_ID";
    private String authToken = "YOUR_AUTH_TOKEN";
    /**
     * Handler that was the default before onCreate replaced it; handleUncaughtException forwards
     * crashes to it.
     */
    private Thread.UncaughtExceptionHandler oldHandler;
    private SharedPreferences settings;
    @NonNull
    private Location currentLocation;
    public boolean weatherOrNot = false;
    private boolean useSSL = false;
    @NonNull
    public String languageCodeForMp3 = "en";
    /**
     * True between the process ON_STOP and the next ON_START, that is while no activity of the app
     * is started.
     */
    public boolean backgroundOrNot = false;
    public String defaultLocale = "";
    /**
     * Holds the base context from attachBaseContext until onCreate swaps in the application
     * context.
     */
    private static Context context;
    private SharedPreferencesHelper sharedPreferencesHelper;


    public static boolean isAppRun = false;

    @Override
    protected void attachBaseContext(Context base) {
        // The receivers read getContext() when they are made, which a host may do before onCreate.
        context = base;
        // Read before LocaleHelper.onAttach runs below, so it records the locale in effect at
        // attach time.
        defaultLocale = Locale.getDefault().getLanguage();
        TelephonyManager tm = (TelephonyManager) base.getSystemService(TELEPHONY_SERVICE);
        // The fallback "eng-GBR" is no country code, so getLanguageFromIsoCode sends it to its
        // default branch and returns "eng-GBR" anyway.
        String iso = (tm != null) ? tm.getNetworkCountryIso() : "eng-GBR";
        super.attachBaseContext(LocaleHelper.onAttach(base, getLanguageFromIsoCode(iso)));
    }

    /**
     * Maps a network country code to an STT language code. Some languages accept both the country
     * and the language code ("jp" and "ja" both give "jpn-JPN"), and anything unmatched, such as
     * "us", gives "eng-GBR".
     */
    public String getLanguageFromIsoCode(@NonNull String isoCode) {
        switch (isoCode) {
            case "il":
            case "he":
                return "heb-ISR";
            case "fr":
                return "fra-CAN";
            case "ru":
                return "rus-RUS";
            case "jp":
            case "ja":
                return "jpn-JPN";
            case "gr":
            case "el":
                return "ell-GRC";
            default:
                return "eng-GBR";
        }
    }

    /**
     * Turns an STT code into the language string used for Java Locale objects; Hebrew comes out as
     * "iw", the older code Locale uses. "deu-DEU" is accepted here, and any unknown code gives
     * "en".
     */
    public String getLanguageFromSTT(@NonNull String fsSTT) {
        switch (fsSTT) {
            case "heb-ISR":
                return "iw";
            case "fra-CAN":
                return "fr";
            case "deu-DEU":
                return "de";
            case "rus-RUS":
                return "ru";
            case "jpn-JPN":
                return "ja";
            case "ell-GRC":
                return "el";
            default:
                return "en";
        }
    }

    /**
     * Converts an STT code into a language-region tag for Google speech recognition; the region
     * can differ from the input, e.g. "fra-CAN" gives "fr-FR", and unknown codes give "en-GB".
     */
    public String languageForNewSttGoogle(@NonNull String defaultSTT) {
        String result = "";
        switch (defaultSTT) {
            case "eng-USA":
                result = "en-US";
                break;
            case "eng-GBR":
                result = "en-GB";
                break;
            case "fra-CAN":
                result = "fr-FR";
                break;
            case "heb-ISR":
                result = "he-IL";
                break;
            case "ell-GRC":
                result = "el-GR";
                break;
            case "rus-RUS":
                result = "ru-RU";
                break;
            case "jpn-JPN":
                result = "ja-JP";
                break;
            default:
                result = "en-GB";
                break;
        }
        return result;
    }

    @NonNull
    public String languageForMp3(@NonNull String defaultSTT) {
        String result = "";
        switch (defaultSTT) {
            case "heb-ISR":
                result = "he";
                break;
            case "fra-CAN":
                result = "fr";
                break;
            case "rus-RUS":
                result = "ru";
                break;
            case "jpn-JPN":
                result = "jp";
                break;
            case "ell-GRC":
                result = "el";
                break;
            default:
                result = "en";
                break;
        }
        return result;
    }


    /**
     * Static access to the stored context: null before attachBaseContext, the raw base context
     * until onCreate, and the application context after it.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starting the notification monitor is guarded so a failure here does not stop the rest of
        // startup.
        try {
            startService(new Intent(this, NotificationCollectorMonitorService.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The previous default handler is saved before the new one is installed, so
        // handleUncaughtException can still pass crashes on to it.
        oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        final Context context = getApplicationContext();
        MyApp.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

        // Built from the application context stored just above.
        sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String iso = "eng-GBR";
        if (tm != null) iso = tm.getNetworkCountryIso();
        // A stored "defaultSTTLangCode" wins; the network-country mapping is used only when
        // nothing is stored.
        languageForSTT = sharedPreferencesHelper.getString("defaultSTTLangCode", getLanguageFromIsoCode(iso));
        languageInterface = sharedPreferencesHelper.getString("InterfaceLang", getLanguageFromIsoCode(iso));
        // Writing the chosen code back pins it, so later launches keep it even if the network
        // country changes.
        sharedPreferencesHelper.setString("defaultSTTLangCode", languageForSTT);

        // Both derived codes come from languageForSTT, e.g. "rus-RUS" gives "ru" for each.
        languageCode = getLanguageFromSTT(languageForSTT);
        languageCodeForMp3 = languageForMp3(languageForSTT);
        if (languageCodeForMp3.length() < 1) {
            languageCodeForMp3 = "en";
        }

        // Registering makes the ON_START and ON_STOP methods below run for the whole process, not
        // per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Log.d(TAG, "language code " + languageForSTT + "language interface " + languageInterface);

        // Failures while setting up Fabric, Twitter and Crashlytics are only printed, and startup
        // carries on.
        try {
            TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            Fabric.with(this, new TwitterCore(authConfig), new Crashlytics());

        } catch (Exception e) {
            e.printStackTrace();
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);
        // The start event goes straight to the Mixpanel client, without the user identification
        // MixpanelHelper adds.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        mixpanel.track("android app start");

    }

    /**
     * ProcessLifecycleOwner sends ON_STOP once the app's last started activity stops, so this
     * marks the whole app as backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        backgroundOrNot = true;
        Log.d("Awww", "App in background");

    }

    /**
     * Sent when an activity starts again after the process stop, clearing the background flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        backgroundOrNot = false;
        Log.d("Yeeey", "App in foreground");

    }

    /**
     * Reports a crash to Mixpanel with the exception text and the top activity of the newest
     * running task, then hands the same thread and throwable to oldHandler so the usual crash
     * handling still follows.
     */
    public void handleUncaughtException(Thread thread, @NonNull Throwable e) {
        ComponentName activity = null;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo taskInfo = null;
        // With no running task (an empty list) the crash is recorded without a top activity.
        if (activityManager != null && !activityManager.getRunningTasks(1).isEmpty()) {
            taskInfo = activityManager.getRunningTasks(1).get(0);
            activity = taskInfo.topActivity;
        }
        // When activity is null, JSONObject.put drops the "activity" key, so the event carries
        // only the exception.
        try {
            MixpanelHelper.getInstance(this).trackWithProperties("app crash",
                    new JSONObject().put("exception", e.toString()).put("activity", activity));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        oldHandler.uncaughtException(thread, e);
    }


    /**
     * Returns the list itself, not a copy, so a caller's changes are seen by every other caller.
     */
    public ArrayList<String> getMessageLog() {
        return messageLog;
    }

    public boolean isAccelEnabled() {
        return accelEnabled;
    }

    private void setAccelEnabled(boolean accelEnabled) {
        this.accelEnabled = accelEnabled;
    }

    @NonNull
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(@NonNull Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public float[] getAccelData() {
        return accelData;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach this field; getAccelData
     * still hands out the stored array itself.
     */
    public void setAccelData(@NonNull float[] accelData) {
        this.accelData = accelData.clone();
    }

    public String getCurrentRunningActivity() {
        return currentRunningActivity;
    }

    public void setCurrentRunningActivity(String currentRunningActivity) {
        this.currentRunningActivity = currentRunningActivity;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnectionType(Constants.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public Constants.ConnectionType getConnectionType() {
        return connectionType;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount;
    }

    public DeviceSensor getDeviceSensor() {
        return deviceSensor;
    }

    public void setDeviceSensor(DeviceSensor deviceSensor) {
        this.deviceSensor = deviceSensor;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId_2() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public int getPublishCount() {
        return publishCount;
    }

    public void setPublishCount(int publishCount) {
        this.publishCount = publishCount;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * The long counter is widened to double on return.
     */
    public double getTrip_id() {
        return trip_id;
    }

    /**
     * Advances the persistent trip counter: reads "trip_id" (0 if absent), adds one and stores it
     * back, so the first trip is 1 and a stored 4 becomes 5, keeping the field and the preference
     * equal.
     */
    public void setTrip_id() {
        long tmp = new SharedPreferencesHelper(this).getLong("trip_id", 0);
        this.trip_id = tmp + 1;
        new SharedPreferencesHelper(this).setLong("trip_id", trip_id);
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    /**
     * Toggles the torch: one call opens the camera, sets torch mode and starts the preview; the
     * next stops the preview and releases the camera. isCameraOn is the only record of the state,
     * and the Camera stays held in the field while lit. Devices without a flash only log.
     */
    public void handleLightMessage() {
        Log.d(TAG, ".handleLightMessage() entered");
        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (!isCameraOn) {
                Log.d(TAG, "FEATURE_CAMERA_FLASH true");
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                isCameraOn = true;
            } else {
                camera.stopPreview();
                camera.release();
                isCameraOn = false;
            }
        } else {
            Log.d(TAG, "FEATURE_CAMERA_FLASH false");
        }
    }

    public Constants.BLE_MODE getBle_mode() {
        return ble_mode;
    }

    public void setBle_mode(Constants.BLE_MODE ble_mode) {
        this.ble_mode = ble_mode;
    }

    public Constants.BLE_MODE getLast_ble_mode() {
        return last_ble_mode;
    }

    public void setLast_ble_mode(Constants.BLE_MODE last_ble_mode) {
        this.last_ble_mode = last_ble_mode;
    }

    /**
     * Looks up a string resource in the STT language rather than the device language;
     * createConfigurationContext needs API 17, which the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @NonNull
    public String getStringByLocal(Context context, int id) {
        // A copy of the current configuration is changed, so the app's own resources keep their
        // locale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        // E.g. languageForSTT "ell-GRC" gives Locale("el"), so Greek strings are returned where
        // the app has them.
        configuration.setLocale(new Locale(getLanguageFromSTT(languageForSTT)));
        Context localizedContext = createConfigurationContext(configuration);
        Resources res = localizedContext.getResources();
        return res.getString(id);
    }
}
