package com.quanofen.Activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Componenets.DriveModeDialog;
import com.quanofen.Componenets.SongScrubber;
import com.quanofen.Folders.SongLoader;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Fragments.SateliteFragment;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.BluetoothHelper.BluetoothLeService;
import com.quanofen.Helpers.BluetoothHelper.SliderListener;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.MyApp;
import com.quanofen.Helpers.NavigationHelper;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.NotificationManager;
import com.quanofen.Helpers.STTHelper;
import com.quanofen.Helpers.eventBusClasses.CallRadioEvent;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.Genre;
import com.quanofen.Models.MainInfoWeather;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.Song;
import com.quanofen.Models.User;
import com.quanofen.Models.UserSettings;
import com.quanofen.Models.WhatsappNotification;
import com.quanofen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the pager of the player, voice, radio and onboarding pages, the
 * driver-assistance screen shown during the greeting and while paused, and the wheel's buttons.
 */
public class PagerActivity extends AppCompatActivity implements LocationListener, SliderListener {

    /**
     * local once the device's songs are played (playlistFragment, loadLocalSong); quanofen
     * otherwise.
     */
    public enum ThirdPtyProvider {
        quanofen, local
    }

    /**
     * Matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    // About 20 km/h in m/s. Above it the driver is asked once a run about drive mode.
    private static final float DRIVE_SPEED = 5.5f;

    /**
     * Set in onCreate. onDestroy clears it only while it still points at that same activity.
     */
    private static PagerActivity instance;
    public static DriveModeDialog driveModeDialog;
    /**
     * Null until the drive-mode question is asked. Being static, it then stops the question from
     * repeating for the life of the process.
     */
    public static Constants.BLE_MODE lastMode;
    public static boolean isAppRun = false;

    public ViewPager pager;
    public ImageView imgSpeaker, imgNav, imgMusic, imgMessage, imgCall, imgVoiceCommands, imgMessageIconOnboarding,
            imgMusicIconOnboarding, imgNavigationIconOnboarding, imgTutorialIconOnboarding;
    public RelativeLayout rlSongInfo, rlDriverAssistanceScreen, rlGreetings, rlCompleteOnboarding;
    public LinearLayout linerLayoutTopButtons;
    public View btnPlayer, btnPlaylists, btnSatellite, progressBarTutorial;
    public TextView tvSkipTutorial;
    private TextView tvSongInfoArtist, tvSongInfoSong;
    private SongScrubber songInfoScrubber;

