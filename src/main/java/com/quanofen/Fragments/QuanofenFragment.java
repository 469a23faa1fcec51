/*
 * Drives the main player page: it shows the current song's artist, title, artwork and progress,
 * and sends the page's buttons and volume bar to a MusicService and to the PagerActivity
 * singleton. Voice actions (dial, navigate, send a message, record a favourite contact) follow one
 * path. Each sets the activity's isProcessGoing flag and this fragment's lock, records the
 * previous player status, mode and play state, pauses both service players, sets the app's
 * ble_mode, and then hands control to the service. Playback steps go through getPlayerMode and
 * fixSongIndex, which pick the next index and mode and then start a song. The service arrives
 * through setMusicSrv; askAboutNavigationOrDial, playNotification and getPlayerMode's music branch
 * use it without a null check, so they need setMusicSrv to have run.
 */
package com.quanofen.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.facebook.FacebookSdk;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Componenets.GenreChoiceView;
import com.quanofen.Componenets.MediaControllerListener;
import com.quanofen.Componenets.MediaControllerView;
import com.quanofen.Componenets.SongScrubber;
import com.quanofen.Componenets.VolumeSeekbar;
import com.quanofen.Folders.FolderActivity;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.MixpanelHelper;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.NotificationManager;
import com.quanofen.Models.News;
import com.quanofen.Models.Notification;
import com.quanofen.Models.Song;
import com.quanofen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanofenFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, MediaControllerListener {

    /**
     * Built once when the class loads and shared by every instance; it matches the three system
     * time broadcasts (minute tick, time-zone change and clock change).
     */
    private final static IntentFilter s_intentFilter;
    static {
        s_intentFilter = new IntentFilter();
        s_intentFilter.addAction(Intent.ACTION_TIME_TICK);
        s_intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        s_intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }
    /**
     * Written by the constructor, so instance() returns the most recently constructed fragment, or
     * null before any exists. Many callers here reach back through it rather than through this.
     */
    private static QuanofenFragment instance;
    TextView artistText;
    TextView songText;
    VolumeSeekbar volumeSeekbar;
    SongScrubber songScrubber;
    public MediaControllerView mediaController;
    public ImageView imgSongImage;

    public MusicService musicSrv;
    View navBtn,dialBtn;
    public ImageView sendMessageBtn;
    public GenreChoiceView genreChoiceView;

    MixpanelAPI mixpanel;

    /**
     * Registers itself as the static instance, so a newer fragment replaces an older one for every
     * later instance() caller.
     */
    public QuanofenFragment() {
        instance = this;
    }

    public static QuanofenFragment instance(){
        return instance;
    }

    /**
     * Paired with player_status. setPlayer_status always sets this to the opposite of the new
     * status, while the voice-action methods overwrite it with the status current when they start.
     */
    Constants.PLAYER_STATUS last_player_status;
    Constants.PLAYER_STATUS player_status;

    public Constants.APP_MODE app_mode;
    /**
     * Snapshots of whether the explore and satellite players were playing when a voice action
     * began. They are taken before the action pauses both players.
     */
    public boolean playBeforeExplore;
    public Notification replayNotification;

    boolean isChangePlayList = false;
    /**
     * Created on the UI thread by startWaitingForAnswerDelay and stays null until then, which
     * stopHandlerForAnswer checks before cancelling.
     */
    Handler checkForAnswerHandler = null;
    public JSONArray songsArr = null;
    public ArrayList<Song> songsList = new ArrayList<>();

    /**
     * group holds the notifications still in Waiting status that were collected as a batch in
     * getPlayerMode; resetGroupList empties it.
     */
    ArrayList<News> newsList = new ArrayList<>();
    public ArrayList<Notification> notificationList = new ArrayList<>();
    ArrayList<Notification> group = new ArrayList<>();

    /**
     * Set true while a voice interaction or notification prompt is in progress, and cleared when
     * it ends or when next/previous is pressed. Other code reads it through isLock.
     */
    boolean lock = false;

    /**
     * The starting value is replaced in onCreate by a random value from 0 to 9. playCached resets
     * it to 0, and fixSongIndex moves it one step at a time with wrap-around.
     */
    int currentIndexPlay = 35;
    /**
     * Starts one before the first item. Each TTS_FINISH step in fixSongIndex advances it by one.
     */
    int currentNewsPlay = -1;
    int youtubePos = -1;
    boolean isPrevious = false;
    /**
     * numberOfNotification is refreshed in getPlayerMode from the unread count.
     * listViewCurPosition must hold a valid index into notificationList before playNotification
     * runs, because -1 throws there.
     */
    public int numberOfNotification=0;
    public int listViewCurPosition=-1;
    public boolean sendMessageBtnState=false;
    private int lastVolume = 0;
    private String TAG="QuanofenFragment";
    Constants.PLAYER_MODE playerMode;
    public boolean trainingProcess;
    public boolean playBeforeSattelite=false;
    /**
     * Index into notificationList that setNotificationAcceptRead marks as accepted; it defaults to
     * 0.
     */
    int notificationPosn;
    public boolean driverAssistanceShow=false;
    public boolean driverAssistanceShowMusicPlayer=false;
    SharedPreferences sp;
    String NOTIFICATION_STRING;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics and preferences both need the hosting activity, so this runs only once the
        // fragment is attached. setRetainInstance keeps this object, including musicSrv and the
        // lists, across configuration changes. nextInt(10) gives a start index from 0 to 9.
        mixpanel = MixpanelAPI.getInstance(PagerActivity.instance(), "YOUR_MIXPANEL_TOKEN");
        sp = getContext().getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        setRetainInstance(true);

        currentIndexPlay = new Random().nextInt(10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initLayout must run before the listeners below are set, because it fills the view fields
        // they use.
        View v = inflater.inflate(R.layout.fragment_quanofen, container, false);

        NOTIFICATION_STRING = getString(R.string.notifications);

        initLayout(v);
        // With this fragment as the controller's listener, the back, next, pause and play buttons
        // reach previous, next, pause and play.
        mediaController.setMediaControllerListener(this);

        // Replaces the calling thread's StrictMode policy with one that allows every operation,
        // disk and network access included.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Each action button first checks the activity's isProcessGoing flag, so a tap during a
        // voice interaction already in progress is ignored. The flag is set before the action
        // starts.
        dialBtn.setOnClickListener(view -> {
            if (!PagerActivity.instance().isProcessGoing) {
                PagerActivity.instance().isProcessGoing = true;
                instance().recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_DIAL);
            }
        });

        // sendMessageBtnState records that the prompt came from this button. If no service is
        // bound, askAboutKindOfMessage clears the process flag again.
        sendMessageBtn.setOnClickListener(view -> {
            if (!PagerActivity.instance().isProcessGoing) {
                PagerActivity.instance().isProcessGoing = true;
                sendMessageBtnState=true;
                askAboutKindOfMessage();
            }
        });

        navBtn.setOnClickListener(view -> {
            if (!PagerActivity.instance().isProcessGoing) {
                PagerActivity.instance().isProcessGoing = true;
                recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_NAVIGATION);
            }
        });

        // Tapping the artwork with the local provider opens the folder browser. With any other
        // provider it shows the genre picker instead.
        imgSongImage.setOnClickListener(view -> {
            if (PagerActivity.instance().thirdPtyProvider.equals(PagerActivity.ThirdPtyProvider.local)){
                startActivity(new Intent(PagerActivity.instance(), FolderActivity.class));
            }else{
                genreChoiceView.show();
            }
        });

        // The weather lookup runs only when both tutorial flags are true, the same condition that
        // showGreetings checks.
        if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial){
            PagerActivity.instance().checkLocationForWeather();
        }

        return v;
    }

    /**
     * Acts only when both tutorial flags are set. isGreetings then chooses between two layouts:
     * top buttons visible with the driver-assistance screen hidden, or the reverse. Otherwise
     * nothing changes.
     */
    public void showGreetings(){
        if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial){
            if (PagerActivity.instance().isGreetings) {
                PagerActivity.instance().btnPlaylists.setVisibility(View.VISIBLE);
                PagerActivity.instance().btnSatellite.setVisibility(View.VISIBLE);
                PagerActivity.instance().btnPlayer.setVisibility(View.VISIBLE);
                PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.GONE);
                PagerActivity.instance().linerLayoutTopButtons.setVisibility(View.VISIBLE);
            }else{
                PagerActivity.instance().linerLayoutTopButtons.setVisibility(View.GONE);
                PagerActivity.instance().btnPlaylists.setVisibility(View.GONE);
                PagerActivity.instance().btnSatellite.setVisibility(View.GONE);
                PagerActivity.instance().btnPlayer.setVisibility(View.GONE);
                PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes plus signs, spaces and hyphens (e.g. "+12 34-5" becomes "12345"). It parses the
     * result as a national number for the region from the network's country code, formats it in
     * international style and strips the same characters again, leaving digits only. If parsing
     * fails, the stripped input is returned unchanged.
     */
    private String changeNumber(String fromNumber){
        String number = fromNumber.replace("+", "").replace(" ", "").replaceAll("-","");
        String toNumber = number;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumber phone = null;
        try {
            FacebookSdk.getApplicationContext();
            phone = phoneUtil.parse(number, ((TelephonyManager)PagerActivity.instance().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase());
            toNumber = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            toNumber = toNumber.replace("+", "").replace(" ", "").replaceAll("-","");
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return toNumber;
    }

    public void replyWatsUpMessage(){
        recognizeVoice(Constants.BLE_MODE.WATS_UP_MESSAGE_SEND);
    }

    public void replySMSMessage(){
        recognizeVoice(Constants.BLE_MODE.SMS_MESSAGE_SEND);
    }

    public void sendNewWhatsappMessage(){
        recognizeVoice(Constants.BLE_MODE.NEW_MESSAGE_WATS_UP);
    }

    public void sendNewSMS(){
        recognizeVoice(Constants.BLE_MODE.NEW_MESSAGE_SMS);
    }

    /**
     * The non-short-circuit & still evaluates both comparisons; the saved status is skipped only
     * for the dial and navigation questions. The snapshot block is skipped while ble_mode is still
     * the dial-or-navigation question, so a follow-up from askAboutNavigationOrDial keeps the
     * earlier prompt's snapshot. ble_mode is assigned only after that check.
     */
    public void recognizeVoice(Constants.BLE_MODE mode){
        PagerActivity.instance().isProcessGoing = true;
        instance().setLock(true);
        if (mode != Constants.BLE_MODE.QUESTION_FOR_DIAL & mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
            last_player_status = player_status;
        }
        if(PagerActivity.instance().app.ble_mode!= Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION) {
            PagerActivity.instance().app.setLast_ble_mode(PagerActivity.instance().app.ble_mode);
            playBeforeExplore =isPlaying();
            playBeforeSattelite = isPlayingSattelite();
        }

        // Without a service, the flags set above are undone so the buttons work again. Otherwise
        // both players are paused before the service starts listening in the new mode.
        if(musicSrv!= null){
            musicSrv.pauseSatellite();
            musicSrv.pauseExplore();
            PagerActivity.instance().app.ble_mode = mode;
            musicSrv.recognizeVoice(mode);
        } else{
            PagerActivity.instance().isProcessGoing = false;
            instance().setLock(false);
        }
    }

    /**
     * Follows the same steps as recognizeVoice with the fixed RECORD_FAV_CONTACT mode, except that
     * the player status is always saved.
     */
    public void recognizeFavContact(){
        PagerActivity.instance().isProcessGoing = true;
        QuanofenFragment.instance().setLock(true);
        Constants.BLE_MODE mode = Constants.BLE_MODE.RECORD_FAV_CONTACT;
        last_player_status = player_status;
        if(PagerActivity.instance().app.ble_mode!= Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION) {
            PagerActivity.instance().app.setLast_ble_mode(PagerActivity.instance().app.ble_mode);
            playBeforeExplore =isPlaying();
            playBeforeSattelite = isPlayingSattelite();
        }

        if(musicSrv!= null){
            musicSrv.pauseSatellite();
            musicSrv.pauseExplore();
            PagerActivity.instance().app.ble_mode = mode;
            musicSrv.recognizeVoice(mode);
        } else{
            PagerActivity.instance().isProcessGoing = false;
            instance().setLock(false);
        }
    }

    /**
     * Asks which kind of message to send. Without a music service it does nothing, and clears the
     * process flag its callers set.
     */
    public void askAboutKindOfMessage() {
        if (musicSrv == null) {
            PagerActivity.instance().isProcessGoing = false;
            return;
        }
        PagerActivity.instance().isProcessGoing = true;
        instance().setLock(true);
        // The snapshot is skipped when this prompt follows the dial-or-navigation question,
        // keeping the state from before that first prompt.
        if(PagerActivity.instance().app.ble_mode!= Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION) {
            PagerActivity.instance().app.setLast_ble_mode(PagerActivity.instance().app.ble_mode);
            playBeforeExplore =isPlaying();
            playBeforeSattelite = isPlayingSattelite();
        }
        last_player_status = player_status;

        musicSrv.pauseSatellite();
        musicSrv.pauseExplore();
        try {
            // mediaController is null until onCreateView has run, so the switch to the play icon
            // is guarded.
            mediaController.playMode();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // This assignment is unconditional, so the last mode becomes the current mode even when
        // the guarded block above skipped it.
        PagerActivity.instance().app.setLast_ble_mode(PagerActivity.instance().app.ble_mode);
        PagerActivity.instance().app.ble_mode = Constants.BLE_MODE.NEW_MESSAGE_QUESTION;
        PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.ble_mode);
        musicSrv.whatMessageSend();
    }

    /**
     * Unlike the other voice entries, it always snapshots the play state and has no service check.
     * Setting ble_mode to QUESTION_FOR_DIAL_OR_NAVIGATION makes the next recognizeVoice or
     * askAboutKindOfMessage keep this snapshot.
     */
    public void askAboutNavigationOrDial(){
        instance().setLock(true);
        last_player_status = player_status;

        PagerActivity.instance().isProcessGoing = true;
        playBeforeExplore = isPlaying();
        playBeforeSattelite = isPlayingSattelite();
        musicSrv.pauseSatellite();
        musicSrv.pauseExplore();
        try{
            mediaController.playMode();
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        PagerActivity.instance().app.setLast_ble_mode(PagerActivity.instance().app.ble_mode);
        PagerActivity.instance().app.ble_mode = Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION;
        PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.ble_mode);
        musicSrv.whatActionDoNavigationOrDialing();
    }

    @Override
    public void onResume() {
        super.onResume();
        //refresh the player's duration and song titles from the service
        if (musicSrv != null) {
            musicSrv.updatePlayerDuration();
            updateSongTitles(musicSrv.songForPlay);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void initLayout(View v) {
        artistText = (TextView) v.findViewById(R.id.quanofenFragment_artistText);
        songText = (TextView) v.findViewById(R.id.quanofenFragment_songText);
        songScrubber = (SongScrubber) v.findViewById(R.id.quanofenFragment_songScrubber);
        mediaController = (MediaControllerView)v.findViewById(R.id.quanofenFragment_mediaController);
        volumeSeekbar = (VolumeSeekbar)v.findViewById(R.id.satFrag_volumeSeekbar);

        navBtn = v.findViewById(R.id.quanofenFragment_navBtn);

        dialBtn = v.findViewById(R.id.quanofenFragment_dialBtn);
        sendMessageBtn = (ImageView) v.findViewById(R.id.quanofenFragment_send_message);

        genreChoiceView = (GenreChoiceView) v.findViewById(R.id.quanofenFrag_genreChoiceView);
        imgSongImage = (ImageView) v.findViewById(R.id.img_song_image);

    }

    /**
     * Stores the service, then plays the greeting only when a location provider is enabled (or the
     * location dialog is skipped) and both tutorial flags are set. It then sets up both volume
     * bars and finally sets ble_mode to PLAYER.
     */
    public void setMusicSrv(MusicService musicSrv, Context mContext) {
        this.musicSrv = musicSrv;

        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) PagerActivity.instance().getSystemService(Context.LOCATION_SERVICE);
        try {
            if(lm!=null) {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // the network provider is only checked when the gps check succeeded
                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch(Exception ex) {}
            }
        } catch(Exception ex) {}

        if (gps_enabled || network_enabled || PagerActivity.instance().skipLocationDialog) {
            if (PagerActivity.instance() != null) {
                if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial){
                    this.musicSrv.greetingMethod();
                }

            }
        }

        //volume
        final AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The bar is null until onCreateView has run. In that case only the satellite bar is set
        // up here.
        if(volumeSeekbar!=null){
            setMusicVolumeBar(volumeSeekbar, audio);
        }

        // The satellite page's bar takes its range from the service and sends changes through the
        // service, unlike this page's bar, which writes the stream directly.
        // SateliteFragment.instance() must not be null here.
        VolumeSeekbar satelliteVolumeBar = SateliteFragment.instance().volumeSeekbar;
        if(satelliteVolumeBar!=null){
            satelliteVolumeBar.setMaxVolume(this.musicSrv.getMaxVolume());
            satelliteVolumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            satelliteVolumeBar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
                @Override
                public void valueChanged(Number number) {
                    QuanofenFragment.this.musicSrv.updateVolume(number.intValue());
                }
            });
        }

        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
    }

    /**
     * This bar maps directly onto the system music stream. Its range is the stream's maximum and
     * its position is the current stream volume. The playlists page's bar is set the same way.
     */
    public static void setMusicVolumeBar(VolumeSeekbar bar, AudioManager audio) {
        bar.setMaxVolume(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        bar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Flags of 0 change the stream without showing the system volume panel or playing a sound;
        // moving the bar to 7 sets the music stream to 7.
        bar.setOnSeekbarChangeListener(number -> {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, number.intValue(), 0);
        });
    }

    /**
     * The list is emptied and then replaced, so a list obtained earlier through getGroup stays
     * empty and no longer sees later additions.
     */
    public void resetGroupList(){
        group.clear();
        group=new ArrayList<>();
    }

    //region driver detection:
    Runnable askForDriveModeRunnable = () -> {

        if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ANSWER){
            setLock(false);
            PagerActivity.instance().app.setBle_mode(PagerActivity.lastMode);
            play();
        }
    };

    /**
     * Only the handler from the latest startWaitingForAnswerDelay call is tracked, so only a
     * runnable posted on that handler is removed.
     */
    public void stopHandlerForAnswer(){
        if (this.checkForAnswerHandler != null){
            if (askForDriveModeRunnable != null){
                this.checkForAnswerHandler.removeCallbacks(askForDriveModeRunnable);
            }
        }
    }

    /**
     * The Handler is created inside runOnUiThread so that it binds to the main looper. Each call
     * replaces the stored handler.
     */
    public void startWaitingForAnswerDelay(){
        PagerActivity.instance().runOnUiThread(() -> {
            checkForAnswerHandler = new Handler();
            checkForAnswerHandler.postDelayed(askForDriveModeRunnable, 5000);
        });
    }

    /**
     * Acts only while the mode is WAITING_FOR_ANSWER. It switches the app to DRIVE, restores the
     * earlier ble mode, shows the drive-mode dialog if it exists and resumes playback.
     */
    public void acceptDriveMode() {
        if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ANSWER) {
            setLock(false);
            setApp_mode(Constants.APP_MODE.DRIVE);
            PagerActivity.instance().app.setBle_mode(PagerActivity.lastMode);
            try {
                PagerActivity.driveModeDialog.show();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            play();
        }
    }

    /**
     * Detaches the picker's close listener and hides the picker if it is showing. Nothing happens
     * before the view is inflated.
     */
    public void setupPlaylistsMode(){
        if (genreChoiceView != null) {
            genreChoiceView.setCloseDialogListener(null);
            if (genreChoiceView.isVisible()) {
                genreChoiceView.hide();
            }

            switch (sp.getInt("sp-provider", -1)) {
                default:
                    break;
            }
        }
    }

    public void declineDriveMode(){
        if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ANSWER){
            setLock(false);
            PagerActivity.instance().app.setBle_mode(PagerActivity.lastMode);
            play();
        }
    }
    //endregion

    public boolean isPrevious() {
        return isPrevious;
    }

    public void setIsPrevious(boolean isPrevious) {
        this.isPrevious = isPrevious;
    }

    /**
     * Stops the service before handing it the selected index. listViewCurPosition must be a valid
     * index, because the same index is used to read the notification type for analytics.
     */
    public void playNotification()
    {
        musicSrv.stop();
        musicSrv.setNotification(listViewCurPosition);
        try {
            MixpanelHelper.getInstance(getActivity()).trackWithProperties("play message", new JSONObject().put("message type", notificationList.get(listViewCurPosition).getType()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is split on hyphens: the first part is the artist and the second the title, so
     * "Artist - Song" gives "Artist " and "Song" after the trim, and any later parts are dropped.
     * Without a hyphen, reading index 1 throws, so the artist is empty and the whole string is the
     * title. The outer catch covers only the call to post this block; exceptions inside the block
     * occur later on the UI thread.
     */
    public void updateSongTitles(final Song song) {
        try {
            PagerActivity.instance().runOnUiThread(() -> {
                String title;
                String artist;
                try {
                    artist = song.getTitle().split("-")[0];
                    title = song.getTitle().split("-")[1];
                } catch (IndexOutOfBoundsException e) {
                    artist = "";
                    title = song.getTitle();
                }

                // Artwork strings of 10 characters or fewer, or a null one, show the bundled
                // placeholder image. Either way the image is resized to 100 by 100.
                if (song.getArtwork()!=null){
                    if (song.getArtwork().length() > 10) {
                        Picasso.with(PagerActivity.instance()).
                                load(song.getArtwork()).resize(100, 100).into(imgSongImage);
                    } else {
                        Picasso.with(PagerActivity.instance()).
                                load(R.drawable.driver_assistance_night).resize(100, 100).into(imgSongImage);
                    }
                }else{
                    Picasso.with(PagerActivity.instance()).
                            load(R.drawable.driver_assistance_night).resize(100, 100).into(imgSongImage);
                }

                songText.setText(title.trim());
                artistText.setText(artist);
                // The elapsed side is always 00:00. The duration is in milliseconds: 245000 gives
                // 4 minutes and 245 - 240 = 5 seconds, so "04:05", shown on the right as "-04:05".
                if (musicSrv.playerExplore != null) {
                    try {
                        String elapsedText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(0),
                                TimeUnit.MILLISECONDS.toSeconds(0) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(0)));
                        String durationText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(song.getDuration()),
                                TimeUnit.MILLISECONDS.toSeconds(song.getDuration()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(song.getDuration())));

                        updateDuration(0, new SpannableStringBuilder(elapsedText), new SpannableStringBuilder("-" + durationText));
                    }catch(IllegalStateException ex){
                    }
                }

                if (PagerActivity.driveModeDialog!=null) {
                    PagerActivity.driveModeDialog.setupSongInfo(artist, title, false);
                }

                if (PagerActivity.instance().rlSongInfo.getVisibility()==View.VISIBLE){
                    PagerActivity.instance().setupSongInfo(artist,title,false);
                }
            });
        }catch (NullPointerException e){
        }
    }

    /**
     * The minutes fields are checked before anything is shown: the left one must be under 3
     * characters and the right one under 4, since it carries a leading minus. "-04:05" passes,
     * while "-123:00" is dropped without any change. A missing view resets every scrubber to zero.
     */
    public void updateDuration(int scubberPosition, SpannableStringBuilder leftText , SpannableStringBuilder rightText) {
        Log.d("QuanofenFragment", "time updated " + leftText + " " + rightText);

        String leftTime[] = leftText.toString().split(":");
        String rightTime[] = rightText.toString().split(":");

        if (leftTime[0].length() < 3 && rightTime[0].length() < 4) {
            try {
                songScrubber.setScubberPosition(scubberPosition);
                songScrubber.setLeftTime(leftText.toString());
                songScrubber.setRightTime(rightText.toString());

                if (PagerActivity.instance().rlSongInfo.getVisibility()==View.VISIBLE){
                    PagerActivity.instance().setupScrubber(leftText.toString(),rightText.toString(),scubberPosition);
                }

                if (PagerActivity.driveModeDialog!=null){
                    PagerActivity.driveModeDialog.setupScrubber(leftText.toString(),rightText.toString(),scubberPosition);
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                if (songScrubber != null){
                    songScrubber.setScubberPosition(0);
                    songScrubber.setLeftTime("0:00");
                    songScrubber.setRightTime("0:00");
                    if (PagerActivity.driveModeDialog!=null) {
                        PagerActivity.driveModeDialog.setupScrubber("0:00","0:00",0);
                    }

                    if (PagerActivity.instance().rlSongInfo.getVisibility()==View.VISIBLE){
                        PagerActivity.instance().setupScrubber("0:00","0:00",0);
                    }
                }
            }
        }
    }

    /**
     * Nothing is changed, including the mirrors, until this page's scrubber exists. The drive
     * dialog and the song-info panel then get the same maximum.
     */
    public void setMaxProgressBar(int total) {
        if (songScrubber != null){
            songScrubber.setScrubberMax(total);
            if (PagerActivity.driveModeDialog!=null){
                PagerActivity.driveModeDialog.setupScrubberMax(total);
            }
            if (PagerActivity.instance().rlSongInfo.getVisibility()==View.VISIBLE){
                PagerActivity.instance().setupScrubberMax(total);
            }
        }
    }

    /**
     * Runs on the UI thread. It clears the lock, sets ble_mode to WAITING, marks the notification
     * at notificationPosn as accepted and then moves on as if speech had finished.
     */
    public void setNotificationAcceptRead() {
        MixpanelHelper.getInstance(getActivity()).track("accept incoming message");
        PagerActivity.instance().runOnUiThread(() -> {
            setLock(false);
            PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WAITING);
            notificationList.get(notificationPosn).setStatus(Notification.NotificationStatus.Accept);
            getPlayerMode(Constants.NEXT.TTS_FINISH);
        });
    }

    public void checkGroupStatus()
    {
        if (group.size()>0) {
            resetGroupList();
        }
    }

    /**
     * Toggles a flag separate from driverAssistanceShow; playOrPause resets this one to false
     * without hiding the screen.
     */
    public void showDriverAssistanceWithMusicAtBottom(){
        if (!driverAssistanceShowMusicPlayer) {
            Log.d(TAG, "driverAssistance = true;");
            driverAssistanceShowMusicPlayer = true;
            PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "driverAssistance = false;");
            driverAssistanceShowMusicPlayer = false;
            PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.GONE);
        }
    }

