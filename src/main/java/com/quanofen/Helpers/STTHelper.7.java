package com.quanofen.Helpers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.Constants.BLE_MODE;
import com.quanofen.Helpers.Constants.PLAYER_STATUS;
import com.quanofen.Helpers.retrofit.PlaceAutocompleteAPI;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.PlaceModel;
import com.quanofen.Models.PlacePredictions;
import com.quanofen.Models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class STTHelper implements MediaPlayer.OnCompletionListener,
        AudioPlayer.Listener, MediaPlayer.OnErrorListener,
        RecognitionListener {

    public ArrayList<Contact> contacts = new ArrayList<>();
    public ArrayList<Address> addresses = new ArrayList<>();
    Transaction ttsTransaction;
    public String text2;
    public Audio currentAudio;
    public boolean playMp3file = false;
    public BLE_MODE ble_mode;
    public boolean navigateAccept = false;
    public boolean voiceCommandIsRunning = false;
    public Session speechSession;
    private Activity activity;
    private MediaPlayer mediaPlayer;
    public VoiceResultHelper voiceResultHelper;
    private SpeechRecognizer speech;
    private Transaction.Options options;
    private PlaceAutocompleteAPI.ApiInterface api;
    private ArrayList<Contact> contactsSorted = new ArrayList<>();
    private boolean countTry;
    private boolean countTryAgain = false;
    private String translationWord = "";
    private String originalWord = "";
    private String worldAfterTranslateForSort = "";
    private boolean isValidation = false;
    private Handler checkStopListeningHandler = new Handler();
    private Runnable checkStopListeningRunnable;

    /**
     * Collects phone contacts whose names share a word with the spoken name into contacts. Each
     * one is scored and the list is sorted best-first. Results are appended, so entries already in
     * contacts stay in play and take part in the scoring.
     */
    private void getContactByName(String name) {

        String mName = name;
        if (contacts.size() > 0) contactsSorted.addAll(contacts);

        // This marker sequence is stripped so that it does not stick to the first word and break
        // the equality checks below.
        if (mName.contains("\u200E\u202B"))
            mName = mName.replace("\u200E\u202B", "");

        // Each quote is doubled. The cursor query below passes no selection, so this only changes
        // how the name is split and compared.
        if (mName.contains("'"))
            mName = mName.replace("'", "''");


        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
        };

        try (Cursor c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (c != null) {

                while (c.moveToNext()) {
                    Contact contact = new Contact();
                    contact.setId(c.getString(0));
                    contact.setPhone(c.getString(1));
                    contact.setName(c.getString(2));
                    contact.setDefaultNumber(c.getInt(3));


                    // Both sides are trimmed, lower-cased and have runs of spaces collapsed.
                    // Otherwise "John  Smith" would split into an empty word and never match.
                    String[] existWords = mName.trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    String[] savedWords = contact.getName().trim().replaceAll(" +", " ").toLowerCase().split(" ");
                    ArrayList<String> wordsList1 = new ArrayList<>(Arrays.asList(existWords));

                    ArrayList<String> wordsList2 = new ArrayList<>(Arrays.asList(savedWords));


                    // the contact is added once for every spoken word found in its name
                    for (int i = 0; i < wordsList1.size(); i++) {
                        for (int ii = 0; ii < wordsList2.size(); ii++) {
                            if (wordsList1.get(i).equals(wordsList2.get(ii))) {
                                contacts.add(contact);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Runs after the cursor loop, because one contact appears once per phone number and once
        // per matching word. Only one entry per contact id should be scored.
        hasDuplicates(contacts);

        String[] existWords = mName.trim().toLowerCase().replaceAll(" +", " ").split(" ");

        if (existWords.length > 0) {
            // score every candidate by how closely its name matches the spoken words
            for (int x = 0; x < contacts.size(); x++) {
                Contact contact = contacts.get(x);

                String[] savedWords = contact.getName().trim().split(" ");

                // The score adds points from several independent tests. Higher means a better
                // match, and the list is sorted descending on it further down.
                double order = 0;

                int tileDoesNotContain = 0;
                int tileContain = 0;

                // A word that appears nowhere in the name counts against the contact. A word that
                // appears as a whole word earns a point. A word found only inside another word
                // ("jo" in "john") does neither.
                for (String existWord : existWords) {
                    if (!contact.getName().toLowerCase().contains(existWord.toLowerCase()))
                        tileDoesNotContain++;
                    else if (isContain(contact.getName().toLowerCase(), existWord.toLowerCase())) {
                        order += 1;
                        tileContain++;
                    }
                }

                Set<String> mset1 = new HashSet<>();
                Set<String> mset2 = new HashSet<>();
                String[] savedString = contact.getName().trim().replaceAll(" +", " ").toLowerCase().split(" ");
                List<String> cutted;

                mset1.addAll(Arrays.asList(existWords));
                // Grows a prefix of the saved name one word at a time, from two words up to as
                // many words as were spoken. A point is scored whenever the spoken word set equals
                // the accumulated prefix set. For "john smith" against "John Smith Jr", i=0 takes
                // {john, smith}, which matches and scores 1.
                for (int i = 0; i < existWords.length; i++) {
                    if (i < existWords.length - 1) {
                        cutted = Arrays.asList(Arrays.copyOfRange(savedString, 0, i + 2));
                        mset2.addAll(cutted);

                        if (mset1.equals(mset2)) order += 1;
                    }
                }


                // Bonus point when every spoken word and every saved word matched as whole words,
                // meaning the name was said in full.
                if (tileContain == savedWords.length && tileContain == existWords.length)
                    order += 1;


                // Name words of one character are ignored here, so initials do not affect the
                // coverage ratio.
                Set<String> allWordsOfName = new HashSet<String>();
                for (String word : contact.getName().toLowerCase().split("\\W")) {
                    if (word.length() > 1)
                        allWordsOfName.add(word);
                }
                Set<String> wordLeft = new HashSet<String>(allWordsOfName);
                for (String word : mName.toLowerCase().split("\\W")) {
                    if (word.length() > 1) {
                        // With several spoken words, each is removed from the remaining set. A
                        // single spoken word empties the set instead, which gives full coverage.
                        if (mName.toLowerCase().split("\\W").length > 1)
                            wordLeft.remove(word);
                        else
                            wordLeft = new HashSet<String>();
                    }
                }

                ArrayList<String> nameWord = new ArrayList<>(Arrays.asList(mName.toLowerCase().split("\\W")));
                ArrayList<String> contactWord = new ArrayList<>(Arrays.asList(contact.getName().toLowerCase().split("\\W")));
                // One point for each position where the spoken word and the name word are equal,
                // so word order counts. "smith john" scores nothing here against "John Smith".
                for (int ii = 0; ii < nameWord.size(); ii++) {
                    if (contactWord.size() > ii)
                        if (contactWord.get(ii).toLowerCase().equals(nameWord.get(ii).toLowerCase()))
                            order = order + 1;
                }

                // This is the fraction of the name's words that were spoken. For the name {john,
                // smith} and the spoken "john", wordLeft is emptied because only one word was
                // spoken, so the result is (2-0)/2 = 1.0. For the spoken "john lee", smith is
                // left, giving (2-1)/2 = 0.5.
                double remainder = (double) (allWordsOfName.size() - wordLeft.size()) / allWordsOfName.size();

                order = order + remainder;

                // Contacts that share no spoken word are dropped. The index is stepped back so
                // that the element shifted into slot x is not skipped.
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

            // Fallback substring filter. It also decrements the index after a removal so that no
            // element is skipped.
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getName().toLowerCase().indexOf(mName.toLowerCase()) == -1) {
                    contacts.remove(i);
                    i--;
                }
            }
        }

        // Descending by score, so the best candidate comes first.
        Collections.sort(contacts, (o1, o2) -> Double.compare(o2.getOrder(), o1.getOrder()));

        // When a translation ran, the secondary ordering uses the full translated text rather than
        // the shortened lookup name.
        if (!worldAfterTranslateForSort.equals(""))
            sortContactsByMatches(worldAfterTranslateForSort);
        else sortContactsByMatches(mName);

    }

    /**
     * Returns true only when s2 occurs in s1 as a whole word. The term is quoted, so regex
     * characters in a spoken name are matched literally. For example, "ann" matches "ann lee" but
     * not "joanne".
     */
    private boolean isContain(String s1, String s2) {
        final Pattern p = Pattern.compile("\\b" + Pattern.quote(s2) + "\\b");
        final Matcher m = p.matcher(s1);
        return m.find();
    }


    /**
     * Translates the spoken word to English off the main thread, then looks contacts up on the
     * main thread. On failure the untranslated word is used directly through retrieveNumber.
     */
    private void translateWord(String word) {

        Observable.just(word).subscribeOn(Schedulers.newThread())
                .map(StrTranslate -> runTranslate(StrTranslate))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        retrieveNumber(word);
                    }

                    @Override
                    public void onNext(String mTranslateRes) {
                        // only the first 80% of the translation is used to look the contact up
                        if (mTranslateRes.contains("works")) {
                            String translatedWord = mTranslateRes.
                                    replace("works", "")
                                    .replace(" ", "").trim();
                            worldAfterTranslateForSort = translatedWord;
                            // For example, a 10-character result keeps substring(0, 8). Here the
                            // length comes from the text with "works" and spaces removed, while
                            // the cut is taken from the full response.
                            String name = mTranslateRes.substring(0, (int) ((double) translatedWord.length() / (double) 100 * (double) 80));
                            translationWord = name;
                            getContactByName(name);
                        } else {
                            worldAfterTranslateForSort = mTranslateRes;
                            String name = mTranslateRes.substring(0, (int) ((double) mTranslateRes.length() / (double) 100 * (double) 80));
                            translationWord = name;
                            getContactByName(name);
                        }
                        // Runs after the translated lookup, so the original word is also searched.
                        retrieveNumber(originalWord);
                    }
                });

    }

    /**
     * Source language is the app's spoken-language code and the target is always English. This
     * call performs network work, so it must not run on the main thread.
     */
    private String runTranslate(String st) {
        Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_GOOGLE_TRANSLATE_API_KEY")
                .build()
                .getService();
        Translation translation =
                translate.translate(st,
                        Translate.TranslateOption.sourceLanguage(PagerActivity.instance().app.languageCodeForMp3),
                        Translate.TranslateOption.targetLanguage("en"));

        return translation.getTranslatedText();
    }

    /**
     * Queries place autocomplete restricted to the current country. Any result switches to ADDRESS
     * mode. An empty result, missing body or failure reports nothing found and returns to PLAYER
     * mode.
     */
    private void getItems(String st) {

        ArrayList<String> itemNames = new ArrayList<>();
        String key = PlaceAutocompleteAPI.KEY;
        String input = st;
        Call<PlaceModel> places = api.getPredictions(key, input, "country:" + PagerActivity.instance().countryCode);
        places.enqueue(new Callback<PlaceModel>() {
            @Override
            public void onResponse(Call<PlaceModel> call, retrofit2.Response<PlaceModel> response) {
                if (response.body() != null) {
                    ArrayList<String> descriptions = new ArrayList<>();
                    ArrayList<PlacePredictions> predictions = response.body().getPredictions();
                    for (PlacePredictions item : predictions) {
                        descriptions.add(item.getDescription());
                    }
                    // Previous suggestions are replaced, not merged. Coordinates are left at 0
                    // because predictions carry text only.
                    addresses.clear();
                    for (String s : descriptions) {
                        Address a = new Address();
                        a.setAddress(s);
                        a.setmLat(0.0);
                        a.setmLong(0.0);
                        addresses.add(a);
                    }
                    if (addresses.size() > 0) {
                        PagerActivity.instance().app.setBle_mode(BLE_MODE.ADDRESS);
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

    /**
     * Removes repeated contact ids from the list in place. The first occurrence keeps its
     * position. A later duplicate marked as default number replaces the entry at the stored index;
     * a non-default later duplicate is simply dropped. The same list is returned.
     */
    private ArrayList<Contact> hasDuplicates(ArrayList<Contact> intList) {
        List<String> set = new ArrayList<String>();
        Iterator<Contact> iterator = intList.iterator();
        /* Drop entries whose contact id was already seen, keeping the default number */
        while (iterator.hasNext()) {
            Contact item = iterator.next();
            String id = item.getId();
            if (set.contains(id)) {
                if (item.getDefaultNumber() == 0) iterator.remove();
                else {
                    intList.set(set.indexOf(id), item);
                    iterator.remove();
                }
            } else {
                set.add(id);
            }
        }
        return intList;
    }

    /**
     * Geocodes up to 15 matches and keeps only those in the device's network country. All results
     * are kept when that country is empty. Results are appended to addresses, and an IOException
     * leaves the list as it was.
     */
    private ArrayList<Address> getAddresses(String toString) {
        Locale loc = new Locale(PagerActivity.instance().app.
                getLanguageFromSTT(PagerActivity.instance().app.languageForSTT));
        Geocoder gc = new Geocoder(activity, loc);
        List<android.location.Address> a;
        try {
            a = gc.getFromLocationName(toString, 15);
            if (a.size() > 0) {
                for (int i = 0; i < a.size(); i++) {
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
                            // Real coordinates are kept only when the spoken text contains the
                            // street and house number. Otherwise the spoken text itself is stored
                            // with 0/0 coordinates.
                            if (toString.contains(a.get(i).getThoroughfare() + " " + a.get(i).getSubThoroughfare())) {
                                // Missing address lines render as "null" in the concatenation, so
                                // that text is removed.
                                addressModel.setAddress((a.get(i).getAddressLine(0) + " , " + a.get(i).getAddressLine(1)).replace("null", ""));
                                addressModel.setmLat(a.get(i).getLatitude());
                                addressModel.setmLong(a.get(i).getLongitude());
                            } else {
                                addressModel.setAddress(toString);
                                addressModel.setmLat(0);
                                addressModel.setmLong(0);
                            }
                        } else {
                            addressModel.setAddress(toString);
                            addressModel.setmLat(0);
                            addressModel.setmLong(0);
                        }

                        addresses.add(addressModel);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return addresses;
    }

    /**
     * Ends a voice interaction. UI flags and the recognizer are reset first, then playback is
     * resumed or the message flow continues according to ble_mode. Reset order matters: the
     * fragment lock and send button must be released before playback restarts.
     */
    public void onFinishSTT() {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "On finish stthelper");
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
        }

        countryTryToAll();
        text2 = "";
        playMp3file = false;
        currentAudio = null;
        voiceCommandIsRunning = false;
        try {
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
            destroyrSpeach();
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseMusicPlayer();//stop playing music and destroy mediaplayer
        if (PagerActivity.instance() != null) {
            // Outside greetings, the greeting path decides what plays next and returns early, so
            // the mode handling below is skipped.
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
            // The player was playing before the voice command. It resumes unless a message is
            // still awaiting validation.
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

            // After a send, the current mode is kept as the last mode and the app returns to
            // PLAYER.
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
                // In every other case the current and last modes are swapped, returning to the
                // mode active before the command.
                BLE_MODE tmp = PagerActivity.instance().app.getBle_mode();
                PagerActivity.instance().app.ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                PagerActivity.instance().app.last_ble_mode = tmp;
                QuanofenFragment.instance().setLock(false);
                cancel();
            }

        } else {
            releaseMusicPlayer();
            cancel();
        }
    }

    /**
     * Cancel comes before destroy, and the field is cleared so that later calls do nothing.
     */
    public void destroyrSpeach() {
        if (speech != null) {
            speech.cancel();
            speech.destroy();
            speech = null;
        }
    }

    private void countryTryToAll() {
        countTry = false;
        countTryAgain = false;
    }

    /**
     * Also removes any pending stop-listening check, so it cannot fire after the player is gone.
     */
    public void releaseMusicPlayer() {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "releaseMusicPlayer()");
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.GONE);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (checkStopListeningHandler != null) {
            checkStopListeningHandler.removeCallbacks(checkStopListeningRunnable);
        }
    }

    /**
     * Speaks text in the given language on the UI thread. Autoplay is off, and each audio chunk is
     * queued on the session player as it arrives. Errors end the interaction through onFinishSTT.
     */
    public void synthesize(String text, String lanCode) {
        try {
            activity.runOnUiThread(() -> {
                Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "synthesize()...run()");
                Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(lanCode));

                options.setAutoplay(false);

                speechSession.getAudioPlayer().play();

                try {
                    ttsTransaction = speechSession.speakString(text, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            currentAudio = audio;
                            speechSession.getAudioPlayer().playAudio(audio);
                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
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
     * Same flow as synthesize.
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
                    ttsTransaction = speechSession.speakString(text, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            currentAudio = audio;
                            speechSession.getAudioPlayer().playAudio(audio);
                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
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


}
