/*
 * Runs the app's background audio as a bound Android service: explore songs play through a
 * platform MediaPlayer (playerExplore), radio streams through an ExoPlayer (radioExoPLayer),
 * spoken prompts from raw resources through a separate mediaPlayer, and synthesized speech through
 * a SpeechKit session. Clients bind, get the instance from MusicBinder, and call play, playSong,
 * playMsgNotification or the greeting methods. Control then moves on through completion callbacks
 * (listenerPlayer, onCompletion, onFinishedPlaying), which start the next prompt or post delayed
 * runnables on checkDismissHandler. State such as isProcessGoing, greetingsLock and the fragment
 * lock is shared with the PagerActivity and QuanofenFragment singletons, so most methods assume
 * those instances exist. dismissProcess is the common reset that ends a prompt or message flow and
 * may resume music.
 */
package com.quanofen.Helpers;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Fragments.SateliteFragment;
import com.quanofen.Models.Notification;
import com.quanofen.Models.RadioStation;
import com.quanofen.Models.Song;
import com.quanofen.Models.User;
import com.quanofen.Models.WhatsappNotification;
import com.quanofen.Notifications.notification.PlayingNotification;
import com.quanofen.Notifications.notification.PlayingNotificationImpl24;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * One instance is the listener for several sources at once: platform MediaPlayer errors and
 * completions, the speech session's audio player, audio focus changes and ExoPlayer events.
 * onCompletion therefore fires both for explore songs and for any prompt player that registers
 * this object as its completion listener.
 */