    public MyApp app;
    public Animation animation;
    public ArrayList<Song> playlistSongs = new ArrayList<>();
    /**
     * Filled genre by genre. playlistSongs gets a fresh copy after each genre, so it is never the
     * list being added to.
     */
    public ArrayList<Song> playlistSongsTemp = new ArrayList<>();
    public ThirdPtyProvider thirdPtyProvider = ThirdPtyProvider.quanofen;
    public NavigationHelper navigationHelper = new NavigationHelper();
    public BluetoothLeService mBluetoothLeService = new BluetoothLeService();
    /**
     * Holds a severe-weather description until showSevereWeather speaks it; empty otherwise.
     */
    public String countryCode, fileToListenWeather = "";
    public int distracted, countSongs;
    public boolean isProcessGoing, isTutorial, isSkipTutorial, isGreetings, playOrPause, playMusicFromGenre,
            greetingsLock, onboardingLock, greetingsOffWaitAction, skipGreetingsFromButtons, skipLocationDialog,
            accessibilitySet, isAddingToBlockList, countToClose;
    /**
     * Set while the user is in the accessibility settings. onPostResume turns it into the
     * notification-access question.
     */
    private boolean askingAccessibility;
    private SharedPreferences sp;

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The greeting runs on the driver-assistance screen; setMusicSrv starts it.
            QuanofenFragment.instance().showGreetings();
            QuanofenFragment.instance().setMusicSrv(((MusicService.MusicBinder) service).getService(), PagerActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static PagerActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments read these while they are made, so they are set before the pager.
        instance = this;
        app = (MyApp) getApplication();
        sp = getSharedPreferences(Constants.SP_KEY, MODE_PRIVATE);
        isTutorial = sp.getBoolean(Constants.SP_IS_TUTORIAL, false);
        isSkipTutorial = sp.getBoolean(Constants.SP_IS_TUTORIAL_SKIP, false);
        countryCode = BMHelper.getCountry(this);
        // The speaker pulses while a prompt plays.
        animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        // 500 ms fading out and 500 ms back, so one full pulse takes a second.
        animation.setRepeatMode(Animation.REVERSE);

        setContentView(R.layout.activity_pager);
        pager = findViewById(R.id.pager);
        linerLayoutTopButtons = findViewById(R.id.linerLayoutTopButtons);
        btnPlayer = findViewById(R.id.btnPlayer);
        btnPlaylists = findViewById(R.id.btnPlaylists);
        btnSatellite = findViewById(R.id.btnSatellite);
        progressBarTutorial = findViewById(R.id.progressBarTutorial);
        imgVoiceCommands = findViewById(R.id.imgVoiceCommands);
        imgMessageIconOnboarding = findViewById(R.id.imgMessageIconOnboarding);
        imgMusicIconOnboarding = findViewById(R.id.imgMusicIconOnboarding);
        imgNavigationIconOnboarding = findViewById(R.id.imgNavigationIconOnboarding);
        imgTutorialIconOnboarding = findViewById(R.id.imgTutorialIconOnboarding);
        rlDriverAssistanceScreen = findViewById(R.id.rlDriverAssistanceScreen);
        imgNav = findViewById(R.id.imgNav);
        imgMusic = findViewById(R.id.imgMusic);
        imgMessage = findViewById(R.id.imgMessage);
        imgCall = findViewById(R.id.imgCall);
        rlSongInfo = findViewById(R.id.rlSongInfo);
        tvSongInfoArtist = findViewById(R.id.tvSongInfoArtist);
        tvSongInfoSong = findViewById(R.id.tvSongInfoSong);
        songInfoScrubber = findViewById(R.id.songInfoScrubber);
        rlGreetings = findViewById(R.id.rlGreetings);
        imgSpeaker = findViewById(R.id.imgSpeaker);
        tvSkipTutorial = findViewById(R.id.tvSkipTutorial);
        rlCompleteOnboarding = findViewById(R.id.rlCompleteOnboarding);
        driveModeDialog = findViewById(R.id.driveModeDialog);

        btnPlayer.setOnClickListener(v -> pager.setCurrentItem(FragmentPagerAdapter.PLAYER_FRAG_ID));
        btnPlaylists.setOnClickListener(v -> pager.setCurrentItem(FragmentPagerAdapter.PLAYLISTS_FRAG_ID));
        btnSatellite.setOnClickListener(v -> pager.setCurrentItem(FragmentPagerAdapter.SATELLITE_FRAG_ID));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        imgNav.setOnClickListener(this::onDriverAssistanceClick);
        imgMusic.setOnClickListener(this::onDriverAssistanceClick);
        imgMessage.setOnClickListener(this::onDriverAssistanceClick);
        imgCall.setOnClickListener(this::onDriverAssistanceClick);
        tvSkipTutorial.setOnClickListener(v -> OnboardingFragment.instance().readyToDrive());

        // Bound before the pages are made, so the service reaches QuanofenFragment before the radio page's
        // station list (read on a thread) asks it to stop.
        bindService(new Intent(this, MusicService.class), musicConnection, BIND_AUTO_CREATE);
        // Three pages stay alive on each side, so all four pages keep their state while off
        // screen.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new FragmentPagerAdapter(this, getSupportFragmentManager()));
        // With the tutorial both done and skipped, its views are hidden and the pager keeps its
        // page. Otherwise it opens on the home page.
        if (isTutorial && isSkipTutorial) {
            tvSkipTutorial.setVisibility(View.GONE);
            progressBarTutorial.setVisibility(View.GONE);
        } else {
            pager.setCurrentItem(FragmentPagerAdapter.HOME_FRAGMENT);
        }
        // The genre choice (player page, onboarding) needs the genre list.
        fillSongsByGenre();
    }

