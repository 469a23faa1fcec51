/*
 * Lets the user pick favourite radio stations for the country saved under "sp-country", reading
 * them from a bundled JSON asset and sending the picks to the server. onCreate may first play a
 * spoken onboarding clip. The clip's completion, or the end of text-to-speech playback, starts
 * getStationFromGsonAsync, which parses the asset off the main thread and binds the result to
 * ChannelsRecyclerAdapter along with stationsInFavorites. The search box filters that adapter. The
 * done button posts the favourites read back from SharedPreferences, then closes this screen and
 * SelectCountryAndRadioChannelActivity. EventBus events cancel the pending close runnable or
 * refresh the done button, so the registration in onCreate is paired with unregistering in
 * onDestroy.
 */
package com.quanofen.Activities.CountryAndRadioChannels;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.ChannelsRecyclerAdapter;
import com.quanofen.Componenets.CloseDialogListener;
import com.quanofen.Fragments.SateliteFragment;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.ConfigurationNuance;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.CallNotificationEvent;
import com.quanofen.Helpers.eventBusClasses.StopCallbackInConreteCountryRadio;
import com.quanofen.Helpers.eventBusClasses.StopCallbackInCounrtyRadio;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.RadioStation;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AudioPlayer.Listener so the end of speech playback can start the station load, and
 * MediaPlayer.OnCompletionListener to do the same after the onboarding clip.
 */
public class SelectRadioChannelActivity extends AppCompatActivity implements AudioPlayer.Listener, MediaPlayer.OnCompletionListener {

    private ImageView imgClear;
    private EditText searchCountry;
    private RecyclerView rvRadioStation;
    private LinearLayoutManager mLayoutManager;
    ChannelsRecyclerAdapter adapter;
    ArrayList<RadioStation> radioStationList;
    SharedPreferences sp;
    String[] countryArray;
    RelativeLayout doneBtn;
    /**
     * Country read from "sp-country" in onCreate; it picks the asset file and filters its entries,
     * and is written back to the same key after a successful post.
     */
    String currantCountry;
    private ProgressBar pbProgress;
    private Session speechSession;
    private Transaction ttsTransaction;
    CloseDialogListener closeDialogListener;
    /**
     * Favourites picked so far. The list is handed to the adapter on first load, replaced by
     * changeButtonState and postRadioStationsBatch, and checked by the done button before posting.
     */
    ArrayList<RadioStation> stationsInFavorites;
    TextView tvDone;
    boolean mAnimProgFlag;
    ImageView imgArrow;


