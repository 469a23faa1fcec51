package com.quanofen.Helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Session;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.User;
import com.quanofen.R;
import java.util.ArrayList;

/**
 * Drives the voice prompt flow. It plays prompt clips from raw resources, starts speech synthesis
 * and recognition, and sends the resulting call, message or navigation action. Most steps reach
 * the UI through PagerActivity.instance() and QuanofenFragment.instance().
 */
public class STTHelper implements MediaPlayer.OnCompletionListener, AudioPlayer.Listener, MediaPlayer.OnErrorListener,
		RecognitionListener {

	private static STTHelper instance;
	public Session speechSession;
	public VoiceResultHelper voiceResultHelper;
	private MediaPlayer mediaPlayer;
	private int fileToListen;
	private String fileForTryAgain;

	private String outputFile;
	private String languageForSTT;
	public String languageCodeForMp3;
	private MyApp myApp;
	private String messageText;
	public ArrayList<Contact> contacts = new ArrayList<>();
	public ArrayList<Address> addresses = new ArrayList<>();

	private Handler checkDismissHandler = new Handler();
	private Activity activity;
	private boolean isValidation = false;

	public Audio currentAudio;
	private int whatSentence = 0;
	public int whatAddress = 1;
	public boolean playMp3file=false;
	public boolean voiceCommandIsRunning = false;

	boolean audioWasSet=false;

	boolean playByItSelf=false;

	public String text2;
	public boolean blockMultiple =false;
	Intent intent;
	public Constants.BLE_MODE ble_mode;
	private SharedPreferences sp;
	private boolean backgroundOrNot=false;
	/**
	 * Shows and animates the speaker icon while a prompt plays. This is skipped on an emulator or
	 * when no PagerActivity instance exists.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (!DeviceUtil.isEmulator() && PagerActivity.instance()!=null) {
				PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
				PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Resets the flow state and asks the user to say a favourite contact's name. Listening starts
	 * only after that prompt finishes.
	 */
	private void recordFavContact() {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "recordFavContact()");
		text2 = "";
		playMp3file = false;
		currentAudio = null;
		addresses = new ArrayList<>();
		voiceCommandIsRunning = false;
		countryTryToAll();
		if (voiceResultHelper!=null && voiceResultHelper.isShowing()) {
			voiceResultHelper.dismiss();
			voiceResultHelper.dismissRunnable(); //dismiss the view
		}

		releaseMusicPlayer();

		// Kept so a retry can rebuild the same prompt name with the current language code.
		fileForTryAgain = "please_record_your_favorite_contacts_name_";
		// The raw resource name is the prompt name plus the language code, e.g.
		// "please_record_your_favorite_contacts_name_" + "en".
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),activity.getResources().getIdentifier("please_record_your_favorite_contacts_name_" + myApp.languageCodeForMp3, "raw", activity.getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(player -> {
			if (PagerActivity.instance()!=null) {
				PagerActivity.instance().imgSpeaker.clearAnimation();
				PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
			}
			// Recognition starts only once the prompt has completed, so it does not overlap the
			// prompt audio.
			startListening();
		});
		mediaPlayer.setOnErrorListener(this);
	}

	/**
	 * Switches to favourite-contact validation. It reads out the recognized name after the "the
	 * contact is" clip, then queues the choose-number instruction.
	 */
	private void validateContactFavorite(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForNavigate()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		if (QuanofenFragment.instance()!=null)
		QuanofenFragment.instance().setLock(false);
		ble_mode = Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION;
		playMp3file=true;
		myApp.setBle_mode(Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION);
		whatSentence = 1;
		text2 = text;
		// Synthesis is started before the intro clip plays, so both run at the same time.
		synthesizeTest(text2, myApp.languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),activity.getResources().getIdentifier("the_contact_is_" + myApp.languageCodeForMp3, "raw", activity.getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(listener);
		// This resource id is stored for a later step. getIdentifier returns 0 when no resource
		// matches the name.
		fileToListen=activity.getResources().getIdentifier("right_button_to_choose_number_" + myApp.languageCodeForMp3,"raw",activity.getPackageName());
	}

	/**
	 * Sends the recorded or typed message through the messaging app to the currently selected
	 * contact.
	 */
	private void sendMessageWhatsUpOutgoing(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendMessageWhatsUpOutgoing()");
		text2 = "";
		// whatAddress is 1-based, so whatAddress-1 is the list index. The first candidate is
		// whatAddress 1, which maps to index 0.
		saveContact(whatAddress-1);
		playMp3file = false;
		currentAudio = null;
		countryTryToAll();
		PagerActivity.instance().isProcessGoing = false;
		QuanofenFragment.instance().musicSrv.msgPlayed = false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();

		releaseMusicPlayer();
		PagerActivity.isAppRun=true;
		QuanofenFragment.instance().musicSrv.playNotificationSixSecond=false;
		String number="";
		try {
			// An out-of-range index leaves number empty, and the task is then cancelled below.
			number = changeNumber(contacts.get(whatAddress-1).getPhone());
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// An empty number means no recipient was resolved.
		if (!number.equals("")) {
			sendIntentToWatsapp(number);
		}else{
			taskHabBeenCanceled();
		}
	}

	/**
	 * Replies to the incoming notification's sender through the messaging app.
	 */
	private void sendMessageWhatsUpIncoming(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendMessageWhatsUpIncoming()");
		text2 ="";
		playMp3file=false;
		currentAudio = null;
		countryTryToAll();
		PagerActivity.instance().isProcessGoing=false;
		QuanofenFragment.instance().musicSrv.msgPlayed = false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
		voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		PagerActivity.isAppRun=true;
		QuanofenFragment.instance().musicSrv.playNotificationSixSecond=false;
		String number="";
		try {
			// A stored send number is preferred. Otherwise the number is looked up from the
			// author. Any exception leaves number empty.
			if (QuanofenFragment.instance().musicSrv.notification.getNumberForSend()!=null)
				number = QuanofenFragment.instance().musicSrv.notification.getNumberForSend();
			else
				number = changeNumber(QuanofenFragment.instance().musicSrv.notification.getContactPhoneNumberByAuthor());
		}catch (Exception e){
			e.printStackTrace();
		}
		if (!number.equals("")) {
			sendIntentToWatsapp(number);
		}else{
			taskHabBeenCanceled();
		}

	}

	/**
	 * Starts the messaging app with either the audio file or the text, depending on a preference.
	 */
	private void sendIntentToWatsapp(String number){
		// The suffix is removed because it is appended again when the jid extra is built. Without
		// this, a number that already carries it would end up with it twice.
		if (number.contains("@s.whatsapp.net")) {
			number = number.replace("@s.whatsapp.net", "");
		}
		backgroundOrNot=myApp.backgroundOrNot;
		// True sends the recorded audio at outputFile. False sends messageText as plain text.
		if (sp.getBoolean("getMessageType",false)) {
			Intent sendIntent = new Intent(Intent.ACTION_MAIN);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setPackage("com.whatsapp");
			sendIntent.setType("audio/*");
			try {
				sendIntent.putExtra("jid", number + "@s.whatsapp.net");
			}catch (ArrayIndexOutOfBoundsException exp) {
				sendIntent.putExtra("jid", number + "@s.whatsapp.net");
			}catch (Exception e){
				sendIntent.putExtra("jid", "@s.whatsapp.net");
			}
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(outputFile));
			PagerActivity.instance().startActivity(Intent.createChooser(sendIntent, "audioFile"));
			// Removing the callback first keeps only one waitFiveSecondsToPlay pending. The delay
			// is 1500 ms despite the name.
			if (checkDismissHandler!=null) {
				checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
				checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 1500);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setAction(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,messageText);
			Log.d("STThelper","number to wathsapp befor intent "+number);
			try
			{
				intent.putExtra("jid", number + "@s.whatsapp.net");
			}catch (ArrayIndexOutOfBoundsException exp) {
				intent.putExtra("jid", number + "@s.whatsapp.net");
			}catch (Exception e){
				intent.putExtra("jid", "@s.whatsapp.net");
			}
			Log.d("STThelper","number to wathsapp "+number);
			intent.setPackage("com.whatsapp");
			// The pending notification is cleared only on the text path.
			QuanofenFragment.instance().musicSrv.notification=null;
			try {
				PagerActivity.instance().startActivity(intent);
				if (checkDismissHandler!=null) {
					checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
					checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 1500);
				}
			}catch (ActivityNotFoundException e){
				// When the messaging app is not installed, the user only sees a toast. The delayed
				// callback is not scheduled in that case.
				Toast.makeText(PagerActivity.instance(), "You need install whatsapp application to send a message", Toast.LENGTH_SHORT).show();
			}
		}
		// This is a separate local player, so releaseMusicPlayer does not stop the confirmation
		// sound. It releases itself on completion.
		MediaPlayer mediaPlayer = android.media.MediaPlayer.create(PagerActivity.instance().app, R.raw.message_send_sound);
		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);
	}

	/**
	 * Sends an SMS to the selected contact, then returns the app to player mode and re-enables the
	 * send button.
	 */
	private void sendNewSmsOutgoing(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendNewSmsOutgoing()");
		text2 = "";
		saveContact(whatAddress-1);
		playMp3file=false;
		currentAudio=null;
		countryTryToAll();
		releaseMusicPlayer();
		PagerActivity.instance().isProcessGoing=false;
		voiceCommandIsRunning=false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
		voiceResultHelper.dismissRunnable();
		// The same 1-based whatAddress index is used as in saveContact above.
		SmsManager.getDefault().sendTextMessage(contacts.get(whatAddress-1).getPhone(), null,messageText, null, null);
		QuanofenFragment.instance().musicSrv.notification=null;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
		QuanofenFragment.instance().sendMessageBtn.setClickable(true);
		QuanofenFragment.instance().sendMessageBtn.setEnabled(true);
		QuanofenFragment.instance().sendMessageBtnState = false;
		// Playback resumes only in greetings mode and only if it was playing before.
		if (PagerActivity.instance().isGreetings) {
			if (PagerActivity.instance().playOrPause) {
				QuanofenFragment.instance().play();
			}
		}
		QuanofenFragment.instance().setLock(false);
		MediaPlayer mediaPlayer=android.media.MediaPlayer.create(PagerActivity.instance().app, R.raw.message_send_sound);
		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);
		// Cancels any pending dismiss so it cannot fire after the message has been sent.
		if (checkDismissHandler!=null)
			checkDismissHandler.removeCallbacks(dismissRunnable);
	}

	/**
	 * Sends an SMS reply to the author of the current incoming notification, then restores player
	 * mode.
	 */
	private void sendNewSmsIncoming(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendNewSmsIncoming()");
		text2 = "";
		playMp3file=false;
		currentAudio=null;
		countryTryToAll();
		releaseMusicPlayer();
		PagerActivity.instance().isProcessGoing=false;
		voiceCommandIsRunning=false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
		voiceResultHelper.dismissRunnable();
		QuanofenFragment.instance().musicSrv.msgPlayed = false;
		// The notification must still be set at this point, because it is cleared on the next
		// line.
		SmsManager.getDefault().sendTextMessage(QuanofenFragment.instance().musicSrv.notification.getContactPhoneNumberByAuthor(), null,messageText, null, null);
		QuanofenFragment.instance().musicSrv.notification=null;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
		QuanofenFragment.instance().sendMessageBtn.setClickable(true);
		QuanofenFragment.instance().sendMessageBtn.setEnabled(true);
		QuanofenFragment.instance().sendMessageBtnState = false;
		if (PagerActivity.instance().isGreetings) {
			if (PagerActivity.instance().playOrPause) {
				QuanofenFragment.instance().play();
			}
		}
		QuanofenFragment.instance().setLock(false);
		MediaPlayer mediaPlayer=android.media.MediaPlayer.create(PagerActivity.instance().app, R.raw.message_send_sound);
		mediaPlayer.start();
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);
		if (checkDismissHandler!=null)
			checkDismissHandler.removeCallbacks(dismissRunnable);
	}



	/**
	 * asks the user to confirm the detected address before navigating
	 */
	public void askForNavigate(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForNavigate()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		QuanofenFragment.instance().setLock(false);
		// Both the local copy and the app-wide mode are updated, so later input is read as the
		// answer to the address question.
		ble_mode = Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER;
		playMp3file=true;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER);
		whatSentence = 1;
		text2 = text;
		synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),PagerActivity.instance().getResources().getIdentifier("navigating_to_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);

		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(this);
		// Queued follow-up prompt telling the user how to cancel.
		fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + PagerActivity.instance().app.languageCodeForMp3, "raw",  PagerActivity.instance().getPackageName());
	}

	/**
	 * asks the user to confirm one of several detected addresses; only the first one plays the intro prompt
	 */
	public void askForNavigateMultiple(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForNavigateMultiple()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		// Marks that a multi-candidate question is in progress.
		blockMultiple=true;
		releaseMusicPlayer();
		QuanofenFragment.instance().setLock(false);
		ble_mode = Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER);
		playMp3file = true;
		whatSentence = 1;
		text2 = text;

		// whatAddress below 2 means the first candidate. Only that one plays the intro clip and
		// queues the next-address instruction.
		if (whatAddress<2) {
			synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
			mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("navigation_destination_as_detected_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
			mediaPlayer.start();
			mediaPlayer.setOnPreparedListener(preparedListener);

			mediaPlayer.setOnCompletionListener(listener);
			mediaPlayer.setOnErrorListener(this);
			fileToListen = PagerActivity.instance().getResources().getIdentifier("to_next_address_" + PagerActivity.instance().app.languageCodeForMp3, "raw",  PagerActivity.instance().getPackageName());
		}else {
			// For later candidates, already synthesized audio is replayed when audioWasSet is
			// true. If no audio is stored, synthesis runs again.
			if (audioWasSet){
				audioWasSet=false;
				if (currentAudio != null)
					speechSession.getAudioPlayer().playAudio(currentAudio);
				else {
					// playByItSelf records that the audio should play without the intro clip.
					playByItSelf=true;
					synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
				}
			}else
				playByItSelf=true;

		}
	}

	/**
	 * prepares the audio that asks how to proceed with dialing the contact
	 */
	public void askForValidatingDialNumber(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidatingDialNumber()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		QuanofenFragment.instance().setLock(false);
		ble_mode = Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL);
		// Marks this as a validation question for the dial flow.
		isValidation = true;
		playMp3file = true;
		text2 = text;
		synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),PagerActivity.instance().getResources().getIdentifier("calling_to_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(this);
		fileToListen=PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + PagerActivity.instance().app.languageCodeForMp3,"raw",PagerActivity.instance().getPackageName());
	}

	/**
	 * prepares the audio that asks how to proceed with dialing one of several matching contacts
	 */
	public void askForValidatingDialNumberMultiple(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidatingDialNumberMultiple()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		blockMultiple=true;
		QuanofenFragment.instance().setLock(false);
		ble_mode = Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL);
		isValidation = true;
		playMp3file = true;
		text2 = text;
		// The same first-candidate rule applies here as in askForNavigateMultiple.
		if (whatAddress<2) {
			synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
			mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_contact_is_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
			mediaPlayer.start();
			mediaPlayer.setOnPreparedListener(preparedListener);

			mediaPlayer.setOnCompletionListener(listener);
			mediaPlayer.setOnErrorListener(this);
			fileToListen = PagerActivity.instance().getResources().getIdentifier("to_next_contact_" + PagerActivity.instance().app.languageCodeForMp3, "raw",  PagerActivity.instance().getPackageName());
		}else{
			if (audioWasSet){
				audioWasSet=false;
				if (currentAudio != null)
					speechSession.getAudioPlayer().playAudio(currentAudio);
				else {
					playByItSelf=true;
					synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
				}
			}else
				playByItSelf=true;
		}
	}

	/**
	 * asks the user to confirm the recipient of the message
	 */
	public void askForValidatingMessageNumber(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidatingMessageNumber()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		QuanofenFragment.instance().setLock(false);
		// Any running recognition is stopped before the question is asked.
		stopListening();
		playMp3file =true;
		text2 = text;
		// The previous mode is saved only when arriving from a different mode. Repeated calls
		// therefore do not overwrite it with VALIDATE_MESSAGE_NUMBER itself.
		if (ble_mode != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
			PagerActivity.instance().app.setLast_ble_mode(ble_mode);
		}
		ble_mode = Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER);
		isValidation = true;
		playMp3file = true;
		// This method uses this helper's own languageForSTT and languageCodeForMp3, not the app's
		// values.
		synthesizeTest(text2, languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),PagerActivity.instance().getResources().getIdentifier("messaging_to_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(this);

		fileToListen=PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3,"raw",PagerActivity.instance().getPackageName());
	}
}
