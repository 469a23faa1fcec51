package com.quanofen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Activities.FavoriteContactsActivity;
import com.quanofen.Activities.FavoritePlacesActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.BluetoothHelper.SliderListener.ButtonClickType;
import com.quanofen.Helpers.BluetoothHelper.SliderListener.SwipeValue;
import com.quanofen.Helpers.Constants.BLE_MODE;
import com.quanofen.Helpers.Constants.PLAYER_STATUS;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.NotificationManager;
import com.quanofen.Helpers.STTHelper;
import com.quanofen.Models.User;
import com.quanofen.Models.UserSettings;
import com.quanofen.Models.WhatsappNotification;
import com.quanofen.stubs.PlacesServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice jobs (jobs.md J11-J16, J18, J19, J21-J24), started from the wheel and the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceJobsTest.DeviceGeocoder.class)
public class VoiceJobsTest {

    /** The device's geocoder: finds "<street> <number>" in its streets of Tel Aviv. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Each row holds the street name, then its latitude and longitude. "Dizengoff 50" gives
         * 32.0809,34.7741, as the navigation intents expect.
         */
        static final Object[][] STREETS = {{"Dizengoff", 32.0809, 34.7741}, {"Ibn Gabirol", 32.0853, 34.7818}};

        /**
         * This replaces the listener form of getFromLocationName. The listener is called at once,
         * on the caller's thread.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                           double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (Object[] street : STREETS) {
                // The street name is put into the pattern unquoted, so it must hold no regex
                // metacharacters. "dizengoff 50 Tel Aviv" matches, and number.group(1) is "50".
                Matcher number = Pattern.compile("(?i)" + street[0] + " (\\d+)").matcher(name);
                // No more than max addresses are returned, so a max of 0 returns none.
                if (number.find() && found.size() < max) {
                    Address address = new Address(Locale.US);
                    address.setThoroughfare((String) street[0]);
                    address.setSubThoroughfare(number.group(1));
                    address.setAddressLine(0, street[0] + " St " + number.group(1));
                    address.setAddressLine(1, "Tel Aviv-Yafo, Israel");
                    address.setCountryCode("IL");
                    address.setLatitude((Double) street[1]);
                    address.setLongitude((Double) street[2]);
                    found.add(address);
                }
            }
            // The listener is called even with an empty list, which is how "nothing found" reaches
            // the app.
            listener.onGeocode(found);
        }
    }

    /**
     * The server is static, so it is started once and kept for the later tests. The property is
     * set only when it starts.
     */
    private static PlacesServer places;
    /**
     * Every source the player was asked about, in order. It is cleared wherever only later prompts
     * are to count.
     */
    private final List<DataSource> prompts = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private PagerActivity pager;

