package com.quanofen.Helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.eventBusClasses.UpdateButtonState;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class STTHelper implements MediaPlayer.OnCompletionListener, AudioPlayer.Listener, MediaPlayer.OnErrorListener, RecognitionListener {

    private static STTHelper instance;
    private Activity activity;
    public Constants.BLE_MODE ble_mode;
    private ArrayList<String> citiesIsrael;
    public Audio currentAudio;
    private int fileToListen;
    Intent intent;
    public String languageCodeForMp3;
    private MediaPlayer mediaPlayer;
    private MyApp myApp;
    public int seletedIndex;
    private SpeechRecognizer speech;
    public String text2;
    public VoiceResultHelper voiceResultHelper;
    public boolean isStartListening = false;
    public ArrayList<Contact> contacts = new ArrayList<>();
    public ArrayList<Address> addresses = new ArrayList<>();
    public ArrayList<PlaceSerializer.Place> places = new ArrayList<>();
    private Handler checkStopListeningHandler = new Handler();
    private Handler checkDismissHandler = new Handler();
    private Handler autoStartProcessHandler = new Handler();
    private boolean howLongVait = false;
    private int whatSentence = 0;
    public int whatAddress = 1;
    public boolean playMp3file = false;
    private boolean afterLastMp3 = false;
    public boolean blockMultiple = false;
    private boolean tryAgainOrRelease = false;
    private boolean backgroundOrNot = false;
    // Shows the speaker animation once a prompt is ready to play (skipped on emulators)
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!DeviceUtil.isEmulator() && PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
                PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable startProcessRunnable;
    private Runnable checkStopListeningRunnable;

    @Override
    public void onBeginPlaying(AudioPlayer player, Audio audio)
    {
        if (PagerActivity.instance() != null && PagerActivity.instance().animation != null) {
            PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
            PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
        }
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
            // Every prompt restarts a 25000 ms dismiss window, so a long chain of prompts keeps
            // pushing the dismissal back.
            checkDismissHandler.postDelayed(dismissRunnable, 25000);
        }
        if (QuanofenFragment.instance() != null) {
            // The fragment is locked and paused while a prompt plays, and unlocked again in
            // onFinishedPlaying.
            QuanofenFragment.instance().setLock(true);
            QuanofenFragment.instance().pause();
        }
    }

    @Override
    public void onFinishedPlaying(AudioPlayer player, Audio audio)
    {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onFinishedPlaying()");
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        }
        currentAudio = null;
        if (playMp3file) {
            blockMultiple = false;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // Each MP3 prompt is built fresh and the old player is released first, so only one
            // MediaPlayer from this path holds audio resources at a time.
            mediaPlayer = MediaPlayer.create(activity, fileToListen);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(listener);
            if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION) {
                EventBus.getDefault().post(new UpdateButtonState());
            }
            // playMp3file is cleared before the next item is synthesized, so when that speech
            // finishes this method takes the else branch instead of replaying the MP3.
            playMp3file = false;
            afterLastMp3 = true;
            // whatAddress is compared with the list size rather than range-checked; with three
            // addresses and whatAddress 1, item 1 is spoken, and reading stops once whatAddress
            // reaches 3.
            if (ble_mode == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER) {
                // Addresses take priority over places; places are read only while the address list
                // is empty.
                if (addresses.size() > 0) {
                    if (whatAddress != addresses.size()) {
                        text2 = addresses.get(whatAddress).getAddress();
                        synthesizeTest(addresses.get(whatAddress).getAddress(), myApp.languageForSTT);
                    }
                } else if (places.size() > 0 && whatAddress != places.size()) {
                    text2 = places.get(whatAddress).getDescription();
                    synthesizeTest(places.get(whatAddress).getDescription(), myApp.languageForSTT);
                }
            } else if ((ble_mode == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL || ble_mode == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) && contacts.size() > 0 && whatAddress != contacts.size()) {
                text2 = contacts.get(whatAddress).getName();
                synthesizeTest(contacts.get(whatAddress).getName(), myApp.languageForSTT);
            }
            if (QuanofenFragment.instance() != null) {
                QuanofenFragment.instance().setLock(false);
            }
        } else {
            // Unlike the MP3 branch, this path dereferences QuanofenFragment.instance() and
            // PagerActivity.instance() without a null check, so both must exist when playback
            // ends.
            QuanofenFragment.instance().setLock(false);
            // Only the first sentence (whatSentence 0) decides what happens next after a spoken
            // prompt; any other value just unlocks the fragment.
            if (whatSentence == 0) {
                Constants.BLE_MODE appMode = PagerActivity.instance().app.getBle_mode();
                // The app-level mode and this helper's ble_mode are checked separately because
                // either one can already be in a recognition or message mode while the other lags
                // behind.
                if (appMode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && appMode != Constants.BLE_MODE.SMS_MESSAGE_SEND && appMode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && appMode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP && appMode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE && appMode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL && appMode != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS && appMode != Constants.BLE_MODE.NEW_MESSAGE_SMS) {
                    if (ble_mode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.SMS_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_SMS && ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL) {
                        // A dismiss timer is armed only when more than one contact is pending and
                        // neither mode is waiting for an address or dial/message validation
                        // answer.
                        if (appMode != Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && ble_mode != Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && appMode != Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && ble_mode != Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && contacts.size() > 1 && appMode != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
                            QuanofenFragment.instance().setLock(false);
                            if (checkDismissHandler != null) {
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                                // howLongVait picks the dismiss delay: 10000 ms when true, 5000 ms
                                // otherwise.
                                if (howLongVait) {
                                    checkDismissHandler.postDelayed(dismissRunnable, 10000);
                                } else {
                                    checkDismissHandler.postDelayed(dismissRunnable, 5000);
                                }
                            }
                        }
                    } else if (ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.QUESTION_FOR_DIAL) {
                        startListening();
                    } else {
                        startRecording();
                    }
                } else if (appMode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && appMode != Constants.BLE_MODE.QUESTION_FOR_DIAL) {
                    startListening();
                } else {
                    startRecording();
                }
            }
        }
    }

    public void acceptNavigate()
    {
        Log.d("STThelper", "====Bringging Application to Front====");
        runAppForFirstScreen();
        // The 2300 ms delay gives PagerActivity time to come to the front before the navigation
        // app is launched over it.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                openNavApp();
            }
        }, 2300);
    }

    public void runAppForFirstScreen()
    {
        // When backgroundOrNot is true the activity is not brought forward, so the pending intent
        // is never sent.
        if (!backgroundOrNot) {
            Intent intent = new Intent(this.activity, PagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(PagerActivity.instance(), 0, intent, 0);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    final void openNavApp()
    {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "acceptNavigate()");
        countryTryToAll();
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
        }
        onFinishSTT();
        // Falls back to "google" if the settings chain throws a NullPointerException; any value
        // other than "waze" or "yandex" also goes to Google.
        String favoriteNavigation = "google";
        try {
            favoriteNavigation = User.getInstance().getUserSettings().getFavoriteNavigation();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Places take precedence over addresses; seletedIndex must be a valid index into whichever
        // list is used.
        if (places.size() > 0) {
            switch (favoriteNavigation) {
                case "waze":
                    BMHelper.navWithWaze(places.get(seletedIndex).getDescription(), 0.0, 0.0, activity);
                    break;
                // The Yandex case reads coordinates from addresses even in the places branch, so
                // addresses must also hold an entry at seletedIndex.
                case "yandex":
                    BMHelper.navWithYandex(addresses.get(seletedIndex).getmLat(), addresses.get(seletedIndex).getmLong(), activity);
                    break;
                default:
                    // Places carry no coordinates here, so 0.0, 0.0 are passed and only the
                    // description is used.
                    BMHelper.navWithGoogle(places.get(seletedIndex).getDescription(), 0.0, 0.0, activity);
                    break;
            }
        } else if (addresses != null && !addresses.isEmpty()) {
            switch (favoriteNavigation) {
                case "waze":
                    BMHelper.navWithWaze(addresses.get(seletedIndex).getAddress(), addresses.get(seletedIndex).getmLat(), addresses.get(seletedIndex).getmLong(), activity);
                    break;
                case "yandex":
                    BMHelper.navWithYandex(addresses.get(seletedIndex).getmLat(), addresses.get(seletedIndex).getmLong(), activity);
                    break;
                default:
                    BMHelper.navWithGoogle(addresses.get(seletedIndex).getAddress(), addresses.get(seletedIndex).getmLat(), addresses.get(seletedIndex).getmLong(), activity);
                    break;
            }
        }
        // The list is emptied in place before being replaced, so any other holder of the old
        // reference sees it empty too.
        if (addresses != null) {
            addresses.clear();
        }
        addresses = new ArrayList<>();
    }

    public void startListeningOutside()
    {
        if (checkStopListeningHandler != null)
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        // Restores the mode saved by didntGetIt in all three places the mode is kept, so they
        // agree before listening starts again.
        myApp.setBle_mode(myApp.last_ble_mode);
        PagerActivity.instance().app.setBle_mode(myApp.last_ble_mode);
        ble_mode = myApp.last_ble_mode;
        startListening();
    }

    /**
     * Cancels an active task by stopping recognition, closing the result dialog, and clearing
     * pending start, dismiss and stop-listening callbacks before any prompt plays.
     */
    public void taskHabBeenCanceled()
    {
        stopListening();
        QuanofenFragment.instance().setLock(true);
        if (voiceResultHelper != null)
            if (voiceResultHelper.isShowing()) {
                voiceResultHelper.dismiss();
                voiceResultHelper.dismissRunnable();
            }
        if (autoStartProcessHandler != null)
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        if (checkDismissHandler != null) {
            // Passing null removes every pending callback and message on this handler, not just
            // dismissRunnable.
            checkDismissHandler.removeCallbacksAndMessages(null);
        }
        // Returns to PLAYER mode only when greetings are on and the player was playing before the
        // task started.
        if (PagerActivity.instance() != null && PagerActivity.instance().isGreetings && QuanofenFragment.instance().getLast_player_status() == Constants.PLAYER_STATUS.PLAYING){
            PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
            PagerActivity.instance().app.ble_mode = Constants.BLE_MODE.PLAYER;
            try
            {
                if (myApp != null) {
                    myApp.ble_mode = Constants.BLE_MODE.PLAYER;
                    ble_mode = Constants.BLE_MODE.PLAYER;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        releaseMusicPlayer();

        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
        if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL || ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            // In question and recognition modes the first cancel replays "didn't get it" for
            // another try; the second plays the cancellation prompt and resets the flag when it
            // completes.
            if(tryAgainOrRelease == false)
            {
                tryAgainOrRelease = true;
                didntGetIt();
                countryTryToAll();
            }
            else {
                // The prompt resource name is built from the current language code, e.g.
                // "task_was_canceled_he" for "he"; getIdentifier returns 0 when no such raw file
                // exists.
                mediaPlayer = MediaPlayer.create(MyApp.getContext(), MyApp.getContext().getResources().getIdentifier("task_was_canceled_" + PagerActivity.instance().app.languageCodeForMp3, "raw", MyApp.getContext().getPackageName()));
                mediaPlayer.start();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        tryAgainOrRelease = false;
                        mp.release();
                        onFinishSTT();
                    }
                });
            }
        }
        else {
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), MyApp.getContext().getResources().getIdentifier("task_was_canceled_" + PagerActivity.instance().app.languageCodeForMp3, "raw", MyApp.getContext().getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        tryAgainOrRelease = false;
                                                        mp.release();
                                                        onFinishSTT();
                                                    }
                                                }
            );
        }


    }

    /**
     * Saves the current mode in last_ble_mode so startListeningOutside can restore it after the
     * retry prompt.
     */
    public void didntGetIt() {
        myApp.last_ble_mode = ble_mode;
        ble_mode = Constants.BLE_MODE.DIDNT_GET_IT;
        myApp.setBle_mode(Constants.BLE_MODE.DIDNT_GET_IT);
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), MyApp.getContext().getResources().getIdentifier("i_did_not_get_it_" + PagerActivity.instance().app.languageCodeForMp3, "raw", MyApp.getContext().getPackageName()));
        mediaPlayer.start();
        // The prepared listener is attached after start(), so the speaker animation depends on
        // when preparation is reported.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (PagerActivity.instance() != null) {
                    PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.DIDNT_GET_IT);
                    PagerActivity.instance().imgSpeaker.clearAnimation();
                    PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                }
                if (checkDismissHandler != null) {
                    checkDismissHandler.removeCallbacks(dismissRunnable);
                    // After the retry prompt the user has 10000 ms before the dismiss runnable
                    // fires.
                    checkDismissHandler.postDelayed(dismissRunnable, 10000);
                }
            }
        });
    }

    public void dismissRunnableOutside()
    {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);

        }
    }

    private void startRecording() {
        try {
            Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCodeForMp3);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);
            // A NullPointerException here, for example when speech has not been created, is logged
            // and swallowed, so no listening starts.
            speech.startListening(recognizerIntent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i("STThelper", "onBeginningOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.i("STThelper", "onBufferReceived: " + Arrays.toString(buffer));
    }


    @Override
    public void onEndOfSpeech() {
        Log.i("STThelper", "onEndOfSpeech");
    }

    /**
     * Any recognizer error clears the listening flag and goes straight to tryAgain; the error text
     * is used only for logging.
     */
    @Override
    public void onError(int errorCode) {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onError");
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);

        }
        isStartListening = false;
        tryAgain();
        String errorCodeMessage = getErrorText(errorCode);
        Log.d("STThelper", "FAILED " + errorCodeMessage);

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

        Log.i("STThelper", "onEvent");

    }

    @Override
    public void onPartialResults(Bundle results) {
        Log.i("STThelper", "onPartialResults");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.i("STThelper", "onReadyForSpeech");
    }

    @Override
    public void onResults(Bundle results) {
        Log.i("STThelper", "onResults");
        isStartListening = false;
        ArrayList<String> data = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data != null) {
            if(data.size() > 0)
            {
                // Hebrew navigation queries are matched against citiesIsrael word by word: exact
                // matches first, then partial matches, then the top result unchanged.
                if (myApp.languageCodeForMp3.equals("he") && ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
                    // First look for a result containing an exact city name
                    for (int i = 0; i < data.size(); i++) {
                        // Words are split on single spaces only, so runs of spaces produce empty
                        // words.
                        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(data.get(i).trim().split(" ")));
                        for (int j = 0; j < citiesIsrael.size(); j++) {
                            for (int k = 0; k < arrayList.size(); k++) {
                                if (citiesIsrael.get(j).toLowerCase().trim().equals(arrayList.get(k).trim().toLowerCase())) {
                                    Toast.makeText(MyApp.getContext(), data.get(i), Toast.LENGTH_SHORT).show();
                                    resultsAfterRecognize(data.get(i));
                                    return;
                                }
                            }
                        }
                    }
                    // Then replace a partial match with the full city name
                    for (int i = 0; i < data.size(); i++) {
                        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(data.get(i).trim().split(" ")));
                        for (int j = 0; j < citiesIsrael.size(); j++) {
                            for (int k = 0; k < arrayList.size(); k++) {
                                // The check is city.contains(word), so an empty word matches every
                                // city; a short word such as "tel" would be replaced with the
                                // first city containing it.
                                if (citiesIsrael.get(j).toLowerCase().trim().contains(arrayList.get(k).trim().toLowerCase())) {
                                    // String.replace swaps every occurrence of the word in the
                                    // result, not just the one that matched.
                                    String newResult = data.get(i).replace(arrayList.get(k), citiesIsrael.get(j));
                                    Toast.makeText(MyApp.getContext(), newResult, Toast.LENGTH_SHORT).show();
                                    resultsAfterRecognize(newResult);
                                    return;
                                }
                            }
                        }
                    }
                    resultsAfterRecognize(data.get(0));


                } else {
                    resultsAfterRecognize(data.get(0));
                    Toast.makeText(MyApp.getContext(), data.get(0), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // An empty result list ends the session without retrying, unlike onError.
                onFinishSTT();
            }

        }

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i("STThelper", "onRmsChanged: " + rmsdB);
    }

    /**
     * Maps SpeechRecognizer error codes to log text; unknown codes get a generic retry message.
     */
    public static String getErrorText(int errorCode) {
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "Network error";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                message = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "error from server";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "Client side error";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "No speech input";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "Insufficient permissions";
                break;
            default:
                message = "Didn't understand, please try again.";
                break;
        }
        return message;
    }

    private void setState(State state) {
    }

    public void getPlace() {
    }

    private enum State {
        IDLE,
        LISTENING,
        PROCESSING
    }

}
