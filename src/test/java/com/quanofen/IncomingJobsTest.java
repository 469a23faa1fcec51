/*
 * Robolectric tests of how the app handles messages, calls and replies sent through WhatsApp while
 * the driver uses the pager screen. Before each test, driving() resets the shared singletons and
 * preferences, then records every sound source MediaPlayer is given into prompts and registers the
 * Contacts provider. It then builds one MusicService, binds the activity to that same instance,
 * opens PagerActivity and waits for the radio page to finish loading. Tests feed input through a
 * fresh notification listener, sms() broadcasts, phone() receiver calls and slider taps. They then
 * advance the main looper with idle() or Host.waitFor and check the raw prompts played (played)
 * and the text spoken (spoken).
 */
package com.quanofen;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import com.quanofen.Activities.BlackListActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.AccessibilityServiceForWhatsapp;
import com.quanofen.Helpers.BluetoothHelper.SliderListener;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.GetInfoNotificationListener13;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.NotificationCollectorMonitorService;
import com.quanofen.Helpers.NotificationManager;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.STTHelper;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.User;
import com.quanofen.Models.UserSettings;
import com.quanofen.Receiver.PhonecallReceiver;
import com.quanofen.Receiver.SMSReceiver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingJobsTest {

    /** The phone book, as the contacts provider answers the app's two look-ups. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, made again with each provider instance. The column names are
            // the strings behind Phone.CONTACT_ID, DISPLAY_NAME, NUMBER ("data1") and
            // IS_SUPER_PRIMARY, so the app's projections and selections pass to SQLite unchanged.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table phones (contact_id, display_name, data1, is_super_primary)");
            // Numbers are stored in international form with a leading '+'. A lookup matches only
            // if the app passes that exact form, which is how the SMS test's second, unlisted
            // number finds no row.
            db.execSQL("insert into phones values (1, 'Dana Levi', '+972521234567', 0), (2, 'Ron Cohen', '+972541112222', 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone-lookup URIs carry the number as their last path segment, which is matched
            // exactly against data1. Every other query, such as the phone data query, hands its
            // selection, arguments and sort straight to SQLite.
            if (uri.getPath().startsWith("/phone_lookup/"))
                return db.query("phones", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            return db.query("phones", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The phone book is read only here: writes change nothing and report null or zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    /**
     * The one MusicService of the test; driving() also hands its binder to bindService, so the
     * activity and the assertions see the same object.
     */
    private MusicService service;
    private PagerActivity pager;
    /**
     * The last TextToSpeech made by the time the service is set up; spoken() reads what it was
     * asked to say.
     */
    private TextToSpeech voice;
    /**
     * Every data source MediaPlayer was asked to play, in order, for the whole test; played()
     * searches it.
     */
    private final List<DataSource> prompts = new ArrayList<>();

    @Before
    public void driving() throws Exception {
        // Sets the API URL system property before any app code can read it; the server starts only
        // once per run.
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Marks the tutorial as done and skipped and turns the welcome off, so the activity opens
        // straight on its pages. Host.radioPageLoaded only waits when both tutorial flags end up
        // set on the activity.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("sp-tutorial", true).putBoolean("sp-tutorial-skip", true)
                .putBoolean("getWelcomeSwitch", false).commit();
        // These singletons are static and can carry state from an earlier test. Nulling
        // STTHelper's instance makes its next getInstance build a fresh one.
        User.getInstance().clear();
        ReflectionHelpers.setStaticField(STTHelper.class, "instance", null);
        User.getInstance().setGenreList(Collections.singletonList(ModelHelper.initGenres("g3")));
        // Messages are on for every test unless a test turns them off itself.
        readMessages(true);
        NotificationManager.getInstance().getNotifications().clear();
        // Called for each source a MediaPlayer prepares. A 300 ms duration with no preparation
        // delay means each prompt ends after 300 ms of looper time, which the idle(500) calls
        // before each tap rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            prompts.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // Marks both English locales as available, so setting an English voice does not fail.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // Registered under the contacts authority, so the app's resolver queries on
        // ContactsContract URIs reach the Contacts class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        service = Robolectric.setupService(MusicService.class);
        voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not report TextToSpeech init on its own; without this success call the
        // voice would never count as ready.
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Without this, the activity's bindService would get no binder, or a different service,
        // and isPlaying() checks would miss the activity's commands.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
        // The radio page's delayed load pauses the radio and marks the music as playing. Letting
        // it finish here keeps it from changing isPlaying() in the middle of a test.
        Host.radioPageLoaded(pager);
    }

    /**
     * Replaces the whole settings object; only the third argument, the messages switch, differs
     * between calls.
     */
    private static void readMessages(boolean on) {
        User.getInstance().setUserSettings(new UserSettings("en", "eng-USA", on, false, false, false, false, 0, "waze"));
    }

    /**
     * Advances only the app's clock, with no real sleep. Work done on other threads is therefore
     * not waited for, unlike Host.waitFor.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean played(int raw) {
        return prompts.contains(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw));
    }

    /**
     * Cumulative over the test, so later checks see earlier utterances first.
     */
    private List<String> spoken() {
        return shadowOf(voice).getSpokenTextList();
    }

    /**
     * A new listener service each time; bind() is what makes it count as connected in the monitor
     * test.
     */
    private GetInfoNotificationListener13 listener() {
        return Robolectric.buildService(GetInfoNotificationListener13.class).create().bind().get();
    }

    // J17: a WhatsApp message is announced by its sender (the number from the contacts, for the reply), read
    // aloud when the driver taps yes, and the reply is offered; the music paused for it.
    @Test
    public void announcesWhatsappBySenderReadsItOnRequestAndOffersReply() throws Exception {
        // Music is started first so the test can see the announcement pause it.
        playMusic();
        GetInfoNotificationListener13 listener = listener();
        // Posted twice, the way repeats arrive; spoken() below expects the sender's name only
        // once.
        listener.onNotificationPosted(Host.posted("com.whatsapp", 1, "Dana Levi", "Running late"));
        listener.onNotificationPosted(Host.posted("com.whatsapp", 1, "Dana Levi", "Running late"));
        // The announcement runs partly off the main thread; this prompt is the last of the
        // sequence, so waiting for it waits for the whole announcement.
        Host.waitFor(() -> played(R.raw.do_you_want_to_listen_to_it_en));
        assertFalse(service.isPlaying());
        assertTrue(played(R.raw.you_have_new_watsapp_message_from_en));
        assertEquals(Collections.singletonList("Dana Levi"), spoken());
        // Taken from the Contacts row whose display name matches the sender; the reply uses it.
        assertEquals("+972521234567", service.notification.getContactPhoneNumberByAuthor());
        // Lets the 300 ms question prompt end before the tap answers it.
        idle(500);
        // A single right tap answers yes.
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> played(R.raw.do_you_want_to_reply_to_this_message_en));
        // The name from the announcement is followed by the message read on request.
        assertEquals(Arrays.asList("Dana Levi", "Running late"), spoken());
        assertEquals(Constants.BLE_MODE.WATS_UP_MESSAGE_SEND, pager.app.getBle_mode());
    }

    // J17: an SMS is announced by the contact's name; a left tap declines it and the next message, from a
    // number not in the contacts, is announced by its number.
    @Test
    public void announcesSmsByContactNameThenTheNextByNumber() throws Exception {
        // Digits without '+': the international address type in the PDU makes the platform add
        // '+', so the number matches the Contacts row.
        app.sendBroadcast(sms("972521234567", "Call me"));
        // Sent while the first is being announced, so it waits in the queue.
        app.sendBroadcast(sms("972509998888", "Parking is free"));
        Host.waitFor(() -> played(R.raw.do_you_want_to_listen_to_it_en));
        assertTrue(played(R.raw.you_have_a_new_message_from_en));
        assertEquals("Call me", service.notification.getContent());
        idle(500);
        // A single left tap declines the current message, which moves on to the queued one.
        pager.onClickButtonLeft(SliderListener.ButtonClickType.SIGNLE);
        // The second utterance is the next sender; with no Contacts row, the number itself is
        // spoken.
        Host.waitFor(() -> spoken().size() == 2);
        assertEquals(Arrays.asList("Dana Levi", "+972509998888"), spoken());
        assertEquals("Parking is free", service.notification.getContent());
    }

    // J17, J42: e-mail is read only with the e-mail setting on; it is announced and read, and no reply is offered.
    @Test
    public void readsEmailOnlyWithTheSettingAndOffersNoReply() throws Exception {
        GetInfoNotificationListener13 listener = listener();
        listener.onNotificationPosted(Host.posted("com.google.android.gm", 7, "Ron Cohen", "Invoice attached"));
        // One second of looper time is enough for a message to be queued; none is while the e-mail
        // setting is off.
        idle(1000);
        assertTrue(NotificationManager.getInstance().getNotifications().isEmpty());

        // The setting is read from preferences when the next notification arrives, so no new
        // listener is needed.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("getEmail", true).commit();
        listener.onNotificationPosted(Host.posted("com.google.android.gm", 8, "Ron Cohen", "Invoice attached"));
        Host.waitFor(() -> played(R.raw.do_you_want_to_listen_to_it_en));
        assertTrue(played(R.raw.you_have_new_email_from_en));
        idle(500);
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        // isProcessGoing turning false marks the end of the read-out.
        Host.waitFor(() -> !pager.isProcessGoing);
        assertEquals(Arrays.asList("Ron Cohen", "Invoice attached"), spoken());
        assertFalse(played(R.raw.do_you_want_to_reply_to_this_message_en));
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
    }

    // The gate: with "get messages" off nothing that comes in is queued or announced.
    @Test
    public void readsNothingWithMessagesOff() throws Exception {
        readMessages(false);
        // Drops whatever setup played, so only sources from this test count.
        prompts.clear();
        GetInfoNotificationListener13 listener = listener();
        listener.onNotificationPosted(Host.posted("com.whatsapp", 1, "Dana Levi", "Running late"));
        listener.onNotificationPosted(Host.posted("com.whatsapp", 1, "Dana Levi", "Running late"));
        app.sendBroadcast(sms("972521234567", "Call me"));
        // A longer idle than the other tests, to give any delayed handling time to show up.
        idle(2000);
        assertTrue(NotificationManager.getInstance().getNotifications().isEmpty());
        assertTrue(prompts.isEmpty());
    }

    // The filters: the repeats Android posts for one message, WhatsApp's "N new messages" summary and a photo
    // are not announced; the message itself is, once.
    @Test
    public void announcesAMessageOnceAndSkipsSummariesAndPhotos() throws Exception {
        GetInfoNotificationListener13 listener = listener();
        // Three posts of one message under one id make a single queue entry.
        for (int i = 0; i < 3; i++)
            listener.onNotificationPosted(Host.posted("com.whatsapp", 1, "Dana Levi", "Running late"));
        // Summary and photo posts use their own ids; their text alone keeps them out of the queue.
        listener.onNotificationPosted(Host.posted("com.whatsapp", 2, "Dana Levi", "2 new messages"));
        listener.onNotificationPosted(Host.posted("com.whatsapp", 3, "Dana Levi", "\uD83D\uDCF7 Photo"));
        idle(1000);
        assertEquals(1, NotificationManager.getInstance().getNotifications().size());
        assertEquals("Running late", NotificationManager.getInstance().getNotifications().get(0).getContent());
    }

    // A title that ends in ":" with nothing after it names no group: the message is taken in.
    @Test
    public void takesInAMessageWhoseTitleEndsInAColon() throws Exception {
        GetInfoNotificationListener13 listener = listener();
        // Three posts over two ids still give one entry. The part after the colon is empty, so the
        // title is not split into group and sender.
        for (int id : new int[]{9, 9, 10})
            listener.onNotificationPosted(Host.posted("com.whatsapp", id, "Dana Levi:", "Running late"));
        idle(1000);
        assertEquals(1, NotificationManager.getInstance().getNotifications().size());
    }

    // J48: a group's messages put the group on the black list and are not read; the black list screen shows
    // the group and removes it.
    @Test
    public void putsWhatsappGroupsOnTheBlackList() throws Exception {
        // Starts from no stored list, so the screen's count below is this test's alone.
        app.getSharedPreferences("sp-key", 0).edit().remove("blackList").commit();
        GetInfoNotificationListener13 listener = listener();
        // The part of the title before ": " names the group; both senders' messages go under the
        // one group.
        listener.onNotificationPosted(Host.posted("com.whatsapp", 4, "Family: Dana Levi", "Dinner at 8"));
        listener.onNotificationPosted(Host.posted("com.whatsapp", 4, "Family: Dana Levi", "Dinner at 8"));
        listener.onNotificationPosted(Host.posted("com.whatsapp", 5, "Family: Ron Cohen", "I bring the cake"));
        listener.onNotificationPosted(Host.posted("com.whatsapp", 6, "Family: Ron Cohen", "And the candles"));
        idle(1000);
        assertTrue(NotificationManager.getInstance().getNotifications().isEmpty());

        BlackListActivity screen = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        ListView groups = screen.findViewById(R.id.lv_black_list);
        // One entry, though four messages from two senders came in: the group is listed once.
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("Family", groups.getAdapter().getItem(0));
        // The item click opens a confirmation dialog; its positive button removes the group.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, groups.getAdapter().getCount());
        // After removal the key holds a serialized empty list; it is not deleted.
        assertEquals(ObjectSerializer.serialize(new ArrayList<>()), app.getSharedPreferences("sp-key", 0).getString("blackList", null));
    }

    // NotificationCollectorMonitorService: while the listener is not connected it has the system bind it again;
    // once connected it leaves it be.
    @Test
    public void monitorRebindsTheListenerWhileItIsNotConnected() {
        GetInfoNotificationListener13 listener = listener();
        // Unbinding marks the listener as not connected.
        listener.onUnbind(new Intent());
        // The rebind counter is static and counts over the whole run, so the check compares
        // against its value now.
        int before = ShadowNotificationListenerService.getRebindRequestCount();
        // Creating and starting the monitor runs its connection check once.
        Robolectric.setupService(NotificationCollectorMonitorService.class);
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, GetInfoNotificationListener13.class)));
        // A freshly bound listener is connected again, so a second check asks for no rebind.
        listener();
        Robolectric.setupService(NotificationCollectorMonitorService.class);
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    // J35: a ringing call pauses the music; a missed call, and an answered one when it ends, bring it back.
    @Test
    public void incomingCallPausesMusicUntilMissedOrEnded() throws Exception {
        playMusic();
        // phone() idles 500 ms after each state, so each assertion sees the handled broadcast.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(service.isPlaying());
        assertEquals(Constants.BLE_MODE.CALL, pager.app.getBle_mode());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.waitFor(() -> service.isPlaying());
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());

        // Ringing then off-hook is an answered call; music comes back only when it goes idle.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(service.isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.waitFor(() -> service.isPlaying());
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
    }

    // J35: after an answered call that ends on the playlists page, the next call is handled as the first: it
    // pauses the music and brings it back.
    @Test
    public void aCallEndedOnThePlaylistsPageLeavesTheNextOneHandled() throws Exception {
        // Moves the pager to its second page before the call; the call ends while that page is
        // showing.
        pager.pager.setCurrentItem(1);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        pager.pager.setCurrentItem(0);
        // Music is started only after returning to the first page, so the next call has something
        // to pause.
        playMusic();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(Constants.BLE_MODE.CALL, pager.app.getBle_mode());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.waitFor(() -> service.isPlaying());
    }

    // J35: a call that rings while a message is announced stops the announcement and frees the wheel.
    @Test
    public void incomingCallStopsAnnouncement() throws Exception {
        app.sendBroadcast(sms("972521234567", "Call me"));
        // The announcement's player is made off the main thread; waiting for it means a prompt is
        // underway when the call rings.
        Host.waitFor(() -> service.mediaPlayer != null);
        MediaPlayer prompt = service.mediaPlayer;
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // The END state means the prompt player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(prompt).getState());
        assertFalse(QuanofenFragment.instance().isLock());
        assertFalse(service.msgPlayed);
        // The message process stays marked as going during the call and ends once the phone is
        // idle.
        assertTrue(pager.isProcessGoing);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(pager.isProcessGoing);
    }

    // J35: a call the driver makes with the voice dial keeps the music paused until it ends, then resumes it.
    @Test
    public void outgoingCallResumesMusicWhenItEnds() throws Exception {
        // Granted so the app may start ACTION_CALL itself.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Registering a component with the recognition service's intent filter lets
        // SpeechRecognizer find a recognizer in the package manager.
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(app.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        playMusic();
        pager.imgCall.performClick();
        idle(500);
        // The voice dial makes its own TextToSpeech, whose init must also be reported by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(500);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("Dana Levi")));
        // Delivers the result as the recognizer would: a list of heard phrases with the name
        // first.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        idle(4000);
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        // The outgoing-call broadcast comes before off-hook, so the receiver can tell this call
        // from an incoming one.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+972521234567"));
        idle(100);
        // Off-hook with no ringing before it is the start of the outgoing call.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(Constants.BLE_MODE.CALL, pager.app.getBle_mode());
        assertFalse(service.isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.waitFor(() -> service.isPlaying());
        assertEquals(Constants.BLE_MODE.PLAYER, pager.app.getBle_mode());
    }

    // AccessibilityServiceForWhatsapp: after the app hands a dictated message to WhatsApp it presses send
    // once and goes back; WhatsApp events at other times are left alone.
    @Test
    @Config(shadows = WhatsAppWindow.class)
    public void pressesSendInWhatsappOnceAfterADictatedMessage() {
        AccessibilityServiceForWhatsapp accessibility = Robolectric.setupService(AccessibilityServiceForWhatsapp.class);
        // A window tree of a root with two children: the focused input field and the send button,
        // found by its view id.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo input = AccessibilityNodeInfo.obtain();
        input.setFocused(true);
        AccessibilityNodeInfo send = AccessibilityNodeInfo.obtain();
        send.setViewIdResourceName("com.whatsapp:id/send");
        shadowOf(root).addChild(input);
        shadowOf(root).addChild(send);
        // The event's source is set through the shadow, which is how a test can give an event a
        // source node.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(input);

        // With this flag off the event must cause no click.
        PagerActivity.isAppRun = false; // no message is being sent
        accessibility.onAccessibilityEvent(event);
        assertTrue(shadowOf(send).getPerformedActions().isEmpty());
        // STTHelper took the dictation and handed the message to WhatsApp
        STTHelper.getInstance().init(pager, Constants.BLE_MODE.WATS_UP_MESSAGE_SEND);
        PagerActivity.isAppRun = true;
        accessibility.onAccessibilityEvent(event);
        // One click on send, then the back action and a start of PagerActivity, which brings the
        // app forward again.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).getPerformedActions());
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        assertEquals(PagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A later event, with nothing left to send, does not click again: the count stays at one.
        accessibility.onAccessibilityEvent(event);
        assertEquals(1, shadowOf(send).getPerformedActions().size());
    }

    /** The system's side of a window's accessibility queries: input focus and view ids, found in the node tree. */
    @Implements(AccessibilityNodeInfo.class)
    public static class WhatsAppWindow extends ShadowAccessibilityNodeInfo {
        /**
         * The real node this shadow stands behind; the lookups start from it.
         */
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // Climbs to the top of the tree first, so focus is found anywhere in the window. The
            // focus type is ignored. From the send node it climbs to the root and returns the
            // input field.
            AccessibilityNodeInfo root = node;
            while (root.getParent() != null)
                root = root.getParent();
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            collect(root, n -> n.isFocused(), found);
            return found.isEmpty() ? null : found.get(0);
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            // Unlike findFocus, this searches only this node and its descendants, so it is called
            // on the root to cover the whole tree.
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            collect(node, n -> id.equals(n.getViewIdResourceName()), found);
            return found;
        }

        /**
         * Pre-order depth-first: a node is added before its children, so results follow the tree's
         * order from top to bottom.
         */
        private static void collect(AccessibilityNodeInfo node, Predicate<AccessibilityNodeInfo> match, List<AccessibilityNodeInfo> found) {
            if (match.test(node))
                found.add(node);
            for (int i = 0; i < node.getChildCount(); i++)
                collect(node.getChild(i), match, found);
        }
    }

    /**
     * A single right tap on the player page starts the music; isPlaying() turns true only after
     * the service has handled it.
     */
    private void playMusic() throws InterruptedException {
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> service.isPlaying());
    }

    /** A phone-state broadcast, to a new receiver object as the system makes one for each broadcast. */
    private void phone(String state) {
        // Every state comes from the same number, the first Contacts row, so a missed call and its
        // end refer to one caller.
        new PhonecallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+972521234567"));
        idle(500);
    }

    /** The SMS_RECEIVED broadcast of a GSM SMS-DELIVER PDU (UCS-2 text) from an international number. */
    private static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);    // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // Address length counts digits (semi-octets), not bytes: twelve digits give 12.
        pdu.write(from.length());
        pdu.write(0x91); // international number, semi-octets swapped
        // An odd digit count is padded with the F filler nibble to fill the last octet.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0);    // protocol
        pdu.write(0x08); // UCS-2
        // The time stamp takes seven octets in this format; the tests never read it.
        byte[] time = {0x42, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        // UTF-16BE matches UCS-2 for these texts. The length octet is a byte count: "Call me"
        // gives 14. It must fit in one octet.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // "3gpp" tells the platform to parse the PDU as GSM; the PDUs go in an array under the key
        // the app's receiver reads.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra(SMSReceiver.SMS_BUNDLE, new Object[]{pdu.toByteArray()});
    }
}
