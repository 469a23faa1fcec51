/*
 * Runs a spoken-command dialogue on top of a music player. A step usually plays a prompt clip from
 * raw resources, named by a prefix plus the clip language code, and may follow it with synthesized
 * text; it then starts the platform speech recognizer and routes the text that comes back. Two
 * mode copies steer the branches: the helper's own ble_mode and the application's mode read
 * through PagerActivity. Most steps set both before any audio starts, so the completion handlers
 * can read the next step from them. Flags such as playMp3file, afterLastMp3, whatAddress and
 * multiple carry state from a prompt to its synthesized follow-up and on to listening, while
 * delayed runnables on Handlers end or advance a step when the user stays silent. A flow ends in a
 * call, an SMS or WhatsApp send, a navigation launch or onFinishSTT, which clears the flags and
 * hands control back to the player.
 */
package com.quanofen.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.DetectionType;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Recognition;
import com.nuance.speechkit.RecognitionType;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.Constants.BLE_MODE;
import com.quanofen.Helpers.Constants.PLAYER_STATUS;
import com.quanofen.Helpers.eventBusClasses.UpdateButtonState;
import com.quanofen.Helpers.retrofit.PlaceAutocompleteAPI;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.Models.PlaceModel;
import com.quanofen.Models.PlacePredictions;
import com.quanofen.Models.User;
import com.quanofen.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Singleton-style helper (static instance) that drives the voice flow: it reacts to speech
 * recognition, speech-kit audio playback and MediaPlayer completion/error events, and picks the
 * next step from the current BLE_MODE.
 *
 * Voice-command controller: plays prompt audio from raw resources, listens for speech, and routes
 * each recognized utterance by the current BLE_MODE (dial, navigate, send or answer WhatsApp and
 * SMS messages, record a favourite contact). It registers itself as the error and completion
 * listener of the prompt players it creates.
 */
public class STTHelper implements RecognitionListener, AudioPlayer.Listener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{



	private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 12;
	private static final String TAG = "STThelper";
	// Members
	private static STTHelper instance;
	/**
	 * Path of the audio message file. init sets it to recording.mp3 under external storage, and
	 * sendIntentToWatsapp attaches it as the stream when the audio message type is chosen.
	 */
	private String outputFile = null;
	/**
	 * Platform recognizer that init creates only when recognition is available and none exists
	 * yet. destroyrSpeach nulls it, and until init builds a new one, startRecording hits the null
	 * and ends the task through onFinishSTT.
	 */
	private SpeechRecognizer speech;
	/**
	 * Candidate contacts for the current dial or message. The order matters: whatAddress - 1,
	 * picker indices and the read-ahead in onFinishedPlaying all index into it, and
	 * getContactByName leaves the best match first.
	 */
	public ArrayList<Contact> contacts = new ArrayList<>();
	/**
	 * Navigation candidates filled by getAddresses or getItems. whatAddress, seletedIndex and the
	 * picker all index into it, so it is cleared at the start of each search and again after
	 * navigation.
	 */
	public ArrayList<Address> addresses = new ArrayList<>();
	/**
	 * Place candidates that openNavApp checks before addresses. When it holds any entry,
	 * navigation uses its description at seletedIndex instead of an address.
	 */
	public ArrayList<PlaceSerializer.Place> places = new ArrayList<>();
	/**
	 * Text of the current synthesized follow-up. It is kept so the completion listener and the
	 * multiple-candidate asks can synthesize it again when no audio was ready in time.
	 */
	public String textToSpeak;
	/**
	 * Unit words from numbersWord that occur in the last utterance, in array order. onFindResults
	 * fills it and uses only the first entry.
	 */
	private List<String> mathes;
	/**
	 * Tens values from numbers that occur in the last utterance. As with mathes, only the first
	 * entry is used.
	 */
	private List<String> mathesNumber;
	private MediaPlayer mediaPlayer;
	/**
	 * Unit words matched by filter through String.contains. The switch in onFindResults maps them
	 * by position to the values 1 to 9.
	 */
	private String[] numbersWord = new String[]{"ואחד","ושתיים","ושלוש","וארבע","וחמש","ושש","ושבע","ושמונה","ותשע"};
	/**
	 * Tens values as text. Because filter uses contains, "20" also matches inside a longer digit
	 * run, for example in "120".
	 */
	private String[] numbers = new String[]{"20","30","40","50","60","70","80","90"};
	/**
	 * The new-message mode (WhatsApp or SMS) that started the flow. recognize saves it so
	 * sayContactNameSendMessage can put ble_mode back when the question is asked again.
	 */
	private Constants.BLE_MODE ble_mode_constant_message;
	/**
	 * Synthesized audio waiting to be played. It is set when synthesis delivers audio, and it is
	 * cleared after playback and at the start of each new step.
	 */
	public Audio currentAudio;

	/**
	 * The helper's copy of the flow mode. Branches also test the application's mode, and the two
	 * can differ between steps, so many checks test both copies.
	 */
	public Constants.BLE_MODE ble_mode;
	private int curVolume;
	private String text3;
	private String text4;
	/**
	 * Earcons for the recognition options. loadEarcons loads them from raw resources when the
	 * speech session is first created.
	 */
	private Audio errorEarcon;
	private Audio startEarcon;

	/**
	 * Preferences read for the message type, the multi-language flag, the address option and the
	 * saved contacts. init sets this field, so every method that reads it needs init to have run
	 * first.
	 */
	private SharedPreferences sp;
	private MyApp myApp;
	public String languageCodeForMp3;
	/**
	 * Named favourite places copied from User in init. A spoken name that equals one of them is
	 * replaced by its full address before geocoding.
	 */
	private List<FavoriteModel> favoritesList;
	/**
	 * Contacts picked before, each with a usage rate. The list is persisted under contactModelList
	 * and kept sorted by rate, so checkForChosenContacts moves the most used picks to the front.
	 */
	private ArrayList<Contact> contactsListSaved;
	/**
	 * Favourite contacts read from contactFavorite. An utterance equal to a favourite's name takes
	 * that contact directly and skips the contacts query.
	 */
	private ArrayList<FavoriteContactModel> favoriteContactsList;
	/**
	 * Last utterance given while recording a favourite contact. resultsAfterRecognize sets it
	 * before validation.
	 */
	public String favoriteContactName;
	/**
	 * Speech session created once in init, with this helper as its audio player listener. Both
	 * synthesize and synthesizeTest speak through it.
	 */
	public Session speechSession;
	/**
	 * Language code for recognition and synthesis. It starts from the app's value and changes when
	 * changeMessageLanguage hears a language name.
	 */
	private String languageForSTT;
	private PlaceAutocompleteAPI.ApiInterface api;

	double mLat;
	double mLong;
	/**
	 * Region used to parse and format phone numbers. init sets it from a geocoded last known
	 * location, or from the network country when there is no location service, and otherwise
	 * leaves it at US.
	 */
	private String countryName;
	Transaction ttsTransaction;
	/**
	 * Picker shown when several candidates match. Its callbacks set the chosen index and then run
	 * the call, the send or the navigation.
	 */
	public VoiceResultHelper voiceResultHelper;

	/**
	 * Recognition transaction that cancel and stopRecording act on when it is set.
	 */
	private Transaction recoTransaction;
	public Contact currentContact;
	/**
	 * Call intent built by retrieveNumber for a spoken number. init resets it to null.
	 */
	Intent intent;
	/**
	 * Recorder for audio messages. init configures it for microphone input in AAC inside MPEG-4,
	 * written to outputFile. stopRecordingAudioMessage releases and nulls it, so init must run
	 * again before another recording.
	 */
	private MediaRecorder myAudioRecorder;
	/**
	 * Recognition options built on the first recognize call. Later calls only refresh the
	 * language, and changeMessageLanguage may replace it as well.
	 */
	private Transaction.Options options;
	/**
	 * Keeps startListening from starting the recognizer twice. It is cleared when results, errors,
	 * stops or a picked contact arrive.
	 */
	public boolean isStartListening = false;
	/**
	 * Scratch list for sortContactsByMatches. getContactByName seeds it with the contacts already
	 * found, and each sort empties it again.
	 */
	private ArrayList<Contact> contactsSorted = new ArrayList<>();
	private Activity activity;
	private Audio stopEarcon;
	/**
	 * Unit value from 1 to 9, set by the switch in onFindResults from the first matched word.
	 */
	private int number;
	/**
	 * City names from R.array.streets_israel. onResults uses them to pick or repair Hebrew
	 * navigation results.
	 */
	private ArrayList<String> citiesIsrael;
	/**
	 * Resource prefix of the last question asked. tryAgain and the sayTryAgain methods append the
	 * clip language code to it and play the question again.
	 */
	private String fileForTryAgain;

	/**
	 * Auto-confirm step built in the constructor. After a validation prompt it carries out the
	 * pending action unless the user cancelled within the delay.
	 */
	private Runnable startProcessRunnable;

	/**
	 * Silence timeout. When it fires it cancels the task, unless the picker is on screen, so a
	 * user choosing from the list is not cut off.
	 */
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
	/**
	 * Separate handlers let each timer be removed on its own: stop-listening timeouts, the
	 * dismissal and the auto-start of confirmed actions. A Handler built with no arguments runs on
	 * the looper of the thread that created the helper.
	 */
	private Handler checkStopListeningHandler = new Handler();
	private Handler checkStopListeningGoogleHandler = new Handler();
	private Handler checkDismissHandler = new Handler();
	private Handler autoStartProcessHandler = new Handler();
	/**
	 * Set by the message validation steps. onFinishedPlaying reads it to choose a 10 s dismissal
	 * instead of a 5 s one.
	 */
	private boolean howLongVait = false;
	/**
	 * Marks that a validation question was asked. onFinishSTT then resumes the player, sets the
	 * mode to PLAYER and cancels recognition.
	 */
	private boolean isValidation = false;
	/**
	 * Set to 1 by the address and favourite validations. onFinishedPlaying runs its
	 * listen-or-dismiss logic only while the value is 0.
	 */
	private int whatSentence = 0;
	/**
	 * True once several candidates were offered. It keeps the auto-start from dialing at once, and
	 * onFindResults resets it.
	 */
	public boolean multiple = false;
	/**
	 * 1-based position of the candidate being read out or chosen. onFindResults resets it to 1.
	 * Sends and calls index with whatAddress - 1, while onFinishedPlaying uses whatAddress itself
	 * to reach the next candidate.
	 */
	public int whatAddress = 1;
	/**
	 * True while a validation prompt is to be followed by synthesized text. onFinishedPlaying then
	 * plays the fileToListen hint and switches the flow to afterLastMp3.
	 */
	public boolean playMp3file = false;
	/**
	 * Set once the final hint clip has started. When that clip ends, the shared completion
	 * listener either schedules the auto-confirm or starts listening, then clears this flag.
	 */
	private boolean afterLastMp3 = false;
	/**
	 * Read by onFinishSTT before greetings have played. When it is set and no music is selected,
	 * isGreetings is set to true.
	 */
	public boolean navigateAccept = false;
	/**
	 * Body of the message to send: the last utterance accepted as message text.
	 */
	private String messageText;
	/**
	 * Set by recognize and cleared by each new question, send and finish.
	 */
	public boolean voiceCommandIsRunning = false;
	/**
	 * The completion listener and the multiple-candidate asks check and clear this flag. When it
	 * is set, they play currentAudio, or start a fresh synthesis if no audio is held.
	 */
	boolean audioWasSet = false;
	/**
	 * Tells the synthesizeTest flow to play its audio as soon as it arrives, because no clip is
	 * left to wait for.
	 */
	boolean playByItSelf = false;
	/**
	 * Resource id of the hint clip that follows the synthesized text of a validation step. Each
	 * ask method sets it, and onFinishedPlaying plays it.
	 */
	private int fileToListen;
	/**
	 * Retry counter for failed contact and address lookups. The first miss asks the question again
	 * and the second one ends the task. countryTryToAll clears it together with countTryAgain.
	 */
	private boolean countTry;
	private boolean countTryAgain = false;
	/**
	 * 0-based index into places or addresses, used by openNavApp and set by the picker or the
	 * auto-confirm.
	 */
	public int seletedIndex;
	/**
	 * Set while a multiple-candidate prompt runs, and cleared once its synthesized audio has
	 * finished.
	 */
	public boolean blockMultiple = false;
	public boolean ifWordTranslate = false;
	private String translationWord = "";
	/**
	 * The utterance last used for a name search. getNumberFromMore searches with it again.
	 */
	private String originalWord = "";
	public boolean skipingWatsappSend = false;
	/**
	 * When not empty, getContactByName ranks exact matches against this translated text instead of
	 * the spoken name. onFindResults clears it for each search.
	 */
	private String worldAfterTranslateForSort = "";
	/**
	 * Insert position for exact matches on a repeated sort, so they land after the contacts kept
	 * from the previous round.
	 */
	private int sortMatchesCount = 0;
	private boolean sortedBefore = false;
	/**
	 * The first cancellation in a question mode says it did not understand. A second one plays the
	 * task-cancelled clip, and this flag is cleared again when that clip ends.
	 */
	private boolean tryAgainOrRelease = false;
	/**
	 * Copied from the app before a WhatsApp send. When it is false, runAppForFirstScreen brings
	 * PagerActivity to the front.
	 */
	private boolean backgroundOrNot = false;
	public boolean messageWhatsupType = false;
	private boolean longForDroptask = false;
	/**
	 * Handler on which the audio poller reschedules itself.
	 */
	private Handler handler = new Handler();