    /**
     * Set only when the onboarding clip starts, and nulled in onCompletion after release, so
     * onDestroy releases it only if the clip never finished.
     */
    private MediaPlayer mediaPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio_channels);
        sp = getSharedPreferences("sp-key", MODE_PRIVATE);

        this.doneBtn = (RelativeLayout) findViewById(R.id.countryChoiceView_doneTextView);
        this.rvRadioStation = (RecyclerView) findViewById(R.id.rv_channels);
        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(rvRadioStation.getContext(), R.anim.layout_animation_waterfall);
        this.rvRadioStation.setLayoutAnimation(controller);
        this.pbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        this.tvDone = (TextView) findViewById(R.id.tv_done);
        this.imgArrow = (ImageView) findViewById(R.id.img_arrow);


        currantCountry = sp.getString("sp-country", "");
        radioStationList = new ArrayList<>();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchCountry = (EditText) findViewById(R.id.search_country);
        imgClear = (ImageView) findViewById(R.id.img_clear);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        EventBus.getDefault().register(this);
        stationsInFavorites = new ArrayList<>();

        // Seeds the done button's empty check with the singleton's current favourites;
        // changeButtonState may later replace this list.
        stationsInFavorites.addAll(User.getInstance().getRadioStationList());
        mAnimProgFlag = false;


        // The session's audio player reports to this activity, so onFinishedPlaying can start the
        // station load after speech.
        speechSession = Session.Factory.session(this,
                ConfigurationNuance.SERVER_URI,
                "YOUR_NUANCE_APP_KEY");

        speechSession.getAudioPlayer().setListener(this);

        // Without PagerActivity, neither the clip nor the list load is started here.
        if (PagerActivity.instance() != null) {
            // The clip plays when the satellite fragment's view exists and either this is not the
            // tutorial or the fragment has no country yet. Its raw resource name is
            // "radio_station_onboarding_" followed by the app's language code.
            if (SateliteFragment.instance().viewCreated && (!PagerActivity.instance().isTutorial|| SateliteFragment.instance().country.equals(""))) {
                mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("radio_station_onboarding_" + PagerActivity.instance().app.languageCodeForMp3, "raw", getPackageName()));
                mediaPlayer.start();
                // onCompletion then releases the player and starts the station load.
                mediaPlayer.setOnCompletionListener(this);
            }

            // Outside the tutorial, only the clip's completion starts the load. In the tutorial
            // the load starts at once, and if the clip also played, the second run returns early
            // in onPostExecute.
            if (!PagerActivity.instance().isTutorial) {
                changeButtonState();
            } else {
                new getStationFromGsonAsync().execute();
            }
        }


        imgClear.setOnClickListener(v -> {
            this.searchCountry.setText("");
            this.imgClear.setVisibility(View.GONE);
        });


        this.searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The clear icon shows only while the box has text.
                if (s.toString().length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                } else {
                    imgClear.setVisibility(View.GONE);
                }
                // Until the first load finishes the adapter is null, so typing before the list
                // appears raises an exception that the catch below only logs.
                try {

                    adapter.filter(s.toString());

                    // Any edit cancels a queued waitFiveSecondsToPlay close.
                    stopCallback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        doneBtn.setOnClickListener(v -> {
            stopCallback();
            // Disabling the button stops a second tap from sending another batch while the request
            // runs; it is re-enabled on the empty alert or on a failed post.
            doneBtn.setClickable(false);
            if (stationsInFavorites.size() == 0) {
                BMHelper.showAlert(this, getResources().getString(R.string.alert_number_favorite_station));
                doneBtn.setClickable(true);
            } else {
                postRadioStationsBatch();
            }
        });


    }

    /**
     * Rebuilds stationsInFavorites from the User singleton when it holds at least one station.
     * Otherwise it uses the serialized list under "radioStation", which defaults to an empty list.
     * The done button is hidden while there are no favourites. If deserializing fails, the list
     * stays the fresh empty one, so the button is hidden.
     */
    private void changeButtonState() {

        stationsInFavorites = new ArrayList<>();

        if (User.getInstance().getRadioStationList() != null) {

            if (User.getInstance().getRadioStationList().size() > 0) {
                stationsInFavorites.addAll(User.getInstance().getRadioStationList());
            } else {
                try {
                    stationsInFavorites = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<RadioStation>())));
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } else {

            try {
                stationsInFavorites = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<RadioStation>())));
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
        // If the deserializer returned null, the button's visibility is left as it was.
        if (stationsInFavorites != null) {
            if (stationsInFavorites.size() == 0) {
                doneBtn.setVisibility(View.INVISIBLE);
            } else {
                doneBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back closes the screen only in the tutorial, sliding it out to the right. With no
     * PagerActivity it closes the whole task through finishAffinity; otherwise the press is
     * ignored.
     */
    @Override
    public void onBackPressed() {

        if (PagerActivity.instance() != null) {
            if (PagerActivity.instance().isTutorial) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

            }

        } else {
            finishAffinity();
        }

    }


    private String getCurrantCountry() {

        return currantCountry;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // In the tutorial, leaving this screen tells settings to refresh favourites and makes the
        // satellite fragment reload its stations. With no saved "sp-station", the fragment's
        // country is cleared and updateandSelectRadioStations is called instead of
        // updateRadioStations.
        if (PagerActivity.instance() != null && PagerActivity.instance().isTutorial && SateliteFragment.instance().viewCreated) {
            EventBus.getDefault().post(new UpdateFavoriteInSettings());
            String currentStation = sp.getString("sp-station", "");
            if (currentStation.equals("")) {
                SateliteFragment.instance().country = currentStation;
                SateliteFragment.instance().updateandSelectRadioStations();
            } else {
                SateliteFragment.instance().updateRadioStations();
            }
        }
        // Cancels a queued close so it cannot fire after the activity is destroyed.
        stopCallback();
        // Speech is stopped before the session is released.
        if (speechSession.getAudioPlayer() != null) {
            speechSession.getAudioPlayer().stop();
            speechSession.release();
        }

        // Matches the register call in onCreate; the two subscribers below receive nothing after
        // this.
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Speech stops on pause; the session is kept for a return and released in onDestroy.
        if (speechSession.getAudioPlayer() != null) {
            speechSession.getAudioPlayer().stop();
        }
    }

    //region EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopCallback(StopCallbackInCounrtyRadio event) {
        // An event from the country screen cancels the queued close runnable.
        stopCallback();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateButton(StopCallbackInConreteCountryRadio event) {

        // Re-reads the favourites so the done button shows once one exists and hides when none are
        // left.
        changeButtonState();

    }

    //endregion

    @Override
    public void onCompletion(MediaPlayer mp) {


        // Releasing and nulling here keeps onDestroy from releasing the player a second time.
        mediaPlayer.release();
        mediaPlayer = null;

        // The clip's end starts the station load.
        new getStationFromGsonAsync().execute();
    }


    /**
     * Returns the whole text of one of four asset files chosen by the country's first letter, or
     * null if the file can't be read. For example, "Spain" gives "s", which matches [p-t], so
     * radiostation_p_t.json is read. Any first character outside a to t, letter or not, falls
     * through to radiostation_u_z.json.
     */
    public String loadJSONFromAsset() {
        String json;

        try {
            // stations are split into asset files by the first letter of the country
            String firstCharacterOfCountryField = currantCountry.substring(0, 1).toLowerCase();
            String fileName;
            if (firstCharacterOfCountryField.matches(".*[a-f].*")) {
                fileName = "radiostation_a_f.json";
            } else if (firstCharacterOfCountryField.matches(".*[g-o].*")) {
                fileName = "radiostation_g_o.json";
            } else if (firstCharacterOfCountryField.matches(".*[p-t].*")) {
                fileName = "radiostation_p_t.json";
            } else {
                fileName = "radiostation_u_z.json";
            }

            InputStream is = getAssets().open(fileName);
            // The buffer is sized from available(), filled by a single read, then decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Keeps the asset entries whose "Country" equals the given name ignoring case, so "germany"
     * matches "Germany". Text that does not parse gives an empty list, and the empty catch skips
     * any entry missing a required key. The parameter shadows the field of the same name, and the
     * async task passes that field.
     */
    public ArrayList<RadioStation> getRadioStationsByCountry(String currantCountry) {
        JSONArray stationsJson;
        try {
            stationsJson = new JSONArray(loadJSONFromAsset());
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        ArrayList<RadioStation> countryList = new ArrayList<>();

        for (int i = 0; i < stationsJson.length(); i++) {
            try {
                JSONObject stationJson = stationsJson.getJSONObject(i);
                String counrty = stationJson.getString("Country").toLowerCase();

                if (counrty.equals(currantCountry.toLowerCase())) {

                    // Each station gets its name, country and first stream URL, with the last
                    // constructor argument fixed to false.
                    RadioStation radioStation = new RadioStation(stationJson.getString("Radio_Station"), stationJson.getString("Country"), stationJson.getString("stream_url1"), false);
                    countryList.add(radioStation);
                }
            } catch (JSONException e) {

            }
        }

        return countryList;
    }

    /**
     * Speaks text in the given voice through the session. Autoplay is off, so the audio player is
     * started first and each Audio delivered to onAudio is played on it. ttsTransaction is cleared
     * once audio arrives or on error. An IllegalArgumentException from speakString is only logged.
     * Running on the UI thread lets callers use it from any thread.
     */
    public void synthesize(final String text, final String voice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(voice));
                options.setAutoplay(false);

                speechSession.getAudioPlayer().play();
                try {
                    ttsTransaction = speechSession.speakString(text, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            speechSession.getAudioPlayer().playAudio(audio);
                            ttsTransaction = null;
                        }

                        @Override
                        public void onSuccess(Transaction transaction, String s) {

                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
                            ttsTransaction = null;
                        }
                    });
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                    return;
                }


            }
        });
    }


    @Override
    public void onBeginPlaying(AudioPlayer audioPlayer, Audio audio) {

    }

    /**
     * When speech finishes, the station load starts, as it does after the onboarding clip.
     */
    @Override
    public void onFinishedPlaying(AudioPlayer audioPlayer, Audio audio) {

        new getStationFromGsonAsync().execute();
    }

    /**
     * Removes any queued waitFiveSecondsToPlay from the handler; nothing happens if none is
     * queued.
     */
    public void stopCallback() {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
        }
    }

    /**
     * Created with the activity, so it is bound to the main thread's looper and its runnables run
     * there.
     */
    private Handler checkDismissHandler = new Handler();
    /**
     * When run, it posts CallNotificationEvent and then closes both the country picker and this
     * screen; stopCallback cancels it while it is queued.
     */
    Runnable waitFiveSecondsToPlay = new Runnable() {
        public void run() {
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
            EventBus.getDefault().post(new CallNotificationEvent());
            SelectCountryAndRadioChannelActivity.activity.finish();
            finish();
        }
    };

    /**
     * Sends the favourites stored under "radioStation", not the in-memory list, as
     * {"radiostations": [...]} to user/radiostations/createMany. Each entry carries a fixed
     * Station_PK "1" and Genre "Music". The same list becomes the User singleton's before the
     * request is made. On failure only the done button is re-enabled, so the user can retry.
     */
    public void postRadioStationsBatch() {
        try {
            JSONArray jsonArray = new JSONArray();
            stationsInFavorites.clear();

            stationsInFavorites = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<RadioStation>())));
            for (int i = 0; i < stationsInFavorites.size(); i++) {
                JSONObject stationJson = new JSONObject();
                stationJson.put("Station_PK", "1");
                stationJson.put("Radio_Station", stationsInFavorites.get(i).getName());
                stationJson.put("Genre", "Music");
                stationJson.put("Country", stationsInFavorites.get(i).getCountry());
                stationJson.put("stream_url1", stationsInFavorites.get(i).getUrl());
                jsonArray.put(stationJson);
            }

            User.getInstance().setRadioStationList(stationsInFavorites);
            JSONObject arrayObj = new JSONObject();
            arrayObj.put("radiostations", jsonArray);


            NetworkManager.getInstance().post("user/radiostations/createMany", arrayObj, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {

                }

                @Override
                public void OnSuccess(String string) {

                    // With no PagerActivity, only this screen closes.
                    if (PagerActivity.instance() != null) {

                        // The tutorial branch saves the country, replaces the user's stations from
                        // the server's response and persists them, then closes both screens. The
                        // other branch saves the country and posts CallNotificationEvent before
                        // closing both.
                        if (PagerActivity.instance().isTutorial) {
                            getSharedPreferences("sp-key", MODE_PRIVATE).edit().putString("sp-country", getCurrantCountry()).apply();
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                ModelHelper.updateUserRadioStation(jsonObject, SelectRadioChannelActivity.this);
                                // The saved favourites take the server's ids, which the slot editor sends back.
                                sp.edit().putString("radioStation", ObjectSerializer.serialize(User.getInstance().getRadioStationList())).apply();
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            SelectCountryAndRadioChannelActivity.activity.finish();
                            finish();
                        } else {
                            getSharedPreferences("sp-key", MODE_PRIVATE).edit().putString("sp-country", getCurrantCountry()).apply();
                            SelectCountryAndRadioChannelActivity.activity.finish();
                            EventBus.getDefault().post(new CallNotificationEvent());
                            finish();
                        }
                    } else {
                        finish();
                    }


                }

                @Override
                public void OnFailure(String error) {
                    doneBtn.setClickable(true);
                    System.out.println("www");
                }
            });

        } catch (JSONException | IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads stations for currantCountry off the main thread and shows the progress bar meanwhile;
     * only the first completed run builds and attaches the adapter.
     */
    private class getStationFromGsonAsync extends AsyncTask<String, Integer, List<RadioStation>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<RadioStation> doInBackground(String... params) {
            return getRadioStationsByCountry(currantCountry);
        }

        @Override
        protected void onPostExecute(List<RadioStation> result) {
            super.onPostExecute(result);
            pbProgress.setVisibility(View.GONE);
            // A later run (the prompt's end) keeps the list shown, with the stations picked so far.
            if (adapter != null)
                return;
            radioStationList.addAll(result);
            // The adapter receives stationsInFavorites, the same list object the done check reads
            // until changeButtonState replaces it.
            adapter = new ChannelsRecyclerAdapter(SelectRadioChannelActivity.this, radioStationList, stationsInFavorites);
            mLayoutManager = new LinearLayoutManager(SelectRadioChannelActivity.this);
            rvRadioStation.setLayoutManager(mLayoutManager);
            rvRadioStation.setAdapter(adapter);
            // The divider is added only once, since later runs return before reaching it.
            DividerItemDecoration itemDecorator = new DividerItemDecoration(SelectRadioChannelActivity.this, DividerItemDecoration.VERTICAL);
            itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider_adapter));
            rvRadioStation.addItemDecoration(itemDecorator);

        }
    }
}
