/*
 * Drives the radio screens under Robolectric against an HTTP API whose base address comes from
 * Host.server(). Setup signs the seeded account in over HTTP, stores the token where the app reads
 * it and marks the tutorial as done. It also sets the SIM country and hooks the media player so
 * each stream request is recorded together with the name spoken just before it. Each test opens
 * PagerActivity through openPager, then follows the activities it starts with next(), which builds
 * each one and records its controller so closeScreens can destroy whatever is still alive. Helpers
 * read station names from the on-screen rows and slot labels and compare them with the station
 * list the server returns.
 */
package com.quanofen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivity;
import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivitySpecificStation;
import com.quanofen.Activities.CountryAndRadioChannels.SelectRadioChannelActivity;
import com.quanofen.Activities.CountryAndRadioChannels.SelectRadioChannelActivitySpecificStation;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.BluetoothHelper.SliderListener.ButtonClickType;
import com.quanofen.Helpers.MusicService;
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
import java.util.Locale;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio (jobs J32 to J34): choosing a country and stations, editing one slot, playing. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

    private Application app;
    /**
     * Session token from the login call. call() sends it as the Authorization header on every
     * later request, and setup writes it into the "Settings" preferences so the app uses the same
     * session.
     */
    private String token;
    /**
     * The radio page's TextToSpeech, taken by openPager. It is null until a pager is open, which
     * is why the media info provider checks it before reading the last spoken text.
     */
    private TextToSpeech voice;
    /**
     * Every controller built by openPager and next(), in creation order. closeScreens walks it
     * backwards, so screens close before the ones that started them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    // What the media player was asked to stream, and the last name spoken at that moment.
    private final List<DataSource> streamed = new ArrayList<>();
    /**
     * Parallel to streamed: entry i holds the text spoken when stream i was requested. This lets
     * the playing test check that a station's name came before its stream.
     */
    private final List<String> spokenBefore = new ArrayList<>();

    @Before
    public void signedInDriverWithIsraeliSimAndNoStations() throws Exception {
        // Host.server() gives the base address that call() puts before each path, and it is called
        // here ahead of the login request.
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Signs in with the seeded account through the same API the app uses. The returned token
        // authorises every later request.
        token = call("POST", "login", "{\"Email\":\"" + ApiServer.SEED_EMAIL + "\",\"Password\":\"" + ApiServer.SEED_PASSWORD + "\"}").getString("token");
        app.getSharedPreferences("Settings", 0).edit().putString("token", token).apply();
        // Both tutorial flags are set so the first-run tutorial does not come up over the radio
        // page.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("sp-tutorial", true).putBoolean("sp-tutorial-skip", true).apply();
        // Clears the user singleton so settings or stations loaded by an earlier test do not carry
        // over.
        User.getInstance().clear();
        // SIM country "il" is what puts Israel first in the country list, as the first test
        // asserts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        // Every media source prepared from now on passes through here. The provider records the
        // source and the text spoken at that moment, then reports a 500 ms length with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            streamed.add(source);
            spokenBefore.add(voice == null ? null : shadowOf(voice).getLastSpokenText());
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @After
    public void closeScreens() {
        // Destroys the screens in reverse order, skipping any that are already destroyed. done()
        // destroys its two choice screens itself, so this check keeps them from being destroyed
        // twice.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed())
                screens.get(i).pause().stop().destroy();
        }
    }

    // J32: the radio page of a driver without stations opens the country list; the chosen ones are saved and shown.
    @Test
    public void choosesCountryAndStationsAndSavesThem() throws Exception {
        PagerActivity pager = openPager();
        // This account starts with no stations, so opening the pager starts the country screen,
        // which next() picks out of the started intents.
        ActivityController<SelectCountryAndRadioChannelActivity> countries = next(SelectCountryAndRadioChannelActivity.class);
        // Israel heads the list because the SIM country is "il".
        assertEquals("Israel", ((ListView) countries.get().findViewById(R.id.countrySpinner)).getItemAtPosition(0));
        chooseCountry(countries.get(), "Israel");
        ActivityController<SelectRadioChannelActivity> list = next(SelectRadioChannelActivity.class);
        assertEquals(Arrays.asList("Tel Aviv FM", "Jerusalem Music", "Haifa News"), stationNames(list.get()));
        // Two of the three Israeli stations are picked. The order they are tapped in is the order
        // of the slots and of the server list.
        tapStation(list.get(), "Tel Aviv FM");
        tapStation(list.get(), "Haifa News");
        done(list, countries);

        // Slot 1 is filled last, so waiting on it means both saved stations are drawn before all
        // six labels are compared.
        Host.waitFor(() -> slots(pager).get(1).equals("Haifa News"));
        assertEquals(Arrays.asList("Tel Aviv FM", "Haifa News", "Not selected", "Not selected", "Not selected", "Not selected"), slots(pager));
        // Names only, without ids, so this checks the stored stations and their order.
        assertEquals(Arrays.asList("Tel Aviv FM", "Haifa News"), serverStations(false));

        // Settings' edit stations: a station tapped while the prompt plays stays picked when it ends, each shown once.
        pager.startActivity(new Intent(pager, SelectCountryAndRadioChannelActivity.class));
        // The country screen opened directly adds to the saved stations: the final server list
        // keeps the two Israeli ones and appends the two American ones after them.
        ActivityController<SelectCountryAndRadioChannelActivity> again = next(SelectCountryAndRadioChannelActivity.class);
        chooseCountry(again.get(), "United States");
        ActivityController<SelectRadioChannelActivity> usa = next(SelectRadioChannelActivity.class);
        tapStation(usa.get(), "New York FM");
        // One second of main-looper time lets the spoken prompt run out while New York FM stays
        // picked.
        idle(1000);
        // Waiting for the progress bar to hide means the list is complete before it is counted.
        // Seven rows means no station appears twice.
        Host.waitFor(() -> usa.get().findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        assertEquals(7, stationNames(usa.get()).size());
        tapStation(usa.get(), "Austin Country");
        done(usa, again);
        assertEquals(Arrays.asList("Tel Aviv FM", "Haifa News", "New York FM", "Austin Country"), serverStations(false));
    }

    // The SIM country leads the short list; "Other countries" searches the full list; each country's
    // stations come from the asset file of its first letter (a_f, g_o, p_t, u_z).
    @Test
    public void countryListStartsWithSimCountryAndSearchesOtherCountries() throws Exception {
        // Set before the pager opens, because the country list is built from the SIM country when
        // its screen starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ca");
        openPager();
        ActivityController<SelectCountryAndRadioChannelActivity> countries = next(SelectCountryAndRadioChannelActivity.class);
        ListView countryList = countries.get().findViewById(R.id.countrySpinner);
        // Canada moves to the front, the usual short list follows, and "Other countries" closes
        // it.
        assertEquals(Arrays.asList("Canada", "Israel", "United States", "United Kingdom", "France", "Germany", "Russia",
                "Greece", "Japan", "Other countries"), countriesShown(countryList));
        chooseCountry(countries.get(), "Canada");
        assertEquals(Arrays.asList("Toronto FM"), stationNames(next(SelectRadioChannelActivity.class).get()));

        EditText search = countries.get().findViewById(R.id.search_country);
        // Choosing "Other countries" shows the search field, which filters the full list.
        chooseCountry(countries.get(), "Other countries");
        assertEquals(View.VISIBLE, search.getVisibility());
        // Each row holds the search text, the only country it should leave and that country's
        // first station. For example, "uk" leaves Ukraine and not United Kingdom, and Kyiv FM
        // comes from the u_z file.
        String[][] found = {{"sp", "Spain", "Madrid FM"}, {"ja", "Japan", "Tokyo FM"}, {"uk", "Ukraine", "Kyiv FM"}};
        for (String[] row : found) {
            search.setText(row[0]);
            assertEquals(Arrays.asList(row[1]), countriesShown(countryList));
            chooseCountry(countries.get(), row[1]);
            // The chosen country is stored as sp-country in the sp-key preferences.
            assertEquals(row[1], app.getSharedPreferences("sp-key", 0).getString("sp-country", ""));
            assertEquals(row[2], stationNames(next(SelectRadioChannelActivity.class).get()).get(0));
        }
    }

    // The seventh station is refused with the code's alert; Done with none asks for one and can be pressed again.
    @Test
    public void refusesSeventhStationAndDoneWithoutStation() throws Exception {
        PagerActivity pager = openPager();
        ActivityController<SelectCountryAndRadioChannelActivity> countries = next(SelectCountryAndRadioChannelActivity.class);
        chooseCountry(countries.get(), "United States");
        // United States is stored as "USA", not as the label shown in the list.
        assertEquals("USA", app.getSharedPreferences("sp-key", 0).getString("sp-country", ""));
        ActivityController<SelectRadioChannelActivity> list = next(SelectRadioChannelActivity.class);
        List<String> usa = stationNames(list.get());
        assertEquals(7, usa.size());

        View doneButton = list.get().findViewById(R.id.countryChoiceView_doneTextView);
        // Done with nothing picked raises the alert and leaves the button clickable, so the later
        // Done still works.
        doneButton.performClick();
        assertEquals(app.getString(R.string.alert_number_favorite_station), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(doneButton.isClickable());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Lets the dismissal settle on the main looper before rows are tapped.
        idle(10);

        // All seven are tapped. The first six are taken and the seventh raises the six-station
        // alert.
        for (String station : usa)
            tapStation(list.get(), station);
        assertEquals(app.getString(R.string.chose_only_six_station), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        View seventh = rows(list.get()).getChildAt(6);
        // The refused seventh row keeps the list's plain background colour, so it was not marked
        // as picked.
        assertEquals(app.getResources().getColor(R.color.radiostation_list_bg), ((android.graphics.drawable.ColorDrawable) seventh.getBackground()).getColor());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        done(list, countries);
        // Slot 5 is the last of the six. Once it shows the sixth station, the server should hold
        // the first six in tapping order.
        Host.waitFor(() -> slots(pager).get(5).equals(usa.get(5)));
        assertEquals(usa.subList(0, 6), serverStations(false));
    }

    // J33: a long press on a slot replaces its station (PUT user/radiostations/<id>, the id kept).
    @Test
    public void longPressReplacesTheStationOfOneSlot() throws Exception {
        PagerActivity pager = openPager();
        save(pager, "Tel Aviv FM", "Haifa News");
        // With ids, each entry reads name#id, so the id that the PUT keeps can be compared.
        List<String> before = serverStations(true);
        // frame_radio1 is the second slot, index 1 in slots().
        edit(pager, R.id.frame_radio1, "Jerusalem Music");
        Host.waitFor(() -> slots(pager).get(1).equals("Jerusalem Music"));
        // Worked case: [Tel Aviv FM#a, Haifa News#b] must become [Tel Aviv FM#a, Jerusalem
        // Music#b], so the name changes and the id after the # stays.
        assertEquals(Arrays.asList(before.get(0), "Jerusalem Music#" + before.get(1).split("#")[1]), serverStations(true));
        assertEquals(Arrays.asList("Tel Aviv FM", "Jerusalem Music", "Not selected"), slots(pager).subList(0, 3));
    }

    // A long press on an empty slot adds a station (POST); tapping the slot's own station removes it (DELETE).
    @Test
    public void longPressAddsToEmptySlotAndRemovesChosenStation() throws Exception {
        PagerActivity pager = openPager();
        save(pager, "Tel Aviv FM", "Haifa News");
        // After two saves, frame_radio2 is empty, so this edit adds a third station.
        edit(pager, R.id.frame_radio2, "Jerusalem Music");
        Host.waitFor(() -> slots(pager).get(2).equals("Jerusalem Music"));
        assertEquals(Arrays.asList("Tel Aviv FM", "Haifa News", "Jerusalem Music"), serverStations(false));

        // Picking the slot's own station again unpicks it, and the slot goes back to "Not
        // selected".
        edit(pager, R.id.frame_radio2, "Jerusalem Music");
        Host.waitFor(() -> slots(pager).get(2).equals("Not selected"));
        assertEquals(Arrays.asList("Tel Aviv FM", "Haifa News"), serverStations(false));
    }

    // Editing the only station: tapped, it is removed; another tapped then takes its slot.
    @Test
    public void onlyStationRemovedThenAnotherTaken() throws Exception {
        PagerActivity pager = openPager();
        save(pager, "Tel Aviv FM");
        // Tel Aviv FM is tapped first and drops the only station; Haifa News, tapped next in the
        // same list, then fills slot 0.
        edit(pager, R.id.frame_radio0, "Tel Aviv FM", "Haifa News");
        Host.waitFor(() -> slots(pager).get(0).equals("Haifa News"));
    }

    // A phone without a SIM lists a blank country first; taken for a slot, it has no stations.
    @Test
    public void blankCountryHasNoStations() throws Exception {
        // An empty SIM country makes the country list start with a blank entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
        openPager().findViewById(R.id.frame_radio0).performLongClick();
        // A long press starts the SpecificStation variant of the country screen, where the blank
        // entry is chosen by its empty label.
        chooseCountry(next(SelectCountryAndRadioChannelActivitySpecificStation.class).get(), "");
        Activity list = next(SelectRadioChannelActivitySpecificStation.class).get();
        Host.waitFor(() -> list.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        // Rows are counted directly, because stationNames waits for at least one row.
        assertEquals(0, rows(list).getChildCount());
    }

    // J34: the wheel picks the radio and skips to the next station, a tap picks a slot; the name is spoken, then streamed.
    @Test
    public void playsStationsByWheelAndTapNameFirst() throws Exception {
        PagerActivity pager = openPager();
        // Makes en-GB available and then reports success to the radio page's voice, since the test
        // fires onInit itself.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        save(pager, "Tel Aviv FM", "Haifa News");
        MusicService music = QuanofenFragment.instance().musicSrv;
        // Waits for the greeting mode flag before any button is sent.
        Host.waitFor(() -> music.playMusicTypeForGreetings);

        // A single right click moves the pager to the radio page (index 2) and plays the first
        // slot, whose stream ends in /israel/1.
        pager.onClickButtonRight(ButtonClickType.SIGNLE); // "right click for radio"
        Host.waitFor(() -> lastStreamed("http://radio.example/israel/1"));
        assertEquals(2, pager.pager.getCurrentItem());

        // A double right click skips to the next saved station. Haifa News streams from /israel/3,
        // and its name was the last text spoken before that stream.
        pager.onClickButtonRight(ButtonClickType.DOUBLE);
        Host.waitFor(() -> lastStreamed("http://radio.example/israel/3"));
        assertEquals("Haifa News", spokenBefore.get(spokenBefore.size() - 1));
        assertEquals("Haifa News", pager.<TextView>findViewById(R.id.fragSat_lowerText).getText().toString());

        // Tapping slot 0 returns to Tel Aviv FM and leaves the radio player set to play.
        pager.findViewById(R.id.frame_radio0).performClick();
        Host.waitFor(() -> lastStreamed("http://radio.example/israel/1"));
        assertEquals("Tel Aviv FM", spokenBefore.get(spokenBefore.size() - 1));
        assertTrue(music.radioExoPLayer.getPlayWhenReady());

        // A slot tapped just before leaving the radio page is not spoken; back on it, the slots answer.
        pager.findViewById(R.id.frame_radio1).performClick();
        // Leaves the radio page right after the tap and comes back 500 ms later. count marks the
        // streams seen so far, so the next wait only ends on a stream started by the new tap.
        pager.pager.setCurrentItem(0);
        idle(500);
        pager.pager.setCurrentItem(2);
        int count = streamed.size();
        pager.findViewById(R.id.frame_radio0).performClick();
        Host.waitFor(() -> streamed.size() > count && lastStreamed("http://radio.example/israel/1"));
    }

    private boolean lastStreamed(String url) {
        // Compares only the newest recorded source, and gives false when nothing has been streamed
        // yet.
        return !streamed.isEmpty() && streamed.get(streamed.size() - 1).equals(DataSource.toDataSource(url));
    }

    // J32 from the radio page: the SIM country (Israel) and the given stations.
    private void save(PagerActivity pager, String... stations) throws Exception {
        // The pager must just have started the country screen, as it does for an account with no
        // stations. The final wait reads stations[0], so at least one name must be given.
        ActivityController<SelectCountryAndRadioChannelActivity> countries = next(SelectCountryAndRadioChannelActivity.class);
        chooseCountry(countries.get(), "Israel");
        ActivityController<SelectRadioChannelActivity> list = next(SelectRadioChannelActivity.class);
        for (String station : stations)
            tapStation(list.get(), station);
        done(list, countries);
        Host.waitFor(() -> slots(pager).get(0).equals(stations[0]));
    }

    // J33: long press on a slot, the SIM country, the stations tapped in turn, Done.
    private void edit(PagerActivity pager, int slot, String... stations) throws Exception {
        // All stations are tapped in one list in the given order. A tap on the slot's current
        // station unpicks it before the next tap picks another.
        pager.findViewById(slot).performLongClick();
        ActivityController<SelectCountryAndRadioChannelActivitySpecificStation> countries = next(SelectCountryAndRadioChannelActivitySpecificStation.class);
        chooseCountry(countries.get(), "Israel");
        ActivityController<SelectRadioChannelActivitySpecificStation> list = next(SelectRadioChannelActivitySpecificStation.class);
        for (String station : stations)
            tapStation(list.get(), station);
        done(list, countries);
    }

    // Done, the server's answer, and the OS closing the two finished screens.
    private static void done(ActivityController<? extends Activity> list, ActivityController<? extends Activity> countries) throws Exception {
        list.get().findViewById(R.id.countryChoiceView_doneTextView).performClick();
        // Both screens must be finishing before they are destroyed here, which is why the wait
        // checks both of them.
        Host.waitFor(() -> list.get().isFinishing() && countries.get().isFinishing());
        list.pause().stop().destroy();
        countries.pause().stop().destroy();
    }

    private static void chooseCountry(Activity screen, String country) {
        ListView list = screen.findViewById(R.id.countrySpinner);
        // The exact label shown is looked up. The row's view is taken straight from the adapter,
        // so the click does not depend on the list being laid out.
        int position = countriesShown(list).indexOf(country);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> countriesShown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    private static List<String> stationNames(Activity screen) throws InterruptedException {
        // Never returns an empty list, because it waits for at least one row. An empty station
        // list has to be counted through rows() instead.
        Host.waitFor(() -> rows(screen) != null && rows(screen).getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows(screen).getChildCount(); i++)
            names.add(((TextView) rows(screen).getChildAt(i).findViewById(R.id.tv_radio_channel_name)).getText().toString());
        return names;
    }

    private static void tapStation(Activity screen, String name) throws InterruptedException {
        // The name must be on screen: otherwise indexOf gives -1 and getChildAt(-1) returns null.
        rows(screen).getChildAt(stationNames(screen).indexOf(name)).performClick();
    }

    private static ViewGroup rows(Activity screen) {
        // The station rows sit one level down, inside the first child of rv_channels, and not in
        // rv_channels itself.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.rv_channels)).getChildAt(0);
    }

    /**
     * Reads the six slot labels in slot order 0 to 5. An empty slot reads "Not selected".
     */
    private static List<String> slots(PagerActivity pager) {
        List<String> names = new ArrayList<>();
        for (int id : new int[]{R.id.tv_radio_first_name0, R.id.tv_radio_first_name1, R.id.tv_radio_first_name2,
                R.id.tv_radio_first_name3, R.id.tv_radio_first_name4, R.id.tv_radio_first_name5})
            names.add(((TextView) pager.findViewById(id)).getText().toString());
        return names;
    }

    private List<String> serverStations(boolean withIds) throws Exception {
        // GET users returns the account. Its radiostations array is read in the order the server
        // gives, and each entry becomes name or name#id.
        JSONArray stations = call("GET", "users", null).getJSONArray("radiostations");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++)
            names.add(stations.getJSONObject(i).getString("Radio_Station") + (withIds ? "#" + stations.getJSONObject(i).getString("id") : ""));
        return names;
    }

    // The host's part: the driver's account on the server stand-in.
    private JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server() + path).openConnection();
        connection.setRequestMethod(method);
        // The token goes bare into the Authorization header. It is null only for the login call in
        // setup.
        if (token != null)
            connection.setRequestProperty("Authorization", token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw, which fails the test. The whole body is
        // parsed as one JSON object.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // Robolectric runs no service by itself: the MusicService that PagerActivity binds is made here.
    private PagerActivity openPager() throws InterruptedException {
        MusicService service = Robolectric.setupService(MusicService.class);
        // The binder from onBind(null) is registered so that a bindService call for MusicService
        // connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class).setup();
        screens.add(pager);
        // Taken right after setup, so the last TextToSpeech created is the one the radio page
        // made.
        voice = ShadowTextToSpeech.getLastTextToSpeechInstance(); // the radio page's voice
        Host.waitFor(() -> slots(pager.get()).get(5).length() > 0); // the radio page has read the saved stations
        return pager.get();
    }

    private <T extends Activity> ActivityController<T> next(Class<T> screen) {
        // Started intents are taken oldest first until one names the wanted class. The ones passed
        // over are consumed, and the match is built into a live screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(screen.getName()))
            intent = shadowOf(app).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running the tasks and timers that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
