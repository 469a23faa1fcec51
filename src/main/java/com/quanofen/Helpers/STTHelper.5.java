package com.quanofen.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Session;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Models.User;
import com.quanofen.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the spoken prompts around voice commands: it plays raw prompt files chosen by
 * languageCodeForMp3, synthesizes text through the speech session, and keeps ble_mode in step with
 * the app's mode so later callbacks know which step is active.
 */
public class STTHelper implements MediaPlayer.OnCompletionListener, AudioPlayer.Listener, MediaPlayer.OnErrorListener, RecognitionListener {
    private String languageForSTT;
    public String languageCodeForMp3;
    private String countryName;
    public Constants.BLE_MODE ble_mode;

    private static STTHelper instance = null;
    private Handler checkStopListeningHandler = new Handler();
    private Handler checkDismissHandler = new Handler();

    private MediaPlayer mediaPlayer;
    private Activity activity;
    public VoiceResultHelper voiceResultHelper;
    private String messageText;
    private SharedPreferences sp;
    private MyApp myApp;
    private String fileForTryAgain;
    private int number;
    private int fileToListen;
    Intent intent;

    public Audio currentAudio;
    public Session speechSession;
    public boolean isStartListening = false;
    private boolean howLongVait = false;
    private boolean isValidation = false;
    public int whatAddress = 1;
    public String text2;
    public boolean playMp3file = false;
    public boolean voiceCommandIsRunning = false;

    boolean audioWasSet = false;
    boolean playByItSelf = false;
    private boolean countTryAgain = false;
    private boolean countTry = false;
    public boolean blockMultiple = false;

    /**
     * Enters the number-validation step for a message. Any open result dialog and music player are
     * stopped first, so their audio and callbacks do not overlap the new prompt.
     */
    public void askForValidatingNumberForMessageMultiple(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidatingNumberForMessageMultiple()");
        if (voiceResultHelper != null && voiceResultHelper.isShowing()) voiceResultHelper.dismissRunnable();
        releaseMusicPlayer();
        blockMultiple = true;
        QuanofenFragment.instance().setLock(false);
        stopListening();
        playMp3file = true;
        text2 = textForValidating;
        // The previous mode is saved only when the helper is not already validating. Repeated
        // calls therefore keep the mode to return to, instead of saving the validation mode
        // itself.
        if (ble_mode != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER)
            PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode = Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER);
        isValidation = true;
        howLongVait = true;

        //Speak call info text
        if (whatAddress < 2) {
            synthesizeTest(text2, languageForSTT);
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_contact_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.setOnErrorListener(this);
            fileToListen = PagerActivity.instance().getResources().getIdentifier("send_message_next_contact_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
            return;
        }

        // On later rounds the synthesized audio is replayed if it is ready. Otherwise playByItSelf
        // marks that playback should start when synthesis delivers the audio.
        if (audioWasSet) {
            audioWasSet = false;
            if (currentAudio != null) {
                speechSession.getAudioPlayer().playAudio(currentAudio);
            } else {
                playByItSelf = true;
                synthesizeTest(text2, languageForSTT);
            }
        } else {
            playByItSelf = true;
        }
    }

    /**
     * Each of the four validate methods below saves the current mode unconditionally, switches to
     * its own validation mode, and plays the_message_is_ while the message text is synthesized.
     * right_tap_to_cancel_ is then queued in fileToListen.
     */
    private void askForValidateWatsAppOutgoing(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateWatsAppOutgoing()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        // currentAudio is cleared so audio left from an earlier synthesis is not replayed for this
        // message.
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        playMp3file = true;
        text2 = textForValidating;
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode = Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING);
        synthesizeTest(text2, languageForSTT);
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    private void askForValidateSMSOutgoing(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateSMSOutgoing()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        playMp3file = true;
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode =  Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING);
        text2 = textForValidating;
        synthesizeTest(text2, languageForSTT);
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    private void askForValidateWatsAppIncoming(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateWatsAppIncoming()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        text2 = textForValidating;
        playMp3file = true;
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode =  Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING);
        synthesizeTest(text2, languageForSTT);
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    private void askForValidateSMSIncoming(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateSMSIncoming()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        playMp3file = true;
        text2 = textForValidating;
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode =  Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING);
        synthesizeTest(text2, languageForSTT);
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    /**
     * The first failure plays the retry prompt named by fileForTryAgain and sets countTry. A
     * second failure plays the give-up prompt, resets countTry and ends the flow. The counter
     * returns to false only on that second path.
     */
    private void sayTryAgainContact() {
        if (!countTry) {
            // Recording and the pending stop-listening check are cancelled before the prompt, so
            // the check cannot fire while the prompt plays.
            stopRecording();
            if (checkStopListeningHandler != null)
                checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            countTry = true;
            final MediaPlayer mp = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier(fileForTryAgain + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mp.start();
            mp.setOnPreparedListener(preparedListener);
            mp.setOnCompletionListener(listener);
            mp.setOnErrorListener(this);
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "no_contact_found_");
        } else {
            final MediaPlayer mp = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("no_contact_found_try_later_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mp.start();
            mp.setOnErrorListener(this);
            mp.setOnPreparedListener(preparedListener);
            // This player is released in its own listener because it is not kept in mediaPlayer,
            // which releaseMusicPlayer handles.
            mp.setOnCompletionListener(mediaPlayer -> {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                countTry = false;
                mp.release();
                onFinishSTT();
            });
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "no_contact_found_try_later_");

        }
    }