    @Override
    protected void onDestroy() {
        unbindService(musicConnection);
        // If an older activity is destroyed after a newer one was created, the newer instance
        // stays in place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    private void onDriverAssistanceClick(View v) {
        // Taps are ignored while a voice flow runs.
        if (isProcessGoing)
            return;
        skipGreetingsFromButtons = true;
        // Music starts no voice flow, so isProcessGoing stays unset.
        if (v == imgMusic) {
            playMusicDriverAssistance();
            return;
        }
        startUseSystem();
        // Set before the flow starts, so a second tap during it is ignored.
        isProcessGoing = true;
        if (v == imgMessage) {
            QuanofenFragment.instance().sendMessageBtnState = true;
            QuanofenFragment.instance().askAboutKindOfMessage();
        } else {
            QuanofenFragment.instance().recognizeVoice(v == imgNav ? Constants.BLE_MODE.QUESTION_FOR_NAVIGATION
                    : Constants.BLE_MODE.QUESTION_FOR_DIAL);
        }
    }

    //region wheel: right click plays music, left click gives a voice command, swipe left reads
    // messages, swipe right chooses a music category (the tutorial teaches these four).
    @Override
    public void onClickButtonRight(ButtonClickType type) {
        // While the greeting or the onboarding is speaking, the wheel does nothing.
        if (greetingsLock || onboardingLock)
            return;
        // Until the tutorial is both done and skipped, a press first answers an onboarding
        // question, and otherwise the current tutorial step.
        if (!(isTutorial && isSkipTutorial)) {
            if (!onboardingAnswer(true))
                tutorialAnswer(OnboardingFragment.instance().music && type == ButtonClickType.SIGNLE);
            return;
        }
        MusicService musicSrv = QuanofenFragment.instance().musicSrv;
        // The branches run in order of priority: the drive-mode question, an open voice flow, the
        // greeting's player choice, a running dictation, then playback.
        if (app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ANSWER) {
            QuanofenFragment.instance().acceptDriveMode();
        } else if (isProcessGoing && answerVoice(true)) {
            // a voice flow took the press
        } else if (!isGreetings && musicSrv != null && musicSrv.playMusicTypeForGreetings) {
            // "right click for radio, left click for music"
            choosePlayer(FragmentPagerAdapter.SATELLITE_FRAG_ID);
        } else if (STTHelper.getInstance().voiceCommandIsRunning) {
            // "right tap to cancel"
            STTHelper.getInstance().taskHabBeenCanceled();
        } else if (!isProcessGoing) {
            // A single tap toggles play. Any other press type skips forward.
            if (type == ButtonClickType.SIGNLE)
                QuanofenFragment.instance().playOrPause();
            else
                skip(true);
        }
    }

    @Override
    public void onClickButtonLeft(ButtonClickType type) {
        if (greetingsLock || onboardingLock)
            return;
        if (!(isTutorial && isSkipTutorial)) {
            if (!onboardingAnswer(false))
                tutorialAnswer(OnboardingFragment.instance().voiceCommand && type == ButtonClickType.SIGNLE);
            return;
        }
        MusicService musicSrv = QuanofenFragment.instance().musicSrv;
        if (app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ANSWER) {
            QuanofenFragment.instance().declineDriveMode();
        } else if (isProcessGoing && answerVoice(false)) {
            // a voice flow took the press
        } else if (!isGreetings && musicSrv != null && musicSrv.playMusicTypeForGreetings) {
            choosePlayer(FragmentPagerAdapter.PLAYER_FRAG_ID);
        } else if (!isProcessGoing) {
            // A single tap asks whether to navigate or dial. Any other press type skips back.
            if (type == ButtonClickType.SIGNLE) {
                startUseSystem();
                QuanofenFragment.instance().askAboutNavigationOrDial();
            } else {
                skip(false);
            }
        }
    }