public class MusicService extends Service implements
        OnErrorListener, MediaPlayer.OnCompletionListener, AudioPlayer.Listener, AudioManager.OnAudioFocusChangeListener, Player.EventListener {
    String TAG = "MusicService";
    /**
     * The same binder object is returned for every bind, so all bound clients reach this one
     * service instance through getService().
     */
    private final IBinder musicBind = new MusicBinder();
    private AudioManager audioManager;
    public boolean message, music;
    public String language;
    private MediaSession mMediaSession;
    private RemoteControlClient mRemoteControlClient;
    /**
     * audioWasSet and playByItSelf settle which of two events comes first: the speech audio
     * arriving in synthesizeAsking's onAudio, or the intro mp3 finishing in listenerPlayer. If the
     * audio arrives first, audioWasSet is true and the completion plays it. If the mp3 finishes
     * first, playByItSelf is set and onAudio plays the audio as soon as it arrives.
     */
    boolean audioWasSet;
    boolean playByItSelf;
    /**
     * Synthesized audio of the sender's name, held until the intro prompt ends; set in
     * synthesizeAsking's onAudio and cleared by dismissProcess and by each prompt starter.
     */
    Audio currentAudio;
    private ArrayList<Notification> notifications;
    public WhatsappNotification notification;
    /**
     * Set while a message announcement is in progress and cleared by dismissProcess and
     * skipMessageContinueListening; no method in this class reads it.
     */
    public boolean playNotificationSixSecond;
    private ArrayList<Song> songOlds;
    private int newsPosn, notificationPosn, songPosn;
    /**
     * Raw resource id of the prompt that asks whether to listen to the message.
     * playMsgNotification chooses it, and onFinishedPlaying plays it once the sender's name has
     * been spoken.
     */
    private int fileToListen;
    /**
     * Both are milliseconds from playerExplore: position and duration. While finalTime is 0 the
     * duration is unknown, and updateDuration neither formats nor reposts itself.
     */
    private double timeElapsed = 0.0, finalTime = 0.0;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * service, which for a Service is the main thread; the progress ticks therefore run there.
     */
    private Handler durationHandler = new Handler();
    float volume = 1, speed = 0.05f;
    /**
     * Hosts every delayed prompt step: dismissRunnable, waitFiveSecondsToPlay and
     * understandNoHelp. Each post is preceded by removeCallbacks for the same runnable, so at most
     * one copy of each is pending at a time.
     */
    public Handler checkDismissHandler = new Handler();
    /**
     * firstsong turns false once any track has played past 10 seconds; checkSong makes that a
     * one-time switch for the life of the service.
     */
    public boolean firstsong = true;
    private boolean checkSong = false;
    public int whatSentence = 0;
    public boolean playNavigationForGreetings = false;
    public boolean partOfDayForGreetings = false;
    public boolean playMusicForGreetings = false;
    public boolean playMusicTypeForGreetings = false;
    public boolean greetingsSkip = false;
    /**
     * musicNoAction and questionNoAction mark that the music or navigation question has just been
     * asked; onFinishedPlaying and onCompletion consume them to schedule the follow-up runnable.
     */
    private boolean musicNoAction = false;
    private boolean questionNoAction = false;
    public boolean musicSelected = false;
    /**
     * True while a message announcement still has the sender's name and the listen prompt to play
     * after the intro mp3; it decides which branch listenerPlayer and onFinishedPlaying take.
     */
    private boolean playMp3file = false;
    public boolean msgPlayed = false;
    /**
     * Each question may be repeated once: the first timeout asks again and clears the flag, and
     * the second timeout gives up.
     */
    private boolean askMusicOnce = true;
    private boolean askNavigationOnce = true;
    /**
     * True once the current song's player has been prepared, so play() can resume it with start()
     * instead of loading the song again; playSong resets it for every new track.
     */
    private boolean exploreChannelStartPlay = false;

    private boolean gps_enabled;
    private boolean network_enabled;


    private PlayingNotification playingNotification;
    public MediaPlayer mediaPlayer;
    public MediaPlayer playerExplore;
    public SimpleExoPlayer radioExoPLayer;
    /**
     * Radio counterpart of exploreChannelStartPlay: set when a stream is prepared, after which
     * play() only sets playWhenReady instead of building a new source.
     */
    private boolean radioChannelStartPlay;
    public Timer timer;
    private Timer timerNo;

    public boolean callGoing = false;
    public Song songForPlay;
    private SharedPreferences sp;

    /**
     * Static snapshots of the music stream's maximum and current volume, captured in
     * initMusicPlayer; getCurVolume reads the live value instead of this snapshot.
     */
    public static int maxVolume;
    public static int curVolume;

    Session speechSession;

    private AudioManager mAudioManager;
    private RadioStation radioStation;
    private ArrayList<RadioStation> radioStationList;

    /**
     * Non-null while a speech request is waiting for audio. synthesize's callers skip new speech
     * while it is set; it is cleared when audio arrives and in dismissProcess.
     */
    Transaction ttsTransaction;
    /**
     * Intent actions that onStartCommand matches exactly against the incoming intent's action.
     */
    public static final String
            ACTION_TOGGLE_PAUSE = ".togglepause",
            ACTION_SKIP = ".skip",
            ACTION_REWIND = ".rewind",
            ACTION_QUIT = ".quitservice";

    /**
     * sender holds the name or phone number spoken for the current message; dismissProcess resets
     * it to an empty string.
     */
    public String sender, text3;

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    // The now-playing notification's buttons (PlayingNotificationImpl24) start the service with these actions.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action becomes "", which matches no case, so the call only
        // refreshes the notification.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        switch (action) {
            case ACTION_TOGGLE_PAUSE:
                QuanofenFragment.instance().playOrPause();
                break;
            case ACTION_SKIP:
                QuanofenFragment.instance().next();
                break;
            case ACTION_REWIND:
                QuanofenFragment.instance().previous();
                break;
            case ACTION_QUIT:
                // Quit pauses playback and removes the notification, then returns early so
                // updateNotification below does not post it again.
                QuanofenFragment.instance().pause();
                playingNotification.stop();
                return START_NOT_STICKY;
        }
        updateNotification();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Both players are stopped and released when the last client unbinds; returning false
        // means a later bind does not trigger onRebind.
        playerExplore.stop();
        playerExplore.release();

        radioExoPLayer.stop();
        radioExoPLayer.release();

        playingNotification.stop();
        return false;
    }

    @Override
    public void onCreate() {
        // create the service
        super.onCreate();
        // The session's audio player reports to this service, so onBeginPlaying and
        // onFinishedPlaying receive every speech playback started by synthesize and
        // synthesizeAsking.
        speechSession = Session.Factory.session(this, ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
        speechSession.getAudioPlayer().setListener(this);
        songPosn = 0;
        // playerExplore must exist before initMusicPlayer runs further down, because that method
        // configures it.
        playerExplore = new MediaPlayer();
        // Mode 0 is Context.MODE_PRIVATE; the same preference file also holds the selected
        // station, the welcome settings and the tutorial flag.
        sp = getSharedPreferences("sp-key", 0);
        if (radioStationList == null) {
            radioStationList = new ArrayList<>();
        }
        try {
            // The default is a serialized empty list, so a missing key yields an empty list. If
            // deserializing fails, radioStationList keeps the empty list created just above.
            radioStationList = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString(
                    "radioStation", ObjectSerializer.serialize(new ArrayList<RadioStation>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // fill the list up to six slots with placeholder stations
        if (radioStationList.size() <= 6) {
            // Example: with 4 stored stations countEmptyRadio is 6 - 4 = 2 and the list grows to
            // 6; with exactly 6 nothing is added, and longer lists skip the block. The
            // placeholders are not written back to preferences here.
            int countEmptyRadio = 6 - radioStationList.size();
            for (int i = 0; i < countEmptyRadio; i++) {
                RadioStation radioStation = new RadioStation("Not selected", "Not selected", "Not selected", false);
                radioStationList.add(radioStation);
            }
        }
        // The station whose name equals the saved "sp-station" value becomes current; with
        // duplicate names the last match wins, and with no match radioStation stays null, so
        // playRadioStation does nothing until setRadioStation is called.
        for (int i = 0; i < radioStationList.size(); i++) {
            if (sp.getString("sp-station", "").equals(
                    radioStationList.get(i).getName())) {
                radioStation = radioStationList.get(i);
            }
        }
        // The radio player is created once per service with an adaptive track selector and reports
        // its events to this service, whose ExoPlayer callbacks are empty.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        radioExoPLayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        radioExoPLayer.addListener(this);

        initMusicPlayer();

        // The notification must be created before updateNotification, which does nothing while
        // playingNotification is null.
        initNotification();

        updateNotification();
        if (mAudioManager == null)
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mMediaSession == null) {
            Log.d("init()", "API " + Build.VERSION.SDK_INT + " greater or equals 21");
            Log.d("init()", "Using MediaSession API.");
            // The session is created once, flagged to handle transport controls and activated at
            // once; onTrackChanged later pushes metadata and playback state into it.
            mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);
        }

    }

    /**
     * Publishes the track to the media session as metadata plus a PLAYING state at the given
     * position, speed 1 and the current elapsed realtime, so a controller can extrapolate the
     * position. Only seeking is advertised as an action. Callers invoke it only when Bluetooth
     * A2DP output is on.
     */
    private void onTrackChanged(final String title, final String artistName, final String albumName, final long duration, long position, final long trackNumber) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artistName)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, albumName)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, trackNumber)
        .build();

        mMediaSession.setMetadata(metadata);

        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_SEEK_TO)
                .setState(PlaybackState.STATE_PLAYING, position, 1, SystemClock.elapsedRealtime())
                .build();
        mMediaSession.setPlaybackState(state);

    }

    /**
     * Must run before updateNotification or onStartCommand's quit action, since both use
     * playingNotification.
     */
    public void initNotification() {
        playingNotification = new PlayingNotificationImpl24();
        playingNotification.init(this);
    }

    public void updateNotification() {
        if (playingNotification != null) {
            playingNotification.update();
        }

    }

    /**
     * Chooses a greeting by hour: 7 to 11 morning, 12 to 16 afternoon, 17 to 23 evening, and 0 to
     * 5 goes straight to greetingFunction. Example: at 14:30 HOUR_OF_DAY is 14, so
     * "good_afternoon_" plus the language code is loaded. The raw resource name is built from that
     * prefix and PagerActivity's languageCodeForMp3.
     */
    public void greetingMethod() {
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

        if (!PagerActivity.instance().isProcessGoing && sp.getBoolean("getWelcomeSwitch", true)) {
            if (timeOfDay > 6 && timeOfDay < 12) {
                mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources()
                        .getIdentifier("good_morning_" + PagerActivity.instance().app
                                .languageCodeForMp3, "raw", getPackageName()));
            } else if (timeOfDay >= 12 && timeOfDay < 17) {
                mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources()
                        .getIdentifier("good_afternoon_" + PagerActivity.instance().app
                                .languageCodeForMp3, "raw", getPackageName()));
            } else if (timeOfDay >= 17 && timeOfDay < 24) {
                mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources()
                        .getIdentifier("good_evening_" + PagerActivity.instance().app
                                .languageCodeForMp3, "raw", getPackageName()));
            } else if (timeOfDay >= 0 && timeOfDay < 6) {
                greetingFunction();
                return;
            }

            // MediaPlayer.create returns a prepared player, so start() can be called at once; if
            // create returned null, the greeting is skipped and greetingFunction runs directly.
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (PagerActivity.instance() != null) {
                        PagerActivity.instance().imgSpeaker.clearAnimation();
                        PagerActivity.instance().imgSpeaker.setVisibility(View.GONE);
                    }
                    greetingFunction();
                });

            } else {
                greetingFunction();
            }

        } else {
            // Greetings are off or another voice process is running: greetings are marked
            // finished, the driver-assistance view is flagged as shown, pending question runnables
            // are cancelled and the four assistance buttons are enabled.
            PagerActivity.instance().isGreetings = true;
            QuanofenFragment.instance().driverAssistanceShow = true;
            greetingsSkip = true;
            stopCallback();
            playMusicTypeForGreetings = false;
            enableButtonsDriverAssistance();
        }
    }

    /**
     * Unlocks speaking, then acts only when the part-of-day question has not been asked and the
     * tutorial is both done and skipped. It checks location permission, location providers and
     * notification access in that order; the first missing one triggers that prompt in
     * PagerActivity, and only when all are present is the welcome question asked.
     */
    private void greetingFunction() {
        PagerActivity.instance().greetingsLock = false;
        if (!partOfDayForGreetings && PagerActivity.instance().isTutorial) {
            if (PagerActivity.instance().isSkipTutorial) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    PagerActivity.instance().checkLocationForWeather();
                } else {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        // These locals shadow the fields of the same name, so the fields keep
                        // whatever startGreetingsAfterOnBoarding last stored.
                        boolean gps_enabled = false;
                        boolean network_enabled = false;
                        // Subscribes PagerActivity to GPS fixes at most every 10000 ms and only
                        // after 10 metres of movement; the providers' enabled state is read right
                        // after.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, PagerActivity.instance());
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        if (!gps_enabled && !network_enabled) {
                            PagerActivity.instance().checkLocationForWeather();
                        } else if (!GetInfoNotificationListener13.isNotificationAccessEnabled) {
                            PagerActivity.instance().checkForNotification();
                        } else {
                            questionAboutMusic();
                        }
                    } else {
                        PagerActivity.instance().checkLocationForWeather();
                    }
                }
            }
        }
    }

    /**
     * Takes music audio focus, puts the audio manager in normal mode and wires the player built in
     * onCreate: a partial wake lock during playback, the music stream, and this service for
     * completion and errors. It also records the volume snapshots.
     */
    public void initMusicPlayer() {
        Log.i(TAG, "initMusicPlayer()");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        try {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        playerExplore.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        playerExplore.setAudioStreamType(AudioManager.STREAM_MUSIC);
        playerExplore.setOnCompletionListener(this);
        playerExplore.setOnErrorListener(this);

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    public void setSongsList(ArrayList<Song> songs) {
        songOlds = songs;
    }

    public void setRadioStation(RadioStation radioStation) {
        this.radioStation = radioStation;
    }

    public void setNotificationList(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }


    /**
     * Resumes or starts whatever the visible page plays, but only when no call is active and the
     * driver-assistance view is not showing. Unread notifications take priority: the fragment is
     * locked, the notification tabs are refreshed and nothing plays. Otherwise the radio page
     * resumes or loads the radio, and the other pages resume, load or pick an explore song.
     */
    public void play() {
        try {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (!callGoing) {
            if (!QuanofenFragment.instance().driverAssistanceShow) {
                Log.i(TAG, "play()");
                PagerActivity.instance().isProcessGoing = false;
                if (!NotificationManager.getInstance().isAllNotificationsRead()) {
                    QuanofenFragment.instance().setLock(true);
                    PagerActivity.instance().updateNotificationTabs();
                    return;
                }


                // The controller is switched to pause mode because playback is about to start.
                if (QuanofenFragment.instance().mediaController != null) {
                    QuanofenFragment.instance().mediaController.pauseMode();
                }
                if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
                    // While the satellite fragment is speaking the station's name, radio playback
                    // is not started here.
                    if (!SateliteFragment.instance().playNameStation) {
                        if (radioExoPLayer != null) {
                            if (radioChannelStartPlay) {
                                radioExoPLayer.setPlayWhenReady(true);
                            } else {
                                playRadioStation();
                            }
                        }
                    }
                } else {
                    if (playerExplore != null) {
                        if (!greetingsSkip) {
                            if (songForPlay != null) {
                                // Song URLs of 4 characters or fewer are skipped without playing,
                                // though the status below is still set to PLAYING.
                                if (songForPlay.getPlayUrl().length() > 4) {
                                    if (exploreChannelStartPlay) {
                                        playerExplore.start();
                                    } else {
                                        playSong(songForPlay);
                                    }
                                }
                            } else {
                                if (PagerActivity.instance().playlistSongs.size() > 0) {
                                    // nextInt(size) gives an index from 0 to size - 1; with 5
                                    // playlist songs, one of indexes 0 to 4 is chosen, each
                                    // equally likely.
                                    playSong(PagerActivity.instance().playlistSongs.get(new Random().nextInt(PagerActivity
                                            .instance().playlistSongs.size())));
                                } else {
                                    // The flag is set before the fill call, so it is already true
                                    // while fillSongsByGenre runs.
                                    PagerActivity.instance().playMusicFromGenre = true;
                                    PagerActivity.instance().fillSongsByGenre();
                                }
                            }
                            updateNotification();
                        } else {
                            // After greetings were skipped, playback follows the chosen provider
                            // instead of resuming songForPlay.
                            playFromProvider();
                        }
                    }
                }
                QuanofenFragment.instance().setPlayer_status(Constants.PLAYER_STATUS.PLAYING);
            }
        }
    }

    /**
     * The local provider plays cached music through the fragment; any other provider plays a
     * random playlist song, or asks for a genre fill when the playlist is empty.
     */
    private void playFromProvider() {
        if (PagerActivity.instance().thirdPtyProvider == PagerActivity.ThirdPtyProvider.local) {
            QuanofenFragment.instance().playCached();
        } else if (PagerActivity.instance().playlistSongs.size() > 0) {
            playSong(PagerActivity.instance().playlistSongs.get(new Random().nextInt(PagerActivity
                    .instance().playlistSongs.size())));
        } else {
            PagerActivity.instance().playMusicFromGenre = true;
            PagerActivity.instance().fillSongsByGenre();
        }
    }

    /**
     * The BLE mode is switched to waiting for an answer even when a speech request is pending; in
     * that case the question itself is not spoken.
     */
    public void askForDriveMode() {
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WAITING_FOR_ANSWER);
        String textForSpeech = getString(R.string.askForDriveMode);
        if (ttsTransaction == null) {
            synthesize(textForSpeech, PagerActivity.instance().app.languageForSTT);
        }

    }

    /**
     * Only a permanent loss is handled, and it stops the explore player, so a later start needs a
     * new prepare; transient losses and the radio player are left alone.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (playerExplore != null) {
                        if (isPlaying()) {
                            playerExplore.stop();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Crashlytics.log records this step at priority 1 with the user's email in the tag. Clearing
     * currentAudio and playMp3file makes listenerPlayer take its question branch when the prompt
     * ends.
     */
    public void whatMessageSend() {
        Crashlytics.log(1, "Process of quanofen MusicService "+User.getInstance().getEmail(), "what_message_do_you_want_to_send_");
        PagerActivity.instance().isProcessGoing = true;
        currentAudio = null;
        playMp3file = false;
        STTHelper.getInstance().voiceCommandIsRunning = true;

        mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                "what_message_do_you_want_to_send_" + PagerActivity.instance().app.languageCodeForMp3, "raw",
                getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(listenerPlayer);
    }

    /**
     * Same flow as whatMessageSend, with the prompt that asks whether to navigate or dial.
     */
    public void whatActionDoNavigationOrDialing() {
        Crashlytics.log(1, "Process of quanofen MusicService "+User.getInstance().getEmail(), "what_do_you_want_to_do_");
        PagerActivity.instance().isProcessGoing = true;
        currentAudio = null;
        playMp3file = false;

        STTHelper.getInstance().voiceCommandIsRunning = true;

        mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                "what_do_you_want_to_do_" + PagerActivity.instance().app.languageCodeForMp3, "raw",
                getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(listenerPlayer);
    }

    /**
     * Marks a voice process as running and starts speech recognition in the given BLE mode, using
     * PagerActivity as context.
     */
    public void recognizeVoice(Constants.BLE_MODE mode) {
        PagerActivity.instance().isProcessGoing = true;
        STTHelper.getInstance().voiceCommandIsRunning = true;
        if (PagerActivity.instance() != null) {
            STTHelper.getInstance().init(PagerActivity.instance(), mode);
        }
    }


    public class MusicBinder extends Binder {
        public MusicService getService() {
            // Returns the outer service instance itself, so bound clients call its public methods
            // directly.
            return MusicService.this;
        }
    }

    /**
     * Finishes onboarding once location is settled. When PagerActivity's skipLocationDialog is
     * set, every location check is bypassed. Otherwise a missing permission or disabled GPS and
     * network providers send the user to the location prompt and stop here. On success the
     * tutorial flag is stored, the overlay is hidden, greetings are shown and the welcome question
     * is asked.
     */
    public void startGreetingsAfterOnBoarding() {
        gps_enabled = false;
        network_enabled = false;
        boolean noLocation = PagerActivity.instance().skipLocationDialog;
        if (!noLocation && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PagerActivity.instance().checkLocationForWeather();
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !noLocation) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, PagerActivity.instance());
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (!gps_enabled && !network_enabled && !noLocation) {
            PagerActivity.instance().checkLocationForWeather();
        } else {
            sp.edit().putBoolean("sp-tutorial", true).apply();
            PagerActivity.instance().rlCompleteOnboarding.setVisibility(View.GONE);
            PagerActivity.instance().isTutorial = true;
            // The radio page was made while onboarding ran, unwired; its view is made again now.
            PagerActivity.instance().getSupportFragmentManager().beginTransaction().detach(SateliteFragment.instance()).commitNowAllowingStateLoss();
            // The commitNow variants run synchronously, so the detach has completed before the
            // attach begins; the state-loss variant allows this even after the activity saved its
            // state.
            PagerActivity.instance().getSupportFragmentManager().beginTransaction().attach(SateliteFragment.instance()).commitNowAllowingStateLoss();
            PagerActivity.instance().showGreetings();
            questionAboutMusic();
        }

    }

    /**
     * Loads a new explore song. The status is set to PLAYING first because preparedFirstListener
     * only starts a track while that status holds. Unread notifications stop the load before the
     * old player is touched. Otherwise the old player is released, ticks stop, titles update, and
     * a fresh player prepares asynchronously.
     */
    public void playSong(final Song songForPlay) {

        Log.d(TAG, "playSong()" + songForPlay.getTitle());
        QuanofenFragment.instance().setPlayer_status(Constants.PLAYER_STATUS.PLAYING);

        if (QuanofenFragment.instance().mediaController != null) {
            QuanofenFragment.instance().mediaController.pauseMode();
        }
        QuanofenFragment.instance().setPlayerMode(Constants.PLAYER_MODE.MUSIC);
        if (mAudioManager.isBluetoothA2dpOn()) {
            Log.d("AudioManager", "isBluetoothA2dpOn() = true");
            // The position passed here comes from the player still holding the previous track, or
            // is 0 when nothing is playing.
            onTrackChanged(songForPlay.getTitle(), "Quanofen explore", "",
                    songForPlay.getDuration(), getCurrentPosition(), songForPlay.getId());

        }
        if (!NotificationManager.getInstance().isAllNotificationsRead()) {
            QuanofenFragment.instance().setLock(true);
            PagerActivity.instance().updateNotificationTabs();
            return;
        }
        try {
            // The previous player is released before a new one replaces it; any exception other
            // than IndexOutOfBoundsException is only logged and loading continues.
            playerExplore.release();
            this.songForPlay = songForPlay;

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            onCompletion(playerExplore);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (durationHandler != null) {
            durationHandler.removeCallbacks(updateDuration);
        }

        QuanofenFragment.instance().updateSongTitles(this.songForPlay);
        // Cleared so that play() does not call start() on the new player before
        // preparedFirstListener has run.
        exploreChannelStartPlay = false;
        playerExplore = new MediaPlayer();
        playerExplore.setOnPreparedListener(preparedFirstListener);
        playerExplore.setOnCompletionListener(this);
        playerExplore.setOnErrorListener(this);
        playerExplore.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            playerExplore.setDataSource(this.songForPlay.getPlayUrl());
            QuanofenFragment.instance().setPlayer_status(Constants.PLAYER_STATUS.PLAYING);
            // prepareAsync returns at once and preparedFirstListener runs when the stream is
            // ready. A bad URL or wrong state calls onCompletion, which after greetings may pick
            // another song through playFromProvider.
            playerExplore.prepareAsync();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            e.printStackTrace();
            onCompletion(playerExplore);
        }
    }


    /**
     * Runs when a song is ready. Playback starts only while the status is PLAYING and no training
     * runs. Before greetings finish, or while a voice process runs, the track is started and
     * paused at once so play() can resume it. After greetings it plays only on the player page. If
     * it is then playing, the progress bar is sized and ticks begin.
     */
    MediaPlayer.OnPreparedListener preparedFirstListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The tick setup is posted to the main looper; when this listener runs on the main
            // thread, the post runs after it returns, so its isPlaying check sees the start or
            // pause done below.
            updatePlayerDuration();
            // start playback
            Log.i(TAG, "pauseSatellite()");
            msgPlayed = false;
            if (!NotificationManager.getInstance().isAllNotificationsRead()) {
                QuanofenFragment.instance().setLock(true);
            } else {
                if (QuanofenFragment.instance().getPlayer_status() == Constants.PLAYER_STATUS.PLAYING &&
                        !QuanofenFragment.instance().trainingProcess) {
                    if (!PagerActivity.instance().isProcessGoing) {
                        if (!PagerActivity.instance().isGreetings) {
                            exploreChannelStartPlay = true;
                            mp.start();
                            mp.pause();
                        } else {
                            if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.PLAYER_FRAG_ID) {
                                if (!msgPlayed) exploreChannelStartPlay = true;
                                mp.start();
                            }
                        }
                    } else {
                        exploreChannelStartPlay = true;
                        mp.start();
                        mp.pause();
                    }
                    if (playerExplore != null && playerExplore.isPlaying()) {
                        finalTime = playerExplore.getDuration();
                        QuanofenFragment.instance().setMaxProgressBar(playerExplore.getDuration());
                        if (durationHandler != null) {
                            durationHandler.removeCallbacksAndMessages(null);
                            durationHandler.postDelayed(updateDuration, 500);
                        }
                    }
                }
            }
            updateNotification();
        }
    };

    /**
     * Used for message intro prompts: it marks a voice process, pauses explore and radio so the
     * prompt is heard alone, then starts the prompt.
     */
    MediaPlayer.OnPreparedListener stopMusicNotification = mp -> {
        PagerActivity.instance().isProcessGoing = true;
        pauseExplore();
        pauseSatellite();
        mediaPlayer.start();
    };

    public void stop() {
        if (isPlaying()) {
            playerExplore.stop();
        }
    }


    /**
     * Needs a station with a URL. The media session is updated when A2DP is on, and nothing loads
     * while the assistance view shows, a process runs or a message plays. Unread notifications
     * lock the fragment instead. Each load builds a new extractor source from the station URL,
     * prepares it and plays when ready, only on the radio page.
     */
    public void playRadioStation() {
        if (radioStation != null && radioStation.getUrl() != null) {
            if (mAudioManager.isBluetoothA2dpOn()) {
                Log.d("AudioManager", "isBluetoothA2dpOn() = true");
                onTrackChanged(radioStation.getName() + " " + radioStation.getCountry(), "Quanofen radio", "",
                        0, getCurrentPosition(), 0);
            }
            if (QuanofenFragment.instance().driverAssistanceShow || PagerActivity.instance().isProcessGoing || msgPlayed) {
                return;
            }
            try {
                if (!NotificationManager.getInstance().isAllNotificationsRead()) {
                    QuanofenFragment.instance().setLock(true);
                    PagerActivity.instance().updateNotificationTabs();
                    return;
                }
                if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
                    // Set before prepare so that a later play() resumes this stream instead of
                    // building another source.
                    radioChannelStartPlay = true;
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this,
                            Util.getUserAgent(this, getClass().getSimpleName()), bandwidthMeter);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource audioSource = new ExtractorMediaSource(Uri.parse(radioStation.getUrl()),
                            dataSourceFactory, extractorsFactory, null, null);
                    radioExoPLayer.prepare(audioSource);
                    radioExoPLayer.setPlayWhenReady(true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the media session and removes the notification; the players are released in
        // onUnbind.
        mMediaSession.release();
        playingNotification.stop();
    }

    /**
     * Announces the first unread message. Current playback is recorded in playBeforeExplore and
     * playBeforeSattelite, so dismissProcess can resume it, and both players are paused. With no
     * speech request pending, the notification type picks the BLE mode and intro prompt. The
     * sender's name is synthesized while the intro plays, and fileToListen queues the listen
     * prompt.
     */
    public void playMsgNotification() {
        Log.i(TAG, "playMsgNotification()");
        msgPlayed = true;
        List<WhatsappNotification> notifications = NotificationManager.getInstance()
                .getNotifications();
        // With no notifications at all, the message flag, the process flag and the fragment lock
        // are all cleared before returning.
        if (notifications.isEmpty()) {
            msgPlayed = false;
            PagerActivity.instance().isProcessGoing = false;
            QuanofenFragment.instance().setLock(false);
            return;
        }
        notification = null;
        // The loop picks the first unread notification. If every entry is read, notification is
        // left as the last element, and the check below clears msgPlayed and returns.
        for (int i = 0; i < notifications.size(); i++) {
            notification = notifications.get(i);
            if (!notification.getIsRead()) break;
        }
        // When this return is taken, isProcessGoing and the lock are left as they were.
        if (notification.getIsRead()) {
            msgPlayed = false;
            return;
        }

        currentAudio = null;
        playMp3file = false;

        PagerActivity.instance().isProcessGoing = true;

        // Captured before pausing, so these record whether explore or radio was playing when the
        // announcement began.
        QuanofenFragment.instance().playBeforeExplore =
                QuanofenFragment.instance().isPlaying();
        QuanofenFragment.instance().playBeforeSattelite =
                QuanofenFragment.instance().isPlayingSattelite();

        pauseExplore();
        pauseSatellite();
        if (notification != null && !notification.getIsRead()) {
            notification.getContent();
            try {
                if (ttsTransaction == null) {
                    playNotificationSixSecond = true;
                    // getSMS selects the type: 0 is SMS, 1 is email, and any other value is
                    // treated as WhatsApp. In each branch an empty or null author makes the spoken
                    // sender the contact's phone number.
                    if (notification.getSMS() == 0) {
                        playMp3file = true;
                        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.SMS_MESSAGE_SEND);
                        QuanofenFragment.instance().setLock(true);
                        if (notification.getAuthor() == null || notification.getAuthor().isEmpty()) {
                            sender = notification.getContactPhoneNumberByAuthor();
                            // Speech for the sender starts before the intro is created; the two
                            // run concurrently, and audioWasSet with playByItSelf decides which
                            // side plays the name.
                            synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "you_have_a_new_message_from_" + PagerActivity.instance().app.languageCodeForMp3, "raw",
                                    getPackageName()));
                            mediaPlayer.setOnPreparedListener(stopMusicNotification);
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                            fileToListen = getResources().getIdentifier(
                                    "do_you_want_to_listen_to_it_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName());
                        } else {
                            sender = notification.getAuthor();
                            playMp3file = true;
                            synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "you_have_a_new_message_from_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName()));
                            mediaPlayer.setOnPreparedListener(stopMusicNotification);
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                            fileToListen = getResources().getIdentifier(
                                    "do_you_want_to_listen_to_it_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName());
                        }
                    } else if (notification.getSMS() == 1) {
                        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.EMAIL_UP_MESSAGE_SEND);
                        QuanofenFragment.instance().setLock(true);
                        playMp3file = true;
                        if (notification.getAuthor() == null || notification.getAuthor().isEmpty()) {
                            sender = notification.getContactPhoneNumberByAuthor();
                            synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                            // The email intro's resource name carries a fixed "_en" suffix instead
                            // of languageCodeForMp3, so the same prompt plays for every language.
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "you_have_new_email_from_en", "raw", getPackageName()));
                            mediaPlayer.setOnPreparedListener(stopMusicNotification);
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                            fileToListen = getResources().getIdentifier(
                                    "do_you_want_to_listen_to_it_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName());
                        } else {
                            sender = notification.getAuthor();
                            synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "you_have_new_email_from_en", "raw", getPackageName()));
                            mediaPlayer.setOnPreparedListener(stopMusicNotification);
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                            fileToListen = getResources().getIdentifier(
                                    "do_you_want_to_listen_to_it_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName());
                        }
                    } else {
                        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WATS_UP_MESSAGE_SEND);
                        QuanofenFragment.instance().setLock(true);
                        playMp3file = true;
                        if (notification.getAuthor() == null || notification.getAuthor().isEmpty()) {
                            sender = notification.getContactPhoneNumberByAuthor();
                            synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "you_have_new_watsapp_message_from_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName()));
                            mediaPlayer.setOnPreparedListener(stopMusicNotification);
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                            fileToListen = getResources().getIdentifier(
                                    "do_you_want_to_listen_to_it_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName());
                        } else {
                            sender = notification.getAuthor();
                            synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "you_have_new_watsapp_message_from_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName()));
                            mediaPlayer.setOnPreparedListener(stopMusicNotification);
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                            fileToListen = getResources().getIdentifier(
                                    "do_you_want_to_listen_to_it_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName());

                        }
                    }
                } else {
                    // With a speech request already pending, the announcement is abandoned.
                    // dismissProcess nulls notification, so the read-marking at the end is skipped
                    // and the message stays unread.
                    dismissProcess();
                }
            } catch (RuntimeException e) {
                dismissProcess();
                // dismissProcess() clears the current notification
                if (notification != null) {
                    notification.setIsRead(true);
                }
                e.printStackTrace();
            }

            if (notification != null) {
                // On the normal path the message is marked read as soon as its announcement
                // starts, so the next call picks the following unread one.
                notification.setIsRead(true);
            }
        } else {
            dismissProcess();
        }

    }


    /**
     * Returns "heb-ISR" if any character is in the Unicode Hebrew block, otherwise the app's
     * speech language. Example: in "Hi שלום" the check fails for indexes 0 to 2 and matches at
     * index 3, so "heb-ISR" is returned. An empty string yields the app language.
     */
    @NonNull
    public String isHebrew(String messageForTextToSpeech) {
        boolean isHebrew = false;
        // Each character is matched alone against the block pattern, and the loop stops at the
        // first match.
        Pattern pattern = Pattern.compile("\\p{InHebrew}", Pattern.UNICODE_CASE);

        for (int j = 0; j < messageForTextToSpeech.length(); j++) {
            isHebrew = pattern.matcher("" + messageForTextToSpeech.charAt(j)).matches();
            if (isHebrew) {
                break;
            }
        }
        if (isHebrew) {
            return "heb-ISR";
        } else {
            return PagerActivity.instance().app.languageForSTT;
        }
    }


    public void setNews(int newsIndex) {
        newsPosn = newsIndex;
    }

    public void setNotification(int notificationPosn) {
        this.notificationPosn = notificationPosn;
    }


    public void setSong(int songIndex) {
        songPosn = songIndex;
    }

    /**
     * The status becomes PAUSE and the last status PLAYING even when the player was not playing.
     * The controller is switched back to play mode on the UI thread, and the catch covers a
     * missing fragment or controller.
     */
    public void pauseExplore() {
        try {
            if (playerExplore != null) {
                if (playerExplore.isPlaying()) {
                    playerExplore.pause();
                }
                QuanofenFragment.instance().setPlayer_status(Constants.PLAYER_STATUS.PAUSE);
                QuanofenFragment.instance().setLast_player_status(Constants.PLAYER_STATUS.PLAYING);
                PagerActivity.instance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QuanofenFragment.instance().mediaController.playMode();
                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Setting playWhenReady to false pauses the ExoPlayer and keeps its buffer, so a later
     * setPlayWhenReady(true) resumes the same stream.
     */
    public void pauseSatellite() {
        if (radioExoPLayer != null) {
            Log.i(TAG, "pauseSatellite()");
            radioExoPLayer.setPlayWhenReady(false);
            QuanofenFragment.instance().setPlayer_status(Constants.PLAYER_STATUS.PAUSE);
            QuanofenFragment.instance().setLast_player_status(Constants.PLAYER_STATUS.PLAYING);
        }
    }


    /**
     * Reports the explore player only; a null player counts as not playing.
     */
    public boolean isPlaying() {
        try {
            if (playerExplore != null) {
                return playerExplore.isPlaying();
            } else {
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * playWhenReady reflects the wish to play, so this is also true while the radio is still
     * buffering.
     */
    public boolean isSattelitePlaying() {
        try {
            if (radioExoPLayer != null) {
                return radioExoPLayer.getPlayWhenReady();
            } else {
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    /**
     * Reads the live stream volume rather than the curVolume snapshot taken in initMusicPlayer.
     */
    public int getCurVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The argument is used directly as the music stream's volume index, whose range is 0 to
     * maxVolume; flags 0 shows no system volume UI.
     */
    public void updateVolume(int percent) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent, 0);
    }


    /**
     * A paused player also yields 0, because only a playing player is asked for its position.
     */
    public int getCurrentPosition() {
        if (playerExplore != null && isPlaying()) {
            return playerExplore.getCurrentPosition();
        }
        return 0;
    }


    /**
     * reset() returns the player to its idle state. Returning false makes MediaPlayer call the
     * completion listener next, so for the explore player onCompletion handles the failure like
     * the end of a track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        return false;
    }

    /**
     * Starts the progress loop on the main looper: the duration is taken once as finalTime, the
     * bar's maximum is set and the first tick is posted 500 ms later. Clearing durationHandler
     * first keeps a single tick loop running.
     */
    public void updatePlayerDuration() {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (playerExplore != null && playerExplore.isPlaying()) {
                    finalTime = playerExplore.getDuration();
                    QuanofenFragment.instance().setMaxProgressBar(playerExplore.getDuration());
                    if (durationHandler != null) {
                        durationHandler.removeCallbacksAndMessages(null);
                        durationHandler.postDelayed(updateDuration, 500);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Self-reposting tick every 500 ms that pushes the elapsed and remaining time to the fragment.
     * The loop keeps running while finalTime is non-zero, also while paused, and ends at the first
     * exception, which is swallowed without a repost.
     */
    private Runnable updateDuration = new Runnable() {
        public void run() {

            if (playerExplore != null) {
                try {
                    timeElapsed = playerExplore.getCurrentPosition();
                    if (!checkSong && timeElapsed > 10000) {
                        firstsong = false;
                        checkSong = true;
                    }
                    if (timeElapsed < 0.0) {
                        return;
                    }
                    if (timeElapsed < 0) {
                        return;
                    }
                    if (finalTime != 0) {
                        double timeRemaning = finalTime - timeElapsed;

                        // Example: timeElapsed 75500 ms gives 1 minute and 75 - 60 = 15 seconds,
                        // so "01:15"; with finalTime 200000 ms the remainder 124500 ms gives 2
                        // minutes and 124 - 120 = 4 seconds, shown as "-02:04".
                        String songTime = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                                TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) - TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed)));
                        String remainingTime = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) timeRemaning),
                                TimeUnit.MILLISECONDS.toSeconds((long) timeRemaning) - TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes((long) timeRemaning)));
                        SpannableStringBuilder songTimeColor = new SpannableStringBuilder(songTime);
                        SpannableStringBuilder remainingTimeColor = new SpannableStringBuilder("-" + remainingTime);

                        QuanofenFragment.instance().updateDuration(playerExplore.getCurrentPosition(), songTimeColor, remainingTimeColor);
                        if (durationHandler != null) {
                            durationHandler.removeCallbacksAndMessages(null);
                            durationHandler.postDelayed(this, 500);
                        }
                    }
                } catch (Exception e) {

                }
            }

        }
    };

    /**
     * Speaks text in the given language and plays it as soon as audio arrives. A notification
     * flagged for repeat is dropped first. The request is built on the UI thread with autoplay
     * off, so audio reaches the player only through playAudio in onAudio. Any speech error ends
     * the flow through dismissProcess.
     */
    public void synthesize(String textForSpeech, String language) {
        try {
            if (notification != null) {
                if (notification.isRepeat()) {
                    notification = null;
                }
            }

            PagerActivity.instance().runOnUiThread(() -> {
                final Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(language));
                options.setAutoplay(false);
                speechSession.getAudioPlayer().play();
                try {
                    ttsTransaction = speechSession.speakString(textForSpeech, options, new Transaction.Listener() {

                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            speechSession.getAudioPlayer().playAudio(audio);
                            // Cleared on audio arrival, so callers that test ttsTransaction can
                            // start new speech while this audio is still playing.
                            ttsTransaction = null;
                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
                            dismissProcess();
                        }

                        @Override
                        public void onSuccess(Transaction transaction, String s) {
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    dismissProcess();
                }

            });

        } catch (NullPointerException e) {
            e.printStackTrace();
            dismissProcess();
        }
    }

    /**
     * Like synthesize, but the audio is kept in currentAudio instead of being played, because the
     * intro mp3 must finish first. It is played here only when playByItSelf shows the intro
     * already ended; if the delivered audio is null, the request is repeated in the app language.
     */
    public void synthesizeAsking(String textForSpeech, String language) {
        try {
            PagerActivity.instance().runOnUiThread(() -> {
                Log.d("LOGGING MESSAGE", "synthesize asking in  run() " + textForSpeech);
                final Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(language));
                options.setAutoplay(false);
                speechSession.getAudioPlayer().play();
                try {
                    ttsTransaction = speechSession.speakString(textForSpeech, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            Log.d("LOGGING MESSAGE", "synthesize asking in onAudio " + textForSpeech);
                            audioWasSet = true;
                            currentAudio = audio;
                            if (playByItSelf) {
                                playByItSelf = false;
                                if (currentAudio != null) {
                                    speechSession.getAudioPlayer().playAudio(currentAudio);
                                } else {
                                    synthesizeAsking(textForSpeech, PagerActivity.instance().app.languageForSTT);
                                }
                            }
                            ttsTransaction = null;

                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
                            dismissProcess();
                        }

                        @Override
                        public void onSuccess(Transaction transaction, String s) {
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    dismissProcess();
                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
            dismissProcess();
        }
    }

    /**
     * Ends any prompt or message flow: the speech and message state is cleared, the prompt player
     * is stopped and released, the send button is re-enabled, the BLE mode returns to PLAYER and
     * the fragment unlocks. Unread notifications re-lock it and return without resuming music.
     * Otherwise, after greetings, play() resumes music when the user wanted playback and explore
     * or radio was playing before.
     */
    public void dismissProcess() {
        audioWasSet = false;
        playByItSelf = false;
        ttsTransaction = null;
        PagerActivity.instance().isAddingToBlockList = false;
        STTHelper.getInstance().voiceCommandIsRunning = false;
        msgPlayed = false;
        ttsTransaction = null;
        PagerActivity.instance().isProcessGoing = false;
        notification = null;
        currentAudio = null;
        sender = "";
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playNotificationSixSecond = false;
        try {
            QuanofenFragment.instance().sendMessageBtn.setClickable(true);
            QuanofenFragment.instance().sendMessageBtn.setEnabled(true);
            QuanofenFragment.instance().sendMessageBtnState = false;
            PagerActivity.instance().app.ble_mode = Constants.BLE_MODE.PLAYER;
            PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
            QuanofenFragment.instance().setLock(false);

            if (!NotificationManager.getInstance().isAllNotificationsRead()) {
                QuanofenFragment.instance().setLock(true);
                PagerActivity.instance().updateNotificationTabs();
                return;
            }

            if (PagerActivity.instance().isGreetings) {
                if (PagerActivity.instance().playOrPause && (QuanofenFragment.instance().playBeforeExplore
                        || QuanofenFragment.instance().playBeforeSattelite)) {
                    play();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public
    Runnable dismissRunnable = new Runnable() {
        // Speaks the task-cancelled prompt, then resets through dismissProcess on completion or on
        // error; the error listener returns true, so completion does not also fire.
        @Override
        public void run() {
            // Removing itself drops any other pending copy posted from another path, so the cancel
            // prompt is spoken only once.
            checkDismissHandler.removeCallbacks(dismissRunnable);

            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                    "task_was_canceled_" + PagerActivity.instance().app.languageCodeForMp3, "raw",
                    getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                dismissProcess();
                return true;
            });
            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(mp -> {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                dismissProcess();
            });

        }
    };

    /**
     * Shows and animates the speaker icon when PagerActivity has an animation loaded; without one
     * the icon is left unchanged.
     */
    MediaPlayer.OnPreparedListener preparedForPlayer = mp -> {
        if (PagerActivity.instance().animation != null) {
            PagerActivity.instance().imgSpeaker.startAnimation(
                    PagerActivity.instance().animation);
            PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Cancels the pending cancel prompt and stops the current prompt without releasing it; the
     * player is released later by dismissProcess or releaseMediaPlayer.
     */
    public void stopHandlerForMessage() {
        if (checkDismissHandler != null && dismissRunnable != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }


    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The six question modes return at once, leaving their pending timers in place.
     * WAITING_FOR_ANSWER starts the fragment's answer delay. ACCEPT_MESSAGE, RECOGNIZE_VOICE_CALL
     * and RECOGNIZE_VOICE_ADDRESS do nothing. Every other mode stops the prompt, drops the
     * notification and hands control back to the fragment with TTS_FINISH.
     */
    public void skipMessageContinueListening() {
        if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_QUESTION
                || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP
                || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_SMS
                || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION
                || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION
                || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
            return;
        } else if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.ACCEPT_MESSAGE && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.WAITING_FOR_ANSWER &&
                PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS) {
            stopHandlerForMessage();
            notification = null;
            playNotificationSixSecond = false;
            QuanofenFragment.instance().getPlayerMode(Constants.NEXT.TTS_FINISH);
        } else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ANSWER)
            QuanofenFragment.instance().startWaitingForAnswerDelay();
    }

    // stops the speech being played
    public void stopTTS() {
        speechSession.getAudioPlayer().stop();
    }

    /**
     * The ExoPlayer callbacks are left empty, so radio errors, buffering and state changes lead to
     * no action in this service.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onSeekProcessed() {

    }


    /**
     * Runs when a prompt mp3 ends. During a message intro it plays the sender's name if that audio
     * has arrived; otherwise it lets onAudio play it and posts the cancel prompt 30 s later. After
     * other prompts it unlocks, arms a 5 s cancel in question modes, and steps the notification
     * from played to reply question to timeout. Without a notification it continues through
     * skipMessageContinueListening.
     */
    MediaPlayer.OnCompletionListener listenerPlayer = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            if (playMp3file) {
                if (audioWasSet) {
                    audioWasSet = false;
                    if (currentAudio != null) {
                        speechSession.getAudioPlayer().playAudio(currentAudio);
                    } else {
                        // The audio flag was set but no audio is held, so speech is requested
                        // again and will play on arrival.
                        playByItSelf = true;
                        synthesizeAsking(sender, PagerActivity.instance().app.languageForSTT);
                    }
                } else {
                    playByItSelf = true;
                    if (checkDismissHandler != null) {
                        checkDismissHandler.removeCallbacks(dismissRunnable);
                        checkDismissHandler.postDelayed(dismissRunnable, 30000);
                    }
                }
            } else {
                QuanofenFragment.instance().setLock(false);
                PagerActivity.instance().greetingsLock = false;

                if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_QUESTION ||
                        PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION) {
                    if (checkDismissHandler != null) {
                        checkDismissHandler.removeCallbacks(dismissRunnable);
                        checkDismissHandler.postDelayed(dismissRunnable, 5000);
                    }
                }
                if (notification != null) {
                    if (!notification.isQuestionAsk()) {
                        // A notification passes through three states: its first completion only
                        // marks it played and arms a 10 s cancel, the next asks the reply
                        // question, and once that question has been asked each completion just
                        // rearms the 10 s cancel.
                        if (notification.isPlay()) {
                            notification.setQuestionAsk(true);
                            mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                                    "do_you_want_to_reply_to_this_message_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName()));
                            mediaPlayer.start();
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                        } else {
                            notification.setPlay(true);
                            if (checkDismissHandler != null) {
                                playNotificationSixSecond = true;
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                                checkDismissHandler.postDelayed(dismissRunnable, 10000);
                            }
                        }
                    } else {
                        if (checkDismissHandler != null) {
                            checkDismissHandler.removeCallbacks(dismissRunnable);
                            checkDismissHandler.postDelayed(dismissRunnable, 10000);
                        }
                    }
                } else {
                    skipMessageContinueListening();
                }
            }
            // The player that completed is released; a reply prompt created above plays on.
            mp.release();
            // The field is nulled only when it still points at the finished player, so a reply
            // prompt created above stays referenced.
            if (mediaPlayer == mp)
                mediaPlayer = null;
        }
    };


    /**
     * Called when speech playback starts: the speaker icon animates, and greetingsLock stays true
     * until onFinishedPlaying clears it.
     */
    @Override
    public void onBeginPlaying(AudioPlayer audioPlayer, Audio audio) {
        PagerActivity.instance().imgSpeaker.startAnimation(
                PagerActivity.instance().animation);
        PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);

        PagerActivity.instance().greetingsLock = true;
    }

    /**
     * Called when speech ends. A blocklist flow takes over first. After a sender's name, the
     * queued listen prompt plays. Otherwise pending music or navigation questions get 20 s
     * follow-ups. Before greetings finish, the welcome question is asked unless the part of day
     * was already covered. After greetings, the message flow advances as in listenerPlayer, except
     * that email ends through dismissProcess without a reply question.
     */
    @Override
    public void onFinishedPlaying(AudioPlayer audioPlayer, Audio audio) {
        if (PagerActivity.instance().isAddingToBlockList) {
            PagerActivity.instance().playBlackListAfter();
            return;
        }
        if (!playMusicForGreetings) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        }
        if (playMp3file) {
            playMp3file = false;
            if (mediaPlayer != null) mediaPlayer.release();
            // fileToListen was chosen in playMsgNotification; clearing playMp3file first makes
            // listenerPlayer take its question branch when this prompt ends.
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), fileToListen);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(listenerPlayer);
            QuanofenFragment.instance().setLock(false);
            PagerActivity.instance().greetingsLock = false;
        } else {
            if (musicNoAction) {
                musicNoAction = false;
                if (checkDismissHandler != null) {
                    checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
                    checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 20000);
                }
            }

            if (questionNoAction) {
                questionNoAction = false;
                if (checkDismissHandler != null) {
                    checkDismissHandler.removeCallbacks(understandNoHelp);
                    checkDismissHandler.postDelayed(understandNoHelp, 20000);
                }
            }
            if (!PagerActivity.instance().isGreetings && !greetingsSkip) {
                PagerActivity.instance().greetingsLock = false;
                if (!partOfDayForGreetings) {
                    questionAboutMusic();
                }
            } else {
                // In speeding mode this finish is consumed only to clear the last mode and the
                // speaking lock. The fragment lock and timers are left untouched.
                if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.SPEEDING ||
                        PagerActivity.instance().app.getLast_ble_mode() == Constants.BLE_MODE.SPEEDING) {
                    PagerActivity.instance().app.setLast_ble_mode(null);
                    PagerActivity.instance().greetingsLock = false;
                    return;
                }

                PagerActivity.instance().greetingsLock = false;
                QuanofenFragment.instance().setLock(false);
                if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_QUESTION ||
                        PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_DIAL_OR_NAVIGATION) {
                    if (checkDismissHandler != null) {
                        checkDismissHandler.removeCallbacks(dismissRunnable);
                        checkDismissHandler.postDelayed(dismissRunnable, 10000);
                    }
                }
                if (notification != null) {
                    if (!notification.isQuestionAsk()) {
                        // Email announcements skip the reply question and end through
                        // dismissProcess.
                        if (PagerActivity.instance().app.ble_mode != Constants.BLE_MODE.EMAIL_UP_MESSAGE_SEND) {
                            if (checkDismissHandler != null) {
                                playNotificationSixSecond = true;
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                                checkDismissHandler.postDelayed(dismissRunnable, 10000);
                            }
                            notification.setQuestionAsk(true);
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(PagerActivity.instance(), getResources().getIdentifier(
                                    "do_you_want_to_reply_to_this_message_" + PagerActivity.instance()
                                            .app.languageCodeForMp3, "raw", getPackageName()));
                            mediaPlayer.start();
                            mediaPlayer.setOnCompletionListener(listenerPlayer);
                        } else {
                            dismissProcess();
                        }
                    } else {
                        if (checkDismissHandler != null) {
                            checkDismissHandler.removeCallbacks(dismissRunnable);
                            // Once the reply question has been asked, the user gets 15 s before
                            // the cancel prompt, longer than the 10 s used elsewhere.
                            checkDismissHandler.postDelayed(dismissRunnable, 15000);
                        }
                    }
                } else {
                    skipMessageContinueListening();
                }
            }
        }
    }

    /**
     * Posted 10 s after the music question prompt ends, or 20 s after a spoken question. The first
     * expiry asks the question once more; the second clears the music-greeting flag and cancels
     * pending question callbacks.
     */
    Runnable waitFiveSecondsToPlay = new Runnable() {
        @Override
        public void run() {
            if (askMusicOnce) {
                askMusicOnce = false;
                questionAboutMusic();
            } else {
                playMusicForGreetings = false;
                stopCallback();
            }
        }
    };

    /**
     * The "getWelcomeType" preference selects the welcome: 0 asks about music, 1 about navigation,
     * 2 starts voice recognition for dialing and 3 asks what kind of message to send. Cases 2 and
     * 3 run only when no process is going and mark one as going before starting; any other value
     * does nothing.
     */
    public void questionAboutMusic() {
        switch (sp.getInt("getWelcomeType", 0)) {
            case 0:
                questionPlayMusic();
                break;
            case 1:
                questionAboutNavigation();
                break;
            case 2:
                if (!PagerActivity.instance().isProcessGoing) {
                    PagerActivity.instance().startUseSystem();
                    PagerActivity.instance().isProcessGoing = true;
                    QuanofenFragment.instance().recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_DIAL);
                }
                break;
            case 3:
                if (!PagerActivity.instance().isProcessGoing) {
                    PagerActivity.instance().startUseSystem();
                    PagerActivity.instance().isProcessGoing = true;
                    QuanofenFragment.instance().sendMessageBtnState = true;
                    QuanofenFragment.instance().askAboutKindOfMessage();
                }
                break;
        }
    }

    /**
     * Releases any previous prompt first, and does nothing while a process runs or greetings were
     * skipped from the buttons. A stored player choice plays music directly. Otherwise the
     * radio-or-music prompt plays, and 10 s after it ends waitFiveSecondsToPlay asks again or
     * gives up.
     */
    private void questionPlayMusic() {
        releaseMediaPlayer();
        if (!PagerActivity.instance().isProcessGoing && !PagerActivity.instance().skipGreetingsFromButtons) {
            partOfDayForGreetings = true;
            if (sp.getBoolean("sp-player_choise", false)) {
                PagerActivity.instance().playMusicDriverAssistance();
            } else {
                playMusicTypeForGreetings = true;
                PagerActivity.instance().imgSpeaker.startAnimation(
                        PagerActivity.instance().animation);
                PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
                mediaPlayer = MediaPlayer.create(PagerActivity.instance(), getResources().getIdentifier(
                        "right_click_for_radio_left_click_for_music_" + PagerActivity.instance().app.languageCodeForMp3,
                        "raw", getPackageName()));
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(mp -> {
                    PagerActivity.instance().imgSpeaker.clearAnimation();
                    PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                    if (askMusicOnce) {
                        if (checkDismissHandler != null) {
                            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
                            checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 10000);
                        }
                    } else {
                        musicNoAction = false;
                        if (checkDismissHandler != null) {
                            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
                            checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 10000);
                        }
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });

                // Set once the prompt has started; the completion callback clears it only on the
                // repeat pass, when askMusicOnce is already false.
                musicNoAction = true;
            }
        }
    }

    /**
     * Uses a local player instead of the mediaPlayer field, so dismissProcess and
     * releaseMediaPlayer never touch it; its own completion callback releases it.
     */
    public void askAboutNotificationPermission() {
        Log.d(TAG, "askAboutNotificationPermission()");
        stopCallback();
        MediaPlayer mediaPlayer = MediaPlayer.create(MyApp.getContext(), getResources().getIdentifier(
                "approve_message_notification_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw",
                PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(mp -> {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            if (mp != null) {
                mp.release();
                Log.d(TAG, "askAboutNotificationPermission() + release");
            }

        });
    }

    /**
     * The completion listener is this service, so onCompletion sees questionNoAction and posts
     * understandNoHelp 10 s after the prompt ends.
     */
    public void questionAboutNavigation() {
        if (!PagerActivity.instance().isProcessGoing && !PagerActivity.instance().skipGreetingsFromButtons) {
            musicNoAction = false;
            partOfDayForGreetings = true;
            playNavigationForGreetings = true;
            mediaPlayer = MediaPlayer.create(PagerActivity.instance(), getResources().getIdentifier(
                    "navigation_assistance_" + PagerActivity.instance().app.languageCodeForMp3, "raw",
                    getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            questionNoAction = true;
        }

    }

    /**
     * The first expiry repeats the navigation question. The second plays music if it was selected,
     * otherwise ends greetings through doNothingForGreetings, provided no process is running; if
     * one is running, only the pending callbacks are cancelled.
     */
    Runnable understandNoHelp = new Runnable() {
        @Override
        public void run() {
            if (askNavigationOnce) {
                askNavigationOnce = false;
                questionAboutNavigation();
            } else {
                if (!PagerActivity.instance().isProcessGoing) {
                    if (musicSelected) {
                        PagerActivity.instance().playMusicDriverAssistance();
                    } else {
                        QuanofenFragment.instance().musicSrv.playNavigationForGreetings = false;
                        doNothingForGreetings();
                    }
                } else stopCallback();
            }
        }
    };

    /**
     * Ends the greeting dialogue: greetings are marked skipped, question callbacks cancelled and
     * buttons enabled, then the "no assistance" prompt plays. When it ends, a stored severe
     * weather alert is shown first and returns early; otherwise unread notifications lock the
     * fragment before the prompt player is released.
     */
    public void doNothingForGreetings() {
        if (!PagerActivity.instance().isProcessGoing && !PagerActivity.instance().skipGreetingsFromButtons) {
            greetingsSkip = true;
            stopCallback();
            playMusicTypeForGreetings = false;
            enableButtonsDriverAssistance();
            mediaPlayer = MediaPlayer.create(PagerActivity.instance(), getResources().getIdentifier(
                    "dont_need_assitance_driver_assistance_" + PagerActivity.instance()
                            .app.languageCodeForMp3, "raw", getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(mp -> {
                PagerActivity.instance().greetingsOffWaitAction = true;
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.GONE);

                try {
                    if (User.getInstance().getUserSettings().isSevereWeather() &&
                            PagerActivity.instance().fileToListenWeather.length() > 5) {
                        PagerActivity.instance().showSevereWeather();
                        return;
                    }
                    if (!NotificationManager.getInstance().isAllNotificationsRead()) {
                        QuanofenFragment.instance().setLock(true);
                        PagerActivity.instance().updateNotificationTabs();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            });
        }
    }

    /**
     * Makes the four assistance buttons clickable and enabled, for use once the greeting questions
     * are over.
     */
    public void enableButtonsDriverAssistance() {

        PagerActivity.instance().imgNav.setClickable(true);
        PagerActivity.instance().imgNav.setEnabled(true);
        PagerActivity.instance().imgMusic.setClickable(true);
        PagerActivity.instance().imgMusic.setEnabled(true);
        PagerActivity.instance().imgMessage.setClickable(true);
        PagerActivity.instance().imgMessage.setEnabled(true);
        PagerActivity.instance().imgCall.setClickable(true);
        PagerActivity.instance().imgCall.setEnabled(true);

    }

    /**
     * Ends the greeting dialogue early: all greeting flags are cleared, the assistance view is
     * marked shown, greetings are marked finished and pending question callbacks are cancelled.
     */
    public void breakDrierAssistance() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        playNavigationForGreetings = false;
        playMusicForGreetings = false;
        playMusicTypeForGreetings = false;
        QuanofenFragment.instance().driverAssistanceShow = true;
        PagerActivity.instance().isGreetings = true;
        stopCallback();

    }

    /**
     * Cancels the music and navigation follow-ups and hides the speaker icon; dismissRunnable is
     * not cancelled here.
     */
    public void stopCallback() {
        questionNoAction = false;
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.GONE);
        }
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
        }
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(understandNoHelp);
        }
    }

    /**
     * Called when an explore song or a navigation prompt finishes playing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Also reached after onError returns false and when playSong fails to load, so these
        // branches must tolerate a player that never played.
        if (!playMusicForGreetings) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        }
        if (questionNoAction) {
            // Both branches post understandNoHelp 10 s later; the second also clears
            // questionNoAction, so later completions do not post it again.
            if (askNavigationOnce) {
                if (checkDismissHandler != null) {
                    checkDismissHandler.removeCallbacks(understandNoHelp);
                    checkDismissHandler.postDelayed(understandNoHelp, 10000);
                }
            } else {
                questionNoAction = false;
                if (checkDismissHandler != null) {
                    checkDismissHandler.removeCallbacks(understandNoHelp);
                    checkDismissHandler.postDelayed(understandNoHelp, 10000);
                }
            }
        }
        // After greetings, a finished track moves playback on: news hands back TTS_FINISH, a
        // pending previous request hands back PREVIOUS, the radio page resumes the stream unless a
        // process runs, and other pages start the next song through playFromProvider.
        if (PagerActivity.instance().isGreetings) {
            if (QuanofenFragment.instance().getPlayerMode() == Constants.PLAYER_MODE.NEWS) {
                QuanofenFragment.instance().getPlayerMode(Constants.NEXT.TTS_FINISH);
            } else {
                if (QuanofenFragment.instance().isPrevious()) {
                    QuanofenFragment.instance().getPlayerMode(Constants.NEXT.PREVIOUS);
                } else {
                    if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
                        if (radioExoPLayer != null && !PagerActivity.instance().isProcessGoing) {
                            radioExoPLayer.setPlayWhenReady(true);
                        }
                    } else {
                        // The next song loads only when the user wants playback, the status is
                        // still PLAYING, and no message or voice process is running.
                        if (PagerActivity.instance().playOrPause
                                && QuanofenFragment.instance().getPlayer_status() == Constants.PLAYER_STATUS.PLAYING
                                && !msgPlayed && !PagerActivity.instance().isProcessGoing) {
                            playFromProvider();
                        }
                    }
                }
            }
        }
    }


}
