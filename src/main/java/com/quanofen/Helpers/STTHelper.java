package com.quanofen.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.retrofit.PlaceAutocompleteAPI;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.Models.User;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton-style helper (static instance) that drives the voice flow: it reacts to speech
 * recognition, speech-kit audio playback and MediaPlayer completion/error events, and picks the
 * next step from the current BLE_MODE.
 */
public class STTHelper implements RecognitionListener, AudioPlayer.Listener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{


	private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 12;
	private static final String TAG = "STThelper";
	private static STTHelper instance;
	private String outputFile = null;
	private SpeechRecognizer speech;
	public ArrayList<Contact> contacts = new ArrayList<>();
	public ArrayList<Address> addresses = new ArrayList<>();
	public ArrayList<PlaceSerializer.Place> places = new ArrayList<>();
	public String text2;
	private List<String> mathes;
	private List<String> mathesNumber;
	private MediaPlayer mediaPlayer;
	private String[] numbersWord = new String[]{"ואחד","ושתיים","ושלוש","וארבע","וחמש","ושש","ושבע","ושמונה","ותשע"};
	private String[] numbers = new String[]{"20","30","40","50","60","70","80","90"};
	private Constants.BLE_MODE ble_mode_constant_message;
	public Audio currentAudio;

	public Constants.BLE_MODE ble_mode;
	private int curVolume;
	private String text3;
	private String text4;
	private Audio errorEarcon;
	private Audio startEarcon;

	private SharedPreferences sp;
	private MyApp myApp;
	public String languageCodeForMp3;
	private List<FavoriteModel> favoritesList;
	private ArrayList<Contact> contactsListSaved;
	private ArrayList<FavoriteContactModel> favoriteContactsList;
	public String favoriteContactName;
	public Session speechSession;
	private String languageForSTT;
	private PlaceAutocompleteAPI.ApiInterface api;

	double mLat;
	double mLong;
	private String countryName;
	Transaction ttsTransaction;
	public VoiceResultHelper voiceResultHelper;

	private Transaction recoTransaction;
	public Contact currentContact;
	Intent intent;
	private MediaRecorder myAudioRecorder;
	private Transaction.Options options;
	public boolean isStartListening = false;
	private ArrayList<Contact> contactsSorted = new ArrayList<>();
	private Activity activity;
	private Audio stopEarcon;
	private int number;
	private ArrayList<String> citiesIsrael;
	private String fileForTryAgain;

	private Runnable startProcessRunnable;
	private Runnable checkStopListeningRunnable;
	private Handler checkStopListeningHandler = new Handler();
	private Handler checkStopListeningGoogleHandler = new Handler();
	private Handler checkDismissHandler = new Handler();
	private Handler autoStartProcessHandler = new Handler();
	private boolean howLongVait = false;
	private boolean isValidation = false;
	private int whatSentence = 0;
	public boolean multiple = false;
	public int whatAddress = 1;
	public boolean playMp3file = false;
	private boolean afterLastMp3 = false;
	public boolean navigateAccept = false;
	private String messageText;
	public boolean voiceCommandIsRunning = false;
	boolean audioWasSet = false;
	boolean playByItSelf = false;
	private int fileToListen;
	private boolean countTry;
	private boolean countTryAgain = false;
	public int seletedIndex;
	public boolean blockMultiple = false;
	public boolean ifWordTranslate = false;
	private String translationWord = "";
	private String originalWord = "";
	public boolean skipingWatsappSend = false;
	private String worldAfterTranslateForSort = "";
	private int sortMatchesCount = 0;
	private boolean sortedBefore = false;
	private boolean tryAgainOrRelease = false;
	private boolean backgroundOrNot = false;
	public boolean messageWhatsupType = false;
	private boolean longForDroptask = false;
	private Handler handler = new Handler();
	// Reschedules itself every 100 ms while posted
	private Runnable audioPoller = new Runnable()
	{
		@Override
		public void run() {
			handler.postDelayed(audioPoller, 100);
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer player) {
			if (!DeviceUtil.isEmulator() && PagerActivity.instance() != null) {
				PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
				PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
			}
		}
	};

	MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer player) {
			// Bail out before touching any UI or app state when the pager activity or its app
			// object is gone; later branches dereference both without further checks.
			if(PagerActivity.instance() == null || PagerActivity.instance().app == null) return;
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(),"onCompletion()...listener");
			if(PagerActivity.instance() != null) {
				PagerActivity.instance().imgSpeaker.clearAnimation();
				PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
			}
			if (playMp3file) {
				if (audioWasSet) {
					audioWasSet = false;
					if (currentAudio != null) {
						// A prompt was queued while the mp3 played, so play the synthesized audio
						// now; if none was produced yet, synthesize text2 here and let that
						// playback continue the flow by itself.
						speechSession.getAudioPlayer().playAudio(currentAudio);
					} else {
						playByItSelf = true;
						synthesizeTest(text2, PagerActivity.instance().app.languageForSTT);
					}
				}else{
					playByItSelf = true;
					if (checkStopListeningHandler != null) {
						checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
						// The next mp3 starts on its own, so only the 30000 ms stop-listening
						// watchdog is re-armed; removing the pending callback first keeps exactly
						// one timeout scheduled.
						checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 30000);
					}

				}
			} else if (afterLastMp3) {
				if(voiceResultHelper != null && voiceResultHelper.isShowing())voiceResultHelper.setDismissRunnable();
				// Java binds && tighter than ||, so the multiple flag applies only to
				// VALIDATE_QUESTION_FOR_DIAL and the address/place counts only to
				// WAITING_FOR_ADDRESS_ANSWER. These validation modes auto-start processing after
				// 2000 ms; every other mode instead gets a 10000 ms stop-listening timeout.
				if(PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && !multiple || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && STTHelper.getInstance().addresses.size() <= 1 && STTHelper.getInstance().places.size() <= 1 || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
					if (autoStartProcessHandler != null) {
						autoStartProcessHandler.removeCallbacks(startProcessRunnable);
						autoStartProcessHandler.postDelayed(startProcessRunnable, 2000);
					}
				}else{
					if (checkStopListeningHandler != null) {
						checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
						checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 10000);
					}
				}
				// Cleared before choosing the next input step so a later completion is not treated
				// as the last prompt again.
				afterLastMp3 = false;
				if(PagerActivity.instance() != null) {
					// The app-level mode is checked first and the local ble_mode only as a
					// fallback. Navigation and dial questions record raw audio; the other listed
					// modes use the speech recognizer.
					if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.SMS_MESSAGE_SEND || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_DIAL || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
						if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.QUESTION_FOR_DIAL) {
							startListening();
						}else{
							startRecording();
						}
					} else {
						if (ble_mode == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS || ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO || ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL) {
							if (ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.QUESTION_FOR_DIAL) {
								startListening();
							}else{
								startRecording();
							}
						} else {
							// This condition needs the app mode to equal both
							// VALIDATE_QUESTION_FOR_DIAL and WAITING_FOR_ADDRESS_ANSWER at once,
							// so this branch is never entered.
							if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && !multiple && PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && STTHelper.getInstance().addresses.size() <= 1 && STTHelper.getInstance().places.size() <= 1 && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING && contacts.size() > 1 && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
								QuanofenFragment.instance().setLock(false);
								if (checkDismissHandler != null) {
									checkDismissHandler.removeCallbacks(dismissRunnable);
									// Both branches wait 10000 ms, so howLongVait does not change
									// the dismiss delay.
									if (howLongVait) {
										checkDismissHandler.postDelayed(dismissRunnable, 10000);
									} else {
										checkDismissHandler.postDelayed(dismissRunnable, 10000);
									}
								}
							}
						}
					}
				}
			}else{
				// Plain prompt finished: continue with input right away, recording for navigation
				// and dial questions and speech recognition otherwise.
				if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
					startRecording();
				}else {
					startListening();
				}
			}
			// The player is released after every completion, so each playback needs a new
			// MediaPlayer instance.
			player.release();
		}
	};


}