    @Override
    public void onSliderChange(SwipeValue value) {
        if (greetingsLock || onboardingLock)
            return;
        if (!(isTutorial && isSkipTutorial)) {
            tutorialAnswer(value == SwipeValue.SLIDE_LEFT ? OnboardingFragment.instance().message
                    : OnboardingFragment.instance().tutorialSwipe);
            return;
        }
        // During a voice flow, a slide in either direction reads the next candidate.
        if (isProcessGoing) {
            nextCandidate();
            return;
        }
        if (value == SwipeValue.SLIDE_LEFT) {
            updateNotificationTabs();
        } else if (pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
            SateliteFragment.instance().clickForward();
        } else {
            // With the music paused the driver-assistance screen lies over the player page's genre grid.
            rlDriverAssistanceScreen.setVisibility(View.GONE);
            QuanofenFragment.instance().genreChoiceView.show();
        }
    }

    // The voice flows wait for the wheel: "what do you want to do" is answered right to navigate, left to
    // dial; "what message do you want to send" right for WhatsApp, left for SMS. Otherwise a right tap
    // cancels ("right tap to cancel"), and a left tap ends a WhatsApp voice note, takes the contact or
    // address heard from a list, or after "I did not get it" listens again.
    private boolean answerVoice(boolean right) {
        STTHelper stt = STTHelper.getInstance();
        QuanofenFragment player = QuanofenFragment.instance();
        // Returns true when the press was used. False lets the caller's next branch take it.
        switch (app.getBle_mode()) {
            case QUESTION_FOR_DIAL_OR_NAVIGATION:
                player.musicSrv.stopHandlerForMessage();
                player.recognizeVoice(right ? Constants.BLE_MODE.QUESTION_FOR_NAVIGATION : Constants.BLE_MODE.QUESTION_FOR_DIAL);
                return true;
            case NEW_MESSAGE_QUESTION:
                player.musicSrv.stopHandlerForMessage();
                if (right)
                    player.sendNewWhatsappMessage();
                else
                    player.sendNewSMS();
                return true;
            case NEW_MESSAGE_WATS_UP_AUDIO:
                stt.stopRecordingAudioMessage();
                return true;
            case QUESTION_FOR_DIAL:
            case QUESTION_FOR_NAVIGATION:
            case NEW_MESSAGE_WATS_UP:
            case NEW_MESSAGE_SMS:
            case VALIDATE_QUESTION_FOR_DIAL:
            case WAITING_FOR_ADDRESS_ANSWER:
            case VALIDATE_MESSAGE_NUMBER:
            case VALIDATE_FOR_WATS_UP_OUTGOING:
            case VALIDATE_FOR_WATS_UP_INCOMING:
            case VALIDATE_FOR_SMS_OUTGOING:
            case VALIDATE_FOR_SMS_INCOMING:
                if (right) {
                    stt.taskHabBeenCanceled();
                } else if (stt.multiple && stt.voiceResultHelper != null && stt.voiceResultHelper.isShowing()) {
                    stt.voiceResultHelper.dismissRunnable();
                    stt.voiceResultHelper.dismiss();
                    // The contact or address heard is taken as a tap on its row takes it.
                    if (app.getBle_mode() == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL
                            || app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER
                            || app.getBle_mode() == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER)
                        stt.voiceResultHelper.select(stt.whatAddress - 1);
                }
                return true;
            case DIDNT_GET_IT:
                if (right) {
                    stt.taskHabBeenCanceled();
                } else {
                    stt.dismissRunnableOutside();
                    stt.startListeningOutside();
                }
                return true;
            case SMS_MESSAGE_SEND:
            case WATS_UP_MESSAGE_SEND:
            case EMAIL_UP_MESSAGE_SEND:
                // Message prompts go to answerMessage, which may still decline the press.
                return answerMessage(right);
            default:
                return false;
        }
    }

