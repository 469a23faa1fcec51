/*
 * Runs a spoken, step-by-step onboarding and tutorial by playing localized audio clips from raw
 * resources, looping matching videos and updating prompts, hint images and progress icons in the
 * host PagerActivity. Most clips register this fragment as their completion listener, so
 * onCompletion acts as a state machine: phase flags such as music, voiceCommand, message and
 * tutorialSwipe, together with sayGreat and the integer currentStack, choose the next clip.
 * sayGreat() and sayTryAgain() set those flags and play feedback, and the following completion
 * advances or holds the flow. Shared state is the single mediaPlayer field, which each step
 * releases or replaces, plus the host's onboardingLock flag. Choices are saved to
 * SharedPreferences and to the server through NetworkManager. onCreateView registers with EventBus
 * and starts playback; onDestroy unregisters and frees the player.
 */
package com.quanofen.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Componenets.GenreChoiceView;
import com.quanofen.Componenets.NavigationView;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.DeviceUtil;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.STTEngineDialog;
import com.quanofen.Helpers.eventBusClasses.CallNotificationEvent;
import com.quanofen.Helpers.eventBusClasses.CallRadioEvent;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.User;
import com.quanofen.R;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCompletionListener so that one handler, this fragment, can decide the next step
 * whenever a clip that registered it finishes.
 */
public class OnboardingFragment extends Fragment implements MediaPlayer.OnCompletionListener {


    /**
     * Set by the constructor, so instance() returns the most recently constructed fragment, not
     * necessarily one that is attached.
     */
    private static OnboardingFragment instance;
    /**
     * The clip currently owned by the flow; each step creates a new player here, and onCompletion
     * releases it once it has stopped playing.
     */
    public MediaPlayer mediaPlayer;
    public NavigationView navigationView;
    public GenreChoiceView genreChoiceView;
    public TextView tvTemperature;
    public ImageView imgWeather;
    /**
     * Phase flags: each marks the tutorial step that a later sayGreat completion will advance
     * from.
     */
    public boolean music;
    public boolean message;
    public boolean voiceCommand;
    public boolean tutorialSwipe;
    public TextView tvTopText;
    public TextView tvBottomText;
    public RelativeLayout rlGreetings;
    /**
     * Resource id of the prompt most recently started; 0 when getIdentifier found no clip of that
     * name.
     */
    private int fileToListen;
    private ImageView imgTutorialScreen;

    /**
     * Step code switched on in onCompletion and checked in onResume: 4 leads to the music test, 0
     * to the messages question, 11 to music genres, 6 to finishOnboarding, 5 closes the activity,
     * and 8 marks a return from notification settings. Other values, such as this initial 7 or the
     * 2, 3, 9, 15 and 123 set elsewhere, match no case, so a completion at them only releases the
     * lock and the player.
     */
    public int currentStack = 7;

    /**
     * Set by sayGreat() and consumed by the phase branches of onCompletion; playSixSecondsIfGreat
     * marks that the six-second music sample has just been played.
     */
    public boolean sayGreat = false;
    public boolean satTryAgain = false;
    public boolean playSixSecondsIfGreat = false;
    public boolean playNavigationIfGreat = false;
    public boolean PlayMessageIfGreat = false;
    /**
     * Reset to 0 by stopCallback, which every step calls before playing.
     */
    public int countRepeat = 0;
    private Handler checkDismissHandler = new Handler();
    private int typeAnimation = 0;
    private boolean notificationQuestion = false;
    private boolean continueToMusic = false;
    /**
     * When either flag is true at a completion, it is cleared and onCompletion returns at once,
     * skipping both the state machine and the release step at its end.
     */
    public boolean playslists = false;
    public boolean navigation = false;
    /**
     * Preferences file "sp-key"; it is assigned only in onCreateView's main branch, and
     * readyToDrive, onResume and onCompletion write to it.
     */
    private SharedPreferences sp;
    private String TAG = "OnboardingFragment";
    private VideoView mVideoView;
    private RelativeLayout rlVideo;
    /**
     * Localized text matching the praise clip that sayGreat() chose.
     */
    private String toSpeech;

    /**
     * Shared prepared listener: on real devices it starts the host's speaker animation and shows
     * the speaker icon; onCompletion and the inline completion listeners hide it again.
     */
    MediaPlayer.OnPreparedListener preparedForPlayer = player ->
    {
        if (!DeviceUtil.isEmulator()) {
            PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
            PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
        }
    };

