/*
 * Shows a list of countries with the SIM card's country first, and on a tap saves the chosen name
 * and opens SelectRadioChannelActivity. onCreate reads saved favourite stations and the saved
 * country from the "sp-key" preferences, builds the list and highlights the saved row. It may also
 * play a spoken onboarding clip and opens a speech session. Tapping "Other countries" swaps in the
 * full list and shows a search box that filters it. The clip and speech session are released when
 * a country is chosen or the screen is destroyed, and onDestroy tells EventBus subscribers to
 * refresh favourites.
 */
package com.quanofen.Activities.CountryAndRadioChannels;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.SpinnerAdapter;
import com.quanofen.Componenets.CloseDialogListener;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Fragments.SateliteFragment;
import com.quanofen.Helpers.ConfigurationNuance;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.CallNotificationEvent;
import com.quanofen.Helpers.eventBusClasses.StopCallbackInConreteCountryRadio;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Models.RadioStation;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The two player callbacks at the end are empty, and completion of the onboarding clip only frees
 * it.
 */
public class SelectCountryAndRadioChannelActivity extends AppCompatActivity implements AudioPlayer.Listener, MediaPlayer.OnCompletionListener {
    /**
     * Set to the running instance in onCreate so other code can reach this screen statically; a
     * newer instance overwrites it.
     */
    public static SelectCountryAndRadioChannelActivity activity;

    private ListView lvCountry;
    String currantCountry;
    ArrayList<String> countryArray;
    SpinnerAdapter adapter;
    CloseDialogListener closeDialogListener;
    private EditText searchCountry;
    boolean mAnimProgFlag;
    SharedPreferences sp;
    /**
     * Favourite stations, read from the "radioStation" key in onCreate and rewritten in full by
     * addFavourite.
     */
    ArrayList<RadioStation> radioStationList;
    RelativeLayout doneBtn;
    private ImageView imgClear;
    private MediaPlayer mediaPlayer;
    private Session speechSession;
    private Transaction ttsTransaction;

    private Handler checkDismissHandler = new Handler();
    /**
     * When run, it drops any further queued copy of itself, posts CallNotificationEvent and closes
     * the screen; stopCallback cancels it before it can run.
     */
    Runnable waitFiveSecondsToPlay = new Runnable() {
        @Override
        public void run() {
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);

            EventBus.getDefault().post(new CallNotificationEvent());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_country_and_channels);

        // The country selection below and addFavourite use the same preference file and keys.
        sp = getSharedPreferences("sp-key", MODE_PRIVATE);
        activity = this;
        EventBus.getDefault().register(this);
        // Starting from an empty list means a failed read below leaves an empty list rather than
        // null.
        if (radioStationList == null) {
            radioStationList = new ArrayList<>();
        }
        try {
            // A missing key falls back to a serialized empty list, so a first launch deserializes
            // to an empty list instead of failing.
            radioStationList = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation",
                    ObjectSerializer.serialize(new ArrayList<RadioStation>())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        mAnimProgFlag = false;
        doneBtn = (RelativeLayout) findViewById(R.id.countryChoiceView_doneTextView);
        // The done button shows only during PagerActivity's tutorial; with no PagerActivity it
        // keeps its layout visibility.
        if (PagerActivity.instance() != null) {
            if (PagerActivity.instance().isTutorial) {
                doneBtn.setVisibility(View.VISIBLE);
            } else {
                doneBtn.setVisibility(View.GONE);
            }
        }
        lvCountry = findViewById(R.id.countrySpinner);
        searchCountry = (EditText) findViewById(R.id.search_country);
        imgClear = (ImageView) findViewById(R.id.img_clear);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The upper-cased SIM code becomes a country-only Locale; for example "de" gives "DE",
        // whose English display name is "Germany". An empty code gives an empty name, which still
        // becomes the first row.
        String iso = tm.getSimCountryIso().toUpperCase();
        Locale loc = new Locale("", iso);
        countryArray = new ArrayList<String>();
        String[] shortCountries = getResources().getStringArray(R.array.short_country_list);

        // The SIM country goes first, followed by the short list without it
        List<String> shortCountryList = new ArrayList<String>(Arrays.asList(shortCountries));
        // The membership test and the removal use the display name in the device's default locale,
        // while the first row gets the English name; on an English device, "Germany" is taken out
        // of the short list and placed at the top.
        if (!shortCountryList.contains(loc.getDisplayCountry())) {
            countryArray.add(loc.getDisplayCountry(Locale.ENGLISH));
        } else {
            for (int i = 0; i < shortCountryList.size(); i++) {
                // Matching ignores case.
                if (loc.getDisplayCountry().toLowerCase().equals((shortCountryList.get(i).toLowerCase()))) {
                    shortCountryList.remove(i);
                }
            }
            countryArray.add(loc.getDisplayCountry(Locale.ENGLISH));
        }
        countryArray.addAll(shortCountryList);

        adapter = new SpinnerAdapter(this, countryArray);
        lvCountry.setAdapter(adapter);
        // The session's audio player reports to this activity.
        speechSession = Session.Factory.session(this, ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
        speechSession.getAudioPlayer().setListener(this);
        // The onboarding clip plays outside the tutorial, or during it while SateliteFragment has
        // no country yet; SateliteFragment.instance() is consulted only in the tutorial because ||
        // stops at the first true part. The raw resource name ends with the app's language code,
        // so "en" looks up radio_station_country_onboarding_en.
        if (PagerActivity.instance() != null && (!PagerActivity.instance().isTutorial || SateliteFragment.instance().country.equals("")))  {
            mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("radio_station_country_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
        }

        // Highlights the saved country; the comparison is exact and the loop keeps the last match.
        currantCountry = sp.getString("sp-country", "");
        if (!currantCountry.equals("")) {
            int position = -1;
            for (int i = 0; i < countryArray.size(); i++) {
                if (countryArray.get(i).equals(currantCountry)) {
                    position = i;
                }
            }
            if (position != -1) {
                lvCountry.setSelection(position);
            }
        }
        lvCountry.setOnItemClickListener((parent, view, position, id) -> {
            // Replaces the short list with the full country array behind a fresh adapter and
            // reveals the search box that filters it.
            if (countryArray.get(position).equals("Other countries")) {
                searchCountry.setVisibility(View.VISIBLE);
                countryArray = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.countrys_array)));
                adapter = new SpinnerAdapter(this, countryArray);
                lvCountry.setAdapter(adapter);
            } else if (countryArray.get(position).length() > 2) {
                // Stops the onboarding clip and speech output before the next screen opens.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                if (speechSession.getAudioPlayer() != null) {
                    speechSession.getAudioPlayer().stop();
                    speechSession.release();
                }
                startActivity(new Intent(this, SelectRadioChannelActivity.class));
                // If the onboarding fragment or its genre view is missing, the
                // NullPointerException closes this screen instead of propagating.
                try {
                    if (PagerActivity.instance() != null && !PagerActivity.instance().isTutorial) {
                        OnboardingFragment.instance().genreChoiceView.setVisibility(View.GONE);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    finish();
                }
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

                // The name comes from the adapter's countrys list and is stored as "USA" when it
                // reads "United States"; apply() writes the preference in the background.
                currantCountry = adapter.countrys.get(position);
                if (currantCountry.equals("United States")) {
                    currantCountry = "USA";
                }

                SharedPreferences.Editor editor = getSharedPreferences("sp-key", MODE_PRIVATE).edit();
                editor.putString("sp-country", getCurrantCountry());
                editor.apply();

                // Cancels any pending waitFiveSecondsToPlay now that a country was picked.
                stopCallback();
            }
        });

