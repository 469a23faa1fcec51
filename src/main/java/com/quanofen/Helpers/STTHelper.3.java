package com.quanofen.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.DetectionType;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.RecognitionType;
import com.nuance.speechkit.Transaction;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice-command controller: plays prompt audio from raw resources, listens for speech, and routes
 * each recognized utterance by the current BLE_MODE (dial, navigate, send or answer WhatsApp and
 * SMS messages, record a favourite contact). It registers itself as the error and completion
 * listener of the prompt players it creates.
 */
public class STTHelper implements MediaPlayer.OnCompletionListener, AudioPlayer.Listener, MediaPlayer.OnErrorListener, RecognitionListener {

    private static STTHelper instance;

    public boolean playMp3file = false;

    public boolean voiceCommandIsRunning = false;

    private MyApp myApp;

    private MediaPlayer mediaPlayer;
    private MediaRecorder myAudioRecorder;

    public Constants.BLE_MODE ble_mode;
    private Constants.BLE_MODE ble_mode_constant_message;

    private Transaction.Options options;
    private String messageText;

    private SharedPreferences sp;

    public boolean isStartListening = false;

    public ArrayList<Contact> contacts = new ArrayList<>();

    public ArrayList<Address> addresses = new ArrayList<>();

    public Audio currentAudio;


    private Audio startEarcon;
    private Audio stopEarcon;
    private Audio errorEarcon;

    public String languageCodeForMp3;
    public VoiceResultHelper voiceResultHelper;
    public String favoriteContactName;
    public String text2;
    private String languageForSTT;
    private String fileForTryAgain;

    private Activity activity;

    private Handler checkStopListeningHandler = new Handler();
    private Handler autoStartProcessHandler = new Handler();

    private Runnable checkStopListeningRunnable;
    private Runnable startProcessRunnable;

    /**
     * Only IDLE is set in the shown code, when a recognition result arrives.
     */
    private enum State {
        IDLE,
        LISTENING,
        PROCESSING
    }

