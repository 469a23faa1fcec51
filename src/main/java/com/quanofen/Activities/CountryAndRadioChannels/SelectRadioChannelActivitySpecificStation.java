/*
 * Lists the radio stations of the saved country, read from bundled JSON assets, in a searchable
 * RecyclerView, and sends one pending favourite change to the server when the user taps done.
 * onCreate reads the country and the serialized favourites from the "sp-key" preferences, then
 * starts getStationFromGsonAsync, which loads and filters the asset off the main thread and builds
 * the adapter in onPostExecute. EventBus events record the pending change in whatToDo and
 * radioStation, reload the favourites, or reset a row's checkbox. The done button's saveAndExit
 * picks the post, put or delete request, and each request closes the activity only on success. The
 * registration made in onCreate is removed in onDestroy.
 */
package com.quanofen.Activities.CountryAndRadioChannels;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.ChannelsRecyclerAdapterSpecificStation;
import com.quanofen.Componenets.CloseDialogListener;
import com.quanofen.Fragments.SateliteFragment;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.CallNotificationEvent;
import com.quanofen.Helpers.eventBusClasses.CheckBoxUncheked;
import com.quanofen.Helpers.eventBusClasses.StopCallbackInConreteCountryRadio;
import com.quanofen.Helpers.eventBusClasses.StopCallbackInCounrtyRadio;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Helpers.eventBusClasses.UpdateStation;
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
 * Registered as a MediaPlayer completion listener, so the end of playback releases the player and
 * reloads the station list.
 */
public class SelectRadioChannelActivitySpecificStation extends AppCompatActivity implements MediaPlayer.OnCompletionListener {
    private RecyclerView rvRadioStation;
    private LinearLayoutManager mLayoutManager;
    /**
     * Assigned only in onPostExecute, so it is null until the first load ends; typing before then
     * throws inside the try in afterTextChanged, which is caught and printed.
     */
    ChannelsRecyclerAdapterSpecificStation adapter;
    private EditText searchCountry;
    /**
     * Read once from "sp-country"; it picks the asset file, filters the stations, and is written
     * back unchanged to "sp-country" when the screen closes through done or a successful request.
     */
    String currantCountry;
    boolean mAnimProgFlag;
    RelativeLayout doneBtn;
    private ProgressBar pbProgress;
    /**
     * The rows handed to the adapter; each load appends to it and never clears it.
     */
    ArrayList<RadioStation> radioStationList;
    TextView tvDone;
    ImageView imgArrow;
    String[] countryArray;
    SharedPreferences sp;
    /**
     * Favourites deserialized from the "radioStation" preference; outside the tutorial, the done
     * button refuses to close while this list is empty.
     */
    ArrayList<RadioStation> stationsInFavorites;
    /**
     * Together with whatToDo, this is the pending change; a later UpdateStation event overwrites
     * an earlier one, so only the last is sent.
     */
    private RadioStation radioStation;
    private String whatToDo;
    CloseDialogListener closeDialogListener;
    private ImageView imgClear;
    private MediaPlayer mediaPlayer;