	// Reschedules itself every 100 ms while recording
	private Runnable audioPoller = new Runnable() {
		@Override
		public void run() {
			// Posting first means the loop ends only when stopAudioLevelPoll removes this
			// callback.
			handler.postDelayed(audioPoller, 100);
		}
	};

    /**
     * Shows and animates the speaker icon when a prompt clip is prepared. This is skipped on
     * emulators and when no activity exists.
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

	/**
	 * Shared completion handler for prompt clips. playMp3file and afterLastMp3 decide the next
	 * step: mid-validation it plays the queued synthesis, after the final hint it starts the
	 * auto-confirm or listening, and otherwise it listens at once. At the end it releases the
	 * finished player.
	 */
	MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer player) {
			// Without the activity or its app there is no mode to read. The method returns before
			// any step, including the release at the end.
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
						// now; if none was produced yet, synthesize textToSpeak here and let that
						// playback continue the flow by itself.
						speechSession.getAudioPlayer().playAudio(currentAudio);
					} else {
						// No audio was held when the clip ended, so the text is synthesized now
						// and plays by itself when it arrives.
						playByItSelf = true;
						synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
					}
				}else{
					// No synthesis was queued. The audio is marked to play by itself when it
					// arrives, and a 30 s silence timeout is restarted.
					playByItSelf = true;
					if (checkStopListeningHandler != null) {
						checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
						checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 30000);
					}

				}
			} else if (afterLastMp3) {
				if(voiceResultHelper != null && voiceResultHelper.isShowing())voiceResultHelper.setDismissRunnable();
				// Validation modes with a single answer to confirm start the pending action after
				// 2 s unless the user cancels. Everything else gets a 10 s silence timeout. &&
				// binds tighter than ||, so !multiple limits only the dial case and the size
				// limits apply only to the address case.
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
				// Cleared before the listening decision, so the end of a later clip does not
				// repeat this branch.
				afterLastMp3 = false;
				if(PagerActivity.instance() != null) {
					// These modes need a spoken answer next. The question modes go straight to the
					// recognizer through startRecording; the others go through startListening,
					// with its microphone check and timeout.
					if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.SMS_MESSAGE_SEND || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.QUESTION_FOR_DIAL || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS || PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
						if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.QUESTION_FOR_DIAL) {
							startListening();
						}else{
							startRecording();
						}
					} else {
						// The same choice, made from the helper's own mode when the app's mode is
						// not one of those above.
						if (ble_mode == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS || ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO || ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL) {
							if (ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.QUESTION_FOR_DIAL) {
								startListening();
							}else{
								startRecording();
							}
						} else {
							if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && !multiple && PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && STTHelper.getInstance().addresses.size() <= 1 && STTHelper.getInstance().places.size() <= 1 && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING && contacts.size() > 1 && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
								// Unlocks the player and arms a 10 s dismissal that ends the task
								// if nothing else happens.
								QuanofenFragment.instance().setLock(false);
								if (checkDismissHandler != null) {
									checkDismissHandler.removeCallbacks(dismissRunnable);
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
				// A plain prompt has ended. The question modes go straight to the recognizer and
				// the others go through startListening.
				if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
					startRecording();
				}else {
					startListening();
				}
			}
			// The finished player is released on every path that reaches this line.
			player.release();
		}
	};

	private enum State {
		IDLE, LISTENING, PROCESSING
	};

	// Listeners
	private Transaction.Listener recoListener = new Transaction.Listener() {

		@Override
		public void onStartedRecording(Transaction transaction) {
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onStartedRecording");
			Log.i("onStartedRecording", "\n" + "onStartedRecording");
			// Marks the listening phase as recording begins.
			setState(State.LISTENING);
			if(QuanofenFragment.instance() != null) {
				// Music pauses while the user speaks.
				QuanofenFragment.instance().pause();
			}
			startAudioLevelPoll();
			// Gives the user 15 s of recording before the silence timeout cancels the task.
			if(checkStopListeningHandler != null) {
				checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
				checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 15*1000);
			}
		}

		@Override
		public void onFinishedRecording(Transaction transaction) {
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onFinishedRecording");
			Log.i("STThelper", "\n" + "onFinishedRecording");
			// Recording has ended, so the silence timeout is dropped while the result is awaited.
			setState(State.PROCESSING);
			stopAudioLevelPoll();
			if(checkStopListeningHandler != null) {
				checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
			}

		}

		@Override
		public void onRecognition(Transaction transaction, Recognition recognition) {
			Log.i("STThelper", "\n" + "onRecorgnition");
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onRecorgnition");
			// The recognized text is shown briefly and then routed like a platform recognizer
			// result.
			Toast.makeText(MyApp.getContext(), recognition.getText(), Toast.LENGTH_SHORT).show();
			resultsAfterRecognize(recognition.getText());
		}

		@Override
		public void onSuccess(Transaction transaction, String s) {
			Log.i("STThelper", "\n" + "onSuccess");
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onSuccess");
			// The transaction is done, so listening may start again. In greeting mode, music
			// resumes and the player unlocks only when neither mode copy belongs to a pending
			// question, validation or message step.
			isStartListening = false;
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
						if(PagerActivity.instance().playOrPause) {//in case quanofen was paused
							QuanofenFragment.instance().play();
						}
						QuanofenFragment.instance().setLock(false);
					}
				}
				// A new-message flow that found no contact gets its playback and send button back.
				if ((PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP ||
						PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_SMS)
						&& contacts.size() == 0 &&
						PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS &&
						(ble_mode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP &&
						ble_mode != Constants.BLE_MODE.NEW_MESSAGE_QUESTION && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_SMS &&
						ble_mode != Constants.BLE_MODE.SMS_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.QUESTION_FOR_DIAL &&
						ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE &&
					    ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL)) {
							// Validation modes resume music only if playOrPause is set; any other
							// mode reaching here always resumes.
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

			// The error ends this recording, so its silence timeout is dropped.
			if(checkStopListeningHandler != null) {
				checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
			}

			// Releases the prompt player, if one was made, on every recognition error.
			if (mediaPlayer != null)
				mediaPlayer.release();

			// A recognition error counts toward the single retry that tryAgain allows.
			tryAgain();
		}
	};

	private Runnable waitFiveSecondsToPlay = new Runnable() {
		@Override
		public void run() {
			// Runs 1.5 to 2 s after a message is handed to WhatsApp. It removes the pending
			// dismissal and any other queued copy of itself, so the task is not ended twice.
			if (checkDismissHandler != null) {
				checkDismissHandler.removeCallbacks(dismissRunnable);
				checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
			}
			// Back to PLAYER mode with the send button enabled. The BLE service is told through
			// enterMSG, and music resumes only if greetings ran and playback was on.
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
			// Timeout that ends the whole voice task with a toast.
			Toast.makeText(PagerActivity.instance(), "Process was stopped", Toast.LENGTH_SHORT).show();
			Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "dismissRunnable()");
			PagerActivity.instance().isProcessGoing = false;
			howLongVait = false;
			// Removing itself also drops any other pending post of this runnable, so it cannot
			// fire again after the task has ended.
			checkDismissHandler.removeCallbacks(dismissRunnable);
			onFinishSTT();
		}
	};

	public STTHelper() {
		// The runnable reads the app mode when it fires, not when it is posted, so a mode change
		// in between picks a different action.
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
						// whatAddress is 1-based, so the first contact is index 0. A fresh list
						// follows the call.
						callToContact(whatAddress - 1);
						contacts = new ArrayList<>();
					}
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER) {
					// When either candidate list has at most one entry, the first candidate (index
					// 0) is accepted and navigation starts.
					if (getInstance().addresses.size() <= 1 || getInstance().places.size() <= 1) {
						seletedIndex = 0;
						acceptNavigate();
					}
				} else if (PagerActivity.instance().app.getBle_mode() == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
					// Restores the mode saved before validation, so sendWhatsAppMessage sees the
					// original WhatsApp or SMS mode and asks for the body.
					PagerActivity.instance().app.setBle_mode(myApp.last_ble_mode);
					ble_mode = myApp.last_ble_mode;
					multiple = false;
					sendWhatsAppMessage();
				}
			}
		};
	}

	private void startAudioLevelPoll() {
		// Running it once starts the self-rescheduling loop.
		audioPoller.run();
	}

	private void stopAudioLevelPoll() {
		handler.removeCallbacks(audioPoller);
	}

	/**
	 * Must run before the voice steps. It sets activity, myApp, sp, the lists and the recorder
	 * that the prompts and lookups use, and then asks the first question for the mode passed in.
	 */
	public void init(Activity activity, Constants.BLE_MODE ble_mode) {

		this.activity = activity;
		this.ble_mode = ble_mode;
		// Each call starts with fresh candidate and match lists.
		contacts = new ArrayList<>();
		addresses = new ArrayList<>();
		mathes = new ArrayList<>();
        mathesNumber = new ArrayList<>();
		// Reloaded from resources on each call. onResults uses it for Hebrew navigation.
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
        favoriteContactsList = new ArrayList<>();
        favoritesList.addAll(User.getInstance().getFavoriteModelList());
		// true selects audio WhatsApp messages and false selects text. sendWhatsAppMessage and
		// sendIntentToWatsapp read the same preference again.
		messageWhatsupType = sp.getBoolean("getMessageType", false);

		// The recorder is only configured here. It is prepared and started after the start cue in
		// startRecordingAudioMessage.
		outputFile = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/recording.mp3";
		myAudioRecorder = new android.media.MediaRecorder();
		myAudioRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
		myAudioRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
		myAudioRecorder.setOutputFile(outputFile);
		myAudioRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
        try {
			// The fallback is an empty serialized list, so a missing preference yields an empty
			// list; on an exception a list not yet read stays the empty list created above.
			favoriteContactsList = (ArrayList<FavoriteContactModel>) ObjectSerializer.deserialize(sp.getString("contactFavorite", ObjectSerializer.serialize(new ArrayList<FavoriteContactModel>())));
			contactsListSaved = (ArrayList<Contact>) ObjectSerializer.deserialize(sp.getString("contactModelList", ObjectSerializer.serialize(new ArrayList<Contact>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
		// The session, its player listener and the earcons are created once and kept across later
		// init calls.
		if(speechSession == null) {
			speechSession = Session.Factory.session(activity, ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
			speechSession.getAudioPlayer().setListener(this);
			loadEarcons();
			setState(STTHelper.State.IDLE);
		}
		// Pauses the player and plays the first question for the mode passed in.
		recognize();


		// Default region, used when no location can be geocoded.
		countryName = "US";

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Geocoder geocoder = new Geocoder(activity);
		Location location;
		List<android.location.Address> streets;

		if (locationManager != null){
			// Tries each provider's cached fix in turn. The first fix that geocodes to an address
			// sets the region and stops the loop, and a geocoder IOException moves on to the next
			// provider.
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
			// Without a location service, the network country ISO is used, upper-cased and cut to
			// two letters: "il" becomes "IL".
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String networkCountryIso = tm.getNetworkCountryIso();
				if (networkCountryIso != null && networkCountryIso.length() >= 2) {
					countryName = networkCountryIso.toUpperCase();
					countryName = countryName.substring(0, 2);
				}
			}
		}
        // Puts the most-used saved contacts first.
        sortContactSavedArray();

        // The recognizer is bound to a named service component and created only once, so later
        // init calls keep the same recognizer and listener.
        if (SpeechRecognizer.isRecognitionAvailable(this.activity)) {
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
	    Collections.sort(contactsListSaved, new Comparator<Contact>() {
            @Override
            public int compare(Contact person1, Contact person2) {
                // The arguments are swapped to give descending order, and Integer.compare avoids
                // the overflow a subtraction could cause.
                return Integer.compare(person2.getRate(), person1.getRate());
            }
        });
    }

	/**
	 * Error handler for prompt clips that registered this helper: it releases the clip, hides the
	 * speaker icon and ends the task.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("STThelper", "THis is error on media player what-" + what + " extra " + extra);
		mp.release();
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onCompletion()...listener");
		PagerActivity.instance().imgSpeaker.clearAnimation();
		PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
		// Returning false tells MediaPlayer the error was not handled, in which case the platform
		// also calls the player's OnCompletionListener.
		onFinishSTT();
		return false;
	}


	/**
	 * Creates the shared instance on the first call. init must still run before the instance can
	 * speak or listen.
	 */
	public static STTHelper getInstance() {

		if (instance == null) {
			instance = new STTHelper();
		} 
		return instance;
	}
	/**
	 * Needs activity, so it can only run after init has set that field.
	 */
	private void loadEarcons() {
		startEarcon = new Audio(this.activity, R.raw.sk_start, ConfigurationNuance.PCM_FORMAT);
		stopEarcon = new Audio(this.activity, R.raw.sk_stop, ConfigurationNuance.PCM_FORMAT);
		errorEarcon = new Audio(this.activity, R.raw.sk_error, ConfigurationNuance.PCM_FORMAT);
	}
	
	/**
	 * Cancels the recognition transaction, if one is set, and marks the helper idle. onFinishSTT
	 * calls it at the end of several branches.
	 */
	private void cancel() {
		if (recoTransaction != null) {
			recoTransaction.cancel();
		}
		setState(STTHelper.State.IDLE);
	}
	
	/**
	 * Asks the transaction to stop capturing and deliver what it has. The platform recognizer in
	 * speech is not touched here.
	 */
	private void stopRecording(){
		if (recoTransaction != null) {
			recoTransaction.stopRecording();
		}
		
	}

    /**
     * Pauses music, prepares recognition options and asks the question that fits ble_mode. It runs
     * from init.
     */
    private void recognize() {
        // Marks the command as running. Each question method clears this flag again.
        voiceCommandIsRunning = true;
        isStartListening = false;
        // Music pauses and the radio-name playback stops before any prompt plays.
        if (QuanofenFragment.instance() != null && PagerActivity.instance() != null) {
            QuanofenFragment.instance().pause();
            QuanofenFragment.instance().setLock(false);
            PagerActivity.instance().stopRadioStationNamePlay();
        }
        // The first call builds dictation options with long end-of-speech detection and the
        // earcons. Later calls only refresh the language from the app's clip language code.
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

        // The four checks on ble_mode below match different modes, so at most one of them runs.
        // The last check reads the app's mode and can run as well.
        if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.QUESTION_FOR_DIAL");
            whoDoYouWantToDial();
        }
        if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.QUESTION_FOR_NAVIGATION");
            whereDoYouWantToGo();
        }
        if (ble_mode == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND) {
            QuanofenFragment.instance().setLock(true);
            // getIdentifier finds the clip by name, for example record_your_message_ followed by
            // the language code. A missing name gives 0, and MediaPlayer.create then returns null.
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("record_your_message_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnErrorListener(this);

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(listener);

            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.SMS_MESSAGE_SEND");

        }
        if (ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            // Saved so that sayContactNameSendMessage can restore the message mode when the
            // question is asked again.
            ble_mode_constant_message = ble_mode;
            Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS");
            sayContactNameSendMessage();
        }
        if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT) {
            recordFavContact();
        }
    }

    /**
     * Asks for the recipient's name in a new-message flow, starting from a clean state.
     */
    public void sayContactNameSendMessage() {
        // Cancels a pending auto-confirm, so an earlier validation cannot fire during the new
        // question.
        if (autoStartProcessHandler != null) {
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        }
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sayContactNameSendMessage()");

        // Clears the prompt state and the candidate contacts left from any earlier round.
        textToSpeak = "";
        playMp3file = false;
        contacts = new ArrayList<>();
        currentAudio = null;
        voiceCommandIsRunning = false;
        // Resets both retry counters for the new question.
        countryTryToAll();
        if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
            voiceResultHelper.dismiss();
            voiceResultHelper.dismissRunnable();
        }

        // Restores the WhatsApp or SMS mode saved by recognize.
        ble_mode = ble_mode_constant_message;
        // Releases the previous prompt before mediaPlayer is replaced.
        releaseMusicPlayer();


        // Remembered for tryAgain and the sayTryAgain methods, which replay this question.
        fileForTryAgain = "say_the_contact_name_";
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("say_the_contact_name_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Asks who to call, resetting contacts and retry state first.
     */
    public void whoDoYouWantToDial() {
        if (autoStartProcessHandler != null) {
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        }
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "whoDoYouWantToDial()");

        textToSpeak = "";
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
        // Both mode copies are set to QUESTION_FOR_DIAL, so the completion listener starts the
        // recognizer directly.
        ble_mode = Constants.BLE_MODE.QUESTION_FOR_DIAL;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.QUESTION_FOR_DIAL);

        fileForTryAgain = "who_do_you_want_to_dial_";
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("who_do_you_want_to_dial_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
    }


    /**
     * Asks for a destination, resetting addresses and retry state first.
     */
    public void whereDoYouWantToGo() {
        if (autoStartProcessHandler != null) {
            // Unlike the other questions, this removes every callback and message on the handler,
            // not just the auto-confirm.
            autoStartProcessHandler.removeCallbacksAndMessages(null);
        }
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "whereDoYouWantToGo()");

        textToSpeak = "";
        playMp3file = false;
        currentAudio = null;
        // Only the address list is reset here; contacts keep their contents.
        addresses = new ArrayList<>();
        voiceCommandIsRunning = false;
        // Resets both retry counters for the new question.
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
     * Restarts the 10 s silence timeout. Listening itself is started elsewhere.
     */
    private void recognizeVoice() {
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 10000);
        }
    }

    private void startRecordingAudioMessage() {
        // Plays the start cue before recording a voice message.
        mediaPlayer = MediaPlayer.create(activity, R.raw.start_listening);
        mediaPlayer.start();
        mediaPlayer.setOnErrorListener(this);
        // Recording starts only after the cue ends, so the cue is not recorded. Errors from
        // prepare or start are printed, and the flow waits for stopRecordingAudioMessage.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            try {
                myAudioRecorder.prepare();
                myAudioRecorder.start();
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Inside the lambda, mediaPlayer is the finished cue player passed in, not the field.
            if (mediaPlayer != null)
                mediaPlayer.release();

        });
    }

    /**
     * Ends a voice message recording, plays the closing cue and then sends the file.
     */
    public void stopRecordingAudioMessage() {
        try {
            // Stopping finishes the file at outputFile. Any exception here is printed and the cue
            // still plays.
            myAudioRecorder.stop();
            myAudioRecorder.release();
            // Nulled after release, so recording again needs init to build a new recorder.
            myAudioRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaPlayer = MediaPlayer.create(activity, R.raw.start_listening);
        mediaPlayer.start();
        mediaPlayer.setOnErrorListener(this);
        // After the closing cue, the recorded file is sent to the chosen contact through
        // sendMessageWhatsUpOutgoing.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {

            sendMessageWhatsUpOutgoing();

            if (mediaPlayer != null)
                mediaPlayer.release();

        });
    }

    /**
     * Starts the answer phase. It arms a timeout, then records a voice message or runs the
     * recognizer after checking the microphone.
     */
    public void startListening() {
        // A 25 s overall limit for the answer, restarted on each call.
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            checkStopListeningHandler.postDelayed(checkStopListeningRunnable, 25000);
        }

        // In the audio-message mode the answer is recorded to a file instead of being recognized.
        if (ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP_AUDIO) {
            startRecordingAudioMessage();
        } else {
            // A call made while listening is already under way does nothing beyond the timeout
            // reset above.
            if (!isStartListening) {
                Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "startListening()");
                Log.i("STThelper", "startListening");

                // A busy microphone shows a dialog, and its OK button ends the task.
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
                    // Colors the OK button once the dialog is on screen, when the button exists.
                    alert.setOnShowListener(dialog -> alert.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(PagerActivity.instance().getResources().getColor(R.color.colorAccent)));
                    alert.show();
                }

            }
        }
    }

    // Probes the microphone by briefly starting a recording on it.
    private boolean validateMicAvailability() {
        Boolean available = true;
        // 44100 Hz mono. The last argument is the buffer size in bytes.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            // Any state other than STOPPED before starting counts as unavailable.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }
            recorder.startRecording();
            // If recording did not begin, the microphone is taken to be in use.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;
            }
            recorder.stop();
        } catch (IllegalStateException e) {
            // After an IllegalStateException, available keeps whatever value it had reached.
            e.printStackTrace();
        } finally {
            // Released in every case, so the probe does not keep holding the microphone.
            recorder.release();
        }
        return available;
    }

    /**
     * Stops the current recognition transaction and clears the listening guard and timeout.
     */
    public void stopListening() {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "stopListening()");
        Log.i("PRESS", "stopListening");
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
        // Cleared so the next startListening can run.
        isStartListening = false;
        stopRecording();
    }


    /**
     * Completion handler for any player that registers this helper directly. It pauses music,
     * hides the speaker icon and restarts the 10 s silence timeout.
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
     * Routes a recognized utterance by mode: message body, recipient name, favourite contact name,
     * or a general lookup.
     */
    private void resultsAfterRecognize(String utterance) {
        try {
            // Sends an analytics event with the mode and the recognized text; a JSON error is only
            // printed.
            MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice", new JSONObject()
                    .put("type", ble_mode)
                    .put("result", utterance));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The answer has arrived, so the silence timeout is dropped and the player unlocked.
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
        if (QuanofenFragment.instance() != null) {
            QuanofenFragment.instance().setLock(false);
        }
        setState(State.IDLE);
        // Each mode is tested against both the app's mode and ble_mode. The first branch that
        // matches wins, in the order below.
        if (myApp.getBle_mode() == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND || ble_mode == Constants.BLE_MODE.WATS_UP_MESSAGE_SEND) {
            // A reply to an incoming WhatsApp message needs a pending notification.
            // changeMessageLanguage is evaluated last and has side effects: when the utterance
            // names a language, it switches to that language and the utterance is not used as the
            // message.
            if (!utterance.isEmpty() && QuanofenFragment.instance().musicSrv.notification != null && !changeMessageLanguage(utterance)) {
                messageText = utterance;
                askForValidateWatsAppIncoming(utterance);
            }
        } else if (myApp.getBle_mode() == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP) {
            // With no contact chosen yet, the utterance is the recipient name. Once contacts
            // exist, it is the message body.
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
            // SMS replies skip the language check, so a spoken language name is sent as text.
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
            // A favourite contact name goes straight to validation.
            this.favoriteContactName = utterance;
            validateContactFavorite(utterance);
        } else {
            // Every other mode treats the text as a name, a number or an address.
            onFindResults(utterance);
        }
    }

    /**
     * Returns true when the utterance names a supported language, after switching recognition to
     * it and playing the switching clip.
     */
    private boolean changeMessageLanguage(String utterance) {
        boolean replacmentLanguage = false;

        // This needs the multi-language preference. The lower-cased utterance is compared with
        // each language name in both its activity.getString and myApp.getStringByLocal forms.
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
            // The clip is played with the old clip language code, because languageCodeForMp3 is
            // only updated after switchingLanguageMp3 starts it.
            languageForSTT = changeCodeLanauge(utterance.toLowerCase());
            options.setLanguage(new Language(languageForSTT));
            switchingLanguageMp3();
            languageCodeForMp3 = myApp.languageForMp3(changeCodeLanauge(utterance.toLowerCase()));
            replacmentLanguage = true;
        }
        return replacmentLanguage;
    }

    private String changeCodeLanauge(String languageName) {
        // Maps a language name to its speech code. Anything unmatched falls back to eng-GBR, the
        // same code English gets.
        if (languageName.equals(activity.getString(R.string.language_russian)) || languageName.equals(myApp.getStringByLocal(activity, R.string.language_russian))) {
            return "rus-RUS";
        } else if (languageName.equals(activity.getString(R.string.language_hebrew)) || languageName.equals(myApp.getStringByLocal(activity, R.string.language_hebrew))) {
            return "heb-ISR";
        } else if (languageName.equals(activity.getString(R.string.language_japanese)) || languageName.equals(myApp.getStringByLocal(activity, R.string.language_japanese))) {
            return "jpn-JPN";
        } else if (languageName.equals(activity.getString(R.string.language_greek)) || languageName.equals(myApp.getStringByLocal(activity, R.string.language_greek))) {
            return "ell-GRC";
        } else if (languageName.equals(activity.getString(R.string.language_french)) || languageName.equals(myApp.getStringByLocal(activity, R.string.language_french))) {
            return "fra-CAN";
        } else if (languageName.equals(activity.getString(R.string.language_english)) || languageName.equals(myApp.getStringByLocal(activity, R.string.language_english))) {
            return "eng-GBR";
        }
        return "eng-GBR";
    }

    private void switchingLanguageMp3() {
        // The file name combines switching_language_ with the current clip language code.
        MediaPlayer languageMediaPlayer = MediaPlayer.create(MyApp.getContext(), activity.getResources().getIdentifier("switching_language_" + languageCodeForMp3, "raw", activity.getPackageName()));

        // Playback is started from the prepared callback.
        languageMediaPlayer.setOnPreparedListener(mediaPlayer -> {
            if (PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
                PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
            }
            languageMediaPlayer.start();
        });


        // Completion and error both release the clip and resume listening, so a failed clip does
        // not stall the flow.
        languageMediaPlayer.setOnCompletionListener(mediaPlayer -> {
            if (PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            }
            languageMediaPlayer.release();
            startListening();
        });

        languageMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
            if (PagerActivity.instance() != null) {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            }
            mediaPlayer.release();
            startListening();
            return false;
        });
    }

	/**
	 * Asks the user to say a favourite contact's name, using its own completion handler.
	 */
	private void recordFavContact() {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "recordFavContact()");
		textToSpeak = "";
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

		// Remembered so a retry replays this question.
		fileForTryAgain = "please_record_your_favorite_contacts_name_";
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),activity.getResources().getIdentifier("please_record_your_favorite_contacts_name_" + myApp.languageCodeForMp3, "raw", activity.getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		// Its own completion handler hides the icon and listens, bypassing the shared listener's
		// mode checks.
		mediaPlayer.setOnCompletionListener(player -> {
			if (PagerActivity.instance()!=null) {
				PagerActivity.instance().imgSpeaker.clearAnimation();
				PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
			}
			startListening();
		});
		mediaPlayer.setOnErrorListener(this);
	}

	/**
	 * Reads the recorded favourite name back for confirmation: an intro clip, then the synthesized
	 * name, then a hint.
	 */
	private void validateContactFavorite(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForNavigate()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		if (QuanofenFragment.instance()!=null)
		QuanofenFragment.instance().setLock(false);
		// Moves both mode copies to validation. playMp3file makes onFinishedPlaying play
		// fileToListen after the spoken name.
		ble_mode = Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION;
		playMp3file=true;
		myApp.setBle_mode(Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION);
		whatSentence = 1;
		textToSpeak = text;
		// Synthesis of the name starts before the intro clip, so the audio may be ready by the
		// time the clip ends.
		synthesizeTest(textToSpeak, myApp.languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),activity.getResources().getIdentifier("the_contact_is_" + myApp.languageCodeForMp3, "raw", activity.getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(listener);
		// The hint clip that plays after the name.
		fileToListen=activity.getResources().getIdentifier("right_button_to_choose_number_" + myApp.languageCodeForMp3,"raw",activity.getPackageName());
	}

	/**
	 * Sends the dictated text or the recorded audio over WhatsApp to the chosen contact, or
	 * cancels the task when no number results.
	 */
	private void sendMessageWhatsUpOutgoing(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendMessageWhatsUpOutgoing()");
		textToSpeak = "";
		// Raises the usage rate of the chosen contact before sending.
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
		// A missing contact throws IndexOutOfBoundsException, which leaves number empty and
		// cancels the task below.
		try {
			number = changeNumber(contacts.get(whatAddress-1).getPhone());
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// changeNumber returns an empty string for an invalid number, after showing its own
		// dialog.
		if (!number.equals("")) {
			sendIntentToWatsapp(number);
		}else{
			taskHabBeenCanceled();
		}
	}

	/**
	 * Replies over WhatsApp to the sender of the pending notification.
	 */
	private void sendMessageWhatsUpIncoming(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendMessageWhatsUpIncoming()");
		textToSpeak ="";
		playMp3file=false;
		currentAudio = null;
		countryTryToAll();
		PagerActivity.instance().isProcessGoing=false;
		voiceCommandIsRunning=false;
		QuanofenFragment.instance().musicSrv.msgPlayed = false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
		voiceResultHelper.dismissRunnable();
		releaseMusicPlayer();
		PagerActivity.isAppRun=true;
		QuanofenFragment.instance().musicSrv.playNotificationSixSecond=false;
		String number="";
		try {
			// Prefers the send address stored on the notification; otherwise the author's phone is
			// normalised. Any exception leaves number empty, and the task is then cancelled.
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

	private void sendIntentToWatsapp(String number){
		if (number.contains("@s.whatsapp.net")) {
			number = number.replace("@s.whatsapp.net", "");
		}
		// Captured so runAppForFirstScreen knows later whether to bring the app to the front.
		backgroundOrNot=myApp.backgroundOrNot;
		// The audio type shares the recorded file through a chooser. The text type sends
		// messageText straight to the WhatsApp package.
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
			// After 1.5 s, waitFiveSecondsToPlay returns the app to player mode.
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
			// The notification is cleared before the send, so later steps do not reuse it.
			QuanofenFragment.instance().musicSrv.notification=null;
			try {
				// Without WhatsApp installed only a toast is shown, and the return to player mode
				// is not scheduled.
				PagerActivity.instance().startActivity(intent);
				if (checkDismissHandler!=null) {
					checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
					checkDismissHandler.postDelayed(waitFiveSecondsToPlay, 1500);
				}
			}catch (ActivityNotFoundException e){
				Toast.makeText(PagerActivity.instance(), "You need install whatsapp application to send a message", Toast.LENGTH_SHORT).show();
			}
		}
		// The sent sound plays for both types and releases itself when done.
		MediaPlayer mediaPlayer = android.media.MediaPlayer.create(PagerActivity.instance().app, R.raw.message_send_sound);
		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);
	}

	/**
	 * Sends the dictated text as an SMS to the chosen contact and returns to player mode at once.
	 */
	private void sendNewSmsOutgoing(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendNewSmsOutgoing()");
		textToSpeak = "";
		// Raises the usage rate of the 1-based whatAddress contact.
		saveContact(whatAddress-1);
		playMp3file=false;
		currentAudio=null;
		countryTryToAll();
		releaseMusicPlayer();
		PagerActivity.instance().isProcessGoing=false;
		voiceCommandIsRunning=false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
		voiceResultHelper.dismissRunnable();
		// Sent as a single message, with no sent or delivery intents.
		SmsManager.getDefault().sendTextMessage(contacts.get(whatAddress-1).getPhone(), null,messageText, null, null);
		QuanofenFragment.instance().musicSrv.notification=null;
		// The SMS goes out directly here, so the return to PLAYER mode happens now rather than
		// after a delay.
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
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);
		// Drops a pending dismissal so it cannot end the next task.
		if (checkDismissHandler!=null)
			checkDismissHandler.removeCallbacks(dismissRunnable);
	}

	/**
	 * Replies by SMS to the author of the pending notification.
	 */
	private void sendNewSmsIncoming(){
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "sendNewSmsIncoming()");
		textToSpeak = "";
		playMp3file=false;
		currentAudio=null;
		countryTryToAll();
		releaseMusicPlayer();
		PagerActivity.instance().isProcessGoing=false;
		voiceCommandIsRunning=false;
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
		voiceResultHelper.dismissRunnable();
		QuanofenFragment.instance().musicSrv.msgPlayed = false;
		// The reply goes to the author's number on the notification, which is then cleared.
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
		// The shared listener and onFinishedPlaying use this mode to read out further addresses or
		// to auto-accept a single one.
		ble_mode = Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER;
		playMp3file=true;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER);
		whatSentence = 1;
		textToSpeak = text;
		// The address is synthesized while the intro clip plays.
		synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),PagerActivity.instance().getResources().getIdentifier("navigating_to_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);

		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(this);
		// Hint clip for the confirmation, played after the spoken address.
		fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + PagerActivity.instance().app.languageCodeForMp3, "raw",  PagerActivity.instance().getPackageName());
	}

	/**
	 * asks the user to confirm one of several detected addresses; only the first one plays the intro prompt
	 */
	public void askForNavigateMultiple(String text) {
		Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForNavigateMultiple()");
		if (voiceResultHelper!=null && voiceResultHelper.isShowing())
			voiceResultHelper.dismissRunnable();
		// Set until the synthesized audio of this prompt finishes.
		blockMultiple=true;
		releaseMusicPlayer();
		QuanofenFragment.instance().setLock(false);
		ble_mode = Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER);
		playMp3file = true;
		whatSentence = 1;
		textToSpeak = text;

		// Only the first candidate plays the intro clip. For later candidates the held audio plays
		// now, or a fresh synthesis starts, or the audio plays when it arrives.
		if (whatAddress<2) {
			synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
			mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("navigation_destination_as_detected_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
			mediaPlayer.start();
			mediaPlayer.setOnPreparedListener(preparedListener);

			mediaPlayer.setOnCompletionListener(listener);
			mediaPlayer.setOnErrorListener(this);
			fileToListen = PagerActivity.instance().getResources().getIdentifier("to_next_address_" + PagerActivity.instance().app.languageCodeForMp3, "raw",  PagerActivity.instance().getPackageName());
		}else {
			if (audioWasSet){
				audioWasSet=false;
				if (currentAudio != null)
					speechSession.getAudioPlayer().playAudio(currentAudio);
				else {
					playByItSelf=true;
					synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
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
		// isValidation lets onFinishSTT resume the player afterwards.
		isValidation = true;
		playMp3file = true;
		textToSpeak = text;
		// The contact name is synthesized during the intro clip.
		synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),PagerActivity.instance().getResources().getIdentifier("calling_to_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(this);
		// Hint clip for the confirmation, played after the name.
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
		// Set until the synthesized audio of this prompt finishes.
		blockMultiple=true;
		QuanofenFragment.instance().setLock(false);
		ble_mode = Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL);
		isValidation = true;
		playMp3file = true;
		textToSpeak = text;
		// Only the first candidate plays the intro clip and sets the next-contact hint. Later ones
		// reuse held audio or synthesize again.
		if (whatAddress<2) {
			synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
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
					synthesizeTest(textToSpeak, PagerActivity.instance().app.languageForSTT);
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
		// Stops the recognizer first, so an answer does not arrive during the question.
		stopListening();
		playMp3file =true;
		textToSpeak = text;
		// The message mode is saved only on the first entry. Repeated validations keep the
		// original mode for startProcessRunnable to restore.
		if (ble_mode != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
			PagerActivity.instance().app.setLast_ble_mode(ble_mode);
		}
		ble_mode = Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER;
		PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER);
		isValidation = true;
		playMp3file = true;
		// Uses the helper's language fields, which changeMessageLanguage may have switched, not
		// the app's.
		synthesizeTest(textToSpeak, languageForSTT);
		mediaPlayer = MediaPlayer.create(MyApp.getContext(),PagerActivity.instance().getResources().getIdentifier("messaging_to_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
		mediaPlayer.start();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(this);

		fileToListen=PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3,"raw",PagerActivity.instance().getPackageName());
	}

    /**
     * Confirms the first of several message recipients, or reads the next one.
     */
    public void askForValidatingNumberForMessageMultiple(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidatingNumberForMessageMultiple()");
        if (voiceResultHelper != null && voiceResultHelper.isShowing()) voiceResultHelper.dismissRunnable();
        releaseMusicPlayer();
        // Set until the synthesized audio of this prompt finishes.
        blockMultiple = true;
        QuanofenFragment.instance().setLock(false);
        stopListening();
        playMp3file = true;
        textToSpeak = textForValidating;
        if (ble_mode != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER)
            PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode = Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER);
        isValidation = true;
        // howLongVait selects the longer 10 s dismissal in onFinishedPlaying.
        howLongVait = true;

        //Speak call info text
        if (whatAddress < 2) {
            // The first candidate's name is synthesized while the intro clip plays.
            synthesizeTest(textToSpeak, languageForSTT);
            mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_contact_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.setOnErrorListener(this);
            fileToListen = PagerActivity.instance().getResources().getIdentifier("send_message_next_contact_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
            // Returns so that the held-audio branch below runs only for later candidates.
            return;
        }

        // Later candidates: play the held audio, synthesize again if none is held, or mark the
        // audio to play when it arrives.
        if (audioWasSet) {
            audioWasSet = false;
            if (currentAudio != null) {
                speechSession.getAudioPlayer().playAudio(currentAudio);
            } else {
                playByItSelf = true;
                synthesizeTest(textToSpeak, languageForSTT);
            }
        } else {
            playByItSelf = true;
        }
    }

    /**
     * Reads an outgoing WhatsApp message back for confirmation before it is sent.
     */
    private void askForValidateWatsAppOutgoing(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateWatsAppOutgoing()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        // Old audio is dropped so the listener cannot replay it in place of the new message text.
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        playMp3file = true;
        textToSpeak = textForValidating;
        // The mode before validation is saved every time, unlike in askForValidatingMessageNumber.
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode = Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING);
        synthesizeTest(textToSpeak, languageForSTT);
        // Selects the 10 s dismissal for this validation.
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        // Hint clip played after the message text.
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    /**
     * Reads an outgoing SMS back for confirmation before it is sent.
     */
    private void askForValidateSMSOutgoing(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateSMSOutgoing()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        playMp3file = true;
        // Saves the current mode as last before entering validation.
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode =  Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_SMS_OUTGOING);
        textToSpeak = textForValidating;
        synthesizeTest(textToSpeak, languageForSTT);
        // Selects the 10 s dismissal for this validation.
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    /**
     * Reads a WhatsApp reply back for confirmation before it is sent.
     */
    private void askForValidateWatsAppIncoming(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateWatsAppIncoming()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        textToSpeak = textForValidating;
        playMp3file = true;
        // Saves the mode before validation, so it can be restored afterwards.
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode =  Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING);
        synthesizeTest(textToSpeak, languageForSTT);
        // Selects the 10 s dismissal for this validation.
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    /**
     * Reads an SMS reply back for confirmation before it is sent.
     */
    private void askForValidateSMSIncoming(String textForValidating) {
        Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "askForValidateSMSIncoming()");

        if (voiceResultHelper != null && voiceResultHelper.isShowing())
            voiceResultHelper.dismissRunnable();
        currentAudio = null;
        releaseMusicPlayer();
        QuanofenFragment.instance().setLock(false);
        isValidation = true;
        playMp3file = true;
        textToSpeak = textForValidating;
        // Saves the mode before validation, so it can be restored afterwards.
        PagerActivity.instance().app.setLast_ble_mode(ble_mode);
        ble_mode =  Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING;
        PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.VALIDATE_FOR_SMS_INCOMING);
        synthesizeTest(textToSpeak, languageForSTT);
        howLongVait = true;
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), PagerActivity.instance().getResources().getIdentifier("the_message_is_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        mediaPlayer.start();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(this);
        // Hint clip played after the message text.
        fileToListen = PagerActivity.instance().getResources().getIdentifier("right_tap_to_cancel_" + languageCodeForMp3, "raw", PagerActivity.instance().getPackageName());
    }

    /**
     * Handles a contact lookup that found nothing, with one retry before giving up.
     */
    private void sayTryAgainContact() {
        // First miss: stop recognition, drop the timeout and replay the last question; the shared
        // listener then listens again. Second miss: play the try-later clip and end the task.
        if (!countTry) {
            stopRecording();
            if (checkStopListeningHandler != null)
                checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            countTry = true;
            // fileForTryAgain plus the language code names the question to repeat.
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
            mp.setOnCompletionListener(mediaPlayer -> {
                PagerActivity.instance().imgSpeaker.clearAnimation();
                PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                // Reset so the next task gets its retry.
                countTry = false;
                mp.release();
                onFinishSTT();
            });
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "no_contact_found_try_later_");

        }
    }

    /**
     * The same two-step retry as for contacts, using the address clips.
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
            // Second miss: the try-later clip ends the task when it completes.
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
     * Retry after a recognizer error. It uses its own counter, countTryAgain, so a recognizer
     * error and a failed lookup each get one retry.
     */
    private void tryAgain() {
        if (!countTryAgain) {
            stopRecording();
            if (checkStopListeningHandler != null)
                checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
            isStartListening = false;
            countTryAgain = true;
            // Stored in mediaPlayer, unlike the lookup retries, so releaseMusicPlayer can stop it.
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
                if (PagerActivity.instance() != null) {
                    PagerActivity.instance().imgSpeaker.clearAnimation();
                    PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                }
                countTryAgain = false;
                // Resets the counter and ends the task once the try-later clip has played.
                onFinishSTT();
                mp.release();
            });
            Crashlytics.log(1,  "Process of quanofen STThelper " + User.getInstance().getEmail(), "please_try_again_later_");
        }
    }

    /**
     * Asks for the message body after the recipient is settled, as recorded audio or as dictation.
     */
    public void sendWhatsAppMessage() {
        textToSpeak = "";
        playMp3file = false;
        currentAudio = null;
        voiceCommandIsRunning = false;
        // The player stays locked while the body is asked for.
        QuanofenFragment.instance().setLock(true);
        releaseMusicPlayer();
        if (checkDismissHandler != null)
            checkDismissHandler.removeCallbacks(dismissRunnable);
        // In WhatsApp modes the message-type preference chooses between recording a voice message
        // (NEW_MESSAGE_WATS_UP_AUDIO) and dictating text. The other modes always ask for text.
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
     * Turns a contact's phone into bare international digits for a WhatsApp address. It returns ""
     * after showing a dialog when the number is not valid for countryName.
     */
    private String changeNumber(String recognizedNumber) {
        String recognizedNumberWhatsAppApp;
        // Strips plus signs, spaces and dashes: "+1 555-0100" becomes "15550100".
        String number = recognizedNumber.replace("+", "").replace(" ", "").replaceAll("-", "");
        // An empty string makes charAt(0) throw StringIndexOutOfBoundsException.
        // sendMessageWhatsUpOutgoing catches that as IndexOutOfBoundsException and cancels the
        // task.
        Character.toString(number.charAt(0));
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            boolean numberIsValid = false;
            String mobileNumber = number;
            try {
                numberIsValid = PhoneNumberUtils.isGlobalPhoneNumber(mobileNumber);
                // Parsed with countryName as the default region, so a number without a country
                // code is read as local. It must then be valid and belong to that region.
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(mobileNumber, countryName);
                numberIsValid = phoneUtil.isValidNumber(numberProto);
                if (numberIsValid) {
                    numberIsValid = phoneUtil.isValidNumberForRegion(numberProto, countryName);
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            // The dialog's button labelled cancel ends the task, and the one labelled ok sends
            // messageText to the stripped digits. The method still returns "", so the caller
            // cancels at once.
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
                // Formats the number internationally and then strips it again: "+1 212-555-0100"
                // becomes "12125550100", the country code plus the national number.
                recognizedNumber = phoneUtil.format(phoneUtil.parse(mobileNumber, countryName.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                recognizedNumber = recognizedNumber.replace("+", "").replace(" ", "").replaceAll("-", "");
                recognizedNumberWhatsAppApp = recognizedNumber;
            }
            return recognizedNumberWhatsAppApp;
        } catch (NumberParseException e) {
            // The parse in the valid branch can throw; in that case the stripped input is returned
            // unchanged.
            System.err.println("NumberParseException was thrown: " + e.toString());
            return number;
        }
    }

    /**
     * Keeps every candidate string that occurs anywhere inside word, in the order of candidates.
     * Duplicates in candidates stay duplicated, and an empty array gives an empty list.
     */
    private List<String> filter(String[] candidates, String word) {
        List<String> validList = new ArrayList<>();
        for (String candidate : candidates) {
            if (word.contains(candidate)) {
                validList.add(candidate);
            }
        }
        return validList;
    }

    /**
     * Turns an utterance into candidates for the current mode: addresses for navigation, an SMS
     * reply, or contacts for calls and messages.
     */
    private void onFindResults(String key) {
        // Resets every per-search field, so candidates from an earlier round cannot leak into this
        // one.
        longForDroptask = false;
        contacts.clear();
        whatAddress = 1;
        multiple = false;
        sortedBefore = false;
        sortMatchesCount = 0;
        worldAfterTranslateForSort = "";
        addresses.clear();
        places.clear();
        mathes.clear();
        mathesNumber.clear();
        // Spoken unit words and tens values found in the key.
        mathes.addAll(filter(numbersWord, key));
        mathesNumber.addAll(filter(numbers, key));
        String findresult = key;
        // This joins a spoken tens value and a unit word into one number. Example: if mathesNumber
        // holds "40" and the first word maps to 3, t becomes 43. The word is removed, double
        // spaces collapse to one, and "40" in the phrase becomes "43". A unit word with no tens value
        // leaves the phrase as it is.
        if (mathes.size() > 0 && mathesNumber.size() > 0) {
            String s = mathes.get(0);
            switch (s) {
                case "ואחד":
                    number = 1;
                    break;
                case "ושתיים":
                    number = 2;
                    break;
                case "ושלוש":
                    number = 3;
                    break;
                case "וארבע":
                    number = 4;
                    break;
                case "וחמש":
                    number = 5;
                    break;
                case "ושש":
                    number = 6;
                    break;
                case "ושבע":
                    number = 7;
                    break;
                case "ושמונה":
                    number = 8;
                    break;
                case "ותשע":
                    number = 9;
                    break;
            }
            int t = number;
            t += Integer.valueOf(mathesNumber.get(0));
            s = String.valueOf(t);
            String replaced = key.replace(mathes.get(0), "");
            replaced = replaced.replace("  ", " ");
            findresult = replaced.replace(mathesNumber.get(0), s);
            // The toast shows the original key, not the rewritten one.
            Toast.makeText(activity, key, Toast.LENGTH_SHORT).show();

        }

        // For navigation, a favourite place whose name equals the whole utterance (ignoring case
        // and outer spaces) is replaced by its full address. Otherwise the utterance, after any
        // number joining, is geocoded.
        if (ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS || ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
            // getADDress defaults to true. When false, the text is taken as the address with no
            // geocoding and zero coordinates.
            if (sp.getBoolean("getADDress", true)) {
                if (favoritesList.size() > 0) {
                    for (int i = 0; i < favoritesList.size(); i++) {
                        if (favoritesList.get(i).name.toLowerCase().trim().equals(key.toLowerCase().trim())) {
                            findresult = favoritesList.get(i).fullAddress;
                            addresses = getAddresses(findresult);
                            break;
                        }
                    }
                    // Also runs when a favourite matched but its address geocoded to nothing.
                    // getAddresses appends to the addresses field and returns it, so the
                    // assignment keeps the same list.
                    if (addresses.size() == 0) {
                        addresses = getAddresses(findresult);
                    }
                } else {
                    addresses = getAddresses(findresult);
                }

                // A single address is confirmed directly. Several start the read-out with the
                // first and open a picker (type 1) whose choice navigates.
                if (addresses.size() > 0) {
                    if (addresses.size() == 1) {
                        askForNavigate(addresses.get(0).getAddress());
                    } else {
                        multiple = true;
                        askForNavigateMultiple(addresses.get(0).getAddress());
                        voiceResultHelper = new VoiceResultHelper(PagerActivity.instance(), contacts, addresses, places, 1, selectedNumber -> {
                            seletedIndex = selectedNumber;
                            STTHelper.this.acceptNavigate();
                        });
                    }
                } else {
                    // Nothing was geocoded, so the place autocomplete service is tried.
                    getItems(findresult);
                }

            } else {
                addresses.add(new Address(findresult, 0.0, 0.0));
                askForNavigate(addresses.get(0).getAddress());
            }
        } else if (ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE) {
            // Reply to a notification: logs an analytics event, then opens the SMS composer
            // addressed to the sender with the utterance as the body, and ends the task.
            try {
                MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice - reply message", new JSONObject().put("message type", QuanofenFragment.instance().replayNotification.getType()).put("reply phone", QuanofenFragment.instance().replayNotification.getSenderPhone()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", QuanofenFragment.instance().replayNotification.getSenderPhone());
            sendIntent.putExtra("sms_body", key);
            activity.startActivity(sendIntent);
            onFinishSTT();
        } else {
            // A favourite contact whose name equals the utterance is used alone, skipping the
            // contacts query.
            if (favoriteContactsList.size() > 0) {
                for (int i = 0; i < favoriteContactsList.size(); i++) {
                    if (favoriteContactsList.get(i).getName().toLowerCase().trim().equals(key.trim().toLowerCase())) {
                        contacts.add(favoriteContactsList.get(i).getContact());
                        retrieveNumber(key);
                        return;
                    }
                }
            }

            // Otherwise all phone contacts are searched and the utterance is remembered for
            // getNumberFromMore, then the results are ranked and acted on.
            getContactByName(key);
            originalWord = key;
            retrieveNumber(key);
        }
    }


    /**
     * Rewrites fixed spoken patterns. A unit word before "10" becomes the digits 11 or 13 to 19,
     * and the prefix ה before 4 to 7 becomes a single word. The replacements run in this order
     * over the whole sentence.
     */
    private String replaceContains(String sentence) {
        if (sentence.contains("אחת 10"))
            sentence = sentence.replace("אחת 10", "11");
        if (sentence.contains("שלוש 10"))
            sentence = sentence.replace("שלוש 10", "13");
        if (sentence.contains("ארבע 10"))
            sentence = sentence.replace("ארבע 10", "14");
        if (sentence.contains("חמש 10"))
            sentence = sentence.replace("חמש 10", "15");
        if (sentence.contains("שש 10"))
            sentence = sentence.replace("שש 10", "16");
        if (sentence.contains("שבע 10"))
            sentence = sentence.replace("שבע 10", "17");
        if (sentence.contains("שמונה 10"))
            sentence = sentence.replace("שמונה 10", "18");
        if (sentence.contains("תשע 10"))
            sentence = sentence.replace("תשע 10", "19");
        if (sentence.contains("ה 4"))
            sentence = sentence.replace("ה 4", "הארבעה");
        if (sentence.contains("ה 5"))
            sentence = sentence.replace("ה 5", "החמישה");
        if (sentence.contains("ה 6"))
            sentence = sentence.replace("ה 6", "השישה");
        if (sentence.contains("ה 7"))
            sentence = sentence.replace("ה 7", "השבעה");
        return sentence;
    }


    /**
     * Runs the contact search again for the last name after restoring the mode from before
     * validation, so the results are handled as in the original question.
     */
    public void getNumberFromMore() {
        // Clears the old candidates first.
        contacts.clear();
        PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.getLast_ble_mode());
        ble_mode = PagerActivity.instance().app.getBle_mode();
        getContactByName(originalWord);
        retrieveNumber(originalWord);
    }

    private void sortContactsByMatches(String findedText) {
        // On a repeated sort, exact matches are inserted after the contacts seeded from the
        // previous round, whose count is contactsSorted's size at this point.
        if (sortedBefore) {
            sortMatchesCount = contactsSorted.size();
        }
        // The pass repeats once for each character after the first. Only the first pass adds
        // anything, since later passes find every contact already present. A text of one character
        // or less runs no pass.
        for (int i = findedText.length(); i > 1; i--) {
            for (int k = 0; k < contacts.size(); k++) {
                // Exact name matches (ignoring case) go to the front, or after the earlier entries
                // on a repeat sort. Other contacts are appended in their current order.
                if (contacts.get(k).getName().toLowerCase().equals(findedText.toLowerCase())) {
                    if (!contactsSorted.contains(contacts.get(k)))
                        if (sortedBefore) {
                            contactsSorted.add(sortMatchesCount, contacts.get(k));
                        } else {
                            contactsSorted.add(0, contacts.get(k));
                        }
                } else
                    if (!contactsSorted.contains(contacts.get(k)))
                        contactsSorted.add(contacts.get(k));
            }
        }
        // contacts is replaced only when the pass produced something.
        if (contactsSorted.size() > 0) {
            contacts.clear();
            contacts.addAll(contactsSorted);
            contactsSorted.clear();
            sortedBefore = true;
        }
    }

    /**
     * Moves contacts picked before to the front, ordered by their rate in contactsListSaved.
     */
    private void checkForChosenContacts() {
        ArrayList<Contact> sortedTogether = new ArrayList<>();
        if (contactsListSaved.size() > 0) {
            for (int i = 0; i < contactsListSaved.size(); i++) {
                for (int j = 0; j < contacts.size(); j++) {
                    // Relies on Contact.equals to match a saved pick with a fresh query row.
                    if (contacts.get(j).equals(contactsListSaved.get(i))) {
                        contacts.remove(j);
                        sortedTogether.add(contactsListSaved.get(i));
                    }
                }
            }
            contacts.addAll(0, sortedTogether);
        }
    }

    /**
     * If any contact name equals the text (trimmed, ignoring case), only those exact matches
     * remain; otherwise the list is unchanged.
     */
    private void checkForFullMatch(String findedText) {
        ArrayList<Contact> done = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (findedText.trim().toLowerCase().equals(contacts.get(i).getName().trim().toLowerCase())) {
                done.add(contacts.get(i));
            }
        }
        if (done.size() > 0) {
            contacts.clear();
            contacts.addAll(done);
        }
    }

    /**
     * Sorts names that contain the text first, alphabetically among themselves, and leaves the
     * rest where they compare equal.
     */
    private void checkForPriority(String findedText) {
        Collections.sort(contacts, (o1, o2) -> {
            if (o1.getName().toLowerCase().trim().contains(
                    findedText.trim().toLowerCase()) &&
                    o2.getName().toLowerCase().trim().contains(
                            findedText.trim().toLowerCase())) {
                return o1.getName().toLowerCase().trim().compareTo(o2.getName().toLowerCase().trim());
            } else if (o1.getName().toLowerCase().trim().contains(
                    findedText.trim().toLowerCase()) &&
                    !o2.getName().toLowerCase().trim().contains(
                            findedText.trim().toLowerCase())) {
                return -1;
            } else if (!o1.getName().toLowerCase().trim().contains(
                    findedText.trim().toLowerCase()) &&
                    o2.getName().toLowerCase().trim().contains(
                            findedText.trim().toLowerCase())) {
                return 1;
            }
            return 0;
        });
    }


    /**
     * Decides what to do with the candidates for a call or message question: dial or end on a
     * spoken number, validate one contact, offer a picker for several, or retry when none match.
     */
    private void retrieveNumber(String findedText) {
        if (contacts.size() > 0) {
            checkForChosenContacts();
        }
        // Exact matches narrow the list before the decision.
        checkForFullMatch(findedText);
        if (ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL || ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
            // Spaces are removed, and a result of digits only is treated as a dialed number;
            // otherwise the raw text is tested. For example, "054 123 4567" becomes "0541234567".
            String phone = findedText.replace(" ", "");
            if (phone.matches("[0-9]+")) {
                phone = phone.replace(" ", "");
            } else {
                phone = findedText;
            }
            // isGlobalPhoneNumber accepts digits with an optional leading plus, dots or dashes, so
            // a spoken number is dialed directly.
            if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                if (checkDismissHandler != null)
                    checkDismissHandler.removeCallbacks(dismissRunnable);
                // The voice task is finished before the call starts.
                onFinishSTT();
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                // Without the CALL_PHONE permission nothing is dialed and no message is shown.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    activity.startActivity(intent);
                    AudioManager m_amAudioManager;
                    m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (m_amAudioManager != null) {
                        // Routes call audio to a Bluetooth SCO headset.
                        m_amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        m_amAudioManager.startBluetoothSco();
                        m_amAudioManager.setBluetoothScoOn(true);
                    }
                }
            } else {
                if (contacts != null && contacts.size() > 0) {
                    // Several matches: a picker (type 0) dials the chosen contact, while the names
                    // are read out starting with the first.
                    if (contacts.size() > 1) {
                        multiple = true;
                        voiceResultHelper = new VoiceResultHelper(activity, contacts, addresses, places, 0, dialNumber -> {
                            callToContact(dialNumber);
                            if (checkDismissHandler != null)
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                            if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
                                voiceResultHelper.dismiss();
                                voiceResultHelper.dismissRunnable();
                            }
                        });
                        askForValidatingDialNumberMultiple(contacts.get(0).getName());
                    } else {
                        askForValidatingDialNumber(contacts.get(0).getName());
                    }
                } else sayTryAgainContact();
            }
        } else if (ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            String phone = findedText.replace(" ", "");
            if (phone.matches("[0-9]+")) {
                phone = phone.replace(" ", "");
            } else {
                phone = findedText;
            }
            // A spoken number in a message flow only ends the task.
            if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                onFinishSTT();
            } else {
                if (contacts != null && contacts.size() > 0) {
                    if (contacts.size() > 1) {
                        multiple = true;
                        voiceResultHelper = new VoiceResultHelper(activity, contacts, addresses, places, 0, selectedNumber -> {
                            // After a pick, the previous mode is restored before the message is
                            // sent, to the picked contact (whatAddress is 1-based).
                            whatAddress = selectedNumber + 1;
                            PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.getLast_ble_mode());
                            ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                            isStartListening = false;
                            sendWhatsAppMessage();
                            if (checkDismissHandler != null)
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                        });
                        // Starts the read-out of several recipients with the first contact's name.
                        askForValidatingNumberForMessageMultiple(contacts.get(0).getName());
                    } else {
                        askForValidatingMessageNumber(contacts.get(0).getName());
                    }
                } else sayTryAgainContact();
            }
        } else
            onFinishSTT();
    }

    /**
     * Raises the usage rate of the contact at dialNumber and persists the saved list, kept sorted
     * by rate.
     */
    private void saveContact(int dialNumber) {
        try {
            if (contacts.size() > 0) {
                Contact contact = contacts.get(dialNumber);
                // A first pick gets rate 1. A contact already saved gets its old rate plus one,
                // and the old entry is removed, so a saved rate of 3 becomes 4 and the contact is
                // stored once.
                if (contact.getRate() == 0)
                    contact.setRate(1);
                if (contactsListSaved.size() > 0) {
                    for (int j = 0; j < contactsListSaved.size(); j++) {
                        if (contactsListSaved.get(j).equals(contact)) {
                            contact.setRate(contactsListSaved.get(j).getRate() + 1);
                            contactsListSaved.remove(j);
                        }
                    }
                }
                contactsListSaved.add(contact);
                SharedPreferences.Editor editor = sp.edit();
                try {
                    // The whole list is serialized under contactModelList. On an IOException
                    // nothing new is written, but apply still runs.
                    editor.putString("contactModelList", ObjectSerializer.serialize(contactsListSaved));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                editor.apply();
                // Re-sorted so the new rate takes effect in checkForChosenContacts.
                sortContactSavedArray();
            }
        } catch (Exception e) {
            // Any failure, such as an index past the list, is printed and ignored.
            e.printStackTrace();
        }

    }

    /**
     * Dials the contact at dialNumber after recording the pick, or cancels when there are no
     * candidates.
     */
    public void callToContact(int dialNumber) {
        // Stops the dismissal and the auto-confirm, so neither fires during the call.
        if (checkDismissHandler != null)
            checkDismissHandler.removeCallbacks(dismissRunnable);
        if (autoStartProcessHandler != null)
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        if (contacts.size() > 0) {
            saveContact(dialNumber);
            releaseMusicPlayer();
            countryTryToAll();
            PagerActivity.instance().isProcessGoing = false;
            if (PhoneNumberUtils.isGlobalPhoneNumber(contacts.get(dialNumber).getPhone().replace(" ", ""))) {
                try {
                    MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice - call", new JSONObject().put("phone number", contacts.get(dialNumber).getPhone()).put("contact name", contacts.get(dialNumber).getName()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contacts.get(dialNumber).getPhone()));
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // Swaps the current and last app modes before dialing.
                    Constants.BLE_MODE tempMode = PagerActivity.instance().app.getBle_mode();
                    PagerActivity.instance().app.ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                    PagerActivity.instance().app.last_ble_mode = tempMode;
                    activity.startActivity(intent);
                    // The candidates are dropped once the call has started.
                    contacts.clear();
                    contacts = new ArrayList<>();
                }
            } else {
                try {
                    MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice - call", new JSONObject().put("phone number", contacts.get(dialNumber).getPhone()).put("contact name", contacts.get(dialNumber).getName()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contacts.get(dialNumber).getPhone()));
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Constants.BLE_MODE tempMode = PagerActivity.instance().app.getBle_mode();
                    PagerActivity.instance().app.ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                    PagerActivity.instance().app.last_ble_mode = tempMode;
                    activity.startActivity(intent);
                    contacts.clear();
                    contacts = new ArrayList<>();
                }
            }
        } else {
            // No candidates: the cancel flow plays its clips and ends the task.
            taskHabBeenCanceled();
        }
    }

    /**
     * Loads every phone contact, keeps those sharing a spoken word, scores them by closeness of
     * the match and sorts the best first.
     */
    private void getContactByName(String name) {

        String mName = name;
        // Earlier candidates are kept in contactsSorted for sortContactsByMatches.
        if (contacts.size() > 0) contactsSorted.addAll(contacts);

        // Removes the pair U+200E (left-to-right mark) and U+202B (right-to-left embedding) from
        // the name before matching.
        if (mName.contains("\u200E\u202B"))
            mName = mName.replace("\u200E\u202B", "");


        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
        };

        // Reads every phone row. A contact with several numbers gives one row each, and
        // removeDuplicates merges them later.
        try (Cursor c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (c != null) {

                while (c.moveToNext()) {
                    Contact contact = new Contact();
                    contact.setId(c.getString(0));
                    contact.setPhone(c.getString(1));
                    contact.setName(c.getString(2));
                    contact.setDefaultNumber(c.getInt(3));


                    // Both names are trimmed, lower-cased and split on single spaces after runs of
                    // spaces are collapsed.
                    String[] existWords = mName.trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    String[] savedWords = contact.getName().trim().replaceAll(" +", " ").toLowerCase().split(" ");
                    ArrayList<String> existWordsList = new ArrayList<>(Arrays.asList(existWords));

                    ArrayList<String> savedWordsList = new ArrayList<>(Arrays.asList(savedWords));


                    // the contact is added once for every spoken word found in its name
                    for (int i = 0; i < existWordsList.size(); i++) {
                        for (int ii = 0; ii < savedWordsList.size(); ii++) {
                            if (existWordsList.get(i).equals(savedWordsList.get(ii))) {
                                contacts.add(contact);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Keeps one entry per contact id, preferring the row marked as default.
        removeDuplicates(contacts);

        String[] existWords = mName.trim().toLowerCase().replaceAll(" +", " ").split(" ");

        if (existWords.length > 0) {
            // score every candidate by how closely its name matches the spoken words
            for (int x = 0; x < contacts.size(); x++) {
                Contact contact = contacts.get(x);

                // Split on single spaces without collapsing runs, unlike the word lists above.
                String[] savedWords = contact.getName().trim().split(" ");

                double order = 0;

                int tileDoesNotContain = 0;
                int tileContain = 0;

                // Adds 1 for each spoken word found as a whole word in the name. A word not found
                // anywhere counts toward removal.
                for (String existWord : existWords) {
                    if (!contact.getName().toLowerCase().contains(existWord.toLowerCase()))
                        tileDoesNotContain++;
                    else if (isContain(contact.getName().toLowerCase(), existWord.toLowerCase())) {
                        order += 1;
                        tileContain++;
                    }
                }

                Set<String> existWordSet = new HashSet<>();
                Set<String> savedPrefixSet = new HashSet<>();
                String[] savedString = contact.getName().trim().replaceAll(" +", " ").toLowerCase().split(" ");
                List<String> cutted;

                existWordSet.addAll(Arrays.asList(existWords));
                // Compares the spoken word set with growing prefixes of the saved words. With
                // spoken {dan, cohen} and saved "dan cohen levi", the first prefix {dan, cohen} is
                // equal and adds 1.
                for (int i = 0; i < existWords.length; i++) {
                    if (i < existWords.length - 1) {
                        cutted = Arrays.asList(Arrays.copyOfRange(savedString, 0, i + 2));
                        savedPrefixSet.addAll(cutted);

                        if (existWordSet.equals(savedPrefixSet)) order += 1;
                    }
                }


                // Adds 1 when every spoken word and every saved word matched.
                if (tileContain == savedWords.length && tileContain == existWords.length)
                    order += 1;


                // Keeps words of two or more characters. \W splits on anything that is not an
                // ASCII letter, digit or underscore.
                Set<String> allWordsOfName = new HashSet<String>();
                for (String word : contact.getName().toLowerCase().split("\\W")) {
                    if (word.length() > 1)
                        allWordsOfName.add(word);
                }
                Set<String> wordLeft = new HashSet<String>(allWordsOfName);
                for (String word : mName.toLowerCase().split("\\W")) {
                    if (word.length() > 1) {
                        if (mName.toLowerCase().split("\\W").length > 1)
                            wordLeft.remove(word);
                        else
                            wordLeft = new HashSet<String>();
                    }
                }

                // Adds 1 for each position where the spoken and saved words agree: "dan cohen"
                // against "dan levi" adds 1.
                ArrayList<String> nameWord = new ArrayList<>(Arrays.asList(mName.toLowerCase().split("\\W")));
                ArrayList<String> contactWord = new ArrayList<>(Arrays.asList(contact.getName().toLowerCase().split("\\W")));
                for (int ii = 0; ii < nameWord.size(); ii++) {
                    if (contactWord.size() > ii)
                        if (contactWord.get(ii).toLowerCase().equals(nameWord.get(ii).toLowerCase()))
                            order = order + 1;
                }

                // This is the fraction of the name's words that were spoken. For the name {john,
                // smith} and the spoken "john", wordLeft is emptied because only one word was
                // spoken, so the result is (2-0)/2 = 1.0. For the spoken "john lee", smith is
                // left, giving (2-1)/2 = 0.5.
                // A name with no such word (one in another script, say) adds nothing.
                double remainder = allWordsOfName.isEmpty() ? 0 : (double) (allWordsOfName.size() - wordLeft.size()) / allWordsOfName.size();

                order = order + remainder;

                // A candidate containing none of the spoken words is dropped, and x steps back so
                // the next entry is not skipped.
                if (tileDoesNotContain == existWords.length) {
                    contacts.remove(x);
                    x--;
                } else {
                    contact = contacts.get(x);
                    contact.setOrder(order);
                    contacts.set(x, contact);
                }

            }
        } else {

            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getName().toLowerCase().indexOf(mName.toLowerCase()) == -1) {
                    contacts.remove(i);
                    i--;
                }
            }
        }

        // Highest score first.
        Collections.sort(contacts, (o1, o2) -> Double.compare(o2.getOrder(), o1.getOrder()));

        // Exact matches then move to the front, using the translated text when one was set.
        if (!worldAfterTranslateForSort.equals(""))
            sortContactsByMatches(worldAfterTranslateForSort);
        else sortContactsByMatches(mName);

    }

    /**
     * Returns true only when word occurs in text as a whole word. The term is quoted, so regex
     * characters in a spoken name are matched literally. For example, "ann" matches "ann lee" but
     * not "joanne".
     */
    private boolean isContain(String text, String word) {
        final Pattern p = Pattern.compile("\\b" + Pattern.quote(word) + "\\b");
        final Matcher m = p.matcher(text);
        return m.find();
    }


    private void translateWord(String word) {

        // The translation runs on a new thread, and the results come back on the main thread.
        Observable.just(word).subscribeOn(Schedulers.newThread())
                .map(text -> runTranslate(text))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure, the number step continues with the original words.
                        retrieveNumber(word);
                    }

                    @Override
                    public void onNext(String mTranslateRes) {
                        // only the first 80% of the translation is used to look the contact up
                        if (mTranslateRes.contains("works")) {
                            // Removes "works" and every space: "john works" becomes "john".
                            String translatedWord = mTranslateRes.
                                    replace("works", "")
                                    .replace(" ", "").trim();
                            worldAfterTranslateForSort = translatedWord;
                            // For example, a 10-character result keeps substring(0, 8), cut from
                            // the text with "works" and spaces removed.
                            String name = translatedWord.substring(0, (int) ((double) translatedWord.length() / 100 * 80));
                            translationWord = name;
                            getContactByName(name);
                        } else {
                            worldAfterTranslateForSort = mTranslateRes;
                            String name = mTranslateRes.substring(0, (int) ((double) mTranslateRes.length() / 100 * 80));
                            translationWord = name;
                            getContactByName(name);
                        }
                        // The number step uses the original utterance in both branches.
                        retrieveNumber(word);
                    }
                });

    }

    private String runTranslate(String text) {
        // Blocking network call. A client is built on each call and translates from the clip
        // language code to English.
        Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_GOOGLE_TRANSLATE_API_KEY")
                .build()
                .getService();
        Translation translation =
                translate.translate(text,
                        Translate.TranslateOption.sourceLanguage(PagerActivity.instance().app.languageCodeForMp3),
                        Translate.TranslateOption.targetLanguage("en"));

        return translation.getTranslatedText();
    }

    /**
     * Queries place autocomplete restricted to the current country. Any result switches to ADDRESS
     * mode and is then asked about like the geocoded addresses. An empty result, missing body or
     * failure reports nothing found and returns to PLAYER mode.
     */
    private void getItems(String input) {

        // PagerActivity's countryCode limits the predictions to one country.
        Call<PlaceModel> predictionsCall = api.getPredictions(PlaceAutocompleteAPI.KEY, input, "country:" + PagerActivity.instance().countryCode);
        predictionsCall.enqueue(new Callback<PlaceModel>() {
            @Override
            public void onResponse(Call<PlaceModel> call, retrofit2.Response<PlaceModel> response) {
                if (response.body() != null) {
                    ArrayList<String> descriptions = new ArrayList<>();
                    ArrayList<PlacePredictions> predictions = response.body().getPredictions();
                    for (PlacePredictions item : predictions) {
                        descriptions.add(item.getDescription());
                    }
                    // The predictions replace any geocoded addresses. Their coordinates are 0, so
                    // navigation gets only the description.
                    addresses.clear();
                    for (String s : descriptions) {
                        Address a = new Address();
                        a.setAddress(s);
                        a.setmLat(0.0);
                        a.setmLong(0.0);
                        addresses.add(a);
                    }
                    if (addresses.size() > 0) {
                        // ADDRESS is replaced at once by WAITING_FOR_ADDRESS_ANSWER inside the ask
                        // methods.
                        PagerActivity.instance().app.setBle_mode(BLE_MODE.ADDRESS);
                        // The places found are confirmed like geocoded addresses.
                        if (addresses.size() == 1) {
                            askForNavigate(addresses.get(0).getAddress());
                        } else {
                            multiple = true;
                            askForNavigateMultiple(addresses.get(0).getAddress());
                            voiceResultHelper = new VoiceResultHelper(PagerActivity.instance(), contacts, addresses, STTHelper.this.places, 1, selectedNumber -> {
                                seletedIndex = selectedNumber;
                                STTHelper.this.acceptNavigate();
                            });
                        }
                    } else {
                        PagerActivity.instance().navigationHelper.nothingWasFound();
                        PagerActivity.instance().app.setBle_mode(BLE_MODE.PLAYER);
                    }
                } else {
                    PagerActivity.instance().app.setBle_mode(BLE_MODE.PLAYER);
                    PagerActivity.instance().navigationHelper.nothingWasFound();
                }
            }

            @Override
            public void onFailure(Call<PlaceModel> call, Throwable t) {
                PagerActivity.instance().app.setBle_mode(BLE_MODE.PLAYER);
                PagerActivity.instance().navigationHelper.nothingWasFound();
            }
        });
    }

    private ArrayList<Contact> removeDuplicates(ArrayList<Contact> contactList) {
        List<String> seenIds = new ArrayList<String>();
        Iterator<Contact> iterator = contactList.iterator();
        /* Drop entries whose contact id was already seen, keeping the default number */
        while (iterator.hasNext()) {
            Contact item = iterator.next();
            String id = item.getId();
            if (seenIds.contains(id)) {
                // A later row for an id already seen replaces the kept row only when it is marked
                // default; otherwise the later row is dropped.
                if (item.getDefaultNumber() == 0) iterator.remove();
                else {
                    // seenIds and the kept entries grow together, and removals only hit the
                    // current row, so a seen id's index is also its position in the list.
                    contactList.set(seenIds.indexOf(id), item);
                    iterator.remove();
                }
            } else {
                seenIds.add(id);
            }
        }
        return contactList;
    }

    private ArrayList<Address> getAddresses(String addressText) {
        // The geocoder locale follows the speech language.
        Locale loc = new Locale(PagerActivity.instance().app.
                getLanguageFromSTT(PagerActivity.instance().app.languageForSTT));
        Geocoder gc = new Geocoder(activity, loc);
        List<android.location.Address> a;
        try {
            // Up to 15 matches.
            a = gc.getFromLocationName(addressText, 15);
            if (a.size() > 0) {
                for (int i = 0; i < a.size(); i++) {
                    // Only results in the network country are kept, or all of them when the ISO is
                    // empty.
                    TelephonyManager manager = (TelephonyManager) MyApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceCountry;
                    if (manager != null) {
                        deviceCountry = manager.getNetworkCountryIso();
                    } else {
                        deviceCountry = "en";
                    }
                    if (a.get(i).getCountryCode() != null &&
                            (a.get(i).getCountryCode().toLowerCase().equals(deviceCountry.toLowerCase()) || deviceCountry.equals(""))) {
                        Address addressModel = new Address();
                        if (a.get(i).getSubThoroughfare() != null) {
                            // Coordinates are used only when the spoken text contains the street
                            // and house number as the geocoder returned them. Otherwise the spoken
                            // text is kept with zero coordinates.
                            if (addressText.contains(a.get(i).getThoroughfare() + " " + a.get(i).getSubThoroughfare())) {
                                // Address lines that are null show up as "null" in the joined
                                // text, which this removes.
                                addressModel.setAddress((a.get(i).getAddressLine(0) + " , " + a.get(i).getAddressLine(1)).replace("null", ""));
                                addressModel.setmLat(a.get(i).getLatitude());
                                addressModel.setmLong(a.get(i).getLongitude());
                            } else {
                                addressModel.setAddress(addressText);
                                addressModel.setmLat(0);
                                addressModel.setmLong(0);
                            }
                        } else {
                            addressModel.setAddress(addressText);
                            addressModel.setmLat(0);
                            addressModel.setmLong(0);
                        }

                        addresses.add(addressModel);
                    }
                }
            }
        } catch (IOException e) {
            // A geocoder IOException leaves the list as it was.
            e.printStackTrace();
        }

        return addresses;
    }

    /**
     * Ends the voice task. It resets the prompt state, dismisses the picker, destroys the
     * recognizer, stops the prompt, then decides whether music resumes and which mode the app
     * returns to.
     */
    public void onFinishSTT() {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "On finish stthelper");
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        }

        // Resets the retry counters and the prompt state.
        countryTryToAll();
        textToSpeak = "";
        playMp3file = false;
        currentAudio = null;
        voiceCommandIsRunning = false;
        try {
            // Unlocks the player and resets the pending notification and the send button. A
            // missing musicSrv or button is caught.
            if (QuanofenFragment.instance() != null) {
                QuanofenFragment.instance().setLock(false);
                QuanofenFragment.instance().musicSrv.msgPlayed = false;
                QuanofenFragment.instance().musicSrv.notification = null;
                QuanofenFragment.instance().sendMessageBtnState = false;
                QuanofenFragment.instance().sendMessageBtn.setClickable(true);
                QuanofenFragment.instance().sendMessageBtn.setEnabled(true);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        try {
            if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
                voiceResultHelper.dismiss();
                voiceResultHelper.dismissRunnable();
            }
            // Destroys the recognizer; init must build it again before listening.
            destroyrSpeach();
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseMusicPlayer();//stop playing music and destroy mediaplayer
        if (PagerActivity.instance() != null) {
            // Before greetings have played (unless they were skipped), the music and greeting
            // logic decides what plays, and the rest is skipped.
            if (!PagerActivity.instance().isGreetings && !QuanofenFragment.instance().musicSrv.greetingsSkip) {
                QuanofenFragment.instance().musicSrv.stopCallback();
                if (QuanofenFragment.instance().musicSrv.musicSelected) {
                    PagerActivity.instance().playMusicDriverAssistance();
                } else if (navigateAccept) {
                    PagerActivity.instance().isGreetings = true;
                } else {
                    QuanofenFragment.instance().musicSrv.doNothingForGreetings();
                }
                PagerActivity.instance().isProcessGoing = false;
                return;
            }

            PagerActivity.instance().isProcessGoing = false;
            // If the player was playing: validation modes leave it paused, message modes resume
            // only when playOrPause is set, and the others resume only when music is selected. The
            // app mode returns to PLAYER.
            if (QuanofenFragment.instance().getLast_player_status() == PLAYER_STATUS.PLAYING) {//continue to quanofen
                if (ble_mode == BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING ||
                        ble_mode == BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING ||
                        ble_mode == BLE_MODE.VALIDATE_MESSAGE_NUMBER ||
                        ble_mode == BLE_MODE.VALIDATE_FOR_SMS_OUTGOING ||
                        ble_mode == BLE_MODE.VALIDATE_FOR_SMS_INCOMING) {
                    // a message is still being validated, the player is resumed later
                } else {
                    if (ble_mode == BLE_MODE.WATS_UP_MESSAGE_SEND ||
                            ble_mode == BLE_MODE.NEW_MESSAGE_WATS_UP ||
                            ble_mode == BLE_MODE.NEW_MESSAGE_QUESTION ||
                            ble_mode == BLE_MODE.NEW_MESSAGE_SMS ||
                            ble_mode == BLE_MODE.SMS_MESSAGE_SEND) {
                        if (PagerActivity.instance().playOrPause) QuanofenFragment.instance().play();
                    } else {
                        PagerActivity.instance().app.ble_mode = BLE_MODE.PLAYER;
                        if (PagerActivity.instance().playOrPause &&
                                QuanofenFragment.instance().musicSrv.musicSelected) {
                            QuanofenFragment.instance().play();
                        }
                    }
                    QuanofenFragment.instance().setPlayer_status(PLAYER_STATUS.PLAYING);
                    PagerActivity.instance().app.ble_mode = BLE_MODE.PLAYER;
                }
            } else if (isValidation) {//continue message answer
                // Not playing, but a validation ran: playback resumes except during message
                // validation, then the mode goes to PLAYER and recognition is cancelled.
                if (ble_mode == BLE_MODE.WATS_UP_MESSAGE_SEND ||
                        ble_mode == BLE_MODE.NEW_MESSAGE_WATS_UP ||
                        ble_mode == BLE_MODE.NEW_MESSAGE_QUESTION ||
                        ble_mode == BLE_MODE.NEW_MESSAGE_SMS ||
                        ble_mode == BLE_MODE.SMS_MESSAGE_SEND) {
                    if (PagerActivity.instance().playOrPause) QuanofenFragment.instance().play();
                } else {
                    if (ble_mode == BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING ||
                            ble_mode == BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING ||
                            ble_mode == BLE_MODE.VALIDATE_FOR_SMS_OUTGOING ||
                            ble_mode == BLE_MODE.VALIDATE_FOR_SMS_INCOMING) {
                        // nothing to play while the message is validated
                    } else {
                        QuanofenFragment.instance().play();
                    }
                }
                PagerActivity.instance().app.ble_mode = BLE_MODE.PLAYER;
                PagerActivity.instance().app.setBle_mode(BLE_MODE.PLAYER);
                QuanofenFragment.instance().setLock(false);
                cancel();
            }

            // Mode bookkeeping. The message-send modes save the current mode as last, the
            // validation modes reset the helper's mode, and all other modes swap the current and
            // last app modes.
            if (PagerActivity.instance().app.getBle_mode() == BLE_MODE.WATS_UP_MESSAGE_SEND
                    || (PagerActivity.instance().app.getBle_mode() == BLE_MODE.SMS_MESSAGE_SEND)
                    || (ble_mode == BLE_MODE.WATS_UP_MESSAGE_SEND)
                    || (ble_mode == BLE_MODE.SMS_MESSAGE_SEND)) {
                QuanofenFragment.instance().musicSrv.playNotificationSixSecond = false;
                PagerActivity.instance().app.last_ble_mode = PagerActivity.instance().app.getBle_mode();
                QuanofenFragment.instance().setLock(false);
                PagerActivity.instance().app.ble_mode = BLE_MODE.PLAYER;
                cancel();

            } else if (ble_mode == BLE_MODE.VALIDATE_FOR_WATS_UP_OUTGOING
                    || (ble_mode == BLE_MODE.VALIDATE_FOR_WATS_UP_INCOMING)
                    || (ble_mode == BLE_MODE.VALIDATE_MESSAGE_NUMBER)
                    || (ble_mode == BLE_MODE.VALIDATE_FOR_SMS_OUTGOING)
                    || (ble_mode == BLE_MODE.VALIDATE_FOR_SMS_INCOMING)) {

                this.ble_mode = BLE_MODE.PLAYER;
                PagerActivity.instance().app.ble_mode = BLE_MODE.PLAYER;
            } else {
                BLE_MODE tmp = PagerActivity.instance().app.getBle_mode();
                PagerActivity.instance().app.ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                PagerActivity.instance().app.last_ble_mode = tmp;
                QuanofenFragment.instance().setLock(false);
                cancel();
            }

        } else {
            // With no activity, only the prompt is released and recognition cancelled.
            releaseMusicPlayer();
            cancel();
        }
    }

    public void destroyrSpeach() {
        // Cancel, then destroy, then null. A null field tells init to build a new recognizer.
        if (speech != null) {
            speech.cancel();
            speech.destroy();
            speech = null;
        }
    }

    private void countryTryToAll() {
        // Resets both retry counters so the next task gets its retries.
        countTry = false;
        countTryAgain = false;
    }

    /**
     * Stops the current prompt clip, hides the speaker icon and drops the silence timeout.
     */
    public void releaseMusicPlayer() {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "releaseMusicPlayer()");
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            // GONE here, unlike the INVISIBLE used elsewhere, so the icon takes no layout space.
            PagerActivity.instance().imgSpeaker.setVisibility(View.GONE);
        }
        if (mediaPlayer != null) {
            // The field keeps the released player until the next prompt assigns a new one.
            mediaPlayer.release();
        }
        if (checkStopListeningHandler != null) {
            // The silence timeout is dropped, since a new prompt restarts it.
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
    }

    public void synthesize(String text, String lanCode) {
        try {
            // Runs on the UI thread. A null activity throws NullPointerException here, and the
            // task is cancelled.
            activity.runOnUiThread(() -> {
                Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "synthesize()...run()");
                Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(lanCode));

                // Autoplay is off, so onAudio queues the audio on the session player itself.
                options.setAutoplay(false);

                speechSession.getAudioPlayer().play();

                try {
                    ttsTransaction = speechSession.speakString(text, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            // Keeps the audio and queues it at once.
                            currentAudio = audio;
                            speechSession.getAudioPlayer().playAudio(audio);
                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
                            // A synthesis error ends the task.
                            onFinishSTT();
                        }
                    });
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    onFinishSTT();
                }


            });

        } catch (NullPointerException ex) {
            ex.printStackTrace();
            taskHabBeenCanceled();
        }

    }

    /**
     * Same flow as synthesize, but the audio is kept (audioWasSet, currentAudio) and played after
     * the intro mp3, or at once when playByItSelf asks for it.
     */
    private void synthesizeTest(String text, String lanCode) {
        try {
            activity.runOnUiThread(() -> {
                Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "synthesizeTest()...run()");
                Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(lanCode));

                options.setAutoplay(false);

                speechSession.getAudioPlayer().play();

                try {
                    ttsTransaction = speechSession.speakString(text, options, new STTHelperTtsTestListener(this));
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    // Invalid arguments end the task, as in synthesize.
                    onFinishSTT();
                }
            });

        } catch (NullPointerException ex) {
            ex.printStackTrace();
            taskHabBeenCanceled();
        }

    }

    /**
     * Called when synthesized audio starts. It shows the speaker icon, arms a 25 s dismissal and
     * pauses the locked player.
     */
    @Override
    public void onBeginPlaying(AudioPlayer player, Audio audio)
    {
        if (PagerActivity.instance() != null && PagerActivity.instance().animation != null) {
            PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
            PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
        }
        // Each synthesized clip re-arms a 25 s dismissal, so a silent user ends the task.
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
            checkDismissHandler.postDelayed(dismissRunnable, 25000);
        }
        if (QuanofenFragment.instance() != null) {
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
        // The audio that just played is consumed.
        currentAudio = null;
        // In validation, after the synthesized text, the hint clip fileToListen plays with the
        // shared listener, and afterLastMp3 makes its end start the auto-confirm or listening.
        if (playMp3file) {
            blockMultiple = false;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(activity, fileToListen);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(listener);
            // Favourite validation posts an EventBus event to update the button state.
            if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION) {
                EventBus.getDefault().post(new UpdateButtonState());
            }
            playMp3file = false;
            afterLastMp3 = true;
            // While the hint plays, the next candidate is synthesized. whatAddress is 1-based for
            // the current candidate, so it indexes the next one: with 3 addresses and whatAddress
            // 1, index 1 is read next, and at 3 nothing more is read.
            if (ble_mode == Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER) {
                if (addresses.size() > 0) {
                    if (whatAddress != addresses.size()) {
                        textToSpeak = addresses.get(whatAddress).getAddress();
                        synthesizeTest(addresses.get(whatAddress).getAddress(), myApp.languageForSTT);
                    }
                } else if (places.size() > 0 && whatAddress != places.size()) {
                    textToSpeak = places.get(whatAddress).getDescription();
                    synthesizeTest(places.get(whatAddress).getDescription(), myApp.languageForSTT);
                }
            } else if ((ble_mode == Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL || ble_mode == Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) && contacts.size() > 0 && whatAddress != contacts.size()) {
                textToSpeak = contacts.get(whatAddress).getName();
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
            // whatSentence 0 marks plain speech rather than a validation step. The nested checks
            // choose between arming a dismissal, startListening and startRecording.
            if (whatSentence == 0) {
                Constants.BLE_MODE appMode = PagerActivity.instance().app.getBle_mode();
                if (appMode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && appMode != Constants.BLE_MODE.SMS_MESSAGE_SEND && appMode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && appMode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP && appMode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE && appMode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL && appMode != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS && appMode != Constants.BLE_MODE.NEW_MESSAGE_SMS) {
                    if (ble_mode != Constants.BLE_MODE.WATS_UP_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.SMS_MESSAGE_SEND && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_WATS_UP && ble_mode != Constants.BLE_MODE.NEW_MESSAGE_SMS && ble_mode != Constants.BLE_MODE.QUESTION_FOR_NAVIGATION && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS && ble_mode != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL) {
                        // The dismissal is 10 s after a message validation (howLongVait) and 5 s
                        // otherwise.
                        if (appMode != Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && ble_mode != Constants.BLE_MODE.WAITING_FOR_ADDRESS_ANSWER && appMode != Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && ble_mode != Constants.BLE_MODE.VALIDATE_QUESTION_FOR_DIAL && contacts.size() > 1 && appMode != Constants.BLE_MODE.VALIDATE_MESSAGE_NUMBER) {
                            QuanofenFragment.instance().setLock(false);
                            if (checkDismissHandler != null) {
                                checkDismissHandler.removeCallbacks(dismissRunnable);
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
        // Brings the app to the front first, then runs STTHelperOpenNavTask after 2.3 s on the
        // Timer's background thread.
        runAppForFirstScreen();
        new Timer().schedule(new STTHelperOpenNavTask(this), 2300);
    }

    public void runAppForFirstScreen()
    {
        // Only when backgroundOrNot is false. CLEAR_TOP with SINGLE_TOP reuses the existing
        // PagerActivity instead of stacking a new one.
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

    /**
     * Ends the task and opens the chosen destination in the navigation helper named by the user's
     * setting.
     */
    final void openNavApp()
    {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "acceptNavigate()");
        countryTryToAll();
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
        }
        // Finishes the voice task before navigation launches.
        onFinishSTT();
        // google is used when the user has no settings.
        String favoriteNavigation = "google";
        try {
            favoriteNavigation = User.getInstance().getUserSettings().getFavoriteNavigation();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // places take precedence over addresses at seletedIndex. The setting picks the helper, and
        // any other value takes the default branch.
        if (places.size() > 0) {
            switch (favoriteNavigation) {
                case "waze":
                    BMHelper.navWithWaze(places.get(seletedIndex).getDescription(), 0.0, 0.0, activity);
                    break;
                case "yandex":
                    BMHelper.navWithYandex(addresses.get(seletedIndex).getmLat(), addresses.get(seletedIndex).getmLong(), activity);
                    break;
                default:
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
        // The list is both cleared and replaced, so no candidate remains for the next task.
        if (addresses != null) {
            addresses.clear();
        }
        addresses = new ArrayList<>();
    }

    /**
     * Restores the last saved mode into the app and the helper, then listens again.
     */
    public void startListeningOutside()
    {
        if (checkStopListeningHandler != null)
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        myApp.setBle_mode(myApp.last_ble_mode);
        PagerActivity.instance().app.setBle_mode(myApp.last_ble_mode);
        ble_mode = myApp.last_ble_mode;
        startListening();
    }

    public void taskHabBeenCanceled()
    {
        // Stops recognition first.
        stopListening();
        // The player stays locked while the cancel clips play; onFinishSTT unlocks it.
        QuanofenFragment.instance().setLock(true);
        if (voiceResultHelper != null)
            if (voiceResultHelper.isShowing()) {
                voiceResultHelper.dismiss();
                voiceResultHelper.dismissRunnable();
            }
        if (autoStartProcessHandler != null)
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        if (checkDismissHandler != null) {
            // Removes every dismissal and auto-play callback on this handler.
            checkDismissHandler.removeCallbacksAndMessages(null);
        }
        // When greetings ran and the player was playing, all mode copies go to PLAYER, so the
        // question branch below is skipped.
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
        // In question modes, the first cancel says it did not understand and waits. A second
        // cancel plays the task-cancelled clip and ends the task.
        if (ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL || ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION || ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            if(tryAgainOrRelease == false)
            {
                tryAgainOrRelease = true;
                didntGetIt();
                countryTryToAll();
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
                });
            }
        }
        else {
            // Other modes play the task-cancelled clip and then end the task.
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

    public void didntGetIt() {
        // Saves the question mode as last so startListeningOutside can restore it, then enters
        // DIDNT_GET_IT.
        myApp.last_ble_mode = ble_mode;
        ble_mode = Constants.BLE_MODE.DIDNT_GET_IT;
        myApp.setBle_mode(Constants.BLE_MODE.DIDNT_GET_IT);
        mediaPlayer = MediaPlayer.create(MyApp.getContext(), MyApp.getContext().getResources().getIdentifier("i_did_not_get_it_" + PagerActivity.instance().app.languageCodeForMp3, "raw", MyApp.getContext().getPackageName()));
        mediaPlayer.start();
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
                    // After the clip, the user has 10 s to respond before the task ends.
                    checkDismissHandler.postDelayed(dismissRunnable, 10000);
                }
            }
        });
    }

    /**
     * Lets other classes cancel a pending dismissal.
     */
    public void dismissRunnableOutside()
    {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);

        }
    }

    private void startRecording() {
        try {
            Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Free-form language model, language taken from the clip code (for example "he"), with
            // up to 3 alternatives.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCodeForMp3);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);
            // When speech has not been created (no recognition service), the voice job ends here.
            speech.startListening(recognizerIntent);
        } catch (NullPointerException e) {
            e.printStackTrace();
            onFinishSTT();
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

    @Override
    public void onError(int errorCode) {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "onError");
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);

        }
        isStartListening = false;
        // A recognizer error gets one retry of the last question through tryAgain; a second error
        // plays the try-later clip.
        tryAgain();
        // The error text is used only for the log.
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
        // Results have arrived, so listening may start again.
        isStartListening = false;
        ArrayList<String> data = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A null list does nothing; an empty list ends the task.
        if (data != null) {
            if(data.size() > 0)
            {
                // For Hebrew navigation, the alternatives are scanned for a city name before the
                // first result is used.
                if (myApp.languageCodeForMp3.equals("he") && ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
                    // First look for a result containing an exact city name
                    for (int i = 0; i < data.size(); i++) {
                        // Words are split on runs of spaces.
                        ArrayList<String> resultWords = new ArrayList<>(Arrays.asList(data.get(i).trim().split(" +")));
                        for (int j = 0; j < citiesIsrael.size(); j++) {
                            for (int k = 0; k < resultWords.size(); k++) {
                                if (citiesIsrael.get(j).toLowerCase().trim().equals(resultWords.get(k).trim().toLowerCase())) {
                                    Toast.makeText(MyApp.getContext(), data.get(i), Toast.LENGTH_SHORT).show();
                                    resultsAfterRecognize(data.get(i));
                                    return;
                                }
                            }
                        }
                    }
                    // Then replace a partial match with the full city name
                    for (int i = 0; i < data.size(); i++) {
                        ArrayList<String> resultWords = new ArrayList<>(Arrays.asList(data.get(i).trim().split(" +")));
                        for (int j = 0; j < citiesIsrael.size(); j++) {
                            for (int k = 0; k < resultWords.size(); k++) {
                                // The check is city.contains(word), so a short word such as "tel"
                                // is replaced with the first city containing it.
                                if (citiesIsrael.get(j).toLowerCase().trim().contains(resultWords.get(k).trim().toLowerCase())) {
                                    // The matched word is replaced wherever it occurs in the
                                    // alternative.
                                    String newResult = data.get(i).replace(resultWords.get(k), citiesIsrael.get(j));
                                    Toast.makeText(MyApp.getContext(), newResult, Toast.LENGTH_SHORT).show();
                                    resultsAfterRecognize(newResult);
                                    return;
                                }
                            }
                        }
                    }
                    // No city was found in any alternative, so the top result is used.
                    resultsAfterRecognize(data.get(0));


                } else {
                    resultsAfterRecognize(data.get(0));
                    Toast.makeText(MyApp.getContext(), data.get(0), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                onFinishSTT();
            }

        }

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i("STThelper", "onRmsChanged: " + rmsdB);
    }

    /**
     * Maps SpeechRecognizer error codes to log text; unknown codes get a generic message.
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

}