//region player services and play_pause functions
    public void playOrPause() {
        try{
            instance().musicSrv.musicSelected=true;
            PagerActivity.instance().rlSongInfo.setVisibility(View.GONE);
            PagerActivity.instance().countToClose=false;

            QuanofenFragment.instance().musicSrv.musicSelected=true;
            driverAssistanceShowMusicPlayer = false;
            if (musicSrv!=null) {
                if (!NotificationManager.getInstance().isAllNotificationsRead()) {
                    setLock(true);
                    PagerActivity.instance().updateNotificationTabs();
                } else {
                    // The satellite page toggles the satellite player and the player page the explore player.
                    // On other pages, nothing happens. The driver-assistance screen is visible
                    // exactly while playback is paused.
                    if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
                        if (!driverAssistanceShow) {
                            Log.d(TAG, "driverAssistance = true;");
                            driverAssistanceShow = true;
                            PagerActivity.instance().playOrPause = false;
                            setPlayer_status(Constants.PLAYER_STATUS.PAUSE);
                            PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.VISIBLE);
                            musicSrv.pauseSatellite();
                            mediaController.playMode();
                        } else {
                            Log.d(TAG, "driverAssistance = false;");
                            driverAssistanceShow = false;
                            PagerActivity.instance().playOrPause = true;
                            setPlayer_status(Constants.PLAYER_STATUS.PLAYING);
                            PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.GONE);
                            musicSrv.play();
                            mediaController.pauseMode();
                        }
                        setLock(false);
                    }else if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.PLAYER_FRAG_ID) {
                        if (!driverAssistanceShow) {
                            Log.d(TAG, "driverAssistance = true;");
                            driverAssistanceShow = true;
                            PagerActivity.instance().playOrPause = false;
                            setPlayer_status(Constants.PLAYER_STATUS.PAUSE);
                            PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.VISIBLE);
                            musicSrv.pauseExplore();
                            mediaController.playMode();
                        } else {
                            Log.d(TAG, "driverAssistance = false;");
                            driverAssistanceShow = false;
                            PagerActivity.instance().playOrPause = true;
                            setPlayer_status(Constants.PLAYER_STATUS.PLAYING);
                            PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.GONE);
                            musicSrv.play();
                            mediaController.pauseMode();
                        }
                        setLock(false);
                    }
                }
            }
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * After this, every method that checks musicSrv for null does nothing until setMusicSrv
     * supplies a service again.
     */
    public void killMusic() {
        if (musicSrv != null) {
            musicSrv.stop();
            musicSrv.stopSelf();
            musicSrv = null;
        }
    }

    /**
     * A second pause is skipped. player_status starts as null, so the first pause always goes
     * through. Both players are paused whichever page is showing.
     */
    public void pause() {
        if (musicSrv != null && player_status != Constants.PLAYER_STATUS.PAUSE) {
            setPlayer_status(Constants.PLAYER_STATUS.PAUSE);
            musicSrv.pauseExplore();
            musicSrv.pauseSatellite();
            try{
                mediaController.playMode();
            }catch(NullPointerException ex){
                ex.printStackTrace();
            }
        }
    }


    /**
     * No status check here: the service is told to play and the status set to PLAYING on every
     * call.
     */
    public void play() {
        if(musicSrv!=null){
            setPlayer_status(Constants.PLAYER_STATUS.PLAYING);
            musicSrv.play();
            PagerActivity.instance().playOrPause = true;
            try {
                mediaController.pauseMode();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any listener set earlier, such as the one from setMusicVolumeBar. The new listener
     * stores the value in the service's static curVolume and passes it to the service when one is
     * bound.
     */
    public void updateVolumeSeekBar(int maxVolume, int progress){
        try {
            volumeSeekbar.setMaxVolume(maxVolume);
            volumeSeekbar.setProgress(progress);
            volumeSeekbar.setOnSeekbarChangeListener(number -> {
                MusicService.curVolume = number.intValue();
                if(musicSrv != null)
                    musicSrv.updateVolume(number.intValue());
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Clears the lock and, with the quanofen provider, plays a random song from the activity's
     * playlist. When that playlist is empty it asks the activity to fill it by genre. The local
     * provider plays a cached song instead, and other providers only get the lock and first-song
     * flags cleared.
     */
    public void previous() {
        lock = false;
        if (musicSrv == null)
            return;

        musicSrv.firstsong = false;
        if (PagerActivity.instance().thirdPtyProvider.equals(PagerActivity.ThirdPtyProvider.quanofen)){
            if (PagerActivity.instance().playlistSongs.size() > 0 ) {
                musicSrv.playSong(PagerActivity.instance().playlistSongs.get(new Random().nextInt(PagerActivity.instance().playlistSongs.size())));
            } else {
                PagerActivity.instance().playMusicFromGenre=true;
                PagerActivity.instance().fillSongsByGenre();
            }
            mediaController.pauseMode();
        }else if (PagerActivity.instance().thirdPtyProvider.equals(PagerActivity.ThirdPtyProvider.local)){
            mediaController.pauseMode();
            playCached();
        }
    }

    /**
     * Same steps as previous: with the quanofen provider a random playlist song is played, not the
     * next one in order.
     */
    public void next() {
        lock = false;
        if (musicSrv == null)
            return;
        QuanofenFragment.instance().musicSrv.firstsong = false;

        if (PagerActivity.instance().thirdPtyProvider.equals(PagerActivity.ThirdPtyProvider.quanofen)){
            if (PagerActivity.instance().playlistSongs.size() > 0 ) {
                musicSrv.playSong(PagerActivity.instance().playlistSongs.get(new Random().nextInt(PagerActivity.instance().playlistSongs.size())));
            } else {
                PagerActivity.instance().playMusicFromGenre=true;
                PagerActivity.instance().fillSongsByGenre();
            }
            mediaController.pauseMode();
        }else if (PagerActivity.instance().thirdPtyProvider.equals(PagerActivity.ThirdPtyProvider.local)){
            mediaController.pauseMode();
            playCached();
        }
    }

    /**
     * The lock is cleared on every call, but only values below 16 move the bar and are tracked. A
     * value of 16 or more leaves the bar unchanged.
     */
    public void updateSeekBar(int progress) {
        setLock(false);
        if (progress < 16) {
            volumeSeekbar.setProgress(progress);
            try {
                MixpanelHelper.getInstance(getActivity()).trackWithProperties("update volume", new JSONObject().put("progress", progress));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //Explore and Satellite playing state are taken from the service
    public boolean isPlaying() {
        boolean playing = false;
        if (musicSrv!=null){
            playing = musicSrv.isPlaying();
        }
        return playing;
    }

    public boolean isPlayingSattelite() {
        boolean playing = false;
        if (musicSrv!=null){
            playing = musicSrv.isSattelitePlaying();
        }
        return playing;
    }

    /**
     * songsArr must be set. With 5 or fewer entries nothing plays. Otherwise an index from 0 to
     * length - 2 is drawn (length 8 gives 0 to 6), wrapped in a one-song playlist, parsed and
     * played.
     */
    public void playCached(){
        setPlayerMode(Constants.PLAYER_MODE.MUSIC);
        currentIndexPlay = 0;
        JSONArray songsArrPlaylist =  new JSONArray();

        if (songsArr.length() > 5){
            int index = new Random().nextInt(songsArr.length()-1);
            songsArrPlaylist.put(songsArr.opt(index));
            songsList = BMHelper.parseSongToList(songsArrPlaylist, getActivity());
            if (songsList.size() > 0) {
                musicSrv.setSongsList(songsList);
                musicSrv.playSong(songsList.get(0));
            }
        }

    }
    //endregion

    //region getter/setters
    public Constants.PLAYER_STATUS getLast_player_status() {
        return last_player_status;
    }

    public void setLast_player_status(Constants.PLAYER_STATUS last_player_status) {
        this.last_player_status = last_player_status;
    }

    public Constants.PLAYER_STATUS getPlayer_status() {
        return player_status;
    }

    /**
     * The last status is always set to the opposite: PAUSE records PLAYING, and any other status,
     * null included, records PAUSE. That is why the voice actions write last_player_status
     * directly to keep the real earlier status.
     */
    public void setPlayer_status(Constants.PLAYER_STATUS player_status) {
        this.player_status = player_status;
        if (player_status == Constants.PLAYER_STATUS.PAUSE)
            setLast_player_status(Constants.PLAYER_STATUS.PLAYING);
        else
            setLast_player_status(Constants.PLAYER_STATUS.PAUSE);
    }

    public ArrayList<Notification> getGroup() {
        return group;
    }

    public Constants.APP_MODE getApp_mode() {
        return app_mode;
    }

    public void setApp_mode(Constants.APP_MODE app_mode) {
        this.app_mode = app_mode;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public Constants.PLAYER_MODE getPlayerMode() {
        return playerMode;
    }

    /**
     * Moves playback on by one step rather than returning a value. The mode comes first, from
     * getNextSoundType, which also writes playerMode. The index is then moved by fixSongIndex. The
     * notification group is cleared unless the mode is NOTIFICATION.
     */
    public void getPlayerMode(Constants.NEXT next) {
        Constants.PLAYER_MODE returnVal = getNextSoundType();
        currentIndexPlay = fixSongIndex(next);

        if(returnVal ==null)
            returnVal = Constants.PLAYER_MODE.MUSIC;

        playerMode = returnVal;
        if(playerMode!= Constants.PLAYER_MODE.NOTIFICATION)
            checkGroupStatus();

        switch (returnVal) {
            case MUSIC:
                PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);

                // Plays a random playlist song. If the playlist is empty, it sets the genre flag
                // and asks the activity to fill the playlist.
                if (PagerActivity.instance().playlistSongs.size() > 0 ) {
                    musicSrv.playSong(PagerActivity.instance().playlistSongs.get(new Random().nextInt(PagerActivity.instance().playlistSongs.size())));
                } else {
                    PagerActivity.instance().playMusicFromGenre=true;
                    PagerActivity.instance().fillSongsByGenre();
                }
                break;
            case NEWS:
                PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.NEWS);
                break;
            case NOTIFICATION:
                // A new batch of Waiting notifications is collected only when some are unread and
                // no batch is open. Otherwise the open batch is dropped.
                numberOfNotification = getNumberOfNotification();
                if(numberOfNotification>0 && group.size()==0) {
                    for (int i = 0; i < notificationList.size(); i++)
                        if (notificationList.get(i).getStatus() == Notification.NotificationStatus.Waiting)
                            group.add(notificationList.get(i));
                } else
                    resetGroupList();
                break;
            default:
                break;
        }
    }

    /**
     * Counts notifications not yet read, whatever their status. getPlayerMode uses the count only
     * to decide whether to start a batch.
     */
    private int getNumberOfNotification() {
        int num = 0;
        for(int j = 0; j< notificationList.size(); j++  )
            if(!notificationList.get(j).isRead())
                num++;
        return num;
    }

    /**
     * Returns the new song index without storing it. Moves of one step wrap only an index exactly
     * one past either end: with 4 songs, 3 then NEXT gives 4, which wraps to 0, and 0 then
     * PREVIOUS gives -1, which wraps to 3. setIsPrevious is reset on every call and set only for
     * PREVIOUS.
     */
    private int fixSongIndex(Constants.NEXT next){
        int tmpsongIndex=currentIndexPlay;

        Constants.PLAYER_MODE lastPlayingMode;

        setIsPrevious(false);
        switch (next){
            case NO_CHANGE:
                tmpsongIndex =currentIndexPlay;
                break;
            case NEXT_NEWS:
                // Returns one past the current news item without changing currentNewsPlay or
                // applying the wrap below.
                return currentNewsPlay+1;
            case TTS_FINISH:
                // Because getNextSoundType returns MUSIC, this takes the else branch: the song
                // index becomes the current news index, which then advances. Starting from -1 with
                // 4 songs, it returns 3 and currentNewsPlay becomes 0.
                lastPlayingMode=getNextSoundType();
                if(lastPlayingMode== Constants.PLAYER_MODE.NEWS)
                    return currentNewsPlay;
                else
                {
                    tmpsongIndex=currentNewsPlay;
                    currentNewsPlay=tmpsongIndex+1;
                }
                break;
            case NEWS_FINISH:
                tmpsongIndex = tmpsongIndex+1;
                break;
            case SONG_FINISH:
                tmpsongIndex = tmpsongIndex+1;
                break;
            case NEXT:
                tmpsongIndex = tmpsongIndex+1;
                break;
            case PREVIOUS:
                setIsPrevious(true);
                tmpsongIndex = tmpsongIndex-1;
                break;
            case MESSAGE_READ:
                tmpsongIndex = tmpsongIndex+1;
                break;
            case SONG_ERROR:
                tmpsongIndex = tmpsongIndex+1;
        }
        if(tmpsongIndex==songsList.size())
            tmpsongIndex = 0;
        if(tmpsongIndex==-1)
            tmpsongIndex = songsList.size()-1;
        return tmpsongIndex;
    }

    /**
     * Always sets playerMode to MUSIC as a side effect and returns MUSIC, so getPlayerMode's null
     * check never changes the value.
     */
    public Constants.PLAYER_MODE getNextSoundType(){
        playerMode =  Constants.PLAYER_MODE.MUSIC;
        return Constants.PLAYER_MODE.MUSIC;
    }

    public void setPlayerMode(Constants.PLAYER_MODE playerMode) {
        this.playerMode = playerMode;
    }

    //endregion

    @Override
    public void backBtnPressed() {
        previous();
    }

    @Override
    public void nextBtnPressed() {
        next();
    }

    @Override
    public void pauseBtnPressed() {
        pause();
    }

    @Override
    public void playBtnPressed() {
        play();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }


}