    /**
     * Created with the looper of the thread that builds the activity; it can hold
     * waitFiveSecondsToPlay, which stopCallback removes.
     */
    private Handler checkDismissHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_channels);
        // Same private preference file that the done button and the network callbacks write
        // "sp-country" to.
        sp = getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        doneBtn = findViewById(R.id.countryChoiceView_doneTextView);
        rvRadioStation = findViewById(R.id.rv_channels);
        pbProgress = findViewById(R.id.pb_progress);
        tvDone = findViewById(R.id.tv_done);
        imgArrow = findViewById(R.id.img_arrow);

        // The empty default makes loadJSONFromAsset return "[]", so the list shows no stations.
        currantCountry = sp.getString("sp-country", "");

        radioStationList = new ArrayList<>();
            // Keeps the keyboard hidden when the screen opens even though it has a search field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchCountry = findViewById(R.id.search_country);
        imgClear = findViewById(R.id.img_clear);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must be registered before the adapter exists, so events fired while rows are used reach
        // the @Subscribe handlers; onDestroy unregisters.
        EventBus.getDefault().register(this);


        // Leaves a non-null empty list if deserialization below throws, so the size() check in the
        // done handler has a list to read.
        if (stationsInFavorites == null) {
            stationsInFavorites = new ArrayList<>();
        }
        try {
            // The default is the serialized empty list, so a missing key yields an empty list
            // rather than an error.
            stationsInFavorites = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<RadioStation>())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        mAnimProgFlag = false;
        // The asset read and JSON parse run in the background; adapter and mLayoutManager are only
        // set once onPostExecute runs.
        new getStationFromGsonAsync().execute();

        // Clearing the text triggers afterTextChanged, which runs filter("") and shows every row
        // again.
        imgClear.setOnClickListener((v) -> {
                searchCountry.setText("");
                imgClear.setVisibility(View.GONE);
        });

        searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                    // The clear icon is shown only while the search field holds at least one
                    // character.
                    if (editable.toString().length() > 0) {
                        imgClear.setVisibility(View.VISIBLE);
                    } else {
                        imgClear.setVisibility(View.GONE);
                    }

                try {
                    // Filters the adapter's rows by the typed text, then drops any pending
                    // waitFiveSecondsToPlay so a changed list isn't closed by a delayed run.
                    adapter.filter(editable.toString());
                    stopCallback();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        // Without a PagerActivity instance none of the branches below runs and the activity stays
        // open; with one whose SateliteFragment view isn't created, saveAndExit runs directly.
        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setOnClickListener((v) -> {
            if(PagerActivity.instance() != null) {
                if(SateliteFragment.instance().viewCreated) {
                    if(PagerActivity.instance().isTutorial) {

                        // Tutorial path: saves the country, closes the activity held in
                        // SelectCountryAndRadioChannelActivitySpecificStation's static field, then
                        // sends any pending change.
                        getSharedPreferences("sp-key", Context.MODE_PRIVATE).edit().putString("sp-country", getCurrantCountry()).apply();
                        SelectCountryAndRadioChannelActivitySpecificStation.activity.finish();
                        saveAndExit();
                    } else if(SateliteFragment.instance().viewCreated){
                        // Outside the tutorial at least one saved favourite is required; with
                        // none, an alert is shown and nothing closes.
                        if(stationsInFavorites.size() == 0){
                            BMHelper.showAlert(SelectRadioChannelActivitySpecificStation.this, getResources().getString(R.string.alert_number_favorite_station));
                        } else{
                            getSharedPreferences("sp-key", Context.MODE_PRIVATE).edit().putString("sp-country", getCurrantCountry()).apply();
                            SelectCountryAndRadioChannelActivity.activity.finish();
                            // Posts CallNotificationEvent before sending the pending change, after
                            // closing the activity held in SelectCountryAndRadioChannelActivity's
                            // static field.
                            EventBus.getDefault().post(new CallNotificationEvent());
                            saveAndExit();
                        }
                    }
                }
                else{
                    saveAndExit();
                }
            }

            // Runs on every tap, whichever branch was taken, so no delayed close fires afterwards.
            stopCallback();


        });
    }

    /**
     * With no pending change the activity finishes at once; with one, it finishes only in the
     * request's OnSuccess, so a failed request leaves the screen open. whatToDo needs more than
     * one character, and a string matching no case sends nothing and doesn't finish.
     */
    private void saveAndExit() {
        if (whatToDo != null && whatToDo.length() > 1 && radioStation != null) {
            switch (whatToDo) {
                case "post":
                    whatToDo = "post";
                    postRadioStations(radioStation);
                    break;
                case "update":
                    whatToDo = "update";
                    updateRadioStations(radioStation);
                    break;
                case "delete":
                    whatToDo = "delete";
                    deleteRadioStations(radioStation);
                    break;
            }
        } else {
            finish();
        }
    }

    /**
     * Re-reads stationsInFavorites from the "radioStation" preference so the done button's empty
     * check sees favourites saved elsewhere; on failure the previous list is kept.
     */
    private void changeButtonState() {

        if (stationsInFavorites == null) {
            stationsInFavorites = new ArrayList<>();
        }
        try {
            stationsInFavorites = (ArrayList<RadioStation>) ObjectSerializer.deserialize(sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<RadioStation>())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * super isn't called, so back does nothing unless handled here: in the tutorial it finishes
     * with a slide-out, outside it with a PagerActivity present it is ignored, and with no
     * PagerActivity every activity of the task is finished.
     */
    @Override
    public void onBackPressed() {
        if(PagerActivity.instance() != null){
            if(PagerActivity.instance().isTutorial) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        }
        else {
            finishAffinity();
        }
    }

    private String getCurrantCountry() {
        return currantCountry;
    }

    /**
     * Besides releasing the player, in the tutorial with the satellite view created it makes the
     * fragment reload its stations and posts UpdateFavoriteInSettings so settings refresh the
     * favourites.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        if(PagerActivity.instance() != null){
            if(PagerActivity.instance().isTutorial){
                if(SateliteFragment.instance().viewCreated) {
                    SateliteFragment.instance().updateRadioStationsFromSpecificStation();
                    EventBus.getDefault().post(new UpdateFavoriteInSettings());

                }
            }


        } else {
            finishAffinity();
        }
        // Drops the delayed close and unregisters, so no callback or event reaches the destroyed
        // activity.
        stopCallback();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * All subscribers run on the main thread, since they touch views, the adapter and pending
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopCallback(StopCallbackInCounrtyRadio stopCallbackInCounrtyRadio) {
        stopCallback();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateButton(StopCallbackInConreteCountryRadio event) {
        changeButtonState();
    }

    /**
     * Only "post", "update" and "delete" are recorded; any other action leaves the previous
     * pending change in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateStation(UpdateStation updateStation) {
        switch (updateStation.getAction()) {
            case "post":
                whatToDo = "post";
                radioStation = updateStation.getStation();
                break;
            case "update":
                whatToDo = "update";
                radioStation = updateStation.getStation();
                break;
            case "delete":
                whatToDo = "delete";
                radioStation = updateStation.getStation();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void uncheckBox(CheckBoxUncheked checkBoxUncheked) {
        // The event comes from the list's own adapter, so the list has loaded; a row not shown
        // (scrolled off or filtered out) has no view, and is drawn unchecked when it is bound.
        RelativeLayout parentRelative = (RelativeLayout) mLayoutManager.findViewByPosition(checkBoxUncheked.position);
        if (parentRelative == null)
            return;
        // Relies on the row layout: child 1 of the RelativeLayout must be the checkbox ImageView,
        // or the cast fails.
        parentRelative.setBackgroundColor(getResources().getColor(R.color.radiostation_list_bg));
        ((ImageView)parentRelative.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.check_box_default));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback ending reloads the station list; since onPostExecute appends with addAll, each
        // reload adds the stations again to radioStationList. The player that ended is released.
        mp.release();
        mediaPlayer = null;

        try {
            new getStationFromGsonAsync().execute();
        } catch (Exception e) {
            e.printStackTrace();
            // If starting the load throws, a new task is started once more.
            new getStationFromGsonAsync().execute();
        }
    }

    /**
     * Reads the station asset file matching the first letter of the current country.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            // The first character of the saved country picks one of four asset files by letter
            // range; an empty country (no country saved, or the blank row of a phone without a
            // SIM) has no stations.
            if (currantCountry.isEmpty())
                return "[]";
            String letter = currantCountry.substring(0, 1).toLowerCase();
            // The letter is a single lowercased character, e.g. "Germany" gives "g", so
            // radiostation_g_o.json; a character outside a–z, such as "ö", falls through to
            // radiostation_u_z.json.
            String fileName = letter.matches(".*[a-f].*") ?
                    "radiostation_a_f.json" :
                    letter.matches(".*[g-o].*") ?
                            "radiostation_g_o.json" :
                            letter.matches(".*[p-t].*") ?
                                    "radiostation_p_t.json" :
                                    "radiostation_u_z.json";

            InputStream is = getAssets().open(fileName);
            // The buffer is sized from available() and filled by one read, taking that as the
            // whole asset.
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
     * Returns the radio stations of the given country from the JSON asset.
     */
    public ArrayList<RadioStation> getRadioStationsByCountry(String country) {
        // A file that can't be parsed as a JSON array yields an empty list instead of an
        // exception.
        JSONArray stationsJson = null;
        ArrayList<RadioStation> listOfStations;
        try {
            stationsJson = new JSONArray(loadJSONFromAsset());
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        listOfStations = new ArrayList<>();
        JSONObject objStation = null;

        for (int i = 0; i < stationsJson.length(); i++) {
            try {
                objStation = stationsJson.getJSONObject(i);

                // Match ignores case, e.g. country "france" keeps entries whose "Country" is
                // "France"; an entry missing any of the three keys throws inside the try and is
                // skipped.
                if (objStation.getString("Country").toLowerCase().equals(country.toLowerCase())) {

                    // Stations are built with the flag false; the adapter gets favourites
                    // separately as stationsInFavorites.
                    RadioStation station = new RadioStation(objStation.getString("Radio_Station"),
                            objStation.getString("Country"),
                            objStation.getString("stream_url1"), false);


                    listOfStations.add(station);

                }


            } catch (JSONException e) {
            }
        }

        return listOfStations;
    }

    public void stopCallback() {
        // Removing a callback that isn't queued is harmless, so this can be called from any path.
        if (checkDismissHandler != null)
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
    }

    /**
     * When run, it posts CallNotificationEvent and closes both the country activity held in the
     * static field and this one.
     */
    Runnable waitFiveSecondsToPlay = new Runnable() {
        @Override
        public void run() {
            checkDismissHandler.removeCallbacks(waitFiveSecondsToPlay);
            EventBus.getDefault().post(new CallNotificationEvent());
            SelectCountryAndRadioChannelActivitySpecificStation.activity.finish();
            finish();
        }
    };

    public void postRadioStations(RadioStation station) {

        try {
            JSONArray arrayStations = new JSONArray();
            JSONObject jobjRadioStation = new JSONObject();
            // Every request carries a fixed "Station_PK" of "1" and "Genre" "Music"; only name,
            // country and stream URL come from the station.
            jobjRadioStation.put("Station_PK", "1");
            jobjRadioStation.put("Radio_Station", station.getName());
            jobjRadioStation.put("Genre", "Music");
            jobjRadioStation.put("Country", station.getCountry());
            jobjRadioStation.put("stream_url1", station.getUrl());


            arrayStations.put(jobjRadioStation);

            JSONObject objUpdateRadioStations = new JSONObject();
            objUpdateRadioStations.put("radiostations", arrayStations);


            // POSTs the station object to user/radiostations; itemClicked is cleared in both
            // callbacks so the adapter accepts clicks again.
            NetworkManager.getInstance().post("user/radiostations", jobjRadioStation, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String data) {
                    adapter.itemClicked = false;

                    try {
                        JSONObject jObject = new JSONObject(data);
                        JSONObject jobjRadioStation = jObject.getJSONObject("radiostation");
                        // The response's "radiostation" object is added to the model, which holds
                        // the server-assigned id the next line copies into channelsCompare.
                        ModelHelper.addRadioStation(jobjRadioStation, SelectRadioChannelActivitySpecificStation.this);
                        // Replaces the last compared entry with the station just added to the
                        // user's list, which now carries the id from the server response, and
                        // saves the favourites with that id.
                        adapter.channelsCompare.set(adapter.channelsCompare.size()-1, User.getInstance().getRadioStationList().get(User.getInstance().getRadioStationList().size() - 1));
                        sp.edit().putString("radioStation", ObjectSerializer.serialize(adapter.channelsCompare)).apply();
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                    // The country is saved before finish so the previous screen reads the same
                    // "sp-country".
                    getSharedPreferences("sp-key", Context.MODE_PRIVATE).edit().putString("sp-country", getCurrantCountry()).apply();
                    finish();

                }

                @Override
                public void OnFailure(String errorMsg) {
                    adapter.itemClicked = false;

                    System.out.println("www");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void updateRadioStations(RadioStation station) {

        try {
            String radioStationID = "";
            // Looks up the stored id by name and removes each matching entry from the user's list
            // before the request; with no match the id stays empty and the path ends in a slash.
            for (int i = 0; i < User.getInstance().getRadioStationList().size(); i++) {
                if (station.getName().equals(User.getInstance().getRadioStationList().get(i).getName())) {
                    radioStationID = User.getInstance().getRadioStationList().get(i).getId();
                    User.getInstance().getRadioStationList().remove(i);
                }
            }


            JSONArray arrayStations = new JSONArray();
            JSONObject jobjRadioStation = new JSONObject();
            jobjRadioStation.put("Station_PK", "1");
            jobjRadioStation.put("Radio_Station", station.getName());
            jobjRadioStation.put("Genre", "Music");
            jobjRadioStation.put("Country", station.getCountry());
            jobjRadioStation.put("stream_url1", station.getUrl());


            arrayStations.put(jobjRadioStation);

            JSONObject objUpdateRadioStations = new JSONObject();
            objUpdateRadioStations.put("radiostations", arrayStations);

            // PUTs to the station's id; on success the station is added to channelsCompare but,
            // unlike the post path, channelsCompare isn't written to the "radioStation"
            // preference.
            NetworkManager.getInstance().put("user/radiostations/" + radioStationID, jobjRadioStation, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String data) {
                    adapter.itemClicked = false;
                    adapter.channelsCompare.add(station);
                    getSharedPreferences("sp-key", Context.MODE_PRIVATE).edit().putString("sp-country", getCurrantCountry()).apply();
                    finish();

                }

                @Override
                public void OnFailure(String errorMsg) {
                    adapter.itemClicked = false;

                    System.out.println("www");
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteRadioStations(RadioStation station) {
        // The removed favourite carries its own id: the adapter has already dropped it from the
        // user's list, so the name lookup (as in the update path) finds only a duplicate.
        String radioID = station.getId();
        for (int i = 0; i < User.getInstance().getRadioStationList().size(); i++) {
            RadioStation item = User.getInstance().getRadioStationList().get(i);
             if (station.getName().equals(item.getName())) {
                 radioID = User.getInstance().getRadioStationList().get(i).getId();
                 User.getInstance().getRadioStationList().remove(i);
             }
        }


        JSONObject body = new JSONObject();
        try {
            // The id is sent both in the path and in the body.
            body.put("id", radioID);

            NetworkManager.getInstance().delete("user/radiostations/" + radioID, body, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String data) {
                    // On success the activity just finishes; on failure it stays open with the
                    // pending change still set, so done sends it again.
                    adapter.itemClicked = false;

                    finish();

                }

                @Override
                public void OnFailure(String errorMsg) {
                    adapter.itemClicked = false;

                    System.out.println("www");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The inner task holds a reference to the activity, which lint would flag as a possible leak.
     */
    @SuppressLint("StaticFieldLeak")
    private class getStationFromGsonAsync extends AsyncTask<String, Integer, List<RadioStation>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute hides it.
            pbProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<RadioStation> doInBackground(String... strings) {
            return getRadioStationsByCountry(currantCountry);
        }

        @Override
        protected void onPostExecute(List<RadioStation> list) {
            super.onPostExecute(list);
            radioStationList.addAll(list);
            pbProgress.setVisibility(View.GONE);

            // A fresh adapter is built on every load from the whole accumulated list, the
            // favourites and the "radioStation" and "position" extras, with position defaulting to
            // 0.
            adapter = new ChannelsRecyclerAdapterSpecificStation(SelectRadioChannelActivitySpecificStation.this, radioStationList, stationsInFavorites, (RadioStation)getIntent().getSerializableExtra("radioStation"), getIntent().getIntExtra("position", 0));
            mLayoutManager = new LinearLayoutManager(SelectRadioChannelActivitySpecificStation.this);
            rvRadioStation.setLayoutManager(mLayoutManager);
            rvRadioStation.setAdapter(adapter);
            RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(SelectRadioChannelActivitySpecificStation.this, DividerItemDecoration.VERTICAL);
           ((DividerItemDecoration)dividerItemDecoration).setDrawable(getResources().getDrawable(R.drawable.divider_adapter));
            // Each load adds one more divider decoration to the same RecyclerView.
            rvRadioStation.addItemDecoration(dividerItemDecoration);
        }
    }
}
