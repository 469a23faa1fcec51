/*
 * Shows a list of countries with the SIM card's country first, and on a tap saves the chosen name
 * and opens SelectRadioChannelActivitySpecificStation. It passes on the "radioStation" and
 * "position" extras it was started with. onCreate reads favourites and the saved country from the
 * "sp-key" preferences, highlights the saved row, may play an onboarding clip and opens a speech
 * session. "Other countries" swaps in the full list with a search box. onPause stops the clip and
 * speech, and onDestroy releases the session, posts UpdateFavoriteInSettings and unregisters from
 * EventBus.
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
 * Both audio player callbacks at the end are empty; onCompletion frees the onboarding clip.
 */
public class SelectCountryAndRadioChannelActivitySpecificStation extends AppCompatActivity implements AudioPlayer.Listener, MediaPlayer.OnCompletionListener {
    /**
     * Holds the most recently created instance for static access from other code.
     */
    public static SelectCountryAndRadioChannelActivitySpecificStation activity;

    private ListView lvCountry;
    String currantCountry;
    ArrayList<String> countryArray;
    SpinnerAdapter adapter;
    private EditText searchCountry;
    boolean mAnimProgFlag;
    SharedPreferences sp;
    /**
     * Stored favourites, kept in step with the "radioStation" preference by addFavourite.
     */
    ArrayList<RadioStation> radioStationList;

    CloseDialogListener closeDialogListener;
    private ImageView imgClear;
    RelativeLayout doneBtn;
    private MediaPlayer mediaPlayer;
    private Session speechSession;
    private Transaction ttsTransaction;

