/*
 * Exercises the Settings screen and the features its switches steer, under Robolectric and against
 * the HTTP API reached through Host. setUp resets the STTHelper singleton, records every media
 * player created, registers a phonebook provider and a speech recognition service, signs in
 * through LoginActivity and opens the main screen with a bound MusicService. Each test reaches
 * Settings through settings(), which clicks the main screen's button and builds the
 * SettingsActivity it started. settingsAgain signs in again first, so the values shown come back
 * from the server. Everything built by open() is recorded in opened and destroyed after each test,
 * and onServer reads stored settings straight from the API.
 */
package com.quanofen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quanofen.Activities.*;
import com.quanofen.Helpers.BluetoothHelper.SliderListener.ButtonClickType;
import com.quanofen.Helpers.GetInfoNotificationListener13;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.MyApp;
import com.quanofen.Helpers.NotificationManager;
import com.quanofen.Helpers.STTHelper;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Helpers.eventBusClasses.UpdateBatteryStatus;
import com.quanofen.Models.InterfaceLanguage;
import com.quanofen.Models.STTLanguage;
import com.quanofen.Models.User;
import com.quanofen.Models.WhatsappNotification;
import com.quanofen.stubs.ApiServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs (jobs.md J36-J50, and J5's battery line), each from the main screen's Settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private Application app;
    private PagerActivity main;
    /**
     * Every controller built by open(), destroyed in creation order by tearDown. A test that
     * destroys one itself removes it from here first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The shadow of every MediaPlayer created, filled by the create listener. played() searches it
     * for a raw prompt.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Clears the STTHelper singleton by reflection so a helper made during an earlier test is
        // not reused.
        ReflectionHelpers.setStaticField(STTHelper.class, "instance", null);
        // Every media source reports a 300 ms length and no preparation delay, so prompts prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // One phonebook row (id, number, name) served under the contacts authority.
        // addFavouriteContact binds the recorded name to this entry.
        Host.Phonebook.rows = new String[][]{{"1", "0521234567", "Dana Levi"}};
        Robolectric.setupContentProvider(Host.Phonebook.class, ContactsContract.AUTHORITY);
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        // A recognition service is registered together with the RecognitionService intent filter,
        // so speech recognition can find a service to bind.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(app.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        signIn();
        // The first run (onboarding and the button tutorial) is done; the welcome greeting is off.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("sp-tutorial", true).putBoolean("sp-tutorial-skip", true)
                .putBoolean("getWelcomeSwitch", false).commit();
        // Built after sign-in and the first-run flags, so the main screen starts with a loaded
        // user and no tutorial.
        main = mainScreen();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    // Signs in; with a saved sign-in the launcher loads the user again from the server.
    private void signIn() throws Exception {
        // The user is cleared first, so the wait below only ends once settings are loaded again.
        // The form is filled only if its email field exists, because with a saved sign-in the
        // screen shows no form.
        User.getInstance().clear();
        LoginActivity login = open(LoginActivity.class, null);
        if (login.findViewById(R.id.etEmail) != null) {
            ((EditText) login.findViewById(R.id.etEmail)).setText(ApiServer.SEED_EMAIL);
            ((EditText) login.findViewById(R.id.etPassword)).setText(ApiServer.SEED_PASSWORD);
            login.findViewById(R.id.btnSignIn).performClick();
        }
        Host.waitFor(() -> User.getInstance().getUserSettings() != null);
    }

    // Robolectric runs no service by itself: the MusicService that the main screen binds is made here.
    private PagerActivity mainScreen() throws InterruptedException {
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        PagerActivity pager = open(PagerActivity.class, null);
        Host.radioPageLoaded(pager);
        return pager;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume. idle(0) then runs the tasks
        // that were posted, before the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle(0);
        return controller.get();
    }

    private SettingsActivity settings() {
        main.findViewById(R.id.btnSettings).performClick();
        // The click only starts an intent. That intent is then built into a real activity, so any
        // extras the main screen put on it arrive.
        return open(SettingsActivity.class, next(SettingsActivity.class));
    }

    // Settings opened again after the user was loaded anew from the server.
    private SettingsActivity settingsAgain() throws Exception {
        // A fresh sign-in reloads the user from the server, so the next Settings shows stored
        // values rather than values kept in memory.
        signIn();
        return settings();
    }

    // The last started intent that opens the screen, or that has the action (other screens started meanwhile are passed over).
    private Intent next(Object screenOrAction) {
        // Started intents are taken oldest first. A String matches the intent's action and a Class
        // matches its component's class name. Intents before the match are consumed, and the
        // result is null once none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            if (screenOrAction.equals(intent.getAction()) || screenOrAction instanceof Class
                    && intent.getComponent() != null && intent.getComponent().getClassName().equals(((Class<?>) screenOrAction).getName()))
                return intent;
        return null;
    }

    private void messagesOn(SettingsActivity screen) throws Exception {
        // Clicks only when the switch is off, so a second call never turns messages off again. It
        // then waits until isBlockMessages reports true.
        if (!checked(screen, R.id.settingActivity_getMessagesSwitch))
            screen.findViewById(R.id.settingActivity_getMessagesSwitch).performClick();
        Host.waitFor(() -> User.getInstance().getUserSettings().isBlockMessages());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void pick(Dialog dialog, int position) {
        // Clicks one row of the dialog's sttListView, the list the choice dialogs here use. The
        // row's view comes from the adapter, and idle(0) lets the choice take effect.
        ListView list = dialog.findViewById(R.id.sttListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    // What the server holds for the user (the host looks, as an admin would).
    private static String onServer(String key) {
        // Uses the token the app saved and returns one settings entry as a string, so booleans
        // compare as "true" or "false". Checked exceptions are rethrown unchecked so the call fits
        // inside waitFor lambdas.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Host.server() + "users").openConnection();
            connection.setRequestProperty("Authorization", new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).getString("token", ""));
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("settings").getString(key);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean played(String prompt) {
        // Compares raw resource ids, so a prompt counts as played once any player was created from
        // it, whether or not it finished.
        for (ShadowMediaPlayer player : players)
            if (player.getSourceResId() == app.getResources().getIdentifier(prompt, "raw", app.getPackageName()))
                return true;
        return false;
    }

    private static void voiceReady() {
        // Fires a successful onInit on the newest TextToSpeech, then lets 500 ms pass so the
        // prompt and the listening that follows it can start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(500);
    }

    private static void say(String heard) {
        Bundle results = new Bundle();
        // One recognition result holding exactly the heard text is delivered to the newest
        // recognizer. The 4 s of looper time then covers the app's reaction and its timers.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle(4000);
    }

    // J39's alert, J40: PUT users, and the server's value shown when Settings opens again
    @Test
    public void serverSwitchesAreSavedAndShownWhenSettingsOpensAgain() throws Exception {
        // Three parallel arrays: the switch, its ON/OFF label, and the settings key on the server.
        int[] switches = {R.id.settingActivity_severeWeather, R.id.settingsActivity_speedLimitSwitch, R.id.settingActivity_cornerSwitch};
        int[] labels = {R.id.tv_on_off_severe, R.id.tv_on_off_speed, R.id.tv_on_off_steer};
        String[] keys = {"severeWeather", "speedLimitAlert", "oversteerAlert"};
        SettingsActivity screen = settings();
        boolean[] was = new boolean[3];
        for (int i = 0; i < 3; i++) {
            was[i] = checked(screen, switches[i]);
            // Each switch is flipped from whatever was seeded, so the test holds either way.
            screen.findViewById(switches[i]).performClick();
            assertEquals(was[i] ? "OFF" : "ON", text(screen, labels[i]));
            // Worked case: a severe weather switch that was off must show ON, and the user's
            // settings string must contain "severeWeather=true".
            String saved = keys[i] + "=" + !was[i];
            Host.waitFor(() -> User.getInstance().getUserSettings().toString().contains(saved));
        }
        SettingsActivity again = settingsAgain();
        for (int i = 0; i < 3; i++) {
            // Checked against the server directly and against the freshly opened screen.
            assertEquals(String.valueOf(!was[i]), onServer(keys[i]));
            assertEquals(!was[i], checked(again, switches[i]));
            assertEquals(was[i] ? "OFF" : "ON", text(again, labels[i]));
        }
    }

    // J41: turning incoming messages on asks for notification access; both ways go to the server
    @Test
    public void incomingMessagesSwitchAsksForNotificationAccessWhenTurnedOn() throws Exception {
        SettingsActivity screen = settings();
        // Two rounds: the first flips from the seeded state and the second flips back, so both
        // directions are covered.
        for (int i = 0; i < 2; i++) {
            boolean on = !checked(screen, R.id.settingActivity_getMessagesSwitch);
            screen.findViewById(R.id.settingActivity_getMessagesSwitch).performClick();
            // The notification access settings screen is started only when turning the switch on.
            assertEquals(on, next("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS") != null);
            Host.waitFor(() -> User.getInstance().getUserSettings().isBlockMessages() == on);
            assertEquals(String.valueOf(on), onServer("blockMessages"));
            assertEquals(on ? "ON" : "OFF", text(screen, R.id.tv_on_off_messages));
            if (on)
                assertTrue(checked(settingsAgain(), R.id.settingActivity_getMessagesSwitch));
        }
    }

    // J5's battery line: tens rounded down, "low" below 20
    @Test
    public void batteryLineShowsTensAndLowBelowTwenty() {
        SettingsActivity screen = settings();
        // Worked cases: 47 shows 40% because tens round down; 20 is not below 20 and shows 20%; 19
        // shows the low-battery text.
        int[] levels = {100, 47, 20, 19};
        String[] shown = {"100%", "40%", "20%", app.getString(R.string.low_battery)};
        for (int i = 0; i < levels.length; i++) {
            EventBus.getDefault().post(new UpdateBatteryStatus(levels[i]));
            assertEquals(shown[i], text(screen, R.id.settingsActivity_battery));
        }
    }

    // J39: the speed limit, from the km/h list, saved and shown again (the request's values go in no analytics
    // event); where the network's country counts miles, the list and the unit are in miles per hour
    @Test
    public void speedLimitIsChosenSavedAndShownAgainInTheCountrysUnit() throws Exception {
        SettingsActivity screen = settings();
        // Chooses a value different from the stored one so the save is visible: 60 unless 60 is
        // already stored, then 70.
        String limit = User.getInstance().getUserSettings().getSpeedLimit() == 60 ? "70" : "60";
        screen.findViewById(R.id.settingsActivity_speedLimitView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(12, ((ListView) dialog.findViewById(R.id.sttListView)).getAdapter().getCount());
        // Twelve km/h entries; 60 sits at index 2 and 70 at index 3.
        pick(dialog, limit.equals("60") ? 2 : 3);
        assertFalse(dialog.isShowing());
        assertEquals(limit + " Km/h", text(screen, R.id.settingsActivity_speedText));
        Host.waitFor(() -> onServer("speedLimit").equals(limit));
        // No event recorded by the analytics library may mention speedLimit.
        assertTrue(MixpanelAPI.sent.stream().noneMatch(event -> event.contains("speedLimit")));

        // On a "us" network, the same stored number is shown with the mph unit and the list has
        // eight entries.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        SettingsActivity again = settingsAgain();
        assertEquals(limit + " Mp/h", text(again, R.id.settingsActivity_speedText));
        again.findViewById(R.id.settingsActivity_speedLimitView).performClick();
        assertEquals(8, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sttListView)).getAdapter().getCount());
    }

    // J38: only installed navigation apps can be chosen; the choice is saved and shown again
    @Test
    public void navigationAppIsChosenAmongInstalledOnesAndShownAgain() throws Exception {
        // Only these two navigation apps are installed, so the third frame must be disabled.
        for (String name : new String[]{"com.waze", "com.google.android.apps.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        SettingsActivity screen = settings();
        screen.findViewById(R.id.settingsActivity_navigationView).performClick();
        // Clicking the navigation row shows the chooser view inside Settings itself, not a new
        // screen.
        assertTrue(screen.findViewById(R.id.navigation_view).isShown());
        assertFalse(screen.findViewById(R.id.frame_yandex_nav).isEnabled());
        screen.findViewById(R.id.frame_waze_nav).performClick();
        Host.waitFor(() -> text(screen, R.id.settingsActivity_navText).equals("Waze"));
        SettingsActivity again = settingsAgain();
        assertEquals("waze", onServer("favoriteNavigation"));
        assertEquals("Waze", text(again, R.id.settingsActivity_navText));
        // Back to the seeded choice, which the voice navigation jobs start from.
        again.findViewById(R.id.settingsActivity_navigationView).performClick();
        again.findViewById(R.id.frame_google_nav).performClick();
        Host.waitFor(() -> text(again, R.id.settingsActivity_navText).equals("Google Maps"));
    }

    // J36: the chosen interface language is kept and sent, and the app restarts in it
    @Test
    public void interfaceLanguageRestartsTheAppInTheChosenLanguage() throws Exception {
        // Default locale and security manager are kept so that finally restores both, even when an
        // assertion fails.
        Locale before = Locale.getDefault();
        SecurityManager security = System.getSecurityManager();
        // The app ends its process after asking for the restart; the host keeps the test's process.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SettingsActivity screen = settings();
            screen.findViewById(R.id.settingsActivity_languageView).performClick();
            // The row index is found in the same list the dialog shows, so it follows that list's
            // order.
            int hebrew = 0;
            while (!InterfaceLanguage.getDefaultList().get(hebrew).getCode().equals("heb-ISR"))
                hebrew++;
            pick(ShadowDialog.getLatestDialog(), hebrew);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.restart_app_language_settings), shadowOf(confirm).getMessage().toString());
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The process exit requested while the looper runs surfaces here as the
            // SecurityException.
            assertThrows(SecurityException.class, () -> idle(0));

            Intent restart = next(LoginActivity.class);
            // The restart reaches LoginActivity in a new task.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals("heb-ISR", new SharedPreferencesHelper(app).getString("InterfaceLang", ""));
            Host.waitFor(() -> onServer("interfaceLang").equals("heb-ISR"));
            // Settings opened after the restart shows the language name and its labels in Hebrew.
            SettingsActivity again = settings();
            assertEquals("עברית", text(again, R.id.settingsActivity_languageText));
            assertEquals("ניווט", text(again, R.id.tv_label_navigation));
        } finally {
            System.setSecurityManager(security);
            Locale.setDefault(before);
        }
    }

    // J37: with no voice language saved, the network's country gives it: a Greek network, Greek
    @Test
    public void voiceLanguageDefaultsToTheNetworksCountry() {
        // The ISO code "gr" maps to the voice language code ell-GRC.
        assertEquals("ell-GRC", ((MyApp) app).getLanguageFromIsoCode("gr"));
    }

    // J37: the voice language is kept and sent; the prompts and the recognizer then use it
    @Test
    public void voiceLanguageIsSavedAndPromptsAndRecognitionFollowIt() throws Exception {
        SettingsActivity screen = settings();
        screen.findViewById(R.id.settingsActivity_voiceView).performClick();
        int french = 0;
        // fra-CAN's row is found by scanning the voice language list, as for the interface
        // language.
        while (!STTLanguage.getDefaultList().get(french).getCode().equals("fra-CAN"))
            french++;
        pick(ShadowDialog.getLatestDialog(), french);
        assertEquals("Français", text(screen, R.id.settingsActivity_voiceText));
        // The app-wide languageForSTT follows the choice at once, before the server answers.
        assertEquals("fra-CAN", ((MyApp) app).languageForSTT);
        Host.waitFor(() -> onServer("voiceLang").equals("fra-CAN"));
        screen.findViewById(R.id.img_close).performClick();

        // The call button then plays the dial prompt file with the _fr suffix, and the recognizer
        // intent asks for "fr".
        main.imgCall.performClick();
        idle(1000);
        assertTrue(played("who_do_you_want_to_dial_fr"));
        assertEquals("fr", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    // J45, and the rules of the switches kept on this device: defaults, shown again, welcome types follow the welcome switch
    @Test
    public void deviceSwitchesAreShownAgainAndWelcomeTypesFollowTheWelcomeSwitch() {
        SettingsActivity screen = settings();
        // Device defaults: address validation on, child alert off, the call welcome type disabled
        // while welcome is off, and the music welcome type chosen.
        assertTrue(checked(screen, R.id.settingActivity_addressvalidation));
        assertFalse(checked(screen, R.id.settingActivity_childAlert));
        assertFalse(screen.findViewById(R.id.radio_make_a_call).isEnabled());
        assertTrue(checked(screen, R.id.radio_music));

        // One click each flips all six switches: address validation goes off and the other five
        // come on.
        int[] switches = {R.id.settingActivity_addressvalidation, R.id.settingActivity_childAlert, R.id.settingActivity_getMessagesSwitchEmail,
                R.id.settingActivity_multisupportswitch, R.id.settingActivity_typeMessage, R.id.settingActivity_getWelcomeScreen};
        for (int id : switches)
            screen.findViewById(id).performClick();
        assertEquals("ON", text(screen, R.id.tv_on_off_child_alert));
        // Turning the welcome switch on enables the call type, which is then chosen.
        assertTrue(screen.findViewById(R.id.radio_make_a_call).isEnabled());
        screen.findViewById(R.id.radio_make_a_call).performClick();

        // Opened again without signing in, since these values stay on the device and not on the
        // server.
        SettingsActivity again = settings();
        assertFalse(checked(again, R.id.settingActivity_addressvalidation));
        for (int i = 1; i < switches.length; i++)
            assertTrue(checked(again, switches[i]));
        assertEquals("ON", text(again, R.id.tv_on_off_child_alert));
        assertTrue(checked(again, R.id.radio_make_a_call));
    }

    // J46: the next drive's greeting asks the chosen welcome question; with the greeting off there is none
    @Test
    public void welcomeGreetingAndItsTypeShapeTheNextDrive() throws Exception {
        SettingsActivity screen = settings();
        // Welcome is turned on with the call type, then a new main screen is built so its greeting
        // reads them.
        screen.findViewById(R.id.settingActivity_getWelcomeScreen).performClick();
        screen.findViewById(R.id.radio_make_a_call).performClick();
        screen.findViewById(R.id.img_close).performClick();
        // Location permission and a bound notification listener are set up before the new main
        // screen is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(GetInfoNotificationListener13.class).create().bind();
        main = mainScreen();
        idle(1000);
        assertTrue(played("who_do_you_want_to_dial_en"));

        // The greeting's speech session is ended before Settings is opened and welcome turned off
        // again.
        STTHelper.getInstance().onFinishSTT();
        settings().findViewById(R.id.settingActivity_getWelcomeScreen).performClick();
        // Cleared so that played() only sees prompts from the second main screen.
        players.clear();
        main = mainScreen();
        idle(1000);
        // The main screen still enters greeting mode, but none of the greeting prompts or the dial
        // question is played.
        assertTrue(main.isGreetings);
        assertFalse(played("good_morning_en") || played("good_afternoon_en") || played("good_evening_en") || played("who_do_you_want_to_dial_en"));
    }

    // J43: with address validation off, the spoken destination is taken as it was said
    @Test
    public void addressValidationOffTakesTheSpokenDestinationAsSaid() throws Exception {
        // Address validation is on by default, so one click turns it off.
        settings().findViewById(R.id.settingActivity_addressvalidation).performClick();
        main.imgNav.performClick();
        voiceReady();
        say("Dizengoff 5");
        assertTrue(played("navigating_to_en"));
        // The destination is spoken back once, exactly as heard.
        assertEquals(Arrays.asList("Dizengoff 5"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        // The navigation app opens 2.3 s later, from a timer.
        Intent[] navigation = new Intent[1];
        // The array keeps the intent once found, because next() consumes it and a later poll would
        // miss it.
        Host.waitFor(() -> navigation[0] != null || (navigation[0] = next(Intent.ACTION_VIEW)) != null);
        assertEquals("google.navigation:q=Dizengoff 5", navigation[0].getDataString());
    }

    // J44: with multi-language on, naming a language while dictating a message switches to it
    @Test
    public void multiLanguageDictationSwitchesByTheLanguageNamed() {
        settings().findViewById(R.id.settingActivity_multisupportswitch).performClick();
        main.imgMessage.performClick();
        idle(500);
        // After the message button, a left single click starts dictation.
        main.onClickButtonLeft(ButtonClickType.SIGNLE);
        voiceReady();
        // Saying a language's name while dictating makes the app announce the switch.
        say("French");
        assertTrue(played("switching_language_en"));
    }

    // J47: with voice notes chosen, a WhatsApp message is recorded, not dictated
    @Test
    public void whatsappMessageTypeVoiceNoteRecordsTheMessage() {
        settings().findViewById(R.id.settingActivity_typeMessage).performClick();
        main.imgMessage.performClick();
        idle(500);
        // After the message button, a right single click leads to asking for the contact.
        main.onClickButtonRight(ButtonClickType.SIGNLE);
        voiceReady();
        say("Dana Levi");
        assertTrue(played("record_and_stop_whatsapp_audio_en"));
    }

    // J42: e-mail notifications are read only with the e-mail switch on
    @Test
    public void emailIsReadOnlyWithTheEmailSwitchOn() throws Exception {
        SettingsActivity screen = settings();
        messagesOn(screen);
        // The listener is bound after messages are on. read is the live list, so any addition
        // shows without reading it again.
        GetInfoNotificationListener13 listener = Robolectric.buildService(GetInfoNotificationListener13.class).create().bind().get();
        List<WhatsappNotification> read = NotificationManager.getInstance().getNotifications();
        int before = read.size();
        // While the e-mail switch is off, a notification from the mail package is not added, so
        // the count stays the same.
        listener.onNotificationPosted(Host.posted("com.google.android.gm", 31, "Alice", "Lunch at noon?"));
        assertEquals(before, read.size());
        // With the e-mail switch on, the next mail notification is added, and its author appears
        // last in the list.
        screen.findViewById(R.id.settingActivity_getMessagesSwitchEmail).performClick();
        listener.onNotificationPosted(Host.posted("com.google.android.gm", 32, "Bob", "Meeting moved"));
        assertEquals("Bob", read.get(read.size() - 1).getAuthor());
    }

    // J48: the groups that the listener put on the black list are listed from Settings
    @Test
    public void blackListShowsTheListedGroups() throws Exception {
        SettingsActivity screen = settings();
        messagesOn(screen);
        GetInfoNotificationListener13 listener = Robolectric.buildService(GetInfoNotificationListener13.class).create().bind().get();
        // Three messages carry the same "group: sender" title. The part before the colon is what
        // the black list shows.
        for (String said : new String[]{"Who has a ladder?", "I do", "Thanks!"})
            listener.onNotificationPosted(Host.posted("com.whatsapp", 41, "Neighbours: Ron Cohen", said));
        screen.findViewById(R.id.rl_whatsapp_blacklist).performClick();
        ListView groups = open(BlackListActivity.class, next(BlackListActivity.class)).findViewById(R.id.lv_black_list);
        assertEquals("Neighbours", groups.getAdapter().getItem(0));
    }

    // J23's count: a place added on its screen is counted in Settings
    @Test
    public void favouritePlaceAddedOnItsScreenIsCountedInSettings() {
        SettingsActivity screen = settings();
        // The count is read before adding, so the expected label is one more than that.
        int count = User.getInstance().getFavoriteModelList().size();
        addHome(screen);
        assertEquals((count + 1) + " " + app.getString(R.string.destination), text(screen, R.id.settingsActivity_navFavoriteText));
    }

    // Favourite places kept on the phone that can't be read are not overwritten by the next one saved
    @Test
    public void unreadableFavouritePlacesAreNotOverwritten() {
        // A stored value the app cannot read as favourite places is put in place first. After Home
        // is saved, the value must be unchanged and a toast must say so.
        app.getSharedPreferences("sp-key", 0).edit().putString("navigationFavorite", "AAAA").commit();
        addHome(settings());
        assertEquals("AAAA", app.getSharedPreferences("sp-key", 0).getString("navigationFavorite", ""));
        assertEquals("Your favourite places could not be read", ShadowToast.getTextOfLatestToast());
    }

    // From Settings, the favourite places screen's add dialog saves "Home".
    private void addHome(SettingsActivity screen) {
        // Opens the favourite places screen from Settings, then its add dialog. The name and
        // address are filled in and saved, with idle(0) after each step.
        screen.findViewById(R.id.settingsActivity_navigationFavoriteView).performClick();
        open(FavoritePlacesActivity.class, next(FavoritePlacesActivity.class)).findViewById(R.id.rl_add).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_name)).setText("Home");
        ((EditText) dialog.findViewById(R.id.edt_fullAddress)).setText("1 Main Street, Springfield");
        dialog.findViewById(R.id.rl_save).performClick();
        idle(0);
    }

    // J24's count: a contact recorded on its screen is counted in Settings; the closed dialog hears no more events;
    // contacts kept on the phone that can't be read are not overwritten
    @Test
    public void favouriteContactRecordedOnItsScreenIsCountedInSettings() {
        SettingsActivity screen = settings();
        // Before any contact is recorded, the label shows the no-favourites text.
        assertEquals(app.getString(R.string.no_favorites_selected), text(screen, R.id.settingsActivity_tv_fav_contact));
        screen.findViewById(R.id.settingsActivity_favorite_contact).performClick();
        FavoriteContactsActivity contacts = open(FavoriteContactsActivity.class, next(FavoriteContactsActivity.class));
        Object shown = addFavouriteContact(contacts, "Mom");
        // The Settings label counts the new favourite while the contacts screen is still open on
        // top of it.
        assertEquals("1 " + app.getString(R.string.favorite_contacts), text(screen, R.id.settingsActivity_tv_fav_contact));
        // The closed dialog fragment is no longer registered on the EventBus.
        assertFalse(EventBus.getDefault().isRegistered(shown));

        // favourite contacts kept on the phone that can't be read are not overwritten by the next one saved
        app.getSharedPreferences("sp-key", 0).edit().putString("contactFavorite", "AAAA").commit();
        addFavouriteContact(contacts, "Dad");
        assertEquals("AAAA", app.getSharedPreferences("sp-key", 0).getString("contactFavorite", ""));
        assertEquals("Your favourite contacts could not be read", ShadowToast.getTextOfLatestToast());
    }

    // The favourite contacts screen's add dialog records the name said, binds it to Dana Levi and saves; returns the dialog.
    private Object addFavouriteContact(FavoriteContactsActivity contacts, String name) {
        contacts.findViewById(R.id.rl_add).performClick();
        idle(100);
        // The fragment is taken before the dialog closes, so the caller can check its EventBus
        // registration afterwards.
        Object shown = contacts.getFragmentManager().findFragmentByTag("favoriteContact");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.rl_dictate_contact).performClick();
        voiceReady();
        say(name);
        dialog.findViewById(R.id.rl_search_contact).performClick();
        View row = Host.find(dialog.findViewById(R.id.rv_contacts), "Dana Levi");
        // Climbs from the matched text to the nearest clickable ancestor, the row that selects the
        // contact.
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        dialog.findViewById(R.id.rl_save).performClick();
        idle(100);
        return shown;
    }

    // J26 from Settings, after the system has closed the main screen behind it: Done closes the genre choice
    @Test
    public void genreChoiceDoneWithoutTheMainScreen() {
        SettingsActivity screen = settings();
        // The main screen is destroyed and removed from opened, so tearDown does not destroy it
        // again.
        ActivityController<?> mainScreen = opened.stream().filter(c -> c.get() == main).findFirst().get();
        mainScreen.pause().stop().destroy();
        opened.remove(mainScreen);
        screen.findViewById(R.id.settingsActivity_quanofenMusicView).performClick();
        idle(1000);
        // genreChoiceView is shown inside Settings. Its Done button must close it even though the
        // main screen is gone.
        screen.genreChoiceView.findViewById(R.id.genreChoiceView_doneBtn).performClick();
        idle(1000);
        assertFalse(screen.genreChoiceView.isVisible());
    }

    // J49: a tutorial video plays from the list and its screen closes when it ends
    @Test
    public void tutorialVideoPlaysFromTheTutorialList() {
        settings().findViewById(R.id.settingsActivity_tutorialView).performClick();
        ListView list = open(TutorialActivity.class, next(TutorialActivity.class)).findViewById(R.id.lv_tutorial);
        // The first tutorial row starts the video player with idVideo tutorial_01.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_item).performClick();
        Intent video = next(VideoPlayerActivity.class);
        assertEquals("tutorial_01", video.getStringExtra("idVideo"));
        VideoPlayerActivity player = open(VideoPlayerActivity.class, video);
        VideoView view = player.findViewById(R.id.videoview);
        assertEquals("android.resource://com.quanofen/raw/tutorial_01", shadowOf(view).getVideoURIString());
        // Completion is fired by hand, and the player screen finishes on it.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    // J50: contact support mails the device's details (the phone number only with the permission), rate opens the
    // store (its web page without a store app), share sends the store link
    @Test
    public void contactSupportRateAndShare() {
        SettingsActivity screen = settings();
        screen.findViewById(R.id.settingsActivity_contactUsView).performClick();
        // The mail intent is wrapped in a chooser and taken out through EXTRA_INTENT.
        Intent mail = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Quanofen Customer Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without READ_PHONE_STATE, the body reports the phone number as denied.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Customer phone number: denied"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        screen.findViewById(R.id.settingsActivity_contactUsView).performClick();
        mail = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Customer phone number: +15550100"));

        screen.findViewById(R.id.settingsActivity_rateUsView).performClick();
        // By default the store URI is started, and next() finds it even though nothing resolves
        // it.
        assertEquals(Uri.parse("market://details?id=com.quanofen"), next(Intent.ACTION_VIEW).getData());
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.quanofen");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checkActivities on, starting an intent that nothing resolves throws. The app then
        // falls back to the web page, which the browser entry resolves.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.settingsActivity_rateUsView).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals(web, next(Intent.ACTION_VIEW).getData());

        screen.findViewById(R.id.settingsActivity_shareView).performClick();
        // Share also goes through a chooser. Its inner intent carries the store page link as plain
        // text.
        Intent share = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quanofen", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J50: about, FAQ and the version line
    @Test
    public void aboutFaqAndVersionLine() throws Exception {
        SettingsActivity screen = settings();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version name must be present, or the comparison with the version line would prove
        // nothing.
        assertFalse(version == null || version.isEmpty());
        assertEquals(version, text(screen, R.id.settingsActivity_versionText));
        screen.findViewById(R.id.settingsActivity_aboutView).performClick();
        assertEquals("About", text(open(AboutActivity.class, next(AboutActivity.class)), R.id.tv_title));
        screen.findViewById(R.id.settingsActivity_faq).performClick();
        assertTrue(text(open(FaqActivity.class, next(FaqActivity.class)), R.id.tv_info).contains("voice language"));
    }
}