    // An incoming message asks "do you want to listen to it?", then (not for e-mail) "do you want to reply?":
    // right is yes (read it aloud, then reply), left is no. Once the reply is dictated the taps are the dictation's.
    private boolean answerMessage(boolean right) {
        MusicService musicSrv = QuanofenFragment.instance().musicSrv;
        WhatsappNotification message = musicSrv.notification;
        // With no message playing, or with a dictation running, the press is not used here.
        if (message == null || !message.isPlay() || STTHelper.getInstance().voiceCommandIsRunning)
            return false;
        musicSrv.stopHandlerForMessage();
        // Left declines. Right reads the message aloud until the reply question is asked, then
        // starts the reply: SMS when getSMS() is 0, WhatsApp otherwise.
        if (!right)
            musicSrv.dismissProcess();
        else if (!message.isQuestionAsk())
            musicSrv.synthesize(message.getContent(), musicSrv.isHebrew(message.getContent()));
        else if (message.getSMS() == 0)
            QuanofenFragment.instance().replySMSMessage();
        else
            QuanofenFragment.instance().replyWatsUpMessage();
        return true;
    }

    // A slide reads the next contact or address of a list ("to next contact") once the one before is spoken.
    private void nextCandidate() {
        STTHelper stt = STTHelper.getInstance();
        boolean addresses = app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER;
        // Nothing is read when there is a single candidate, while reading is blocked, or past the
        // end of the list.
        if (!stt.multiple || stt.blockMultiple || stt.whatAddress >= (addresses ? stt.addresses.size() : stt.contacts.size()))
            return;
        // The candidate at whatAddress is spoken, and whatAddress then points at the next one.
        if (addresses)
            stt.askForNavigateMultiple(stt.addresses.get(stt.whatAddress++).getAddress());
        else if (app.getBle_mode() == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL)
            stt.askForValidatingDialNumberMultiple(stt.contacts.get(stt.whatAddress++).getName());
        else if (app.getBle_mode() == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER)
            stt.askForValidatingNumberForMessageMultiple(stt.contacts.get(stt.whatAddress++).getName());
    }