    private Handler checkDismissHandler = new Handler();
    /**
     * When run, it removes further queued copies of itself, posts CallNotificationEvent and
     * finishes; stopCallback removes it from the handler.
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

        sp = getSharedPreferences("sp-key", MODE_PRIVATE);
        activity = this;
        EventBus.getDefault().register(this);
        // An empty list is in place first, so a failed deserialization below does not leave the
        // field null.
        if (radioStationList == null) {
            radioStationList = new ArrayList<>();
        }
        try {
            // When "radioStation" is absent, the default is a serialized empty list, which
            // deserializes to an empty list.
            radioStationList = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation",
                    ObjectSerializer.serialize(new ArrayList<RadioStation>())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        mAnimProgFlag = false;

        // Unlike the tutorial flow, the done button's visibility is left as the layout sets it.
        doneBtn = (RelativeLayout) findViewById(R.id.countryChoiceView_doneTextView);
        lvCountry = findViewById(R.id.countrySpinner);
        searchCountry = (EditText) findViewById(R.id.search_country);
        imgClear = (ImageView) findViewById(R.id.img_clear);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The upper-cased SIM ISO code forms a country-only Locale, e.g. "fr" becomes "FR" and the
        // English name "France"; an empty code yields an empty first row.
        String iso = tm.getSimCountryIso().toUpperCase();
        Locale loc = new Locale("", iso);
        countryArray = new ArrayList<String>();
        String[] shortCountries = getResources().getStringArray(R.array.short_country_list);

        // The SIM country goes first, followed by the short list without it
        List<String> shortCountryList = new ArrayList<String>(Arrays.asList(shortCountries));
        // The test and the removal compare default-locale display names, case-insensitively in the
        // loop, while the row added at the top always uses the English name.
        if (!shortCountryList.contains(loc.getDisplayCountry())) {
            countryArray.add(loc.getDisplayCountry(Locale.ENGLISH));
        } else {
            for (int i = 0; i < shortCountryList.size(); i++) {
                if (loc.getDisplayCountry().toLowerCase().equals((shortCountryList.get(i).toLowerCase()))) {
                    shortCountryList.remove(i);
                }
            }
            countryArray.add(loc.getDisplayCountry(Locale.ENGLISH));
        }
        countryArray.addAll(shortCountryList);

        adapter = new SpinnerAdapter(this, countryArray);
        lvCountry.setAdapter(adapter);
        // Player events from the speech session come back to this activity.
        speechSession = Session.Factory.session(this, ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
        speechSession.getAudioPlayer().setListener(this);
        // The onboarding clip plays only when a PagerActivity exists and its tutorial flag is off;
        // the resource name is the prefix plus the app's language code, e.g. "de" gives
        // radio_station_country_onboarding_de.
        if (PagerActivity.instance() != null && !PagerActivity.instance().isTutorial) {
            mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("radio_station_country_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", getPackageName()));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
        }

        // Restores the highlight by exact name match, keeping the last matching index; an empty
        // saved value skips the search.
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
            // Swaps in the full country array with a new adapter and shows the search box.
            if (countryArray.get(position).equals("Other countries")) {
                searchCountry.setVisibility(View.VISIBLE);
                countryArray = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.countrys_array)));
                adapter = new SpinnerAdapter(this, countryArray);
                lvCountry.setAdapter(adapter);
            } else {
                // Any other row opens the station screen, an empty SIM-country row included; both
                // extras are copied from this activity's own intent, and position falls back to 0.
                // The clip and speech are not released here; onPause stops them as the next screen
                // covers this one.
                startActivity(new Intent(this, SelectRadioChannelActivitySpecificStation.class).putExtra("radioStation", getIntent().getSerializableExtra("radioStation")).putExtra("position", getIntent().getIntExtra("position", 0)));
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

                // The stored name comes from the adapter's countrys list, with "United States"
                // saved as "USA", and apply() writes it asynchronously.
                currantCountry = adapter.countrys.get(position);
                if (currantCountry.equals("United States")) {
                    currantCountry = "USA";
                }

                SharedPreferences.Editor editor = getSharedPreferences("sp-key", MODE_PRIVATE).edit();
                editor.putString("sp-country", getCurrantCountry());
                editor.apply();

                // A chosen country cancels any pending waitFiveSecondsToPlay.
                stopCallback();
            }
        });

        // The keyboard stays hidden on entry, despite the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        imgClear.setOnClickListener(v -> {
            // Clearing the text triggers afterTextChanged, which hides this icon and refilters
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
                // The clear icon shows only while the search text is non-empty.
                if (s.toString().length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                } else {
                    imgClear.setVisibility(View.GONE);
                }
                // Refilters on every edit and cancels the pending callback; a filtering exception
                // is logged and ignored.
                try {
                    adapter.filter(s.toString());
                    stopCallback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Same rule as onBackPressed: it closes during the tutorial or when no PagerActivity
        // exists.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PagerActivity.instance() != null) {
                    if (PagerActivity.instance().isTutorial) {
                        finish();
                    }
                } else {
                    finish();
                }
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
     * Adds the station even if already present, then stores the whole serialized list; on an
     * IOException the stored value stays as it was.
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
     * Releases through the field, which is the only player given this listener, then clears it so
     * onPause skips it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Inside PagerActivity, back closes the screen only while the tutorial flag is set; otherwise
     * it does nothing.
     */
    @Override
    public void onBackPressed() {
        if (PagerActivity.instance() != null) {
            if (PagerActivity.instance().isTutorial) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Order: cancel the callback, stop and release speech, ask subscribers to refresh favourites,
     * then unregister to match register() in onCreate.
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

        // The clip is fully released, so returning to this screen does not replay it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Speech stops on pause; the session itself is kept for a return to this screen and
        // released in onDestroy.
        if (speechSession.getAudioPlayer() != null) {
            speechSession.getAudioPlayer().stop();
        }
    }

    /**
     * Posts to the UI thread; with autoplay off, audio is fed to the session player by hand in
     * onAudio after play() has started it, and ttsTransaction is cleared on the first audio or an
     * error.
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
     * Removing a runnable that is not queued has no effect, so repeated calls after edits and in
     * onDestroy are harmless.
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