    /**
     * This follows the same two-step retry as sayTryAgainContact, with the address prompts.
     */
    final void sayTryAgainNavigation() {
        if (!countTry) {
            stopRecording();
            if (checkStopListeningHandler != null)
                checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            countTry = true;
            final MediaPlayer mp = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier(fileForTryAgain + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mp.start();
            mp.setOnPreparedListener(preparedListener);
            mp.setOnCompletionListener(listener);
            mp.setOnErrorListener(this);
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "no_address_found_");
        } else {
            final MediaPlayer mp = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("no_address_found_try_later_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mp.start();
            mp.setOnPreparedListener(preparedListener);
            mp.setOnErrorListener(this);
            mp.setOnCompletionListener(mediaPlayer -> {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                countTry = false;
                mp.release();
                onFinishSTT();
            });
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "no_address_found_try_later_");
        }
    }

    /**
     * This uses the same two-step pattern with its own flag, countTryAgain, so contact, address
     * and general retries are counted separately. The first retry player is stored in mediaPlayer
     * and handled by the shared listener.
     */
    private void tryAgain() {
        if (!countTryAgain) {
            stopRecording();
            if (checkStopListeningHandler != null)
                checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            isStartListening = false;
            countTryAgain = true;
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), activity.getResources().getIdentifier(fileForTryAgain + languageCodeForMp3, "raw", activity.getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(listener);
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "try_again_");
        } else {
            final MediaPlayer mp = MediaPlayer.create(MyApp.getContext(), activity.getResources().getIdentifier("please_try_again_later_" + languageCodeForMp3, "raw", activity.getPackageName()));
            mp.start();
            mp.setOnErrorListener(this);
            mp.setOnPreparedListener(preparedListener);
            mp.setOnCompletionListener(mediaPlayer -> {
                // This null check covers the case where the activity is gone by the time the
                // prompt ends.
                if (PagerActivity.instance() != null) {
                    PagerActivity.instance().imgSpeaker.clearAnimation();
                    PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                }
                countTryAgain = false;
                onFinishSTT();
                mp.release();
            });
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "please_try_again_later_");
        }
    }

    /**
     * Resets the voice state and plays the prompt to record a message. The dismiss runnable is
     * removed so an older pending dismissal cannot end this new step.
     */
    public void sendWhatsAppMessage() {
        text2 = "";
        playMp3file = false;
        currentAudio = null;
        voiceCommandIsRunning = false;
        QuanofenFragment.instance().setLock(true);
        releaseMusicPlayer();
        if (checkDismissHandler != null)
            checkDismissHandler.removeCallbacks(dismissRunnable);
        // In any WhatsApp mode, the getMessageType preference chooses between an audio message and
        // a text message. All other modes get the plain record prompt and keep their current
        // fileForTryAgain.
        if (myApp.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING || myApp.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING || myApp.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || myApp.getBle_mode() == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND) {
            if (sp.getBoolean("getMessageType", false)) {
                myApp.setBle_mode(Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO);
                ble_mode = Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO;
                fileForTryAgain = "record_and_stop_whatsapp_audio_";
                mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("record_and_stop_whatsapp_audio_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            } else {
                fileForTryAgain = "record_your_message_";
                mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("record_your_message_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            }
        } else
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("record_your_message_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(listener);
    }

    /**
     * The speaker animation is not shown on emulators or when there is no activity.
     */
    private MediaPlayer.OnPreparedListener preparedListener = mediaPlayer -> {
        if (!DeviceUtil.isEmulator() && PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
            PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
        }
    };

    private Runnable checkStopListeningRunnable;

    /**
     * Turns a recognized number into digits with a country code. "+", spaces and dashes are
     * removed first, then the rest is parsed against countryName as the default region. For
     * example, if the parser formats the number as +49 30 123456, the result is 4930123456.
     */
    private String changeNumber(String recognizedNumber) {
        String recognizedNumberWhatsAppApp;
        String number = recognizedNumber.replace("+", "").replace(" ", "").replaceAll("-", "");
        Character.toString(number.charAt(0));
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            boolean numberIsValid = false;
            String mobileNumber = number;
            try {
                numberIsValid = PhoneNumberUtils.isGlobalPhoneNumber(mobileNumber);
                // The result of isGlobalPhoneNumber is overwritten here, so only the
                // libphonenumber checks decide validity. A number must be valid in general and
                // also valid for countryName.
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(mobileNumber, countryName);
                numberIsValid = phoneUtil.isValidNumber(numberProto);
                if (numberIsValid) {
                    numberIsValid = phoneUtil.isValidNumberForRegion(numberProto, countryName);
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            // If the number is not valid, the method shows a dialog and returns an empty string.
            // Any sending then happens from the dialog buttons, not from the caller.
            if (!numberIsValid) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PagerActivity.instance());
                builder.setMessage(R.string.wrong_whatsappcode).setCancelable(false)
                        .setPositiveButton(R.string.cancel, (dialog, which) -> {
                            onFinishSTT();
                            dialog.cancel();
                        }).setNegativeButton(R.string.ok, (dialog, which) -> {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    // jid addresses the WhatsApp chat of the number
                    try {
                        // All three branches set the jid extra, so the intent always carries one.
                        // The last branch has no number before the domain.
                        sendIntent.putExtra("jid", mobileNumber + "@s.whatsapp.net");
                    } catch (ArrayIndexOutOfBoundsException e) {
                        sendIntent.putExtra("jid", mobileNumber + "@s.whatsapp.net");
                    } catch (Exception e) {
                        sendIntent.putExtra("jid", "@s.whatsapp.net");
                    }
                    sendIntent.setPackage("com.whatsapp");
                    Log.d("STThelper", "number to wathsapp" + mobileNumber);
                    try {
                        PagerActivity.instance().startActivity(sendIntent);
                        if (checkDismissHandler != null) {
                            // The runnable is removed before it is posted again, so repeated sends
                            // leave only one pending run, 2000 ms later.
                            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
                            checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 2000);
                        }
                        final MediaPlayer sounds = MediaPlayer.create(PagerActivity.instance().app, R.raw.message_send_sound);
                        sounds.start();
                        sounds.setOnCompletionListener(MediaPlayer::release);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(PagerActivity.instance(), "You need install whatsapp application to send a message", Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(dialog -> {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(PagerActivity.instance().getResources().getColor(R.color.colorAccent));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(PagerActivity.instance().getResources().getColor(R.color.colorAccent));
                });
                alertDialog.show();
                recognizedNumberWhatsAppApp = "";
            } else {
                // This second parse uses the upper-cased region. A NumberParseException from it
                // reaches the outer catch, which returns the stripped digits without formatting.
                recognizedNumber = phoneUtil.format(phoneUtil.parse(mobileNumber, countryName.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                // The international format contains "+" and spaces. Removing them leaves the
                // country code and the national digits only.
                recognizedNumber = recognizedNumber.replace("+", "").replace(" ", "").replaceAll("-", "");
                recognizedNumberWhatsAppApp = recognizedNumber;
            }
            return recognizedNumberWhatsAppApp;
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return number;
        }
    }

    /**
     * Keeps every contact string that occurs anywhere inside word, in the order of contacts.
     * Duplicates in contacts stay duplicated, and an empty array gives an empty list.
     */
    private List<String> filter(String[] contacts, String word) {
        List<String> validList = new ArrayList<>();
        for (String str : contacts) {
            if (word.contains(str)) {
                validList.add(str);
            }
        }
        return validList;
    }

}