    // Before the button tutorial the wheel answers the onboarding's questions: right takes the upper
    // answer on the screen, left the lower one.
    private boolean onboardingAnswer(boolean right) {
        OnboardingFragment onboarding = OnboardingFragment.instance();
        // Any other stack value is not an onboarding question, so the tutorial takes the press.
        switch (onboarding.currentStack) {
            case 15: // welcome
                onboarding.questionForSelectingLanguage();
                return true;
            case 1: // hear incoming messages, or block them
                if (!right) {
                    onboarding.openMusicGenres();
                } else if (accessibilitySet) {
                    onboarding.openNotifications();
                } else {
                    // WhatsApp replies are sent through the accessibility service: it is asked for
                    // first, the notification access when the user comes back (onPostResume).
                    askingAccessibility = true;
                    onboarding.askAboutServicePermission();
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
                return true;
            case 2: // define your own music, or let Quanofen do it
                if (right) {
                    onboarding.genreChoiceView.show();
                    onboarding.selectGengresVoiceCommand();
                } else {
                    onboarding.putGenres();
                    EventBus.getDefault().post(new CallRadioEvent());
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (askingAccessibility) {
            // Cleared first, so only the return from the accessibility settings asks for
            // notification access.
            askingAccessibility = false;
            OnboardingFragment.instance().openNotifications();
        }
    }

    // During the button tutorial the gesture of the current step is praised, any other is retried.
    private void tutorialAnswer(boolean correct) {
        OnboardingFragment onboarding = OnboardingFragment.instance();
        if (correct)
            onboarding.sayGreat();
        else if (onboarding.music || onboarding.voiceCommand || onboarding.message || onboarding.tutorialSwipe)
            onboarding.sayTryAgain();
    }

    // A double or long press moves to the next or previous song, or station on the radio page.
    private void skip(boolean forward) {
        if (pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
            if (forward)
                SateliteFragment.instance().clickForward();
            else
                SateliteFragment.instance().clickBackward();
        } else if (forward) {
            QuanofenFragment.instance().next();
        } else {
            QuanofenFragment.instance().previous();
        }
    }

    // The greeting's answer is kept, so later greetings play the chosen page at once.
    private void choosePlayer(int page) {
        // The flag marks that a choice was made. The page is what playMusicDriverAssistance opens
        // later.
        sp.edit().putBoolean(Constants.SP_LAST_PLAYER_CHOISE, true)
                .putInt(Constants.SP_LAST_PLAYER_CHOISE_RESULT, page).apply();
        playMusicDriverAssistance();
    }
    //endregion

    public void playMusicDriverAssistance() {
        startUseSystem();
        // Without a stored choice, the player page opens.
        pager.setCurrentItem(sp.getInt(Constants.SP_LAST_PLAYER_CHOISE_RESULT, FragmentPagerAdapter.PLAYER_FRAG_ID));
        QuanofenFragment.instance().playOrPause();
    }

    /**
     * The user starts a task: the greeting ends and the top buttons come back.
     */
    public void startUseSystem() {
        // The driver-assistance screen is broken off only outside the greeting.
        if (!isGreetings)
            QuanofenFragment.instance().musicSrv.breakDrierAssistance();
        QuanofenFragment.instance().showGreetings();
    }

    public void showGreetings() {
        QuanofenFragment.instance().showGreetings();
    }

    public void openPlayer() {
        pager.setCurrentItem(FragmentPagerAdapter.PLAYER_FRAG_ID);
    }

    /**
     * Offline with enough songs on the device: the device's songs are played.
     */
    public void playlistFragment() {
        thirdPtyProvider = ThirdPtyProvider.local;
        pager.setCurrentItem(FragmentPagerAdapter.PLAYLISTS_FRAG_ID);
    }

    /**
     * Announces the first unread message, unless a process is running.
     */
    public void updateNotificationTabs() {
        // Posted to the UI thread, so this may be called from any thread.
        runOnUiThread(() -> {
            MusicService musicSrv = QuanofenFragment.instance().musicSrv;
            if (!isProcessGoing && musicSrv != null && !NotificationManager.getInstance().isAllNotificationsRead())
                musicSrv.playMsgNotification();
        });
    }

    /**
     * Loads the songs of the user's genres into playlistSongs, the genre list first if needed. With
     * playMusicFromGenre set, a random song plays as soon as there is one.
     */
    public void fillSongsByGenre() {
        // Without genres, the list is fetched first and this method runs again on success. A
        // failed or unreadable answer loads no songs.
        if (Genre.getInstance().getGenreList().isEmpty()) {
            NetworkManager.getInstance().get("genres", this, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String response) {
                    try {
                        Genre.getInstance().setGenreList(ModelHelper.initGenres(new JSONArray(response)));
                        fillSongsByGenre();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String response) {
                }
            });
            return;
        }
        ModelHelper.updateGenreList(Genre.getInstance().getAllGenreList());
        // Started afresh on each call, so songs from an earlier genre choice are not kept.
        playlistSongsTemp = new ArrayList<>();
        for (Genre genre : Genre.getUserGenres()) {
            NetworkManager.getInstance().getSongByGenre(genre.getUrl(), this, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String response) {
                    try {
                        playlistSongsTemp.addAll(BMHelper.parseSongToList(new JSONArray(response), PagerActivity.this));
                        // Genre answers arrive in any order, and each one enlarges the copy.
                        playlistSongs = new ArrayList<>(playlistSongsTemp);
                        if (playMusicFromGenre && playlistSongs.size() > 0) {
                            // Cleared before playing, so only the first answer that has songs
                            // starts one.
                            playMusicFromGenre = false;
                            // nextInt(size) gives an index from 0 to size - 1; size is above zero
                            // here.
                            QuanofenFragment.instance().musicSrv.playSong(playlistSongs.get(new Random().nextInt(playlistSongs.size())));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String response) {
                }
            });
        }
    }

    /**
     * Reloads the songs of the last chosen folder for local playback; a folder with songs makes the
     * device's music the provider.
     */
    public void loadLocalSong() {
        JSONArray songs = new JSONArray();
        // listFiles gives null for a missing folder or a path that is not a folder; songsArr then
        // becomes empty.
        File[] files = new File(new SharedPreferencesHelper(this).getLastFolder()).listFiles();
        if (files != null) {
            for (File file : files) {
                JSONObject song = SongLoader.getSongFromPathJson(file.getAbsolutePath(), this);
                // Files that yield no song are left out.
                if (song != null)
                    songs.put(song);
            }
        }
        QuanofenFragment.instance().songsArr = songs;
        // With no songs, the provider stays as it was.
        if (songs.length() > 0)
            thirdPtyProvider = ThirdPtyProvider.local;
    }

    //region song-info panel, fed like the drive-mode overlay
    public void setupSongInfo(String artist, String song, boolean hideScrubber) {
        songInfoScrubber.setVisibility(hideScrubber ? View.GONE : View.VISIBLE);
        tvSongInfoArtist.setText(artist);
        tvSongInfoSong.setText(song);
    }

    public void setupScrubber(String left, String right, int pos) {
        songInfoScrubber.setLeftTime(left);
        songInfoScrubber.setRightTime(right);
        songInfoScrubber.setScubberPosition(pos);
    }

    public void setupScrubberMax(int max) {
        songInfoScrubber.setScrubberMax(max);
    }
    //endregion

    public void stopRadioStationNamePlay() {
        try {
            // A missing link on the way to the audio player is only logged. The flag below is
            // cleared either way.
            SateliteFragment.instance().speechSession.getAudioPlayer().stop();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        SateliteFragment.instance().playNameStation = false;
    }

    public void showSevereWeather() {
        QuanofenFragment.instance().musicSrv.synthesize(fileToListenWeather, app.languageForSTT);
        // Cleared so the warning is spoken once.
        fileToListenWeather = "";
    }

    public void playBlackListAfter() {
        QuanofenFragment.instance().musicSrv.dismissProcess();
    }

    //region location, weather and the greeting's permission questions
    /**
     * Asks for the location permission; with it, location updates start (the weather comes with
     * the first fix). Without a location provider the greeting goes on without location.
     */
    public void checkLocationForWeather() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back in onRequestPermissionsResult, which calls this method again
            // on grant.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either an enabled GPS provider or an enabled network provider counts as having location.
        if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // Updates arrive no more often than LOCATION_MIN_TIME and LOCATION_MIN_DISTANCE allow.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.LOCATION_MIN_TIME,
                    Constants.LOCATION_MIN_DISTANCE, this);
        } else {
            // No provider: the greeting goes on without location.
            skipLocationDialog = true;
        }
        resumeGreetings();
    }

