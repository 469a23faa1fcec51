/*
 * Robolectric tests that run a signed-in user through first-run onboarding, the button tutorial
 * and the main player on PagerActivity against the shared ApiServer stub. Each test logs in over
 * HTTP, keeps the user's server record, and putBack writes settings, genres and stations back
 * afterwards. Voice prompts are followed through the shadows of every created MediaPlayer: each
 * source lasts 1000 ms, listen() idles past that, and clips() reads and drains the prompt names.
 * Wheel presses go straight to the pager's slider and button callbacks, and results are checked as
 * prompts, texts, started intents, layout order and server state.
 */
package com.quanofen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivity;
import com.quanofen.Activities.CountryAndRadioChannels.SelectRadioChannelActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.BluetoothHelper.SliderListener.ButtonClickType;
import com.quanofen.Helpers.BluetoothHelper.SliderListener.SwipeValue;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Models.Genre;
import com.quanofen.Models.RadioStation;
import com.quanofen.Models.User;
import com.quanofen.stubs.ApiServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6, J7, J8, J26: a signed-in user's first run, from the welcome to ready-to-drive and the player. Every
 * voice prompt lasts one second; the wheel's presses are the user's.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobsTest {
    /**
     * Genre id the server must hold as the only genre after the user lets Quanofen choose the
     * music.
     */
    private static final String POP = "b9373c986d0297a8778a36ff";
    private Application app;
    private String base;
    /**
     * The user's server record from before the test, which putBack uses to restore settings,
     * genres and stations.
     */
    private JSONObject before;
    /**
     * Gets every player's shadow through the create listener; clips() drains it, and the tests
     * inspect playing state and release.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Null until openPager runs; putBack tears the activity down only when it is set.
     */
    private ActivityController<PagerActivity> controller;
    private PagerActivity pager;

    @Before
    public void signedInUser() throws Exception {
        base = Host.server();
        app = RuntimeEnvironment.getApplication();
        String login = "{\"Email\":\"" + ApiServer.SEED_EMAIL + "\",\"Password\":\"" + ApiServer.SEED_PASSWORD + "\"}";
        // The token goes where call() reads its Authorization header, so every later request runs
        // as this user.
        app.getSharedPreferences("Settings", 0).edit().putString("token", call("POST", "login", login).getString("token")).commit();
        before = call("GET", "users", null);
        User.getInstance().clear();
        // The Genre singleton holds the user's genre list, which is cleared here as the User
        // singleton is above, so no earlier test's genres carry over.
        Genre.getInstance().setGenreList(null);
        // Every source reports a 1000 ms duration, so a prompt ends one second after it starts;
        // listen's 1100 ms passes that end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
    }

    // The server is shared by all tests: the user's settings, genres and stations are put back.
    @After
    public void putBack() throws Exception {
        // The pager is destroyed first so its screens are gone before the server data is put back.
        if (controller != null)
            controller.pause().stop().destroy();
        call("PUT", "users", new JSONObject().put("settings", before.getJSONObject("settings")).toString());
        // The genres the server holds now are deleted by their own ids, and then the saved list is
        // put back.
        call("DELETE", "users/genres", new JSONObject().put("Genres", call("GET", "users", null).getJSONArray("Genres")).toString());
        call("PUT", "users/genres", new JSONObject().put("Genres", before.getJSONArray("Genres")).toString());
        // Stations are re-created from the saved list in one createMany request.
        call("POST", "user/radiostations/createMany", new JSONObject().put("radiostations", before.getJSONArray("radiostations")).toString());
    }

    private JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // The token is re-read on each call, so the login request in the @Before runs with an
        // empty header until the token is stored.
        c.setRequestProperty("Authorization", app.getSharedPreferences("Settings", 0).getString("token", ""));
        // Only requests with a body open the output stream, so GET calls send none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream on an error status, so a refused server
        // call fails the test instead of returning JSON.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The user's genre ids as the server lists them, as strings.
     */
    private List<String> serverGenres() throws Exception {
        JSONArray ids = call("GET", "users", null).getJSONArray("Genres");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++)
            list.add(ids.getString(i));
        return list;
    }

    private void openPager(boolean tutorialDone, boolean tutorialSkipped) throws InterruptedException {
        // The two flags choose where the pager starts: (false, false) the welcome, (true, false)
        // the button tutorial, (true, true) the player page.
        prefs().edit().putBoolean("sp-tutorial", tutorialDone).putBoolean("sp-tutorial-skip", tutorialSkipped).commit();
        MusicService service = Robolectric.setupService(MusicService.class);
        // Registering the binder makes the activity's bindService connect to this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        controller = Robolectric.buildActivity(PagerActivity.class).setup();
        pager = controller.get();
        Host.radioPageLoaded(pager);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sp-key", 0);
    }

    // A location the app may use, from the GPS.
    private void locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // The prompt plays to its end.
    private static void listen() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    // The prompts started since the last call, by name.
    private List<String> clips() {
        // Only players built from a resource are named, so a streamed radio station is never
        // reported as a prompt.
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer p : players)
            if (p.getSourceResId() != 0)
                names.add(app.getResources().getResourceEntryName(p.getSourceResId()));
        // Clearing the list makes each call return only prompts started after the previous call.
        players.clear();
        return names;
    }

    private static OnboardingFragment onboarding() {
        return OnboardingFragment.instance();
    }

    private static String texts() {
        View page = onboarding().getView();
        // Joins both texts with "|"; an empty bottom text gives, for example, "Click the right
        // button to play music|".
        return ((TextView) page.findViewById(R.id.tv_top_text_onboarding)).getText() + "|"
                + ((TextView) page.findViewById(R.id.tv_bottom_text_onboarding)).getText();
    }

    // The upper view ends where the lower one begins or above it: neither hides the other.
    private static void above(View upper, View lower) {
        int[] up = new int[2], low = new int[2];
        upper.getLocationOnScreen(up);
        lower.getLocationOnScreen(low);
        // Compares screen y positions: an upper view at y 100 and height 50 ends at 150, so a
        // lower view starting at 150 passes and one at 149 fails.
        assertTrue(up[1] + upper.getHeight() <= low[1]);
    }

    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Consumes one started intent: a settings screen is named by its action, an activity by
        // its short class name, and null means nothing was started.
        return intent == null ? null : intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    private <T extends Activity> ActivityController<T> next(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents for other screens, or with no component, are consumed and skipped until one for
        // the wanted class turns up.
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName())))
            intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private void press(Object gesture) {
        // Swipes go to the slider callback, "right" to the right button, and any other value, such
        // as "left", to the left button as a single click.
        if (gesture == SwipeValue.SLIDE_LEFT || gesture == SwipeValue.SLIDE_RIGHT)
            pager.onSliderChange((SwipeValue) gesture);
        else if (gesture.equals("right"))
            pager.onClickButtonRight(ButtonClickType.SIGNLE);
        else
            pager.onClickButtonLeft(ButtonClickType.SIGNLE);
    }

    // From the welcome, a wheel press opens the voice languages; English (GB) is chosen.
    private void welcomeAndLanguage() throws Exception {
        assertEquals(Arrays.asList("welcome_onboarding_en"), clips());
        listen();
        press("right");
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.sttListView);
        // Position 1 of the list is chosen; the server then stores "eng-GBR" as the voice
        // language.
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 1);
        // The wait ends once the user's settings are present again, after being cleared in
        // @Before.
        Host.waitFor(() -> User.getInstance().getUserSettings() != null);
        assertEquals("eng-GBR", call("GET", "users", null).getJSONObject("settings").getString("voiceLang"));
        assertEquals("Hear incoming messages?|Or block incoming messages", texts());
        assertEquals(Arrays.asList("enable_get_messaging_onboarding_en"), clips());
        listen();
    }

    // J6 and J8's notification and accessibility access: the upper answers, the genre, radio and
    // navigation screens, and the button tutorial starts.
    @Test
    public void newUserIsLedFromTheWelcomeToTheButtonTutorial() throws Exception {
        openPager(false, false);
        // The pager opens on item 3 with the top buttons hidden while onboarding runs.
        assertEquals(3, pager.pager.getCurrentItem());
        assertEquals(View.GONE, pager.linerLayoutTopButtons.getVisibility());
        welcomeAndLanguage();

        press("right");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started());
        assertEquals(Arrays.asList("approve_message_accesabilitiy_en"), clips());
        // Pausing and resuming stands for the user returning from the settings screen, which moves
        // the flow on to the next access request.
        controller.pause().resume();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started());
        assertEquals(Arrays.asList("approve_message_notification_onboarding_en"), clips());
        // Accepting the messages question must reach the server and come back as blockMessages set
        // on the user.
        Host.waitFor(() -> User.getInstance().getUserSettings().isBlockMessages());
        controller.pause().resume();
        // After the second return no further settings screen is started, and the music question
        // follows.
        assertNull(started());
        assertTrue(prefs().getBoolean("getNewsSharedPreferences", false));
        assertEquals("Define your own music|or let Quanofen do it for you", texts());
        assertEquals(Arrays.asList("music_enable_onboarding_en"), clips());
        listen();

        press("right");
        View genres = onboarding().genreChoiceView;
        assertEquals(View.VISIBLE, genres.getVisibility());
        assertEquals(Arrays.asList("music_genres_onboarding_en"), clips());
        listen();
        ((GridView) genres.findViewById(R.id.genreChoiceView_genreGrid)).getChildAt(1).performClick();
        Host.waitFor(() -> User.getInstance().getGenreList() != null && User.getInstance().getGenreList().size() == 1);
        assertEquals(Arrays.asList("g2"), serverGenres());
        // The genre grid must sit below the lower text, and its done button above the skip link.
        above(onboarding().getView().findViewById(R.id.tv_bottom_text_onboarding), genres);
        above(genres.findViewById(R.id.genreChoiceView_doneBtn), pager.tvSkipTutorial);
        genres.findViewById(R.id.genreChoiceView_doneBtn).performClick();

        ActivityController<SelectCountryAndRadioChannelActivity> countries = next(SelectCountryAndRadioChannelActivity.class);
        ListView list = countries.get().findViewById(R.id.countrySpinner);
        // The first country is chosen; the genre grid is hidden once the country screen has taken
        // over.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(View.GONE, genres.getVisibility());
        ActivityController<SelectRadioChannelActivity> stationScreen = next(SelectRadioChannelActivity.class);
        SelectRadioChannelActivity stations = stationScreen.get();
        listen();
        ViewGroup channels = stations.findViewById(R.id.rv_channels);
        // The wait ends once the channel list has laid out its first row with a child to tap.
        Host.waitFor(() -> channels.getChildCount() > 0 && ((ViewGroup) channels.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) channels.getChildAt(0)).getChildAt(0).performClick();
        stations.findViewById(R.id.countryChoiceView_doneTextView).performClick();
        Host.waitFor(() -> onboarding().navigationView.getVisibility() == View.VISIBLE);
        // Picking one channel and pressing done saves exactly one station for the user.
        assertEquals(1, call("GET", "users", null).getJSONArray("radiostations").length());
        // The two screens are torn down in the reverse order of opening.
        stationScreen.pause().stop().destroy();
        countries.pause().stop().destroy();
        // Only membership is checked, since clips may hold other prompts started while the station
        // screens were open.
        assertTrue(clips().contains("navigation_selecting_onboarding_en"));
        listen();

        // Installing a package with the Maps package name lets the app find Google's navigation
        // app on the device.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        onboarding().navigationView.findViewById(R.id.frame_google_nav).performClick();
        // Choosing Google navigation moves onboarding to stack 4 and stores "google" on the
        // server.
        Host.waitFor(() -> onboarding().currentStack == 4);
        assertEquals("google", call("GET", "users", null).getJSONObject("settings").getString("favoriteNavigation"));
        assertEquals("Click the right button to play music|", texts());
        assertEquals(Arrays.asList("three_main_functionalities_onboarding_en"), clips());
    }

    // J6's lower answers: messages blocked (no access is asked), and Quanofen chooses the music (Pop).
    @Test
    public void lowerAnswersBlockMessagesAndLetQuanofenChooseTheMusic() throws Exception {
        openPager(false, false);
        welcomeAndLanguage();
        // The lower answer to the messages question asks for no access, so no settings screen is
        // started.
        press("left");
        assertNull(started());
        assertEquals("Define your own music|or let Quanofen do it for you", texts());
        assertEquals(Arrays.asList("music_enable_onboarding_en"), clips());
        listen();
        // The lower answer to the music question stores only POP on the server and goes straight
        // to the country screen, never showing the grid.
        press("left");
        Host.waitFor(() -> User.getInstance().getGenreList() != null && User.getInstance().getGenreList().size() == 1);
        assertEquals(Arrays.asList(POP), serverGenres());
        assertEquals(View.GONE, onboarding().genreChoiceView.getVisibility());
        // The regex strips everything up to the last dot, leaving the bare class name.
        assertEquals("SelectCountryAndRadioChannelActivity", started().replaceAll(".*\\.", ""));
    }

    // J7: each step's prompt, video and text; the press the step asks for is praised, another one
    // retried; then ready to drive, and the player with the greeting's question.
    @Test
    public void buttonTutorialTeachesEachPressAndEndsOnThePlayer() throws Exception {
        // With the tutorial flag set, the pager starts on the button tutorial's opening prompt.
        openPager(true, false);
        assertEquals(Arrays.asList("three_main_functionalities_onboarding_en"), clips());
        listen();
        // Each row holds the prompt, video name, texts, the press asked for, a wrong press, the
        // praise prompt and, for music only, a following clip.
        Object[][] steps = {
                {"music_test_onboarding_en", "video_music_en", "Click the right button to play music|", "right", "left",
                        "great_onboarding_en", "example_six_seconds"},
                {"voice_commands_test_onboarding_en", "video_voice_commands_en", "Click the left button to give a voice command|",
                        "left", "right", "great_voice_commands_any_time_onboarding_en"},
                {"messages_test_onboarding_en", "video_message_en", "|Swipe left to hear your messages", SwipeValue.SLIDE_LEFT,
                        SwipeValue.SLIDE_RIGHT, "great_messages_any_time_onboarding_en"},
                {"swipe_to_right_onboarding_en", "video_music_selection_en", "|Swipe right to choose a music category",
                        SwipeValue.SLIDE_RIGHT, SwipeValue.SLIDE_LEFT, "great_onboarding_en"}};
        for (Object[] step : steps) {
            assertEquals(Arrays.asList(step[0]), clips());
            String video = shadowOf((VideoView) onboarding().getView().findViewById(R.id.videoview)).getVideoURIString();
            assertTrue(video, video.endsWith("/raw/" + step[1]));
            assertEquals(step[2], texts());
            above(onboarding().getView().findViewById(R.id.tv_top_text_onboarding), onboarding().getView().findViewById(R.id.rl_bg_video));
            above(onboarding().getView().findViewById(R.id.rl_bg_video), onboarding().getView().findViewById(R.id.tv_bottom_text_onboarding));
            above(onboarding().getView().findViewById(R.id.tv_bottom_text_onboarding), pager.tvSkipTutorial);
            listen();
            // The wrong press comes first and must get "try_again_en"; then the asked-for press
            // gets the praise.
            press(step[4]);
            assertEquals(Arrays.asList("try_again_en"), clips());
            listen();
            press(step[3]);
            assertEquals(Arrays.asList(step[5]), clips());
            listen();
            // Only the music step has a seventh entry, the six-second example heard after the
            // praise.
            if (step.length > 6) {
                assertEquals(Arrays.asList(step[6]), clips());
                listen();
            }
        }
        assertEquals(Arrays.asList("ready_to_drive_onboarding_en"), clips());
        assertEquals(View.VISIBLE, pager.rlCompleteOnboarding.getVisibility());
        // Reaching ready to drive saves the skip and welcome flags, with welcome type 0.
        assertTrue(prefs().getBoolean("sp-tutorial-skip", false) && prefs().getBoolean("getWelcomeSwitch", false));
        assertEquals(0, prefs().getInt("getWelcomeType", -1));
        listen();
        ShadowActivity.PermissionsRequest asked = shadowOf(pager).getLastRequestedPermission();
        locationOn();
        // The location request left by ready to drive is answered as granted, with GPS on, so the
        // pager moves to the player.
        pager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(0, pager.pager.getCurrentItem());
        assertEquals(View.GONE, pager.rlCompleteOnboarding.getVisibility());
        assertTrue(pager.isTutorial && prefs().getBoolean("sp-tutorial", false));
        assertEquals(View.VISIBLE, pager.rlDriverAssistanceScreen.getVisibility());
        // The player opens in driver-assistance mode and greets with the radio question.
        assertEquals(Arrays.asList("radio_mode_en", "right_click_for_radio_left_click_for_music_en"), clips());
        Host.radioPageLoaded(pager);
    }

    // J6: pressed twice at the welcome, two language lists open; chosen in both, the second messages question
    // is heard to its end.
    @Test
    public void messagesQuestionAskedTwiceIsHeardToItsEnd() throws Exception {
        openPager(false, false);
        listen();
        press("right");
        ListView first = ShadowDialog.getLatestDialog().findViewById(R.id.sttListView);
        // A second press while the first language list is open opens another one.
        press("right");
        ListView second = ShadowDialog.getLatestDialog().findViewById(R.id.sttListView);
        // At 0 ms the choice in the second list starts a 1000 ms prompt; at 500 ms the choice in
        // the first list starts another.
        second.performItemClick(second.getAdapter().getView(1, null, second), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        first.performItemClick(first.getAdapter().getView(1, null, first), 1, 1);
        // The player for the later prompt is kept before more time passes.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // At 1100 ms the earlier prompt has ended at 1000 ms, while the later one is 600 ms in; it
        // must still be playing.
        assertTrue(last.isReallyPlaying());
    }

    // J7: a prompt's player is released when the next prompt takes its place, when a press cuts it short, and
    // when the page goes while it plays.
    @Test
    public void tutorialPromptsAreReleased() throws Exception {
        openPager(true, false);
        listen();
        // The right press lands while the music step's prompt is still playing, cutting it short.
        press("right"); // while the music step's prompt plays
        listen();
        listen();
        List<ShadowMediaPlayer> prompts = new ArrayList<>(players);
        assertEquals(Arrays.asList("three_main_functionalities_onboarding_en", "music_test_onboarding_en", "great_onboarding_en",
                "example_six_seconds", "voice_commands_test_onboarding_en"), clips());
        // Destroying the pager with the voice commands prompt still playing tests release when the
        // page goes.
        controller.pause().stop().destroy();
        // Set to null so putBack does not tear down an activity already destroyed.
        controller = null;
        // Every resource-backed prompt player, the cut-short, replaced and last one alike, must be
        // in the END state, meaning it was released.
        for (ShadowMediaPlayer p : prompts)
            if (p.getSourceResId() != 0)
                assertEquals(app.getResources().getResourceEntryName(p.getSourceResId()), ShadowMediaPlayer.State.END, p.getState());
    }

    // J8: a new user who skips to ready to drive is asked once for the location; refused, onboarding ends all the
    // same, the greeting goes on and the wheel is heard: the radio answer plays the station picked in onboarding.
    // Each top button of the main screen shows its word on one line.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void locationIsAskedAtReadyToDriveAndOnboardingEndsWhenRefused() throws Exception {
        // A station saved on the device stands for the one picked in onboarding, which the radio
        // answer must play.
        prefs().edit().putString("radioStation", ObjectSerializer.serialize(new ArrayList<>(Arrays.asList(
                new RadioStation("Paris FM", "France", "http://radio.example/france/1", true))))).commit();
        openPager(false, false);
        // Skipping from the welcome hides the link and goes to ready to drive, which asks for
        // location.
        pager.tvSkipTutorial.performClick();
        assertEquals(View.GONE, pager.tvSkipTutorial.getVisibility());
        listen();
        ShadowActivity.PermissionsRequest asked = shadowOf(pager).getLastRequestedPermission();
        // Only fine location is asked for, and the tutorial is not yet marked done.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        assertFalse(pager.isTutorial);
        clips();

        // Refusal still ends onboarding: isTutorial becomes true and the player greets as after a
        // grant.
        pager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(pager.isTutorial);
        assertEquals(View.GONE, pager.rlCompleteOnboarding.getVisibility());
        assertEquals(Arrays.asList("radio_mode_en", "right_click_for_radio_left_click_for_music_en"), clips());
        Host.radioPageLoaded(pager);
        listen();
        // The right press answers the radio question, opening the satellite page with the saved
        // station first.
        press("right");
        assertEquals(FragmentPagerAdapter.SATELLITE_FRAG_ID, pager.pager.getCurrentItem());
        assertEquals("Paris FM", pager.<TextView>findViewById(R.id.tv_radio_first_name0).getText().toString());
        // A player streaming the saved station's URL must reach the playing state.
        Host.waitFor(() -> players.stream().anyMatch(p -> p.isReallyPlaying()
                && DataSource.toDataSource("http://radio.example/france/1").equals(p.getDataSource())));
        // Each of the four top buttons must lay its label out on a single line.
        for (int id : new int[]{R.id.btnPlayer, R.id.btnPlaylists, R.id.btnSatellite, R.id.btnSettings})
            assertEquals(1, pager.<Button>findViewById(id).getLineCount());
    }

    // J26 from the player page: up to three genres, each tap sent to the server (PUT, DELETE when
    // unselected); a fourth shows the limit and changes nothing.
    @Test
    public void genreChoiceKeepsAtMostThreeGenresInStepWithTheServer() throws Exception {
        // Both flags set open the pager on the player page.
        openPager(true, true);
        Host.waitFor(() -> Genre.getInstance().getAllGenreList() != null);
        // Tapping the song image opens the genre chooser over the player.
        QuanofenFragment.instance().getView().findViewById(R.id.img_song_image).performClick();
        GridView grid = QuanofenFragment.instance().genreChoiceView.findViewById(R.id.genreChoiceView_genreGrid);
        shadowOf(Looper.getMainLooper()).idle();
        // The stub serves five genres, one tile each.
        assertEquals(5, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            grid.getChildAt(i).performClick();
            // A fresh final copy of the loop index is needed to use it inside the lambda.
            int count = i + 1;
            // Each tap is waited out until the server's answer brings the user's list to the new
            // size, so the taps stay in step with the server.
            Host.waitFor(() -> User.getInstance().getGenreList() != null && User.getInstance().getGenreList().size() == count);
        }
        // A fourth tap is refused with the limit alert and leaves the selection at three.
        grid.getChildAt(3).performClick();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You can choose up to 3 genres.", shadowOf(limit).getMessage().toString());
        limit.dismiss();
        assertEquals(3, Genre.getSelectedCount());
        // Tapping a selected tile unselects it and deletes it on the server, leaving "g2" and
        // "g3".
        grid.getChildAt(0).performClick();
        Host.waitFor(() -> User.getInstance().getGenreList().size() == 2);
        assertEquals(Arrays.asList("g2", "g3"), serverGenres());
    }
}