        // Keeps the keyboard hidden when the screen opens, even though it holds a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        imgClear.setOnClickListener(v -> {
            // Setting empty text fires the watcher below, which also hides this icon and refilters
            // with an empty string.
            searchCountry.setText("");
            imgClear.setVisibility(View.GONE);
        });

        searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible exactly while the field holds text.
                if (s.toString().length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                } else {
                    imgClear.setVisibility(View.GONE);
                }
                // Each edit refilters the adapter and cancels the pending callback; any exception
                // from filtering is only logged.
                try {
                    adapter.filter(s.toString());
                    stopCallback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Uses the same rule as onBackPressed: with a PagerActivity, only the tutorial with skip
        // set closes the screen; with none, it always closes.
        doneBtn.setOnClickListener(v -> {
            if (PagerActivity.instance() != null) {
                if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial) {
                    finish();
                }
            } else {
                finish();
            }
        });
    }

    private String getCurrantCountry() {
        return currantCountry;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopCallback(StopCallbackInConreteCountryRadio onStop) {
    }

    /**
     * Appends without a duplicate check and re-serializes the whole list to "radioStation"; if
     * serialization fails, the key keeps its old value.
     */
    void addFavourite(RadioStation station) {
        if (radioStationList == null) {
            radioStationList = new ArrayList<>();
        }
        radioStationList.add(station);
        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString("radioStation", ObjectSerializer.serialize(radioStationList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();

    }

    /**
     * Frees the finished clip and clears the field.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        mediaPlayer = null;
    }

    /**
     * Back is ignored inside PagerActivity unless both its tutorial and skip flags are set.
     */
    @Override
    public void onBackPressed() {
        if (PagerActivity.instance() != null) {
            if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Runs on the UI thread. Autoplay is off, so each audio chunk reaches onAudio and is handed to
     * the session player, which is started first; ttsTransaction holds the request only until
     * audio or an error arrives.
     */
    public void synthesize(final String textToSpeak, final String language) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Transaction.Options options = new Transaction.Options();

                options.setLanguage(new Language(language));
                options.setAutoplay(false);
                speechSession.getAudioPlayer().play();
                try {
                    ttsTransaction = speechSession.speakString(textToSpeak, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            // Send the audio to the speaker.
                            speechSession.getAudioPlayer().playAudio(audio);
                            ttsTransaction = null;
                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
                            ttsTransaction = null;
                        }

                        @Override
                        public void onSuccess(Transaction transaction, String s) {
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels the pending callback, stops and frees speech, and tells subscribers to refresh
     * favourites, then unregisters to pair with register() in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCallback();
        if (speechSession.getAudioPlayer() != null) {
            speechSession.getAudioPlayer().stop();
            speechSession.release();
        }
        EventBus.getDefault().post(new UpdateFavoriteInSettings());
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Removing a callback that is not queued does nothing, so this can run after every edit and
     * again in onDestroy.
     */
    public void stopCallback() {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
        }
    }

    @Override
    public void onBeginPlaying(AudioPlayer audioPlayer, Audio audio) {

    }

    @Override
    public void onFinishedPlaying(AudioPlayer audioPlayer, Audio audio) {

    }
}