    public void checkForNotification() {
        QuanofenFragment.instance().musicSrv.askAboutNotificationPermission();
        // The return lands in onActivityResult, which resumes the greeting.
        startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), Constants.REQUEST_CODE_NOTIFICATIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_LOCATION) {
            // An empty result, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationForWeather();
            } else {
                skipLocationDialog = true;
                resumeGreetings();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_NOTIFICATIONS)
            resumeGreetings();
    }

    // A greeting that stopped at a permission question goes on to its welcome question.
    private void resumeGreetings() {
        MusicService musicSrv = QuanofenFragment.instance().musicSrv;
        // The button tutorial just ended (ready to drive): it ends with a location, or without one to be had.
        if (musicSrv != null && isSkipTutorial && rlCompleteOnboarding.getVisibility() == View.VISIBLE)
            musicSrv.startGreetingsAfterOnBoarding();
        else if (musicSrv != null && isTutorial && isSkipTutorial && !isGreetings && !isProcessGoing)
            musicSrv.questionAboutMusic();
    }

    @Override
    public void onLocationChanged(Location location) {
        app.setCurrentLocation(location);
        // Read before the update, so a crossing of the limit can be detected.
        float speedBefore = app.getSpeed();
        app.setSpeed(location.getSpeed());
        app.setHeading(location.getBearing());
        // Fetched only on the first fix, while weatherOrNot is still false.
        if (!app.weatherOrNot) {
            app.weatherOrNot = true;
            getWeather(location);
        }
        MusicService musicSrv = QuanofenFragment.instance().musicSrv;
        // Asked only in PLAYER mode with nothing else running, and only once, since lastMode then
        // stays set.
        if (lastMode == null && location.getSpeed() > DRIVE_SPEED && musicSrv != null && !isProcessGoing
                && app.getBle_mode() == Constants.BLE_MODE.PLAYER) {
            lastMode = app.getBle_mode();
            musicSrv.askForDriveMode();
        }
        // The speed-limit alert speaks once each time the speed passes the user's limit (mph where the
        // settings show mph, else km/h; the location's speed is in m/s). MusicService clears SPEEDING when it ends.
        UserSettings settings = User.getInstance().getUserSettings();
        if (settings != null && settings.isSpeedLimitAlert() && musicSrv != null && !isProcessGoing) {
            // The limit is converted to m/s: 50 km/h is 50 / 3.6 ≈ 13.9 m/s, and 30 mph is 30 /
            // 2.237 ≈ 13.4 m/s. The country codes lr, mm and us use mph.
            float limit = settings.getSpeedLimit() / (Arrays.asList("lr", "mm", "us").contains(countryCode.toLowerCase()) ? 2.237f : 3.6f);
            // Only an upward crossing speaks. The speed must drop to the limit or below before the
            // alert can speak again.
            if (speedBefore <= limit && location.getSpeed() > limit) {
                app.setLast_ble_mode(Constants.BLE_MODE.SPEEDING);
                musicSrv.synthesize(getString(R.string.speed_limit_alert), app.languageForSTT);
            }
        }
    }

    private void getWeather(Location location) {
        // A system property can replace the base URL. units=metric gives degrees Celsius.
        String url = System.getProperty("quanofen.weather.url", "https://api.openweathermap.org/data/2.5/")
                + "weather?units=metric&lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude() + "&appid=" + Constants.WEATHER_API_OPENWEATHER;
        NetworkManager.getInstance().getWeather(url, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(String response) {
                try {
                    JSONObject weather = new JSONObject(response);
                    MainInfoWeather main = new Gson().fromJson(weather.getJSONObject("main").toString(), MainInfoWeather.class);
                    // Thunderstorm (2xx) and snow (6xx) are severe: the greeting then tells of them.
                    JSONObject now = weather.getJSONArray("weather").getJSONObject(0);
                    int id = now.getInt("id");
                    // Clear sky (800) shows the sun, clouds (80x) and mist (7xx) a cloud, snow (6xx) snow, the rest rain.
                    int icon = id == 800 ? R.drawable.weather_sun : id >= 700 ? R.drawable.weather_cloud
                            : id >= 600 ? R.drawable.weather_snow : R.drawable.weather_rain;
                    // Rounded to whole degrees, so 21.5 becomes "22°".
                    String degrees = Math.round(main.getTemp()) + "°";
                    driveModeDialog.textViewDegrees.setText(degrees);
                    driveModeDialog.imgWeather.setImageResource(icon);
                    OnboardingFragment onboarding = OnboardingFragment.instance();
                    // The onboarding page, or its weather views, may not exist yet.
                    if (onboarding != null && onboarding.tvTemperature != null) {
                        onboarding.tvTemperature.setText(degrees);
                        onboarding.imgWeather.setImageResource(icon);
                    }
                    // The description is kept for showSevereWeather, which speaks it and then
                    // empties it.
                    if (id < 300 || (id >= 600 && id < 700))
                        fileToListenWeather = now.getString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String response) {
            }
        });
    }
    //endregion
}
