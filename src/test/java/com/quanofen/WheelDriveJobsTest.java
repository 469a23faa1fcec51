package com.quanofen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Componenets.DriveModeDialog;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.BluetoothHelper.BleScanner;
import com.quanofen.Helpers.BluetoothHelper.SliderListener;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.GetInfoNotificationListener13;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.STTHelper;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.User;
import com.quanofen.Models.UserSettings;
import com.quanofen.stubs.WeatherServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wheel (J4, J5, and the bypass panel without it), the start of a drive (J9), drive mode (J10), the weather
 * (J51) and the speed-limit alert. The wheel is Robolectric's Bluetooth LE shadows, the car's moves the location
 * shadow's fixes, the weather server the stand-in WeatherServer.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelDriveJobsTest {

    private Application app;
    private MusicService service;
    private final List<ShadowMediaPlayer> prompts = new ArrayList<>();
    /**
     * This is captured when the instance is made, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TextToSpeech voice;
    private BluetoothGatt gatt;
    /**
     * JUnit makes a new instance per test, so every test starts counting fixes at 0 and its first
     * fix has no wait.
     */
    private int fixes;
    private BluetoothGattCharacteristic buttons, battery;

    // A signed-in driver past the tutorial who likes Jazz (g3 on the server); the spoken welcome is off unless a
    // test turns it on. The phone has location on and lets the app use it.
    @Before
    public void driver() throws Exception {
        Host.server();
        // The weather server is started once per JVM and shared across tests through the system
        // property. The lock keeps two test threads from each starting one.
        synchronized (WheelDriveJobsTest.class) {
            if (System.getProperty("quanofen.weather.url") == null)
                System.setProperty("quanofen.weather.url", WeatherServer.start(0).baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        // Every prompt lasts 300 ms and is ready at once, so idling the looper plays a queue of
        // prompts to its end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Players are recorded in the order they were created, which is the order played()
        // reports.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> prompts.add(shadow));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sp().putBoolean("sp-tutorial", true).putBoolean("sp-tutorial-skip", true)
                .putBoolean("getWelcomeSwitch", false).commit();
        // User is a singleton that lives across tests, so it is cleared here and again after each
        // test.
        User.getInstance().clear();
        User.getInstance().setGenreList(Collections.singletonList(ModelHelper.initGenres("g3")));
        // As at the start of a run: not yet asked about drive mode, no voice command running, the wheel not bypassed.
        PagerActivity.lastMode = null;
        STTHelper.getInstance().voiceCommandIsRunning = false;
        BleConnectionActivity.bypass = false;
    }

    @After
    public void clear() throws Exception {
        // The radio page loads its stations 1.1 s (real time) after it opens: let that happen in this test.
        Thread.sleep(1200);
        idle(100);
        ShadowMediaPlayer.setCreateListener(null);
        // Restores the zone that at() may have changed, because the default is JVM-wide and would
        // leak into later tests.
        TimeZone.setDefault(zone);
        GetInfoNotificationListener13.isNotificationAccessEnabled = false;
        User.getInstance().clear();
    }

    private PagerActivity openPager() throws InterruptedException {
        return openPager(new Intent(app, PagerActivity.class));
    }

    private PagerActivity openPager(Intent intent) throws InterruptedException {
        service = Robolectric.setupService(MusicService.class);
        // This is taken before the pager is built, so said() reads the service's speech and not
        // any engine the pager makes later.
        voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The service's speech engine answers its init first. The pager may make another engine,
        // so the latest one is readied again after the pager is built.
        speakingReady();
        // Binding to MusicService hands the pager this same service instance, so the test and the
        // app share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        // The binding above must be registered before setup(), because the activity binds while it
        // is being created.
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, intent).setup().get();
        speakingReady();
        Host.radioPageLoaded(pager);
        idle(500);
        return pager;
    }

    private SharedPreferences.Editor sp() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one the app reads its flags from.
        return app.getSharedPreferences("sp-key", 0).edit();
    }

    // The driver's settings: the speed-limit alert and the severe-weather warning, a limit of 100.
    private static void settings(boolean speedAlert, boolean severeWeather) {
        User.getInstance().setUserSettings(new UserSettings("en", "eng-USA", false, speedAlert, false, false, severeWeather, 100, "google"));
    }

    private static UUID sig(String id) {
        // This is the Bluetooth base UUID: 180f is the Battery service, 2a19 is Battery Level and
        // 2902 is the client characteristic configuration descriptor.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static void speakingReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // What MusicService has said aloud.
    private List<String> said() {
        return shadowOf(voice).getSpokenTextList();
    }

    // The place in the order of prompts played where the raw prompt of this name was played, or -1.
    private int played(String name) {
        int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
        DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
        for (int i = 0; i < prompts.size(); i++) {
            if (source.equals(prompts.get(i).getDataSource()))
                return i;
        }
        return -1;
    }

    // The local time of day is set through the time zone, so the greeting sees this hour.
    private static void at(int hour) {
        // The UTC hour is read once, so a test that runs across the top of an hour can see the
        // hour after the one asked for.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Java's % keeps the sign, so adding 36 (24 plus 12) makes the value non-negative and the
        // -12 centres the offset in -12..11 hours. For example, hour 9 at 20 UTC gives ((-11 % 24
        // + 36) % 24 - 12) = -11, and 20 - 11 = 9.
        TimeZone.setDefault(new SimpleTimeZone((((hour - utc) % 24 + 36) % 24 - 12) * 3600000, "drive"));
    }

    // A fix of the phone's GPS; later fixes come 10 s and 200 m on, as the app asks for no closer ones.
    private void drive(double lat, double lon, float speed) {
        if (fixes > 0)
            idle(10000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each fix moves 0.002° of latitude, about 222 m (a degree is about 111 km), so it clears
        // the 200 m minimum together with the 10 s wait above.
        location.setLatitude(lat + 0.002 * fixes++);
        location.setLongitude(lon);
        // Speed is in m/s: 3 is about 11 km/h, 15 is 54, 20 is 72, 25 is 90, 30 is 108 and 31 is
        // about 112.
        location.setSpeed(speed);
        // The wall time and the elapsed-realtime stamp are set to now so that the fix counts as
        // current rather than stale.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(100);
    }

    private static String hhmm(long time) {
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    // The wheel: found by the connection screen's scan, connected; it has a button characteristic that notifies
    // and the standard battery level. Returns the main screen the connection screen goes on to.
    private PagerActivity connectWheel() throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BleScanner.getInstance(app).mBluetoothAdapter;
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Quanofen_Wheel");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        BleConnectionActivity screen = Robolectric.buildActivity(BleConnectionActivity.class).setup().get();
        assertTrue(screen.mConnected);
        // A scan may also hand over a wheel seen earlier in the run: the one the app connected to is used.
        List<BluetoothGatt> gatts = shadowOf(BleScanner.getInstance(screen).mDevice).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // Random UUIDs and no extra properties make this a notify-only characteristic that matches
        // no standard service.
        buttons = characteristic(UUID.randomUUID(), UUID.randomUUID(), 0);
        battery = characteristic(sig("180f"), sig("2a19"), BluetoothGattCharacteristic.PROPERTY_READ);
        // The level must be set before the connection is reported so that the first read gives 80,
        // which Settings shows as "80%".
        battery.setValue(new byte[]{80});
        // Reporting the connection is what makes the screen start PagerActivity, which is checked
        // next.
        shadowOf(gatt).notifyConnection(device.getAddress());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        return openPager(next);
    }

    // A characteristic of a service of the wheel that notifies its changes when the app asks (client config).
    private BluetoothGattCharacteristic characteristic(UUID service, UUID id, int properties) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(sig("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        return characteristic;
    }

    // The wheel tells of a change of one of its characteristics.
    private void wheel(BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        idle(100);
    }

    // J4: the connection screen finds the wheel by its name and connects; its right press plays music, its volume
    // sets the music volume (J29), its right press pauses, its right slide opens the music choice over the paused
    // screen and its left press asks what to do.
    @Test
    public void theWheelIsFoundConnectedAndItsPressesDriveTheMainScreen() throws Exception {
        PagerActivity pager = connectWheel();
        assertFalse(BleConnectionActivity.bypass);
        // Button bytes as this test uses them: (1,0) right press, (4,n) volume n, (3,2) right
        // slide, (2,0) left press.
        wheel(buttons, 1, 0);
        // Playback can start after the press has been handled, so this waits for it rather than
        // asserting at once.
        Host.waitFor(() -> service.isPlaying());
        wheel(buttons, 4, 6);
        assertEquals(6, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        wheel(buttons, 1, 0);
        assertEquals(View.VISIBLE, pager.rlDriverAssistanceScreen.getVisibility());
        wheel(buttons, 3, 2);
        assertTrue(QuanofenFragment.instance().genreChoiceView.isVisible());
        assertEquals(View.GONE, pager.rlDriverAssistanceScreen.getVisibility());
        wheel(buttons, 2, 0);
        assertEquals(Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION, pager.app.getBle_mode());
    }

    // J4 without a wheel: the driver goes on from the connection screen without it; the list of people a spoken
    // name fits then offers the wheel's buttons on the screen, and its right tap cancels as the wheel's would.
    @Test
    public void withoutTheWheelTheBypassPanelOffersItsButtonsOnTheScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // The phone book: two people called Dana.
        Host.Phonebook.rows = new String[][]{{"1", "0521234567", "Dana Levi"}, {"2", "0541112222", "Dana Cohen"}};
        Robolectric.setupContentProvider(Host.Phonebook.class, android.provider.ContactsContract.AUTHORITY);
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        BleConnectionActivity screen = Robolectric.buildActivity(BleConnectionActivity.class).setup().get();
        screen.findViewById(R.id.btnBleBypass).performClick();
        assertTrue(BleConnectionActivity.bypass);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The bypass may start more than one activity. The last one started is the main screen.
        while (shadowOf(app).peekNextStartedActivity() != null)
            next = shadowOf(app).getNextStartedActivity();
        PagerActivity pager = openPager(next);
        QuanofenFragment.instance().getView().findViewById(R.id.quanofenFragment_dialBtn).performClick();
        // The dial flow creates a new speech engine, which must be initialised before it will
        // speak.
        speakingReady();
        idle(1000);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("dana")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        idle(3000);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, list.findViewById(R.id.liner_group_buttons_bypass).getVisibility());
        list.findViewById(R.id.rl_rs).performClick();
        idle(500);
        assertFalse(list.isShowing());
    }

    // J5: the wheel's battery level, given when it connects and as it changes, shows in Settings, rounded down to
    // tens; under 20 it is low.
    @Test
    public void theWheelsBatteryLevelReachesSettings() throws Exception {
        connectWheel();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView level = settings.findViewById(R.id.settingsActivity_battery);
        assertEquals("80%", level.getText().toString());
        // A level of 47 rounds down to 40%. A level of 15 is under 20, so the low-battery text
        // shows instead of a percentage.
        wheel(battery, 47);
        assertEquals("40%", level.getText().toString());
        wheel(battery, 15);
        assertEquals(settings.getString(R.string.low_battery), level.getText().toString());
    }

    // J9: in the morning the drive starts with the morning greeting, then the welcome question of its type
    // (navigation here).
    @Test
    public void theDriveStartsWithTheGreetingOfTheTimeOfDayThenTheWelcomeQuestion() throws Exception {
        at(9);
        GetInfoNotificationListener13.isNotificationAccessEnabled = true;
        sp().putBoolean("getWelcomeSwitch", true).putInt("getWelcomeType", 1).commit();
        openPager();
        idle(2000);
        assertTrue(played("good_morning_en") >= 0);
        assertTrue(played("navigation_assistance_en") > played("good_morning_en"));
    }

    // At night there is no greeting, the question comes at once; the music question (type 0), the call question
    // (type 2) and the message question (type 3) each start their own flow.
    @Test
    public void theWelcomeQuestionFollowsItsType() throws Exception {
        at(3);
        GetInfoNotificationListener13.isNotificationAccessEnabled = true;
        sp().putBoolean("getWelcomeSwitch", true).commit();
        PagerActivity pager = openPager();
        idle(1000);
        assertTrue(played("right_click_for_radio_left_click_for_music_en") >= 0);
        assertEquals(Arrays.asList(-1, -1, -1), Arrays.asList(played("good_morning_en"), played("good_afternoon_en"), played("good_evening_en")));
        sp().putInt("getWelcomeType", 2).commit();
        service.questionAboutMusic();
        assertEquals(Constants.BLE_MODE.QUESTION_FOR_DIAL, pager.app.getBle_mode());
        pager.isProcessGoing = false; // the call flow over
        sp().putInt("getWelcomeType", 3).commit();
        service.questionAboutMusic();
        assertEquals(Constants.BLE_MODE.NEW_MESSAGE_QUESTION, pager.app.getBle_mode());
    }

    // J10: a moving car is asked about drive mode; the wheel's right press says yes and the overlay shows the
    // song, the weather and the clock; a passenger leaves it.
    @Test
    public void aMovingCarIsAskedAboutDriveModeAndThePassengerLeavesIt() throws Exception {
        PagerActivity pager = openPager();
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> service.isPlaying());
        drive(32.08, 34.78, 15f);
        assertEquals(Constants.BLE_MODE.WAITING_FOR_ANSWER, pager.app.getBle_mode());
        Host.waitFor(() -> PagerActivity.driveModeDialog.textViewDegrees.getText().length() > 0);
        assertTrue(said().contains(pager.getString(R.string.askForDriveMode)));
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        idle(1000);
        DriveModeDialog overlay = PagerActivity.driveModeDialog;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
        assertEquals(((TextView) QuanofenFragment.instance().getView().findViewById(R.id.quanofenFragment_songText)).getText().toString(),
                ((TextView) overlay.findViewById(R.id.driveDialog_songText)).getText().toString());
        // This is the weather server's temperature for this place, shown once the weather request
        // has answered (see the wait above).
        assertEquals("24°", overlay.textViewDegrees.getText().toString());
        String clock = ((TextView) overlay.findViewById(R.id.tv_clock_drive)).getText().toString();
        long now = System.currentTimeMillis();
        // The overlay may have written the clock up to two minute boundaries before this read, so
        // the two earlier minutes also match.
        assertTrue(clock, Arrays.asList(hhmm(now), hhmm(now - 60000), hhmm(now - 120000)).contains(clock));
        overlay.findViewById(R.id.rl_drivemode).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, pager.distracted);
        assertEquals(Constants.APP_MODE.STOP, QuanofenFragment.instance().getApp_mode());
    }

    // A slow car is not asked; the left press says no; the question comes once a run.
    @Test
    public void driveModeIsAskedOnceWhenTheCarGoesFast() throws Exception {
        PagerActivity pager = openPager();
        drive(32.08, 34.78, 3f);
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
        drive(32.08, 34.78, 15f);
        assertEquals(Constants.BLE_MODE.WAITING_FOR_ANSWER, pager.app.getBle_mode());
        idle(1000);
        pager.onClickButtonLeft(SliderListener.ButtonClickType.SIGNLE);
        idle(1000);
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
        assertEquals(View.GONE, PagerActivity.driveModeDialog.getVisibility());
        // Slowing and speeding up again would ask again if the question were not limited to one
        // per run.
        drive(32.08, 34.78, 3f);
        drive(32.08, 34.78, 15f);
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
    }

    // J51: during onboarding, the weather of the place the phone is at (snow in Oslo) shows on the onboarding
    // page and on the drive-mode overlay; the weather server is not given the driver's token.
    @Test
    public void theWeatherOfTheLocationShowsOnTheOnboardingPageAndTheOverlay() throws Exception {
        // With the tutorial not done, the pager opens onboarding, which shows the weather.
        sp().putBoolean("sp-tutorial", false).commit();
        new SharedPreferencesHelper(app).setString("token", "driver-token");
        PagerActivity pager = openPager();
        pager.checkLocationForWeather();
        drive(59.9, 10.7, 0f);
        OnboardingFragment onboarding = OnboardingFragment.instance();
        Host.waitFor(() -> onboarding.tvTemperature.getText().length() > 0);
        assertEquals("-3°", onboarding.tvTemperature.getText().toString());
        assertEquals("-3°", PagerActivity.driveModeDialog.textViewDegrees.getText().toString());
        assertEquals(R.drawable.weather_snow, shadowOf(onboarding.imgWeather.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.weather_snow, shadowOf(PagerActivity.driveModeDialog.imgWeather.getDrawable()).getCreatedFromResId());
        // A null header means the request reached the server with no authorization, even though a
        // token is stored.
        assertEquals(null, WeatherServer.authorization);
    }

    // Severe weather where the car is (a thunderstorm in Miami) is told when the driver needs no assistance and
    // the setting is on.
    @Test
    public void severeWeatherIsToldWhenTheSettingIsOn() throws Exception {
        at(9);
        GetInfoNotificationListener13.isNotificationAccessEnabled = true;
        sp().putBoolean("getWelcomeSwitch", true).putInt("getWelcomeType", 1).commit();
        settings(false, true);
        PagerActivity pager = openPager();
        drive(25.7, -80.2, 0f);
        Host.waitFor(() -> pager.fileToListenWeather.length() > 0);
        // The severe-weather notice is queued behind the greeting and the welcome question. 90 s
        // lets the whole queue play.
        idle(90000);
        assertTrue(said().contains("thunderstorm"));
    }

    // The speed-limit alert speaks when the car passes the driver's limit (100 km/h) with the alert on, once a
    // passing; with the alert off it is silent.
    @Test
    public void theSpeedLimitAlertSpeaksWhenTheCarPassesTheLimit() throws Exception {
        settings(true, false);
        PagerActivity pager = openPager();
        String alert = pager.getString(R.string.speed_limit_alert);
        drive(32.08, 34.78, 25f);
        idle(1000);
        // The left press answers the drive-mode question raised at 90 km/h with no, so it cannot
        // hold back the alert.
        pager.onClickButtonLeft(SliderListener.ButtonClickType.SIGNLE);
        drive(32.08, 34.78, 30f);
        idle(1000);
        // At 108 km/h the car has passed the 100 limit, so the alert speaks once.
        assertEquals(1, Collections.frequency(said(), alert));
        // The alert must release the greetings lock, or later prompts would stay blocked.
        assertFalse(pager.greetingsLock);
        drive(32.08, 34.78, 31f);
        idle(1000);
        // At 112 km/h the car is still over the limit, so this is the same passing and there is no
        // second alert.
        assertEquals(1, Collections.frequency(said(), alert));
        settings(false, false);
        // Dropping to 72 km/h first makes the next 108 km/h a new passing, which the alert setting
        // now silences.
        drive(32.08, 34.78, 20f);
        drive(32.08, 34.78, 30f);
        idle(1000);
        assertEquals(1, Collections.frequency(said(), alert));
    }
}