    /**
     * Marks a command as running and resets isStartListening so that startListening can begin a
     * new session. If both the radio fragment and the pager exist, it pauses the radio and stops
     * the station-name announcement so they don't overlap the prompt.
     */
    private void recognize() {
        voiceCommandIsRunning = true;
        isStartListening = false;
        if (QuanofenFragment.instance() != null && PagerActivity.instance() != null) {
            QuanofenFragment.instance().pause();
            QuanofenFragment.instance().setLock(false);
            PagerActivity.instance().stopRadioStationNamePlay();
        }
        // Options are built once, with dictation, long detection and earcons. Later calls only
        // refresh the language, so a language chosen in MyApp since the last call is picked up.
        if (options == null) {
            options = new Transaction.Options();
            options.setRecognitionType(RecognitionType.DICTATION);
            options.setDetection(DetectionType.Long);
            String languageForSTT = myApp.getLanguageFromIsoCode(myApp.languageCodeForMp3);
            options.setLanguage(new Language(languageForSTT));
            options.setEarcons(startEarcon, stopEarcon, errorEarcon, null);
        } else {
            String languageForSTT = myApp.getLanguageFromIsoCode(myApp.languageCodeForMp3);
            options.setLanguage(new Language(languageForSTT));
        }

        if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.QUESTION_FOR_DIAL");
            whoDoYouWantToDial();
        }
        if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.QUESTION_FOR_NAVIGATION");
            whereDoYouWantToGo();
        }
        // Both fragment and pager instances are dereferenced here without the null check used
        // above.
        if (ble_mode == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND) {
            QuanofenFragment.instance().setLock(true);
            // Prompt resources are named as a prefix followed by languageCodeForMp3, so each
            // prompt needs one raw file per supported language code.
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("record_your_message_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnErrorListener(this);

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(listener);

            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND");

        }
        if (ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            // Saves the message mode, because sayContactNameSendMessage restores ble_mode from
            // this copy.
            ble_mode_constant_message = ble_mode;
            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS");
            sayContactNameSendMessage();
        }
        // This branch reads the mode from MyApp, not the local ble_mode field.
        if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT) {
            recordFavContact();
        }
    }

    /**
     * Starts the contact-name prompt for a new message. It clears the contacts found earlier, so
     * the next utterance in resultsAfterRecognize is treated as a contact name rather than as
     * message text.
     */
    public void sayContactNameSendMessage() {
        if (autoStartProcessHandler != null) {
            // Drops only the pending auto-start runnable. whereDoYouWantToGo clears every queued
            // callback on this handler instead.
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        }
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sayContactNameSendMessage()");

        text2 = "";
        playMp3file = false;
        contacts = new ArrayList<>();
        currentAudio = null;
        voiceCommandIsRunning = false;
        countryTryToAll();
        if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
            voiceResultHelper.dismiss();
            voiceResultHelper.dismissRunnable();
        }

        // Restores the WhatsApp or SMS mode saved in recognize. If recognize never saw a message
        // mode, this copy is still null.
        ble_mode = ble_mode_constant_message;
        releaseMusicPlayer();


        // Remembers which prompt prefix was played last so it can be replayed on a retry.
        fileForTryAgain = "say_the_contact_name_";
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("say_the_contact_name_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Shows the animated speaker icon while a prompt plays. It is skipped on emulators and when no
     * pager activity exists.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (!DeviceUtil.isEmulator() && PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
                PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
            }
        }
    };

    public void whoDoYouWantToDial() {
        if (autoStartProcessHandler != null) {
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        }
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "whoDoYouWantToDial()");

        text2 = "";
        playMp3file = false;
        currentAudio = null;
        contacts = new ArrayList<>();
        voiceCommandIsRunning = false;
        countryTryToAll();
        if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
            voiceResultHelper.dismiss();
            voiceResultHelper.dismissRunnable();
        }

        releaseMusicPlayer();
        // The mode is set both locally and in MyApp, because result routing checks either one.
        ble_mode = Constants.BLE_MODE.QUESTION_FOR_DIAL;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.QUESTION_FOR_DIAL);

        fileForTryAgain = "who_do_you_want_to_dial_";
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("who_do_you_want_to_dial_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
    }


    public void whereDoYouWantToGo() {
        if (autoStartProcessHandler != null) {
            // Removes all callbacks and messages, not just startProcessRunnable.
            autoStartProcessHandler.removeCallbacksAndMessages(null);
        }
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "whereDoYouWantToGo()");

        text2 = "";
        playMp3file = false;
        currentAudio = null;
        addresses = new ArrayList<>();
        voiceCommandIsRunning = false;
        countryTryToAll();
        if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
            voiceResultHelper.dismiss();
            voiceResultHelper.dismissRunnable();
        }

        releaseMusicPlayer();
        ble_mode = Constants.BLE_MODE.QUESTION_FOR_NAVIGATION;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.QUESTION_FOR_NAVIGATION);
        fileForTryAgain = "where_do_you_want_to_go_";
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("where_do_you_want_to_go_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Arms the listening timeout for 10 seconds after a prompt finishes, replacing any earlier
     * pending timeout.
     */
    private void recognizeVoice() {
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 10000);
        }
    }

    /**
     * The recorder is prepared and started only once the start cue has finished, so the cue is not
     * captured in the message. Failures to prepare or start are only printed.
     */
    private void startRecordingAudioMessage() {
        mediaPlayer = MediaPlayer.create(activity, R.raw.start_listening);
        mediaPlayer.start();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            try {
                myAudioRecorder.prepare();
                myAudioRecorder.start();
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (mediaPlayer != null)
                mediaPlayer.release();

        });
    }

    /**
     * Nulls the recorder after releasing it. Stop errors, for example when nothing was recorded,
     * are caught so the closing cue and the send still happen.
     */
    public void stopRecordingAudioMessage() {
        try {
            myAudioRecorder.stop();
            myAudioRecorder.release();
            myAudioRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaPlayer = MediaPlayer.create(activity, R.raw.start_listening);
        mediaPlayer.start();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {

            // Sends only after the closing cue has finished playing.
            sendMessageWhatsUpOutgoing();

            if (mediaPlayer != null)
                mediaPlayer.release();

        });
    }

    /**
     * Arms a 25-second timeout, then branches. An audio-message mode records raw audio. Every
     * other mode starts speech recognition, but only when no session is already active. If the
     * microphone probe fails, a non-cancelable dialog is shown and its OK button ends the STT
     * flow.
     */
    public void startListening() {
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 25000);
        }

        if (ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO) {
            startRecordingAudioMessage();
        } else {
            if (!isStartListening) {
                Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "startListening()");
                Log.i("STThelper", "startListening");

                if (validateMicAvailability()) {
                    isStartListening = true;
                    startRecording();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PagerActivity.instance());
                    builder.setMessage(R.string.microphone_bussy)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (dialogInterface, id) -> {
                                dialogInterface.cancel();
                                onFinishSTT();
                            });
                    final AlertDialog alert = builder.create();
                    alert.setOnShowListener(dialog -> alert.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(PagerActivity.instance().getResources().getColor(R.color.colorAccent)));
                    alert.show();
                }

            }
        }
    }

    // Probes the microphone by briefly starting a recording on it.
    private boolean validateMicAvailability() {
        // Starts as true, so an IllegalStateException thrown below leaves the mic reported as
        // available.
        Boolean available = true;
        // Opens a 44100 Hz mono recorder with a 44100-byte buffer only to test the microphone.
        // Starting it fails to reach RECORDSTATE_RECORDING when another client holds the mic.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;
            }
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // Always released, so the probe never keeps the microphone.
            recorder.release();
        }
        return available;
    }

    /**
     * Cancels the timeout and clears the listening flag before stopping, so a later startListening
     * can run.
     */
    public void stopListening() {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "stopListening()");
        Log.i("PRESS", "stopListening");
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
        isStartListening = false;
        stopRecording();
    }


    /**
     * Called when a prompt started with this listener finishes. It pauses the radio, hides the
     * speaker icon and arms the 10-second listening timeout. The fragment and pager instances must
     * exist here.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("STThelper", "onCompletion");
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onCompletion()...override");
        QuanofenFragment.instance().pause();
        PagerActivity.instance().imgSpeaker.clearAnimation();
        PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        recognizeVoice();
    }

    /**
     * Logs the utterance to analytics, cancels the timeout and unlocks the radio. It then routes
     * the text. Modes are matched against either MyApp's mode or the local field.
     */
    private void resultsAfterRecognize(String utterance) {
        try {
            MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice", new JSONObject()
                    .put("type", ble_mode)
                    .put("result", utterance));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
        if (QuanofenFragment.instance() != null) {
            QuanofenFragment.instance().setLock(false);
        }
        setState(State.IDLE);
        if (myApp.getBle_mode() == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND) {
            // A reply to an incoming WhatsApp message needs a non-empty utterance and a current
            // notification. An utterance that names a language switches language instead of
            // becoming the message.
            if (!utterance.isEmpty() && QuanofenFragment.instance().musicSrv.notification != null && !changeMessageLanguage(utterance)) {
                messageText = utterance;
                askForValidateWatsAppIncoming(utterance);
            }
        } else if (myApp.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP) {
            // With no contacts chosen yet, the utterance is a contact name to search for. Once
            // contacts exist, it is the message body to confirm.
            if (contacts.size() == 0) {
                if (!utterance.isEmpty() && !changeMessageLanguage(utterance)) {
                    messageText = utterance;
                    onFindResults(utterance);
                }
            } else if (contacts.size() > 0) {
                if (!utterance.isEmpty() && !changeMessageLanguage(utterance)) {
                    messageText = utterance;
                    askForValidateWatsAppOutgoing(utterance);
                }
            }
        } else if (myApp.getBle_mode() == Constants.BLE_MODE.SMS_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND) {
            // The SMS reply path does not check for language-switch words.
            if (!utterance.isEmpty() && QuanofenFragment.instance().musicSrv.notification != null) {
                messageText = utterance;
                askForValidateSMSIncoming(utterance);
            }
        } else if (myApp.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_SMS || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            if (contacts.size() == 0) {
                if (!utterance.isEmpty() && !changeMessageLanguage(utterance)) {
                    messageText = utterance;
                    onFindResults(utterance);
                }
            } else if (contacts.size() > 0) {
                if (!utterance.isEmpty() && !changeMessageLanguage(utterance)) {
                    messageText = utterance;
                    askForValidateSMSOutgoing(utterance);
                }
            }
        } else if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT) {
            this.favoriteContactName = utterance;
            validateContactFavorite(utterance);
        } else {
            onFindResults(utterance);
        }
    }

    /**
     * Returns true when the utterance is one of the supported language names, either in the
     * current locale or in getStringByLocal's form, and "spMultiSupport" is enabled. In that case
     * the utterance is consumed as a language switch and is not used as message text. The
     * comparison is against the lower-cased utterance.
     */
    private boolean changeMessageLanguage(String utterance) {
        boolean replacmentLanguage = false;

        if (sp.getBoolean("spMultiSupport", false) &&
                (utterance.toLowerCase().equals(activity.getString(R.string.language_hebrew)) ||
                        utterance.toLowerCase().equals(activity.getString(R.string.language_russian)) ||
                        utterance.toLowerCase().equals(activity.getString(R.string.language_french)) ||
                        utterance.toLowerCase().equals(activity.getString(R.string.language_english)) ||
                        utterance.toLowerCase().equals(activity.getString(R.string.language_greek)) ||
                        utterance.toLowerCase().equals(activity.getString(R.string.language_japanese)) ||
                        utterance.toLowerCase().equals(myApp.getStringByLocal(activity, R.string.language_hebrew)) ||
                        utterance.toLowerCase().equals(myApp.getStringByLocal(activity, R.string.language_russian)) ||
                        utterance.toLowerCase().equals(myApp.getStringByLocal(activity, R.string.language_french)) ||
                        utterance.toLowerCase().equals(myApp.getStringByLocal(activity, R.string.language_english)) ||
                        utterance.toLowerCase().equals(myApp.getStringByLocal(activity, R.string.language_greek)) ||
                        utterance.toLowerCase().equals(myApp.getStringByLocal(activity, R.string.language_japanese)))) {
            languageForSTT = changeCodeLanauge(utterance.toLowerCase());
            options.setLanguage(new Language(languageForSTT));
            // The switching prompt is played before languageCodeForMp3 is updated, so it uses the
            // previous language's file.
            switchingLanguageMp3();
            languageCodeForMp3 = myApp.languageForMp3(changeCodeLanauge(utterance.toLowerCase()));
            replacmentLanguage = true;
        }
        return replacmentLanguage;
    }

    /**
     * Maps a spoken language name to a recognizer language code, for example "hebrew" maps to
     * "heb-ISR". Any unmatched name falls back to "eng-GBR".
     */
    private String changeCodeLanauge(String sub) {
        if (sub.equals(activity.getString(R.string.language_russian)) || sub.equals(myApp.getStringByLocal(activity, R.string.language_russian))) {
            return "rus-RUS";
        } else if (sub.equals(activity.getString(R.string.language_hebrew)) || sub.equals(myApp.getStringByLocal(activity, R.string.language_hebrew))) {
            return "heb-ISR";
        } else if (sub.equals(activity.getString(R.string.language_japanese)) || sub.equals(myApp.getStringByLocal(activity, R.string.language_japanese))) {
            return "jpn-JPN";
        } else if (sub.equals(activity.getString(R.string.language_greek)) || sub.equals(myApp.getStringByLocal(activity, R.string.language_greek))) {
            return "ell-GRC";
        } else if (sub.equals(activity.getString(R.string.language_french)) || sub.equals(myApp.getStringByLocal(activity, R.string.language_french))) {
            return "fra-CAN";
        } else if (sub.equals(activity.getString(R.string.language_english)) || sub.equals(myApp.getStringByLocal(activity, R.string.language_english))) {
            return "eng-GBR";
        }
        return "eng-GBR";
    }

    /**
     * Plays the language-switch prompt. Playback begins in onPrepared. Both completion and error
     * release the player and start listening again.
     */
    private void switchingLanguageMp3() {
        MediaPlayer languageMediaPlayer = MediaPlayer.create(MyApp.getContext(), activity.getResources().getIdentifier("switching_language_" + languageCodeForMp3, "raw", activity.getPackageName()));

        languageMediaPlayer.setOnPreparedListener(mediaPlayer -> {
            if (PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
                PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
            }
            languageMediaPlayer.start();
        });


        languageMediaPlayer.setOnCompletionListener(mediaPlayer -> {
            if (PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            }
            languageMediaPlayer.release();
            startListening();
        });

        languageMediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
            if (PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            }
            mediaPlayer.release();
            startListening();
            return false;
        });
    }
}