    public OnboardingFragment() {
        instance = this;
    }

    public static OnboardingFragment instance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);


        // The whole setup runs unless the host is both in tutorial mode and skipping it; in that
        // case no EventBus registration, view lookup or playback happens and the layout is
        // returned unwired.
        if (!((PagerActivity.instance().isTutorial) && (PagerActivity.instance().isSkipTutorial))) {
            // Registration lets onOpenRadioStation and onOpenNavigation receive their events on
            // the main thread.
            EventBus.getDefault().register(this);


            sp = PagerActivity.instance().getSharedPreferences("sp-key", Context.MODE_PRIVATE);

            genreChoiceView = (GenreChoiceView) view.findViewById(R.id.quanofenFrag_genreChoiceView);
            navigationView = (NavigationView) view.findViewById(R.id.navigation_view);

            mVideoView = view.findViewById(R.id.videoview);
            rlVideo = view.findViewById(R.id.rl_bg_video);


            tvTemperature = (TextView) view.findViewById(R.id.tv_degrees);
            imgWeather = (ImageView) view.findViewById(R.id.img_weather);

            tvTopText = view.findViewById(R.id.tv_top_text_onboarding);
            tvBottomText = view.findViewById(R.id.tv_bottom_text_onboarding);
            rlGreetings = view.findViewById(R.id.rl_greetings);


            imgTutorialScreen = view.findViewById(R.id.img_greetings);
            Picasso.with(getContext()).load(R.drawable.both_click).fit().into(imgTutorialScreen);

            // MediaPlayer.create returns null when the clip cannot be loaded, and start() then
            // throws. For example, a language code "xx" with no welcome_onboarding_xx resource
            // makes getIdentifier return 0, create return null and start() throw; the code then
            // forces "en" and retries once, and a second failure is not caught.
            try {
                startOnboarding();
            } catch (NullPointerException ex) {
                if (PagerActivity.instance() != null) {
                    PagerActivity.instance().app.languageCodeForMp3 = "en";
                    startOnboarding();
                }
            }


            // Top buttons and greetings stay hidden for the whole onboarding; finishOnboarding
            // makes them visible again.
            PagerActivity.instance().linerLayoutTopButtons.setVisibility(View.GONE);
            PagerActivity.instance().rlGreetings.setVisibility(View.GONE);

        }
        return view;
    }
    private Uri getMedia(String mediaName) {
            return Uri.parse("android.resource://" + PagerActivity.instance().getPackageName() +
                    "/raw/" + mediaName);

    }

    public void  startOnboarding()
    {
        // Tutorial mode jumps straight to the main-functionalities step; any other mode plays the
        // welcome clip.
        if ((PagerActivity.instance().isTutorial) && !(PagerActivity.instance().isSkipTutorial)) {
            startMainFunctionalities();

        } else {
                // The clip name is the prefix plus the language code, for example
                // "welcome_onboarding_he" for Hebrew.
                mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("welcome_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(this);
                // 15 matches no switch case, so this clip's completion only releases the lock and
                // the player.
                currentStack = 15;

        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + currentStack);
        // openNotifications sets 8 just before opening notification-listener settings, so the
        // resume after the user comes back continues to music genres; openMusicGenres then sets 2,
        // which keeps a later resume from repeating this.
        if (currentStack == 8) {
            /***
             * after cancel the notification from click of the user (from entering the settings)
             */
            sp.edit().putBoolean("getNewsSharedPreferences", true).apply();
            PagerActivity.instance().onboardingLock = false;
            openMusicGenres();
        }
    }


    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "onCompletionGeneral");
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);

        }
        // Clearing this flag is the only effect a try-again completion has beyond the general
        // checks.
        if (satTryAgain) {
            satTryAgain = false;
        }

        if (playslists) {
            playslists = false;
            return;
        } else if (navigation) {
            navigation = false;
            return;
        } else if (continueToMusic) {
            openNavigation();
            continueToMusic = false;
            return;

        } else {


            // The lock is released by default after a clip; only the six-second branch takes it
            // again so the user cannot act while the sample plays.
            PagerActivity.instance().onboardingLock = false;
            if (music && sayGreat) {
                PagerActivity.instance().onboardingLock = true;
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.example_six_seconds);
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(this);
                playSixSecondsIfGreat = true;
                sayGreat = false;
            } else if (music && playSixSecondsIfGreat) { //Voice Commands
                music = false;
                voiceCommand = true;
                playSixSecondsIfGreat = false;
                sayGreat = false;
                Picasso.with(getContext()).load(R.drawable.left_click).fit().into(imgTutorialScreen);
                startVideo("video_voice_commands_");
                tvTopText.setText(R.string.activate_voice_commands);
                tvBottomText.setText("");
                mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("voice_commands_test_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(this);
                fileToListen = getResources().getIdentifier("voice_commands_test_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());


            } else if (voiceCommand && sayGreat) { //Messages Commands
                voiceCommand = false;
                sayGreat = false;
                message = true;
                typeAnimation = 2;
                mediaPlayer.release();
                mediaPlayer = null;
                Picasso.with(getContext()).load(R.drawable.left_swipe).fit().into(imgTutorialScreen);
                tvTopText.setText("");
                startVideo("video_message_");
                tvBottomText.setText(R.string.actiavte_message);
                mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("messages_test_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(this);
                fileToListen = getResources().getIdentifier("messages_test_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());


            } else if (message && sayGreat) { //music selection
                tutorialSwipe = true;
                sayGreat = false;
                message = false;
                typeAnimation = 2;
                Picasso.with(getContext()).load(R.drawable.right_swipe).fit().into(imgTutorialScreen);
                tvTopText.setText("");
                startVideo("video_music_selection_");
                tvBottomText.setText(PagerActivity.instance().app.getStringByLocal(getContext(), R.string.activate_music_category));
                mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("swipe_to_right_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
                mediaPlayer.start();
                mediaPlayer.setOnPreparedListener(preparedForPlayer);
                mediaPlayer.setOnCompletionListener(this);
                fileToListen = getResources().getIdentifier("swipe_to_right_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());

            }

            //Ready to drive
            else if (tutorialSwipe && sayGreat) {
                sp.edit().putBoolean("sp-tutorial-skip", true).apply();
                readyToDrive();
            } else {


                // No phase branch matched, for example after a try-again clip, so the plain step
                // code decides; with currentStack 9 during the music test nothing happens and the
                // step waits for the next gesture.
                switch (currentStack) {
                    case 0:
                        // questionForMessages also sets currentStack to 1, and its clip uses its
                        // own completion listener, so no further step follows automatically.
                        questionForMessages();
                        stopCallback();

                        currentStack = 1;


                        break;

                    case 11:
                        openMusicGenres();

                        break;
                    // readyToDrive sets 6, so the end of the ready-to-drive clip closes the
                    // onboarding.
                    case 6:
                        finishOnboarding();
                        break;
                    // Set by startMainFunctionalities, so the end of the intro clip starts the
                    // music test, moving to step 9 with the music phase active.
                    case 4:
                        currentStack = 9;
                        music = true;
                        startVideo("video_music_");
                        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("music_test_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
                        mediaPlayer.start();
                        mediaPlayer.setOnPreparedListener(preparedForPlayer);
                        mediaPlayer.setOnCompletionListener(this);
                        fileToListen = getResources().getIdentifier("music_test_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());

                        break;
                    case 5:
                        // finishAffinity finishes the host activity together with the activities
                        // below it in the same task.
                        PagerActivity.instance().finishAffinity();
                        break;

                }

            }
        }
        // The clip that completed is freed here when a new clip has taken its place; otherwise,
        // after any branch above has run, a player that is no longer playing is released and
        // dropped, so a branch that just started a new clip keeps it.
        if (player != mediaPlayer)
            player.release();
        if ((mediaPlayer != null) && (!mediaPlayer.isPlaying())) {
            mediaPlayer.release();
            Log.d(TAG, "onCompletionGeneral + mediplayerRelease");
            mediaPlayer = null;
        }


    }

    /**
     * Restores the host's top buttons and greetings, frees the current clip, then hands over to
     * the host's player and to the greetings of QuanofenFragment's music service.
     */
    public void finishOnboarding() {
        Log.d(TAG, "onfinishOnboarding");
        PagerActivity.instance().progressBarTutorial.setVisibility(View.GONE);
        PagerActivity.instance().linerLayoutTopButtons.setVisibility(View.VISIBLE);
        PagerActivity.instance().rlGreetings.setVisibility(View.VISIBLE);
        stopCallback();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            Log.d(TAG, "onfinishOnboarding + mediplayerRelease");
            mediaPlayer = null;
        }
        PagerActivity.instance().openPlayer();
        QuanofenFragment.instance().musicSrv.startGreetingsAfterOnBoarding();
    }


    /**
     * Ends the tutorial: clears the swipe and praise flags and sets step 6 so this clip's
     * completion calls finishOnboarding. It also marks the tutorial as skipped, shows the
     * completion panel and stores the tutorial, welcome-switch and welcome-type (0) preferences.
     */
    public void readyToDrive() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mVideoView!=null)
            mVideoView=null;

        tutorialSwipe = false;

        sayGreat = false;
        currentStack = 6;

        PagerActivity.instance().isSkipTutorial = true;
        PagerActivity.instance().tvSkipTutorial.setVisibility(View.GONE);
        PagerActivity.instance().progressBarTutorial.setVisibility(View.GONE);
        PagerActivity.instance().rlCompleteOnboarding.setVisibility(View.VISIBLE);
        sp.edit().putBoolean("sp-tutorial", true).apply();
        sp.edit().putBoolean("getWelcomeSwitch", true).apply();
        sp.edit().putInt("getWelcomeType", 0).apply();
        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("ready_to_drive_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(this);

    }


    /**
     * Step 3 matches no switch case, so clips that finish while the radio screen is open do not
     * advance the flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenRadioStation(CallRadioEvent event) {
        currentStack = 3;
        openRadio();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenNavigation(CallNotificationEvent event) {
        openNavigation();
    }


    /**
     * Highlights the navigation icon and shows the navigation view; navigation = true makes this
     * clip's completion return early, leaving the view up and the lock held.
     */
    public void openNavigation() {
        PagerActivity.instance().onboardingLock = true;
        selectedProgress(3);
        navigationView.show();
        navigation = true;
        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("navigation_selecting_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        fileToListen = getResources().getIdentifier("navigation_selecting_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(this);


    }

    /**
     * Keeps the lock set while the country and radio channel screen is open; the current clip is
     * not touched.
     */
    public void openRadio() {

        stopCallback();
        PagerActivity.instance().onboardingLock = true;
        startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivity.class));

    }


    /**
     * Only Hebrew has its own videos: any other language code takes the "en" file, for example
     * "video_music_" plus "fr" resolves to video_music_en.
     */
    public void startVideo(String videoName) {
        rlVideo.setVisibility(View.VISIBLE);
        Uri video = getMedia(videoName + (PagerActivity.instance().app.languageCodeForMp3.equals("he") ? "he" : "en"));
        if (video != null)
            try {
                mVideoView.setVideoURI(video);
                // The video loops from the moment it is prepared until it is replaced.
                mVideoView.setOnPreparedListener(mp -> {
                    mp.setLooping(true);
                    mVideoView.start();

                });

                // Returning true tells VideoView the error was handled, so no error dialog is
                // shown and the failure is only logged.
                mVideoView.setOnErrorListener((mp, what, extra) -> {
                    Log.d("video", "setOnErrorListener ");
                    return true;
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * Opens the music-genre question: releases the lock, highlights the music icon and sets step
     * 2, which no switch case handles, so the next move depends on the user.
     */
    public void openMusicGenres() {


        Log.d(TAG, "openMusicGenres");
        stopCallback();
        PagerActivity.instance().onboardingLock = false;
        tvTopText.setText(R.string.define_your_own_music);
        tvBottomText.setText(R.string.let_quanofen_do_it_for_you);
        selectedProgress(2);


        currentStack = 2;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }


        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("music_enable_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        fileToListen = getResources().getIdentifier("music_enable_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(this);


    }

    /**
     * Step 123 matches no switch case, and this clip has its own completion listener, so its end
     * only hides the speaker icon and frees the clip without advancing the flow.
     */
    public void selectGengresVoiceCommand() {
        Log.d(TAG, "selectGengresVoiceCommand()");

        currentStack = 123;
        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("music_genres_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(mp -> {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            // The clip that ended is released; the field is dropped only if no newer clip took it.
            Log.d(TAG, "selectGengresVoiceCommand()+ mediaplayer release");
            mp.release();
            if (mediaPlayer == mp) {
                mediaPlayer = null;
            }
        });
    }

    /**
     * Highlights the messages icon and plays the question; because its listener is not this
     * fragment, the answer must arrive through another call such as openNotifications.
     */
    public void questionForMessages() {
        selectedProgress(1);
        stopCallback();
        currentStack = 1;
        tvTopText.setText(R.string.enable_incoming_messages);
        tvBottomText.setText(R.string.block_incoming_messages);
        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("enable_get_messaging_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        fileToListen = getResources().getIdentifier("enable_get_messaging_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(player -> {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            // The clip that ended is released; the field is dropped only if no newer clip took it.
            player.release();
            if (mediaPlayer == player) {
                mediaPlayer = null;
            }

        });
    }

    /**
     * Stops any clip and asks the user to choose a speech engine; the choice is saved remotely as
     * "voiceLang" and then the messages question is played.
     */
    public void questionForSelectingLanguage() {
        stopCallback();
        PagerActivity.instance().imgSpeaker.clearAnimation();
        PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        STTEngineDialog sttEngineDialog = new STTEngineDialog(PagerActivity.instance(), select -> {
            putSettingsBoolean("voiceLang", select);
            questionForMessages();
        });
        sttEngineDialog.setCancelable(true);
        sttEngineDialog.show();
    }


    /**
     * Uses a local player, not mediaPlayer, so release calls made by other steps never touch it;
     * it frees itself when it ends.
     */
    public void askAboutNotificationPermission() {
        Log.d(TAG, "askAboutNotificationPermission()");
        stopCallback();
        MediaPlayer mp = MediaPlayer.create(getContext(), getResources().getIdentifier("approve_message_notification_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mp.start();
        mp.setOnPreparedListener(preparedForPlayer);
        mp.setOnCompletionListener(player -> {
            try {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                if (player != null) {
                    player.release();
                    Log.d(TAG, "askAboutNotificationPermission() + release");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        });


    }

    /**
     * Same pattern as the notification prompt: a local player that frees itself on completion.
     */
    public void askAboutServicePermission() {
        Log.d(TAG, "askAboutServicePermission()");
        stopCallback();
        MediaPlayer mp = MediaPlayer.create(getContext(), getResources().getIdentifier("approve_message_accesabilitiy_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mp.start();
        mp.setOnPreparedListener(preparedForPlayer);
        mp.setOnCompletionListener(player -> {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            if (player != null) {
                Log.d(TAG, "askAboutServicePermission() + release");
                player.release();
            }
        });
    }


    /**
     * Entry point of the tutorial. The previous player is released before the field is
     * overwritten.
     */
    public void startMainFunctionalities() {
        // Cleared so this intro clip's completion is not swallowed by the navigation early return.
        navigation = false;
        stopCallback();
        if (mediaPlayer != null)
            mediaPlayer.release();

        selectedProgress(4);
        Picasso.with(getContext()).load(R.drawable.right_click).fit().into(imgTutorialScreen);
        tvTopText.setText(R.string.activate_music);
        tvBottomText.setText("");

        // Step 4 makes the intro clip's completion start the music test.
        currentStack = 4;
        try {
            mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("three_main_functionalities_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            fileToListen = getResources().getIdentifier("three_main_functionalities_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
            mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("three_main_functionalities_onboarding_en", "raw", PagerActivity.instance().getPackageName()));

            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(this);
        }
    }

    public void stopTalking() {
    }


    /**
     * Plays the praise clip that matches the current phase: voice commands, messages, or a generic
     * one for any other state. For example, in the messages phase it plays
     * great_messages_any_time_onboarding_<lang>, and that clip's completion then meets message &&
     * sayGreat and opens the swipe step.
     */
    public void sayGreat() {
        stopCallback();
        sayGreat = true;
        // The step's prompt may still be playing: it is released, not played over.
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (voiceCommand) {
            toSpeech = PagerActivity.instance().app.getStringByLocal(getContext(), R.string.great_next_time_you_will_hear_navigation_and_dial);
            mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("great_voice_commands_any_time_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(this);
            fileToListen = getResources().getIdentifier("great_voice_commands_any_time_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());


        } else if (message) {
            toSpeech = PagerActivity.instance().app.getStringByLocal(getContext(), R.string.great_next_time_you_will_hear_messages);
            mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("great_messages_any_time_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            fileToListen = getResources().getIdentifier("great_messages_any_time_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());

            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(this);

        } else {
            toSpeech = PagerActivity.instance().app.getStringByLocal(getContext(), R.string.great);
            mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("great_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            fileToListen = getResources().getIdentifier("great_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());

            mediaPlayer.setOnPreparedListener(preparedForPlayer);
            mediaPlayer.setOnCompletionListener(this);


        }

    }

    /**
     * Sets no phase flag, so the completion of this clip leaves the current step waiting for
     * another attempt.
     */
    public void sayTryAgain() {
        stopCallback();
        satTryAgain = true;
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("try_again_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        fileToListen = getResources().getIdentifier("try_again_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
        mediaPlayer.setOnPreparedListener(preparedForPlayer);
        mediaPlayer.setOnCompletionListener(this);

    }


    /**
     * Holds the lock, plays the permission prompt and sets step 8 so onResume continues after the
     * user leaves notification-listener settings; "blockMessages" true is also saved to the
     * server.
     */
    public void openNotifications() {
        PagerActivity.instance().onboardingLock = true;
        notificationQuestion = true;
        askAboutNotificationPermission();
        currentStack = 8;
        startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), Constants.REQUEST_CODE_NOTIFICATIONS);
        putSettingsBoolean("blockMessages", true);

    }

    /**
     * Only resets the repeat counter.
     */
    public void stopCallback() {
          countRepeat = 0;

    }

    /**
     * Shows one of five onboarding icons at full opacity and dims the other four to 0.4; values
     * outside 0 to 4 leave all icons unchanged.
     */
    public void selectedProgress(int progress) {
        switch (progress) {
            case 0: { //voice commands
                PagerActivity.instance().imgVoiceCommands.setAlpha(1.0f);
                PagerActivity.instance().imgMessageIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgMusicIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgNavigationIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgTutorialIconOnboarding.setAlpha(0.4f);

                break;
            }
            case 1: { //messages
                PagerActivity.instance().imgVoiceCommands.setAlpha(0.4f);
                PagerActivity.instance().imgMessageIconOnboarding.setAlpha(1.0f);
                PagerActivity.instance().imgMusicIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgNavigationIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgTutorialIconOnboarding.setAlpha(0.4f);

                break;
            }
            case 2: { //music
                PagerActivity.instance().imgVoiceCommands.setAlpha(0.4f);
                PagerActivity.instance().imgMessageIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgMusicIconOnboarding.setAlpha(1.0f);
                PagerActivity.instance().imgNavigationIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgTutorialIconOnboarding.setAlpha(0.4f);

                break;
            }
            case 3: { //navigation
                PagerActivity.instance().imgVoiceCommands.setAlpha(0.4f);
                PagerActivity.instance().imgMessageIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgMusicIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgNavigationIconOnboarding.setAlpha(1.0f);
                PagerActivity.instance().imgTutorialIconOnboarding.setAlpha(0.4f);

                break;
            }
            case 4: { //Tutorial
                PagerActivity.instance().imgVoiceCommands.setAlpha(0.4f);
                PagerActivity.instance().imgMessageIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgMusicIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgNavigationIconOnboarding.setAlpha(0.4f);
                PagerActivity.instance().imgTutorialIconOnboarding.setAlpha(1.0f);

                break;
            }


        }
    }

    /**
     * Sends a genre list with one fixed entry to users/genres. On success the user model is
     * rebuilt from the response's "User" field and the host reloads songs by genre; failures are
     * only logged.
     */
    public void putGenres() {
        try {
            JSONArray jsonArray = new JSONArray("[b9373c986d0297a8778a36ff]");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Genres", jsonArray);
            NetworkManager.getInstance().put("users/genres", jsonObject, getContext(), new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String response) {
                    Log.i("Quanofen", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        ModelHelper.initUser(new JSONObject(jsonObject.optString("User")), getContext());
                        PagerActivity.instance().fillSongsByGenre();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String error) {
                    Log.i("Quanofen", error);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"settings": {key: value}}, where value may be any JSON value. When a user exists
     * whose speed limit is 0, speedLimit 100 is added; for example ("blockMessages", true) then
     * sends {"settings":{"speedLimit":100,"blockMessages":true}}. On success local settings are
     * replaced from user.settings in the response, and failures are ignored.
     */
    public void putSettingsBoolean(String key, Object value) {
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonSetting = new JSONObject();
            if ((User.getInstance() != null) && (User.getInstance().getUserSettings() != null) && (User.getInstance().getUserSettings().getSpeedLimit() == 0))
                jsonSetting.put("speedLimit", 100);
            jsonSetting.put(key, value);
            jsonBody.put("settings", jsonSetting);
            NetworkManager.getInstance().put("users", jsonBody, getContext(), new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(String response) {
                    try {
                        ModelHelper.updateUserSettings(new JSONObject(response).getJSONObject("user").getJSONObject("settings"), getContext());


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String error) {
                }

                @Override
                public void OnStart() {
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