    @Before
    public void driving() throws Exception {
        // The preferences are written with commit, not apply, so they are in place before
        // PagerActivity is built below.
        Host.server();
        if (places == null) {
            places = PlacesServer.start(0);
            System.setProperty("quanofen.places.url", places.baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("sp-tutorial", true).putBoolean("sp-tutorial-skip", true)
                .putBoolean("getWelcomeSwitch", false).commit();
        // Static state outlives a test, so the singletons are reset here. A null STTHelper
        // instance makes the next use create a new helper, and with it a new TextToSpeech, which
        // voiceReady() then finds.
        User.getInstance().clear();
        BleConnectionActivity.bypass = false;
        ReflectionHelpers.setStaticField(STTHelper.class, "instance", null);
        // Each prompt lasts 300 ms, so idle(500) lets a single prompt finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            prompts.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // The players are kept so a test can report one as prepared
        // (switchesTheDictationLanguageByItsName).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("il");
        // The tests rely on these rows: "Dana Levi" is 0521234567, and "dan" matches the two Dan
        // entries but not Dana.
        Host.Phonebook.rows = new String[][]{{"1", "0521234567", "Dana Levi"}, {"2", "650-253-0000", "Dan Cohen"},
                {"3", "650-253-0001", "Dan Levin"}};
        // The provider is registered under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(Host.Phonebook.class, ContactsContract.AUTHORITY);
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        // A service answering RecognitionService.SERVICE_INTERFACE lets speech recognition be
        // found. Removing it takes recognition away.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(app.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The service is set up before the activity, so the activity's bind gets this service's
        // binder.
        MusicService service = Robolectric.setupService(MusicService.class);
        // The voice engine made last, by this point, is reported ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
        Host.radioPageLoaded(pager);
        idle(500);
    }

    // The radio page loads its stations 1.1 s of real time after it is made (SateliteFragment.playStation):
    // that is let happen here, while this test's music service is bound, not in the next test's start.
    @After
    public void radioPageLoaded() throws InterruptedException {
        // 1200 ms of real time passes the 1.1 s delay. The second sleep and idle run whatever the
        // first idle posted.
        Thread.sleep(1200);
        idle(100);
        Thread.sleep(100);
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean played(int raw) {
        return prompts.contains(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw));
    }

    /** The engine of the voice that STTHelper made answers that it is ready. */
    private static void voiceReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** What the voice of STTHelper has spoken. */
    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The driver says something while the recognizer listens. */
    private static void say(String heard) {
        Bundle results = new Bundle();
        // There is only one recognition candidate, so exactly this text is heard.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle(100);
    }

    /** The next activity started outside the app (the app's own screens are passed over). */
    private Intent started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents with a component are the app's own screens and are skipped. Each call consumes
        // what it passes, and null means the queue is empty.
        while (intent != null && intent.getComponent() != null)
            intent = shadowOf(app).getNextStartedActivity();
        return intent;
    }

    /** The navigation app opens 2.3 s after the confirmation, from a timer. */
    private Intent navigationApp() throws InterruptedException {
        // A one-element array lets the lambda keep the intent once found, so later polls consume
        // nothing more.
        Intent[] app = new Intent[1];
        Host.waitFor(() -> app[0] != null || (app[0] = started()) != null);
        return app[0];
    }

    private void assertCalled(String number) {
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    private static void click(View root, String text) {
        View view = Host.find(root, text);
        // The walk goes up to the first clickable ancestor. It throws if none is found before the
        // decor view.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        idle(100);
    }

    /** Starts a new message from the main screen's button: the wheel's left tap picks SMS, the right one WhatsApp. */
    private void newMessageTo(boolean whatsapp, String contact) {
        pager.imgMessage.performClick();
        idle(500);
        // The mode is checked before the tap, since the left and right taps mean SMS and WhatsApp
        // only in this mode.
        assertEquals(BLE_MODE.NEW_MESSAGE_QUESTION, pager.app.getBle_mode());
        if (whatsapp)
            pager.onClickButtonRight(ButtonClickType.SIGNLE);
        else
            pager.onClickButtonLeft(ButtonClickType.SIGNLE);
        voiceReady();
        idle(500);
        assertTrue(played(R.raw.say_the_contact_name_en));
        say(contact);
        idle(1500);
    }

    // J11: the one contact named is confirmed and dialled (favourite contacts kept that can't be read are passed over)
    @Test
    public void callsTheContactNamed() {
        app.getSharedPreferences("sp-key", 0).edit().putString("contactFavorite", "AAAA").commit();
        pager.imgCall.performClick();
        voiceReady();
        idle(500);
        assertTrue(played(R.raw.who_do_you_want_to_dial_en));
        say("Dana Levi");
        idle(4000);
        assertTrue(played(R.raw.calling_to_en) && played(R.raw.right_tap_to_cancel_en));
        assertEquals(Arrays.asList("Dana Levi"), spoken());
        assertCalled("0521234567");
    }

    // J11 rules: a spoken number is dialled at once; several contacts are listed to pick from; a name that
    // matches no one is asked for once more, then given up.
    @Test
    public void dialsNumbersListsSeveralAndGivesUpOnUnknownNames() {
        pager.findViewById(R.id.quanofenFragment_dialBtn).performClick();
        voiceReady();
        idle(500);
        say("0541112222");
        assertCalled("0541112222");

        pager.findViewById(R.id.quanofenFragment_dialBtn).performClick();
        idle(500);
        say("dan");
        idle(1500);
        // "dan" gives two entries, and position 1 is Dan Levin (650-253-0001).
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.resListView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertCalled("650-253-0001");

        pager.findViewById(R.id.quanofenFragment_dialBtn).performClick();
        idle(500);
        // Prompts are cleared so the question must be played again, not just found from its first
        // asking.
        prompts.clear();
        say("Zorro ושש");
        idle(500);
        assertTrue(played(R.raw.who_do_you_want_to_dial_en));
        say("Zorro");
        idle(500);
        assertTrue(played(R.raw.no_contact_found_try_later_en));
        assertFalse(pager.isProcessGoing);
        // Nothing was dialled.
        assertEquals(null, started());
    }

    // J11 rules: a name is matched as it is written, apostrophe and all, and names in another script are
    // ranked by their words as Latin ones are; without a recognition service the job ends after its question
    @Test
    public void matchesNamesAsWrittenAndEndsWithoutARecognizer() {
        Host.Phonebook.rows = new String[][]{{"4", "0527654321", "Shay O'Brien"}, {"5", "0531112222", "דנה כהן"},
                {"6", "0532223333", "דנה לוי כהן"}};
        pager.imgCall.performClick();
        voiceReady();
        idle(500);
        say("O'Brien");
        idle(4000);
        assertCalled("0527654321");

        pager.imgCall.performClick();
        idle(500);
        say("דנה לוי");
        idle(1500);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.resListView);
        assertTrue(Host.find(list.getChildAt(0), "דנה לוי כהן") != null);
        ShadowDialog.getLatestDialog().dismiss();
        // The long idle lets whatever the dismissed list left running end before the next job.
        idle(15000);

        // The new STTHelper is made after the service is removed.
        ReflectionHelpers.setStaticField(STTHelper.class, "instance", null);
        shadowOf(app.getPackageManager()).removeService(new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
        pager.imgCall.performClick();
        voiceReady();
        idle(2000);
        assertTrue(played(R.raw.who_do_you_want_to_dial_en));
        assertFalse(pager.isProcessGoing);
    }

    // J22: a right tap cancels ("right tap to cancel"); when the recognizer fails the question is asked
    // again; of several contacts a slide reads the next and a left tap calls it (here from the list's
    // on-screen copy of the wheel, as when driving without it). A question left unanswered, the music not
    // playing, gets "I did not get it": a right press cancels, a left one listens again (answered late here).
    @Test
    public void cancelsRetriesAndChoosesFromTheListByWheel() {
        // The bypass makes the list dialog show its on-screen wheel, which is asserted visible
        // below.
        BleConnectionActivity.bypass = true;
        pager.imgCall.performClick();
        voiceReady();
        idle(500);
        pager.onClickButtonRight(ButtonClickType.SIGNLE);
        idle(500);
        assertTrue(played(R.raw.task_was_canceled_en));
        assertEquals(BLE_MODE.PLAYER, pager.app.getBle_mode());
        assertFalse(pager.isProcessGoing);

        pager.imgCall.performClick();
        idle(500);
        prompts.clear();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle(500);
        assertTrue(played(R.raw.who_do_you_want_to_dial_en));
        say("dan");
        idle(1500);
        assertTrue(played(R.raw.the_contact_is_en) && played(R.raw.to_next_contact_en));
        assertEquals(Arrays.asList("Dan Cohen"), spoken());
        View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.liner_group_buttons_bypass);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // rl_sr is the slide to the next contact, and rl_ls is the left tap that calls it.
        wheel.findViewById(R.id.rl_sr).performClick();
        idle(1500);
        assertEquals(Arrays.asList("Dan Cohen", "Dan Levin"), spoken());
        wheel.findViewById(R.id.rl_ls).performClick();
        assertCalled("650-253-0001");

        for (boolean right : new boolean[]{true, false}) {
            pager.imgMessage.performClick();
            idle(500);
            pager.onClickButtonLeft(ButtonClickType.SIGNLE);
            QuanofenFragment.instance().setLast_player_status(PLAYER_STATUS.PAUSE); // the music was not playing
            prompts.clear();
            idle(26000);
            assertTrue(played(R.raw.i_did_not_get_it_en));
            assertEquals(BLE_MODE.DIDNT_GET_IT, pager.app.getBle_mode());
            if (right)
                pager.onClickButtonRight(ButtonClickType.SIGNLE);
            else
                pager.onClickButtonLeft(ButtonClickType.SIGNLE);
            idle(10000);
            assertEquals(right, played(R.raw.task_was_canceled_en));
            assertEquals(!right, pager.isProcessGoing);
        }
        // The last pass was a left press, so the SMS job is still listening. Here the contact and
        // then the text are answered late.
        say("Dana Levi");
        idle(4000);
        say("On my way");
        idle(4000);
        assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    // J13: "what do you want to do" from the wheel's left tap: unanswered it is cancelled; a right tap
    // asks where to go.
    @Test
    public void asksWhetherToNavigateOrDial() {
        pager.onClickButtonLeft(ButtonClickType.SIGNLE);
        idle(6000);
        assertTrue(played(R.raw.what_do_you_want_to_do_en) && played(R.raw.task_was_canceled_en));
        assertEquals(BLE_MODE.PLAYER, pager.app.getBle_mode());
        assertFalse(pager.isProcessGoing);

        pager.onClickButtonLeft(ButtonClickType.SIGNLE);
        idle(500);
        pager.onClickButtonRight(ButtonClickType.SIGNLE);
        idle(500);
        assertTrue(played(R.raw.where_do_you_want_to_go_en));
        assertEquals(BLE_MODE.QUESTION_FOR_NAVIGATION, pager.app.getBle_mode());
    }

    // J12: a spoken street address is geocoded, confirmed and handed to the navigation app
    @Test
    public void navigatesToASpokenAddress() throws Exception {
        pager.imgNav.performClick();
        voiceReady();
        idle(500);
        assertTrue(played(R.raw.where_do_you_want_to_go_en));
        say("Dizengoff 50 Tel Aviv");
        idle(4000);
        assertTrue(played(R.raw.navigating_to_en));
        Intent navigation = navigationApp();
        // Without a chosen navigation app, the intent goes to Google Maps, with the geocoder's
        // coordinates.
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals("google.navigation:q=32.0809,34.7741", navigation.getDataString());

        // in Hebrew a word of a city's name is completed from the app's list of cities, extra spaces aside
        pager.app.languageCodeForMp3 = "he";
        pager.imgNav.performClick();
        idle(500);
        say("Dizengoff 50  תל");
        idle(4000);
        assertTrue(played(R.raw.navigating_to_he));
        assertEquals("google.navigation:q=32.0809,34.7741", navigationApp().getDataString());
    }

    // J24 and J12: a favourite place is saved, then its name is said; the places server finds its address,
    // and the driver's navigation app (Waze) gets it
    @Test
    public void navigatesToAFavouritePlaceFoundByThePlacesSearch() throws Exception {
        Activity favourites = Robolectric.buildActivity(FavoritePlacesActivity.class).setup().get();
        favourites.findViewById(R.id.rl_add).performClick();
        idle(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.edt_name)).setText("Gym");
        ((TextView) dialog.findViewById(R.id.edt_fullAddress)).setText("Azrieli Center");
        dialog.findViewById(R.id.rl_save).performClick();
        idle(100);
        assertEquals("Azrieli Center", User.getInstance().getFavoriteModelList().get(0).fullAddress);
        // After the save, "waze" in the settings picks Waze as the navigation app.
        User.getInstance().setUserSettings(new UserSettings("en", "eng-USA", false, false, false, false, false, 0, "waze"));

        pager.imgNav.performClick();
        voiceReady();
        idle(500);
        say("gym");
        // The places server answers in real time, so the test waits rather than idling a fixed
        // time.
        Host.waitFor(() -> played(R.raw.navigating_to_en));
        idle(4000);
        Intent navigation = navigationApp();
        assertEquals("com.waze", navigation.getPackage());
        // The query is URL-encoded, with spaces as "+" and commas as "%2C". The address is the
        // places server's fuller one.
        assertEquals("waze://?q=Azrieli+Center%2C+Derech+Menachem+Begin%2C+Tel+Aviv-Yafo%2C+Israel&navigate=yes", navigation.getDataString());
    }

    // J12 rule: when neither the geocoder nor the places server knows the place, the question is asked
    // once more (navigationHelper.nothingWasFound), then the driver is told that no address was found.
    @Test
    public void asksAgainThenGivesUpWhenNothingIsFound() throws Exception {
        pager.imgNav.performClick();
        voiceReady();
        idle(500);
        prompts.clear();
        say("Atlantis");
        // A wait is used, since the lookup is answered by the places server in real time.
        Host.waitFor(() -> played(R.raw.where_do_you_want_to_go_en));
        idle(500);
        say("Atlantis");
        Host.waitFor(() -> played(R.raw.no_address_found_try_later_en));
        idle(500);
        assertFalse(pager.isProcessGoing);
    }

    // J16: a new SMS: the contact is confirmed, the message dictated and confirmed, then sent
    @Test
    public void sendsANewSmsByVoice() {
        newMessageTo(false, "Dana Levi");
        idle(2500);
        assertTrue(played(R.raw.messaging_to_en) && played(R.raw.record_your_message_en));
        say("I am on my way");
        idle(4000);
        assertTrue(played(R.raw.the_message_is_en));
        assertEquals("0521234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("I am on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(BLE_MODE.PLAYER, pager.app.getBle_mode());
    }

    // J14: a new WhatsApp text goes to WhatsApp's chat of the contact's international number (of
    // several contacts, the one tapped in the list)
    @Test
    public void sendsANewWhatsappTextByVoice() {
        newMessageTo(true, "dan");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.resListView);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(1000);
        say("See you at eight");
        idle(4000);
        Intent whatsapp = started();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // 650-253-0001 becomes 16502530001: digits only, with 1 in front.
        assertEquals("16502530001@s.whatsapp.net", whatsapp.getStringExtra("jid"));
        assertEquals("See you at eight", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J15: with voice notes chosen, the message is recorded until the wheel is pressed, then sent as audio
    // (of several contacts, to the one heard when the left press takes it)
    @Test
    public void sendsAWhatsappVoiceNote() {
        // true selects voice notes for new WhatsApp messages.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("getMessageType", true).commit();
        newMessageTo(true, "dan");
        // The slide moves to the second contact, Dan Levin, whose number the jid below carries.
        pager.onSliderChange(SwipeValue.SLIDE_RIGHT);
        idle(500);
        pager.onClickButtonLeft(ButtonClickType.SIGNLE);
        idle(1000);
        assertTrue(played(R.raw.record_and_stop_whatsapp_audio_en) && played(R.raw.start_listening));
        assertEquals(BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO, pager.app.getBle_mode());
        pager.onClickButtonLeft(ButtonClickType.SIGNLE);
        idle(1000);
        Intent chooser = started();
        // The share intent comes wrapped in a chooser, under EXTRA_INTENT.
        Intent audio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", audio.getType());
        assertEquals("16502530001@s.whatsapp.net", audio.getStringExtra("jid"));
        assertTrue(audio.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/recording.mp3"));
    }

    // J21: saying a language's name while a message is dictated switches the recognizer and the prompts to it
    @Test
    public void switchesTheDictationLanguageByItsName() {
        // With this flag, a language's name said during dictation switches the language.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("spMultiSupport", true).commit();
        pager.imgMessage.performClick();
        idle(500);
        pager.onClickButtonLeft(ButtonClickType.SIGNLE);
        voiceReady();
        idle(500);
        say("French");
        assertTrue(played(R.raw.switching_language_en));
        for (MediaPlayer player : players)   // the device reports the prompt prepared, as after create()
            if (shadowOf(player).getSourceResId() == R.raw.switching_language_en)
                shadowOf(player).invokePreparedListener();
        idle(500);
        // The recognizer is restarted with the code "fr".
        assertEquals("fr", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        say("Dana Levi");
        idle(1000);
        assertTrue(played(R.raw.messaging_to_fr));
    }

    // J18: the reply to an announced WhatsApp message is dictated, confirmed and sent to its author; the
    // next message is then read on the right press, as after an SMS reply
    @Test
    public void repliesToAWhatsappMessageByVoice() throws Exception {
        QuanofenFragment.instance().musicSrv.notification = new WhatsappNotification(7, "Dan Cohen", "Where are you?", 0, "650-253-0000", "t7", 2);
        QuanofenFragment.instance().replyWatsUpMessage();
        voiceReady();
        idle(500);
        assertTrue(played(R.raw.record_your_message_en));
        say("Almost there");
        idle(4000);
        Intent whatsapp = started();
        assertEquals("16502530000@s.whatsapp.net", whatsapp.getStringExtra("jid"));
        assertEquals("Almost there", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        NotificationManager.getInstance().addNotification(new WhatsappNotification(8, "Dana Levi", "Call me", 0, "0521234567", "t8", 0));
        pager.updateNotificationTabs();
        // The new notification is announced asynchronously, so the test waits for its question.
        Host.waitFor(() -> played(R.raw.do_you_want_to_listen_to_it_en));
        idle(500);
        pager.onClickButtonRight(ButtonClickType.SIGNLE);
        Host.waitFor(() -> played(R.raw.do_you_want_to_reply_to_this_message_en));
    }

    // J19: the reply to an announced SMS goes by SmsManager to its sender
    @Test
    public void repliesToAnSmsByVoice() {
        QuanofenFragment.instance().musicSrv.notification = new WhatsappNotification(8, "Dana Levi", "Call me", 0, "0521234567", "t8", 0);
        QuanofenFragment.instance().replySMSMessage();
        voiceReady();
        idle(500);
        say("Calling in five minutes");
        idle(4000);
        assertEquals("0521234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Calling in five minutes", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    // J23 and J11: a favourite contact's nickname is recorded by voice and bound to a phone-book entry;
    // saying the nickname then calls that entry
    @Test
    public void recordsAFavouriteContactNicknameAndCallsByIt() {
        Activity favourites = Robolectric.buildActivity(FavoriteContactsActivity.class).setup().get();
        favourites.findViewById(R.id.rl_add).performClick();
        idle(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.rl_dictate_contact).performClick();
        voiceReady();
        idle(500);
        assertTrue(played(R.raw.please_record_your_favorite_contacts_name_en));
        say("Mom");
        idle(1500);
        assertTrue(played(R.raw.the_contact_is_en) && played(R.raw.right_button_to_choose_number_en));
        dialog.findViewById(R.id.rl_dictate_contact).performClick();
        assertEquals("Mom", ((TextView) dialog.findViewById(R.id.tv_fav_contact_name)).getText().toString());
        dialog.findViewById(R.id.rl_search_contact).performClick();
        click(dialog.findViewById(R.id.rv_contacts), "Dana Levi");
        dialog.findViewById(R.id.rl_save).performClick();
        idle(100);

        pager.imgCall.performClick();
        idle(500);
        say("mom");
        idle(4000);
        assertCalled("0521234567");
    }
}
