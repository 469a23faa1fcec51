package com.quanofen.Helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Recognition;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.retrofit.PlaceAutocompleteAPI;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class STTHelper implements MediaPlayer.OnCompletionListener, AudioPlayer.Listener,
		MediaPlayer.OnErrorListener, RecognitionListener {
	// Members
	private static STTHelper instance;
	
	Intent intent;
	private MyApp myApp;
	public String languageCodeForMp3;
	public boolean isStartListening = false;
	private String languageForSTT;
	private SharedPreferences sp;
	private List<String> mathes;
	private List<String> mathesNumber;
	private Activity activity;
	private MediaPlayer mediaPlayer;

	public ArrayList<Contact> contacts = new ArrayList<>();
	public ArrayList<Address> addresses = new ArrayList<>();
	public ArrayList<PlaceSerializer.Place> places = new ArrayList<>();
	private PlaceAutocompleteAPI.ApiInterface api;
	private Handler checkStopListeningHandler = new Handler();
	private Handler checkDismissHandler = new Handler();

	private boolean howLongVait = false;
	public boolean multiple = false;
	public int whatAddress = 1;
	public int seletedIndex;

	private ArrayList<String> citiesIsrael;
	private ArrayList<Contact> contactsListSaved;
	private ArrayList<FavoriteContactModel> favoriteContactsList;
	private List<FavoriteModel> favoritesList;
	private boolean backgroundOrNot = false;
	public boolean messageWhatsupType = false;

	private android.media.MediaRecorder myAudioRecorder;
	private String outputFile;
	private String countryName;

	public Session speechSession;
	private Transaction recoTransaction;
	private SpeechRecognizer speech;
	public VoiceResultHelper voiceResultHelper;

	public Constants.BLE_MODE ble_mode;
	private Audio startEarcon;
	private Audio stopEarcon;
	private Audio errorEarcon;

	private enum State {
		IDLE, LISTENING, PROCESSING
	};

	// Listeners
	private Transaction.Listener recoListener = new Transaction.Listener() {

		@Override
		public void onStartedRecording(Transaction transaction) {
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onStartedRecording");
			Log.i("onStartedRecording", "\n" + "onStartedRecording");
			setState(State.LISTENING);
			if(QuanofenFragment.instance() != null) {
				QuanofenFragment.instance().pause();
			}
			startAudioLevelPoll();
			if(checkStopListeningHandler != null) {
				checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
				// Arms a 15 second watchdog for this recording; any earlier pending check is
				// removed first so only one is ever queued.
				checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 15*1000);
			}
		}

		@Override
		public void onFinishedRecording(Transaction transaction) {
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onFinishedRecording");
			Log.i("STThelper", "\n" + "onFinishedRecording");
			setState(State.PROCESSING);
			stopAudioLevelPoll();
			if(checkStopListeningHandler != null) {
				// Recording ended normally, so the pending watchdog is dropped and will not cancel
				// the task.
				checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
			}

		}

		@Override
		public void onRecognition(Transaction transaction, Recognition recognition) {
			Log.i("STThelper", "\n" + "onRecorgnition");
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onRecorgnition");
			Toast.makeText(MyApp.getContext(), recognition.getText(), Toast.LENGTH_SHORT).show();
			resultsAfterRecognize(recognition.getText());
		}

		@Override
		public void onSuccess(Transaction transaction, String s) {
			Log.i("STThelper", "\n" + "onSuccess");
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onSuccess");
			isStartListening = false;
			// Music control on success applies only during greetings, and only when neither the
			// app-wide mode nor this helper's own mode is part of a message, dial,
			// favourite-recording or address flow.
			if (PagerActivity.instance() != null && PagerActivity.instance().isGreetings) {
				if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.NEW_MESSAGE_SMS &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.SMS_MESSAGE_SEND &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.QUESTION_FOR_DIAL &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL_MORE_OTPIONS &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECORD_FAV_CONTACT &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER_MORE_OPTIONS &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS) {
					if(ble_mode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP &&
							ble_mode != Constants.BLE_MODE.NEW_MESSAGE_QUESTION && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_SMS &&
							ble_mode != Constants.BLE_MODE.SMS_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.RECORD_FAV_CONTACT &&
							ble_mode != Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION && ble_mode != Constants.BLE_MODE.QUESTION_FOR_DIAL &&
							ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE &&
							ble_mode != Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL) {
						// Playback resumes only if it was playing before recognition paused it;
						// the lock is released either way.
						if(PagerActivity.instance().playOrPause) {//in case quanofen was paused
							QuanofenFragment.instance().play();
						}
						QuanofenFragment.instance().setLock(false);
					}
				}
				// A message mode with no contacts found ends the flow: the send button is
				// re-enabled and playback resumes, unconditionally except in the validation modes,
				// where the earlier play state is respected.
				if ((PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP ||
						PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_SMS)
						&& contacts.size() == 0 &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS &&
						(ble_mode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP &&
						ble_mode != Constants.BLE_MODE.NEW_MESSAGE_QUESTION && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_SMS &&
						ble_mode != Constants.BLE_MODE.SMS_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.QUESTION_FOR_DIAL &&
						ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE &&
					    ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL)) {
							if (ble_mode == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING || ble_mode == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING ||
							    ble_mode == Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING || ble_mode == Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING ||
							    ble_mode == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
								if(PagerActivity.instance().playOrPause) {
									QuanofenFragment.instance().play();
								}
							} else
							    QuanofenFragment.instance().play();
							QuanofenFragment.instance().setLock(false);
							QuanofenFragment.instance().sendMessageBtn.setClickable(true);
							QuanofenFragment.instance().sendMessageBtn.setEnabled(true);
							QuanofenFragment.instance().sendMessageBtnState = false;
						}
			}
		}

		@Override
		public void onError(Transaction transaction, String s, TransactionException error) {
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onError");
			Log.i("STThelper", "\n" + "onError: " + error.getMessage() + ". " + s);

			if(checkStopListeningHandler != null) {
				checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
			}

			// Releases the player on every recognition error; mediaPlayer must already be assigned
			// here or this throws before tryAgain runs.
			mediaPlayer.release();

			tryAgain();
		}
	};
	private Handler handler = new Handler();

	// Reschedules itself every 100 ms while recording
	private Runnable audioPoller = new Runnable() {
		@Override
		public void run() {
			// Only reschedules itself; it keeps running until stopAudioLevelPoll removes it, so
			// every start must be paired with a stop.
			handler.postDelayed(audioPoller, 100);
		}
	};

	private Runnable waitFiveSecondsToPlay = new Runnable() {
		@Override
		public void run() {
			if (checkDismissHandler != null) {
				checkDismissHandler.removeCallbacks(dismissRunnable);
				checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
			}
			// Returns the app to PLAYER mode and re-enables the send button, after cancelling both
			// the dismiss timer and any further pending run of this runnable.
			PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
			if (QuanofenFragment.instance() != null) {
				QuanofenFragment.instance().sendMessageBtn.setClickable(true);
				QuanofenFragment.instance().sendMessageBtn.setEnabled(true);
				QuanofenFragment.instance().sendMessageBtnState = false;
				QuanofenFragment.instance().setLock(false);
			}
			PagerActivity.instance().mBluetoothLeService.enterMSG();
			if (PagerActivity.instance().isGreetings && PagerActivity.instance().playOrPause) {
				QuanofenFragment.instance().play();
			}
		}
	};

	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(PagerActivity.instance(), "Process was stopped", Toast.LENGTH_SHORT).show();
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "dismissRunnable()");
			// Clears the in-progress flag before onFinishSTT so the next process can start.
			PagerActivity.instance().isProcessGoing = false;
			howLongVait = false;
			checkDismissHandler.removeCallbacks(dismissRunnable);
			onFinishSTT();
		}
	};

	private Runnable startProcessRunnable;

	public STTHelper() {
		// Built in the constructor because its body calls instance methods; it dispatches on the
		// app-wide BLE mode to complete the confirmed action.
		startProcessRunnable = new Runnable() {
			@Override
			public void run() {
				if (voiceResultHelper != null) {
					voiceResultHelper.dismiss();
					voiceResultHelper.dismissRunnable();
				}
				if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING) {
					sendMessageWhatsUpOutgoing();
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING) {
					sendMessageWhatsUpIncoming();
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING) {
					sendNewSmsOutgoing();
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING) {
					sendNewSmsIncoming();
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL) {
					if (!multiple) {
						// whatAddress is 1-based, so 1 calls the first contact; contacts is reset
						// afterwards so a later flow starts with an empty list.
						callToContact(whatAddress - 1);
						contacts = new ArrayList<>();
					}
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER) {
					// Navigates straight to the first entry when either list has at most one
					// result, so seletedIndex is forced to 0.
					if (getInstance().addresses.size() <= 1 || getInstance().places.size() <= 1) {
						seletedIndex = 0;
						acceptNavigate();
					}
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
					// Restores the mode saved before number validation, on both the app and this
					// helper, before sending.
					PagerActivity.instance().app.setBle_mode(myApp.last_ble_mode);
					ble_mode = myApp.last_ble_mode;
					multiple = false;
					sendWhatsAppMessage();
				}
			}
		};
	}

	private void startAudioLevelPoll() {
		// Runs the first tick immediately on the calling thread; each tick then posts the next one
		// 100 ms later on the same handler.
		audioPoller.run();
	}

	private void stopAudioLevelPoll() {
		handler.removeCallbacks(audioPoller);
	}

	public void init(Activity activity, Constants.BLE_MODE ble_mode) {

		this.activity = activity;
		this.ble_mode = ble_mode;
		// Per-call result lists are replaced, not cleared, so lists handed out from an earlier
		// call keep their contents.
		contacts = new ArrayList<>();
		addresses = new ArrayList<>();
		mathes = new ArrayList<>();
        mathesNumber = new ArrayList<>();
		// Loaded from the streets_israel array resource on every init.
		citiesIsrael = new ArrayList<>(Arrays.asList(this.activity.getResources().getStringArray(R.array.streets_israel)));


		backgroundOrNot = false;
		intent = null;
		myApp = (MyApp) Objects.requireNonNull(activity).getApplication();

		languageForSTT = myApp.languageForSTT;
		languageCodeForMp3 = myApp.languageCodeForMp3;

		sp = this.activity.getSharedPreferences ("sp-key", Context.MODE_PRIVATE);
		api = PlaceAutocompleteAPI.getClient().create(PlaceAutocompleteAPI.ApiInterface.class);
		favoritesList = new ArrayList<>();
        contactsListSaved = new ArrayList<>();
        favoritesList.addAll(User.getInstance().getFavoriteModelList());
		messageWhatsupType = sp.getBoolean("getMessageType", false);

		// The recorder is configured in the order setAudioSource, setOutputFormat, setOutputFile,
		// setAudioEncoder; MediaRecorder requires the source and format before the file and
		// encoder.
		outputFile = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/recording.mp3";
		myAudioRecorder = new android.media.MediaRecorder();
		myAudioRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
		myAudioRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
		myAudioRecorder.setOutputFile(outputFile);
		myAudioRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
        try {
			// The fallback is an empty serialized list, so a missing preference yields an empty
			// list; on an exception the fields keep their prior values (contactsListSaved stays
			// the empty list created above).
			favoriteContactsList = (ArrayList<FavoriteContactModel>) ObjectSerializer.deserialize(sp.getString("contactFavorite", ObjectSerializer.serialize(new ArrayList<FavoriteContactModel>())));
			contactsListSaved = (ArrayList<Contact>) ObjectSerializer.deserialize(sp.getString("contactModelList", ObjectSerializer.serialize(new ArrayList<Contact>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
		// The Nuance session, its player listener and the earcons are set up only once per
		// singleton; later init calls reuse them and only reset the per-call lists and preferences
		// above.
		if(speechSession == null) {
			speechSession = Session.Factory.session(activity, ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
			speechSession.getAudioPlayer().setListener(this);
			loadEarcons();
			setState(STTHelper.State.IDLE);
		}
		recognize();


		// Default when no provider has a last known fix that geocodes to an address.
		countryName = "US";

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Geocoder geocoder = new Geocoder(activity);
		Location location;
		List<android.location.Address> streets;

		if (locationManager != null){
			// Stops at the first provider whose last known location reverse-geocodes to at least
			// one address.
			for (String locationProvider : locationManager.getAllProviders()) {
				//noinspection MissingPermission
				location = locationManager.getLastKnownLocation(locationProvider);

				if (location != null) {
					try {
						streets = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (streets != null && streets.size() > 0) {
							countryName = streets.get(0).getCountryCode();

							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Network country is used only when the LocationManager service itself is unavailable,
			// not when providers merely have no fix; it is upper-cased and cut to two letters,
			// e.g. "il" becomes "IL".
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String networkCountryIso = tm.getNetworkCountryIso();
				if (networkCountryIso != null && networkCountryIso.length() >= 2) {
					countryName = networkCountryIso.toUpperCase();
					countryName = countryName.substring(0, 2);
				}
			}
		}
        sortContactSavedArray();

        if (SpeechRecognizer.isRecognitionAvailable(this.activity)) {
            // The Google recognition service is bound once and reused across init calls.
            if(speech == null) {
				speech = SpeechRecognizer.createSpeechRecognizer(this.activity, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
				Log.i("STThelper", "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(this.activity));
				speech.setRecognitionListener(this);
			}
        } else {
            Toast.makeText(this.activity, "You should install google spech to text or select them in settings", Toast.LENGTH_SHORT).show();
        }


	}

    // Highest rate first
    private void sortContactSavedArray(){
	    // Descending by rate: rates 5, 9, 2 sort to 9, 5, 2; Integer.compare avoids overflow from
	    // subtraction.
	    Collections.sort(contactsListSaved, new Comparator<Contact>() {
            @Override
            public int compare(Contact person1, Contact person2) {
                return Integer.compare(person2.getRate(), person1.getRate());
            }
        });
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("STThelper", "THis is error on media player what-" + what + " extra " + extra);
		mediaPlayer.release();
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onCompletion()...listener");
		PagerActivity.instance().imgSpeaker.clearAnimation();
		PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
		onFinishSTT();
		// Returning false lets MediaPlayer also call onCompletion after this error.
		return false;
	}


	/**
	 * Lazy singleton with no synchronization, so it must only be reached from one thread, such as
	 * the main thread.
	 */
	public static STTHelper getInstance() {

		if (instance == null) {
			instance = new STTHelper();
		} 
		return instance;
	}
	private void loadEarcons() {
		startEarcon = new Audio(this.activity, R.raw.sk_start, ConfigurationNuance.PCM_FORMAT);
		stopEarcon = new Audio(this.activity, R.raw.sk_stop, ConfigurationNuance.PCM_FORMAT);
		errorEarcon = new Audio(this.activity, R.raw.sk_error, ConfigurationNuance.PCM_FORMAT);
	}
	
	/**
	 * State is set to IDLE even when there is no transaction to cancel.
	 */
	private void cancel() {
		if (recoTransaction != null) {
			recoTransaction.cancel();
		}
		setState(STTHelper.State.IDLE);
	}
	
	private void stopRecording(){
		if (recoTransaction != null) {
			recoTransaction.stopRecording();
		}
		
	}

	private Runnable checkStopListeningRunnable = new Runnable() {

		@Override
		public void run() {

			if (voiceResultHelper != null){

				if (!voiceResultHelper.isShowing()){
					taskHabBeenCanceled();
				}
			} else {
				taskHabBeenCanceled();
			}


		}

	};
}
