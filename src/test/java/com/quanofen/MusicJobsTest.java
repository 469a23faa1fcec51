package com.quanofen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Folders.FolderActivity;
import com.quanofen.Fragments.PlaylistsFragment;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Fragments.SateliteFragment;
import com.quanofen.Helpers.BluetoothHelper.SliderListener;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.NoInternetDialog;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Helpers.SpotifyHandler;
import com.quanofen.Helpers.YTHandler;
import com.quanofen.Models.Genre;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.User;
import com.quanofen.stubs.MusicApiServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music jobs J25 to J31. One music API server runs for the whole class, and each test builds its
 * own MusicService and PagerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /**
     * This server is started by musicApis() before the first test and stopped by stopMusicApis()
     * after the last.
     */
    private static MusicApiServer musicApis;
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();
    private Application app;
    private MusicService service;

    @BeforeClass
    public static void musicApis() throws Exception {
        musicApis = MusicApiServer.start(0);
        musicApis.urls();
    }

    @AfterClass
    public static void stopMusicApis() {
        // JUnit calls @AfterClass without an instance, so this method and the field it uses are
        // static.
        musicApis.stop();
    }

    // A signed-in driver who likes Jazz (g3 on the server), has the spoken welcome off and a MediaStore.
    @Before
    public void driver() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 200000 ms (200 s) with no preparation delay. That length is
        // where the scrubber's -03:17 comes from.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes synchronously, so the pager built later in each test already reads these
        // values.
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("sp-tutorial", true).putBoolean("sp-tutorial-skip", true)
                .putBoolean("getWelcomeSwitch", false).commit();
        // The driver's genre g3 is the one whose play URL streamsSongsOfTheDriversGenres expects
        // (/media/g3-).
        User.getInstance().setGenreList(Collections.singletonList(ModelHelper.initGenres("g3")));
        // Genres chosen in an earlier test stay selected in the app's genre list: it is fetched anew.
        Genre.getInstance().setGenreList(null);
        // Each call creates a new provider whose onCreate makes a new in-memory table, so every
        // test starts with no songs.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** The device's media scanner: what it knows of the songs on the device, as MediaStore answers. */
    public static class DeviceMedia extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so the songs last only as long as this
            // provider.
            db = SQLiteDatabase.create(null);
            // The columns use the MediaStore.Audio names. A projection that asks for a column
            // missing here makes the SQLite query fail.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
                    + " track INTEGER, artist_id INTEGER, album_id INTEGER, _data TEXT, _display_name TEXT, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The Uri is ignored, so every MediaStore query reads this one table. Selection, args
            // and sort order go to SQLite unchanged.
            return db.query("audio", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the caller's Uri. db.insert returns -1 when the row
            // can't be written.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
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

    // Songs the driver copied to a folder, scanned into MediaStore.
    private File songs(File dir, String name, int count, int seconds) throws Exception {
        // mkdirs() is harmless on an existing folder, so a second call can add songs to it, as the
        // 30 s Intro does.
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            // Numbering starts at 1, so count 6 gives "Song 1.mp3" to "Song 6.mp3". The files are
            // empty, and only the MediaStore row carries the length.
            File file = new File(dir, name + " " + i + ".mp3");
            file.createNewFile();
            ContentValues song = new ContentValues();
            song.put("title", file.getName());
            song.put("_display_name", file.getName());
            // MediaStore durations are in milliseconds: 200 s is stored as 200000.
            song.put("duration", seconds * 1000);
            song.put("_data", file.getPath());
            song.put("is_music", 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        return dir;
    }

    private PagerActivity openPager() throws Exception {
        // Robolectric starts no service by itself. The service is made here and its binder is what
        // bindService hands PagerActivity.
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
        Host.radioPageLoaded(pager);
        idle(500);
        return pager;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs what falls due. The time is
        // simulated, not waited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View view(int id) {
        // This reads the current QuanofenFragment, so it only works after openPager().
        return QuanofenFragment.instance().getView().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void network(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo.DetailedState state = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // The arguments are state, type, subtype 0, available, and connected as given.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, on);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, on));
        // Off leaves no active network at all, while both the wifi and mobile entries report the
        // same state.
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
    }

    private static void drag(View bar, float x) {
        // A lone ACTION_DOWN at x, halfway down the bar. The tests read the volume right after it,
        // with no MOVE or UP. x = width gives the top, 0 the bottom.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
    }

    // J25: the wheel starts a song of the driver's genre from the server; the player page pauses and skips,
    // the wheel goes back; title, artist and the scrubber follow the song.
    @Test
    public void streamsSongsOfTheDriversGenres() throws Exception {
        PagerActivity pager = openPager();
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> service.isPlaying());
        // Titles are "artist-song": part 0 is the artist and part 1 the song name. A title without
        // "-" fails at song[1].
        String[] song = service.songForPlay.getTitle().split("-");
        assertTrue(service.songForPlay.getPlayUrl().contains("/media/g3-"));
        assertEquals(song[1], text(R.id.quanofenFragment_songText));
        assertEquals(song[0], text(R.id.quanofenFragment_artistText));
        // At 2.1 s into a 200 s song, the left time shows 00:02 and the right the remaining 197.9
        // s, shown as -03:17.
        idle(2100);
        assertEquals("00:02", text(R.id.songScrubber_leftTime));
        assertEquals("-03:17", text(R.id.songScrubber_rightTime));

        view(R.id.mediaController_pause).performClick();
        assertFalse(service.isPlaying());
        // A skip shows up as a new MediaPlayer in playerExplore. isPlaying alone could not tell
        // the new song from the old one.
        MediaPlayer paused = service.playerExplore;
        view(R.id.mediaController_fastForward).performClick();
        Host.waitFor(() -> service.playerExplore != paused && service.isPlaying());
        MediaPlayer next = service.playerExplore;
        // A long press of the left button goes back a song, seen again as a new player.
        pager.onClickButtonLeft(SliderListener.ButtonClickType.LONG);
        Host.waitFor(() -> service.playerExplore != next && service.isPlaying());
        assertEquals(service.songForPlay.getTitle().split("-")[1], text(R.id.quanofenFragment_songText));
    }

    // The playlists page: its player buttons work the music the wheel started.
    @Test
    public void playlistsPageButtonsWorkThePlayer() throws Exception {
        PagerActivity pager = openPager();
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> service.isPlaying());
        pager.btnPlaylists.performClick();
        assertEquals(FragmentPagerAdapter.PLAYLISTS_FRAG_ID, pager.pager.getCurrentItem());
        PlaylistsFragment.instance().getView().findViewById(R.id.mediaController_pause).performClick();
        assertFalse(service.isPlaying());
    }

    // J27: from Settings (local music) the driver browses to a folder of device songs, is warned that it holds
    // fewer than ten, and leaving the screen plays one of them; a track under 100 s is not a song. The folder's
    // songs are then the music: skipping and the wheel's play stay in it, the artwork opens the folder screen;
    // genres chosen again stream.
    @Test
    public void playsSongsOfTheChosenDeviceFolder() throws Exception {
        File music = disk.newFolder("Music");
        // Six 200 s songs and a 30 s Intro. Only the six count as songs, fewer than ten, hence the
        // warning.
        File trip = songs(new File(music, "Road trip"), "Song", 6, 200);
        songs(trip, "Intro", 1, 30);
        // The folder screen opens on Music, whose one subfolder is "Road trip".
        new SharedPreferencesHelper(app).storeLastFolder(music.getPath());
        PagerActivity pager = openPager();

        ActivityController<FolderActivity> folders = Robolectric.buildActivity(FolderActivity.class).setup();
        // The rows are the children of the recycler view's first child. The count is read live in
        // each wait.
        ViewGroup rows = (ViewGroup) ((ViewGroup) folders.get().findViewById(R.id.recyclerview)).getChildAt(0);
        Host.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Road trip/", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_folder_title)).getText().toString());
        rows.getChildAt(1).performClick();
        Host.waitFor(() -> rows.getChildCount() == 7);

        folders.get().findViewById(R.id.tv_done).performClick();
        // Done with fewer than ten songs brings up an alert, and its negative button is the choice
        // that goes on to play.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(folders.get().isFinishing());
        // finish() alone doesn't take a Robolectric activity through pause, stop and destroy, so
        // that is done here.
        folders.pause().stop().destroy();
        Host.waitFor(() -> service.isPlaying());
        // Only "Song " files may play. The Intro, under 100 s, must never be chosen.
        assertTrue(service.songForPlay.getPlayUrl().startsWith(new File(trip, "Song ").getPath()));
        MediaPlayer first = service.playerExplore;
        view(R.id.mediaController_fastForward).performClick();
        Host.waitFor(() -> service.playerExplore != first && service.isPlaying());
        assertTrue(service.songForPlay.getPlayUrl().startsWith(new File(trip, "Song ").getPath()));
        MediaPlayer second = service.playerExplore;
        // The wheel's play must also stay in the folder rather than turn to the server.
        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> service.playerExplore != second && service.isPlaying());
        assertTrue(service.songForPlay.getPlayUrl().startsWith(new File(trip, "Song ").getPath()));
        view(R.id.img_song_image).performClick();
        assertEquals(FolderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Choosing genres again puts the provider back to quanofen, the streamed music.
        QuanofenFragment.instance().genreChoiceView.findViewById(R.id.genreChoiceView_doneBtn).performClick();
        assertEquals(PagerActivity.ThirdPtyProvider.quanofen, pager.thirdPtyProvider);
    }

    // J27: Done before the folder is listed closes the screen.
    @Test
    public void doneBeforeTheFolderIsListedClosesTheScreen() {
        // An executor that drops every task keeps the folder listing from ever running, so Done
        // comes before any row exists.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<FolderActivity> folders = Robolectric.buildActivity(FolderActivity.class).setup();
        folders.get().findViewById(R.id.tv_done).performClick();
        assertTrue(folders.get().isFinishing());
    }

    // With the music service gone (killMusic), the player page's back, next and message buttons do nothing.
    @Test
    public void playerButtonsDoNothingWithoutTheMusicService() throws Exception {
        PagerActivity pager = openPager();
        QuanofenFragment.instance().killMusic();
        view(R.id.mediaController_rewind).performClick();
        view(R.id.mediaController_fastForward).performClick();
        view(R.id.quanofenFragment_send_message).performClick();
        // isProcessGoing staying false shows that none of the three buttons started any work.
        assertFalse(pager.isProcessGoing);
    }

    // J28: offline, leaving the folder screen with ten or more songs on the device turns to the device's music
    // (player, radio and playlists tabs off, driver-assistance screen on); its music icon plays a device song;
    // the tabs come back with the connection, on a phone that has wifi only too.
    @Test
    public void fallsBackToDeviceMusicWhenOffline() throws Exception {
        // Twelve songs, at least ten, so offline the app may turn to device music.
        File music = songs(disk.newFolder("Music"), "Song", 12, 200);
        new SharedPreferencesHelper(app).storeLastFolder(music.getPath());
        app.getSharedPreferences("sp-key", 0).edit().putBoolean("getWelcomeSwitch", true).commit();
        PagerActivity pager = openPager();
        pager.imgMusic.performClick(); // songs from the server first
        Host.waitFor(() -> service.isPlaying());
        // The connection is cut only after server music is playing.
        network(false);

        ActivityController<FolderActivity> folders = Robolectric.buildActivity(FolderActivity.class).setup();
        Host.waitFor(() -> ((ViewGroup) ((ViewGroup) folders.get().findViewById(R.id.recyclerview)).getChildAt(0)).getChildCount() == 13);
        folders.get().findViewById(R.id.tv_done).performClick();
        folders.pause().stop().destroy();
        assertEquals(PagerActivity.ThirdPtyProvider.local, pager.thirdPtyProvider);
        assertEquals(FragmentPagerAdapter.PLAYLISTS_FRAG_ID, pager.pager.getCurrentItem());
        assertFalse(pager.btnPlayer.isEnabled() || pager.btnSatellite.isEnabled() || pager.btnPlaylists.isEnabled());
        assertEquals(View.VISIBLE, pager.rlDriverAssistanceScreen.getVisibility());
        pager.imgMusic.performClick();
        Host.waitFor(() -> service.isPlaying());
        assertTrue(service.songForPlay.getPlayUrl().startsWith(music.getPath()));

        network(true);
        // Mobile is removed, leaving a phone that knows only wifi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        idle(3000);
        assertTrue(pager.btnPlayer.isEnabled() && pager.btnSatellite.isEnabled() && pager.btnPlaylists.isEnabled());
    }

    // J28 rule, through a failed request: offline with fewer than ten songs on the device, the app can't play
    // from the device and says there is no connection.
    @Test
    public void saysThereIsNoConnectionWhenTooFewSongs() throws Exception {
        // Nine songs, one short of the ten the device fallback needs.
        songs(disk.newFolder("Music"), "Song", 9, 200);
        PagerActivity pager = openPager();
        network(false);
        List<JSONArray> ready = new CopyOnWriteArrayList<>();
        new YTHandler("expired-token", pager).fetchPlaylist(ready::add);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoInternetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PagerActivity.ThirdPtyProvider.quanofen, pager.thirdPtyProvider);
        // The playlist callback never ran.
        assertTrue(ready.isEmpty());
        network(true);
    }

    // J29: the volume bars of the player, playlists and radio pages set the music volume.
    @Test
    public void setsTheVolumeFromTheSliders() throws Exception {
        PagerActivity pager = openPager();
        AudioManager audio = app.getSystemService(AudioManager.class);
        View player = view(R.id.volumeSeekbar_seekbar);
        drag(player, player.getWidth());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pager.btnPlaylists.performClick();
        drag(PlaylistsFragment.instance().getView().findViewById(R.id.volumeSeekbar_seekbar), 0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pager.btnSatellite.performClick();
        idle(100);
        View radio = SateliteFragment.instance().getView().findViewById(R.id.volumeSeekbar_seekbar);
        drag(radio, radio.getWidth() / 2f);
        // Half the width gives half the maximum, rounded down by int division: a maximum of 15
        // gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // J30: the now-playing notification shows the song; its skip, play/pause and close buttons reach the
    // service; the car (Bluetooth A2DP) display is sent the song.
    @Test
    public void notificationFollowsTheSongAndItsButtonsWork() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A2DP is on so the song goes to the car display. It is switched off again at the end.
        audio.setBluetoothA2dpOn(true);
        PagerActivity pager = openPager();
        List<MediaMetadata> car = new CopyOnWriteArrayList<>();
        // The service's mMediaSession and its mBinder are reached by name, so renaming either
        // breaks this test.
        Object session = ReflectionHelpers.getField(service, "mMediaSession");
        Class<?> binder = Class.forName("android.media.session.ISession");
        // The proxy records setMetadata. It returns null for every call, which throws for any call
        // that expects a primitive result.
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder},
                (proxy, method, args) -> {
                    if (method.getName().equals("setMetadata"))
                        car.add((MediaMetadata) args[0]);
                    return null;
                }));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        pager.onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
        Host.waitFor(() -> service.isPlaying());
        // The service posts the notification under id 1.
        Notification playing = shadowOf(notifications).getNotification(1);
        assertEquals(service.songForPlay.getTitle(), playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.songForPlay.getTitle(), car.get(car.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));

        MediaPlayer before = service.playerExplore;
        // Button order as the service adds them: actions[2] skips, actions[1] plays or pauses,
        // deleteIntent closes.
        press(playing.actions[2].actionIntent);
        Host.waitFor(() -> service.playerExplore != before && service.isPlaying());
        // The notification is read again, since skipping posts it anew with the new title.
        assertEquals(service.songForPlay.getTitle(), shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        press(playing.actions[1].actionIntent);
        assertFalse(service.isPlaying());
        // Play/pause toggles, so this second press plays again.
        press(playing.actions[1].actionIntent);
        Host.waitFor(() -> service.isPlaying());
        press(playing.deleteIntent);
        assertFalse(service.isPlaying());
        // Closing stops the music and removes the notification.
        assertNull(shadowOf(notifications).getNotification(1));
        audio.setBluetoothA2dpOn(false);
    }

    // What the system does with a notification button: it starts MusicService with the button's intent.
    private void press(PendingIntent button) throws Exception {
        button.send();
        Intent intent = shadowOf(app).getNextStartedService();
        // Earlier service starts are passed over until this button's intent. filterEquals compares
        // action, data, type, class and categories, not extras.
        while (!shadowOf(button).getSavedIntent().filterEquals(intent))
            intent = shadowOf(app).getNextStartedService();
        // Robolectric doesn't deliver the intent to the running service, so onStartCommand is
        // called here with start id 1.
        service.onStartCommand(intent, 0, 1);
        idle(100);
    }

    // J31: a signed-in listener's YouTube and Spotify playlists become SoundCloud streams, the most played
    // match for each title; titles with no match are left out.
    @Test
    public void turnsYouTubeAndSpotifyPlaylistsIntoStreams() throws Exception {
        List<JSONArray> ready = new CopyOnWriteArrayList<>();
        new YTHandler(MusicApiServer.SEED_TOKEN, app).fetchPlaylist(ready::add);
        Host.waitFor(() -> ready.size() == 1);
        JSONArray youtube = ready.get(0);
        // Two streams, because titles with no match are left out.
        assertEquals(2, youtube.length());
        assertEquals("Night Drive", youtube.getJSONObject(0).getString("title"));
        assertTrue(youtube.getJSONObject(0).getString("stream_url").endsWith("/soundcloud/tracks/101/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"));
        assertEquals("Coastline", youtube.getJSONObject(1).getString("title"));

        new SpotifyHandler(MusicApiServer.SEED_TOKEN, app).fetchPlaylist(ready::add);
        Host.waitFor(() -> ready.size() == 2);
        JSONArray spotify = ready.get(1);
        assertEquals(2, spotify.length());
        assertEquals("Coastline", spotify.getJSONObject(0).getString("title"));
        assertEquals("Open Road", spotify.getJSONObject(1).getString("title"));
        assertTrue(spotify.getJSONObject(1).getString("stream_url").endsWith("/soundcloud/tracks/104/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"));
    }

    // J31: a playlist that is gone (404) is left out and the listener's other playlists still come; a listener
    // with no Spotify playlists gets none.
    @Test
    public void leavesOutPlaylistsThatAreGone() throws Exception {
        List<JSONArray> ready = new CopyOnWriteArrayList<>();
        new SpotifyHandler(MusicApiServer.NO_SPOTIFY_TOKEN, app).fetchPlaylist(ready::add);
        // No playlists means the callback never runs, so the wait is on the "Works" log instead.
        Host.waitFor(() -> !ShadowLog.getLogsForTag("Works").isEmpty()); // the answer: no playlists
        new YTHandler(MusicApiServer.OTHER_TOKEN, app).fetchPlaylist(ready::add);
        Host.waitFor(() -> ready.size() == 1);
        // The listener's other playlists still arrive although one is gone.
        assertEquals(2, ready.get(0).length());
        assertEquals("Coastline", ready.get(0).getJSONObject(1).getString("title"));

        new SpotifyHandler(MusicApiServer.OTHER_TOKEN, app).fetchPlaylist(ready::add);
        Host.waitFor(() -> ready.size() == 2);
        assertEquals("Open Road", ready.get(1).getJSONObject(1).getString("title"));
        // The alert of the failed request is closed and the looper run before the test ends.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the app's alert of the failed request
        idle(10);
    }
}
