/*
 * Runs a six-slot radio page. It loads the saved station list from the "sp-key" preferences, pads
 * it to six entries with "not selected" placeholders and writes names and countries into the slot
 * views. It highlights and plays the station whose name is stored under "sp-station". A tap
 * toggles a station through setStationByClick, which updates the header and song-info views and
 * hands the station to the music service. startPlaying pauses that service and speaks the station
 * name through a speech session, and onFinishedPlaying or an error path resumes the station. Long
 * taps open a single-slot picker, and updateRadioStationsFromSpecificStation reconciles the list
 * against what was recorded at the long tap.
 */
package com.quanofen.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivity;
import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivitySpecificStation;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Componenets.VolumeSeekbar;
import com.quanofen.Helpers.ConfigurationNuance;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Models.RadioStation;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements tap, long-tap and AudioPlayer.Listener in one object, so slot taps and the start and
 * end of spoken station names are all handled here and share the same fields and the "sp-station"
 * preference.
 */
public class SateliteFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, AudioPlayer.Listener {

    private ImageView imgBtnNavigation, imgBtnDial, imgBtnMessages;
    ImageView headerImg;
    private FrameLayout frame0, frame1, frame2, frame3, frame4, frame5;
    private TextView tvRadioFirstName0, tvRadioFirstName1, tvRadioFirstName2, tvRadioFirstName3, tvRadioFirstName4, tvRadioFirstName5;
    private TextView tvRadioSecondName0, tvRadioSecondName1, tvRadioSecondName2, tvRadioSecondName3, tvRadioSecondName4, tvRadioSecondName5;
    public TextView headerUpperText, headerLowerText;
    private int currentVolume;
    public VolumeSeekbar volumeSeekbar;
    private View fragView;
    View editStations;
    /**
     * Slot frame currently drawn as selected. setContainerState keeps this to at most one frame,
     * and its tag holds the "sp-station" value read at the moment it was selected;
     * updateRadioStationsFromSpecificStation compares that tag with the saved name.
     */
    public FrameLayout mCurrantActiveContainer;
    /**
     * Taken from QuanofenFragment when the view is created and used only for the volume seekbar;
     * playback calls below go through QuanofenFragment.instance().musicSrv directly.
     */
    private MusicService mSrv;
    /**
     * Replaced on every reload from preferences. When the stored list has six or fewer entries it
     * is padded to exactly six, so the fixed indexes 0 to 5 used by the tap, long-tap and fill
     * code rely on that padding.
     */
    public List<RadioStation> radioStationList;
    @Nullable
    SharedPreferences sp;
    /**
     * Static handle set by each constructor, so instance() returns the most recently constructed
     * fragment; setRetainInstance in onCreate keeps that object alive across activity recreation.
     */
    static SateliteFragment instance;
    private boolean openedStation = false;
    /**
     * noStation is a flag: fillView sets it to 6 when slot 0 holds a placeholder, the update
     * methods then clear the selection, and updateandSelectRadioStations resets it to 0. count is
     * the number of placeholders appended by the last reload.
     */
    int noStation = 0, count;
    public String country = "";
    /**
     * Slot index 0 to 5 of the last long tap, read after the picker returns to decide which slot
     * to select or clear.
     */
    private int positionLongClick = 0;
    public TextToSpeech googleTTS;
    public Session speechSession;
    public Transaction ttsTransaction;
    /**
     * Slot index of the station last selected or restored, used as the starting point for
     * clickForward and clickBackward.
     */
    private int positionForSkip;
    public boolean viewCreated = false, playNameStation = false;
    public String TAG = "SatteliteFragment";
    private HashMap<String, String> map;
    /**
     * Start-up jingle. The completion listener releases it and sets this field to null, so a
     * non-null value means the jingle is still loaded.
     */
    private MediaPlayer jinglePlayer;
    /**
     * Number of real (non-placeholder) stations counted at the last long tap; compared with the
     * count after the picker returns to tell whether a station was added, removed or only
     * replaced.
     */
    private int stationBeforeClick;
    /**
     * buttonBlock is set on a slot tap and blocks further taps until the spoken name ends, fails
     * or is dropped off the radio page.
     */
    boolean buttonBlock = false;

    /**
     * Each construction overwrites the static handle, so other classes reaching this page through
     * instance() always get the newest fragment.
     */
    public SateliteFragment() {
        instance = this;
    }

    public static SateliteFragment instance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as radioStationList, positionForSkip and the
        // static handle valid when the hosting activity is recreated.
        setRetainInstance(true);
    }


    /**
     * Inflates the page and creates the speech session each time. Slots, listeners and playback
     * are wired only when both tutorial flags on PagerActivity are true; otherwise the inflated
     * view is returned with initUI never run, so the view fields stay null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_satelite, container, false);
        viewCreated = true;

        radioStationList = new ArrayList<>();

        // A new speech session is made on every view creation with this fragment as its
        // audio-player listener, so onBeginPlaying and onFinishedPlaying receive the spoken
        // station names.
        speechSession = Session.Factory.session(PagerActivity.instance(), ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
        speechSession.getAudioPlayer().setListener(this);
        if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial) {

            initUI();
            sp = PagerActivity.instance().getSharedPreferences("sp-key", Context.MODE_PRIVATE);
            country = sp.getString("sp-country", "");
            map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");

            // A user whose saved list exists but is empty is sent straight to the country and
            // station picker. A null user or null list skips this step.
            if (User.getInstance() != null && User.getInstance().getRadioStationList() != null && User.getInstance().getRadioStationList().size() == 0) {
                startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivity.class));
            }

            mSrv = QuanofenFragment.instance().musicSrv;
            // The music service may not be available yet; in that case the seekbar keeps its
            // layout defaults and changes to it reach no service.
            if (mSrv != null) {
                volumeSeekbar.setMaxVolume(MusicService.maxVolume);
                volumeSeekbar.setProgress(MusicService.curVolume);
                // Each seekbar change writes the shared static curVolume first and then pushes it
                // to the service, so other screens reading MusicService.curVolume see the same
                // level.
                volumeSeekbar.setOnSeekbarChangeListener(number -> {
                    MusicService.curVolume = number.intValue();
                    mSrv.updateVolume(MusicService.curVolume);
                });
            }
            frame0.setOnClickListener(this);
            frame1.setOnClickListener(this);
            frame2.setOnClickListener(this);
            frame3.setOnClickListener(this);
            frame4.setOnClickListener(this);
            frame5.setOnClickListener(this);

            frame0.setOnLongClickListener(this);
            frame1.setOnLongClickListener(this);
            frame2.setOnLongClickListener(this);
            frame3.setOnLongClickListener(this);
            frame4.setOnLongClickListener(this);
            frame5.setOnLongClickListener(this);

            imgBtnNavigation.setOnClickListener(this);
            imgBtnDial.setOnClickListener(this);
            imgBtnMessages.setOnClickListener(this);

            // Starts the jingle and, after a delay, loads and selects the stations; this runs only
            // after initUI and the listeners are set, because the delayed load writes into those
            // views.
            playStation();

        }
        return fragView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Plays the start-up jingle in the app's language, looked up as raw resource "radio_mode_"
     * plus languageCodeForMp3, or "radio_mode_en" when the app object is missing. After 1100 ms it
     * reloads and reselects the stations. The Timer thread is not the UI thread, so the reload is
     * posted with runOnUiThread.
     */
    public void playStation() {
        if (PagerActivity.instance().app != null) {
            jinglePlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("radio_mode_" + PagerActivity.instance().app.languageCodeForMp3, "raw", PagerActivity.instance().getPackageName()));
        } else {
            jinglePlayer = MediaPlayer.create(getContext(), getResources().getIdentifier("radio_mode_en", "raw", PagerActivity.instance().getPackageName()));
        }
        jinglePlayer.setOnCompletionListener(mediaPlayer -> {
            if (jinglePlayer != null) {
                jinglePlayer.release();
                jinglePlayer = null;
            }
        });
        jinglePlayer.start();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                PagerActivity.instance().runOnUiThread(() -> updateandSelectRadioStations());
            }
        }, 1100);
    }

    /**
     * Binds every slot, header and seekbar view from the inflated layout. It must run before
     * fillView, setContainerState or any header update, since those use these fields without null
     * checks on the slot views.
     */
    private void initUI() {
        frame0 = (FrameLayout) fragView.findViewById(R.id.frame_radio0);
        frame1 = (FrameLayout) fragView.findViewById(R.id.frame_radio1);
        frame2 = (FrameLayout) fragView.findViewById(R.id.frame_radio2);
        frame3 = (FrameLayout) fragView.findViewById(R.id.frame_radio3);
        frame4 = (FrameLayout) fragView.findViewById(R.id.frame_radio4);
        frame5 = (FrameLayout) fragView.findViewById(R.id.frame_radio5);
        tvRadioFirstName0 = (TextView) fragView.findViewById(R.id.tv_radio_first_name0);
        tvRadioFirstName1 = (TextView) fragView.findViewById(R.id.tv_radio_first_name1);
        tvRadioFirstName2 = (TextView) fragView.findViewById(R.id.tv_radio_first_name2);
        tvRadioFirstName3 = (TextView) fragView.findViewById(R.id.tv_radio_first_name3);
        tvRadioFirstName4 = (TextView) fragView.findViewById(R.id.tv_radio_first_name4);
        tvRadioFirstName5 = (TextView) fragView.findViewById(R.id.tv_radio_first_name5);
        tvRadioSecondName0 = (TextView) fragView.findViewById(R.id.tv_radio_second_name0);
        tvRadioSecondName1 = (TextView) fragView.findViewById(R.id.tv_radio_second_name1);
        tvRadioSecondName2 = (TextView) fragView.findViewById(R.id.tv_radio_second_name2);
        tvRadioSecondName3 = (TextView) fragView.findViewById(R.id.tv_radio_second_name3);
        tvRadioSecondName4 = (TextView) fragView.findViewById(R.id.tv_radio_second_name4);
        tvRadioSecondName5 = (TextView) fragView.findViewById(R.id.tv_radio_second_name5);
        imgBtnDial = (ImageView) fragView.findViewById(R.id.img_dial_btn);
        imgBtnMessages = (ImageView) fragView.findViewById(R.id.img_message_btn);
        imgBtnNavigation = (ImageView) fragView.findViewById(R.id.img_navigation_btn);
        headerUpperText = (TextView) fragView.findViewById(R.id.fragSat_upperText);
        headerLowerText = (TextView) fragView.findViewById(R.id.fragSat_lowerText);
        volumeSeekbar = (VolumeSeekbar) fragView.findViewById(R.id.satFrag_volumeSeekbar);
    }


    /**
     * Writes name and country of entries 0 to 5 into the six slots. With fewer than six entries,
     * the slots before the first missing index are filled, the rest keep their old text, and the
     * IndexOutOfBoundsException is only printed. An empty or null list leaves every slot
     * untouched.
     */
    final void fillView() {
        if (radioStationList != null && radioStationList.size() > 0) {
            try {
                tvRadioFirstName0.setText(radioStationList.get(0).getName());
                tvRadioSecondName0.setText(radioStationList.get(0).getCountry());

                tvRadioFirstName1.setText(radioStationList.get(1).getName());
                tvRadioSecondName1.setText(radioStationList.get(1).getCountry());

                tvRadioFirstName2.setText(radioStationList.get(2).getName());
                tvRadioSecondName2.setText(radioStationList.get(2).getCountry());

                tvRadioFirstName3.setText(radioStationList.get(3).getName());
                tvRadioSecondName3.setText(radioStationList.get(3).getCountry());

                tvRadioFirstName4.setText(radioStationList.get(4).getName());
                tvRadioSecondName4.setText(radioStationList.get(4).getCountry());

                tvRadioFirstName5.setText(radioStationList.get(5).getName());
                tvRadioSecondName5.setText(radioStationList.get(5).getCountry());

                // Only slot 0 is checked: a placeholder there is taken to mean no real stations,
                // and noStation becomes 6 so the caller clears the current selection.
                if (radioStationList.get(0).getName().equals(getString(R.string.label_not_selected))) {
                    noStation = 6;
                }

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the list on a background thread, then, on the UI thread, fills the slots, clears the
     * selection when there are no real stations, and replays the station matching the saved name.
     * Example: saved ["A","B"] with "sp-station" empty gives A, B and four placeholders, and slot
     * 0 (A) is selected and played.
     */
    public void updateandSelectRadioStations() {
        sp = PagerActivity.instance().getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        new Thread() {
            @Override
            public void run() {
                if (PagerActivity.instance() != null) {
                    try {
                        // The default value is a serialized empty list, so a missing key yields an
                        // empty list. If deserialization throws, radioStationList keeps whatever
                        // it held before.
                        radioStationList = (ArrayList) ObjectSerializer.deserialize(sp.getString(
                                "radioStation", ObjectSerializer.serialize(new ArrayList<>())));
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Example: two stored stations give count = 4, so four placeholders are added
                    // and the list has six entries. A list longer than six is left as is.
                    if (radioStationList.size() <= 6) {
                        count = 6 - radioStationList.size();

                        for (int i = 0; i < count; i++) {
                            RadioStation placeholder = new RadioStation(PagerActivity.instance().getString(
                                    R.string.label_not_selected),
                                    PagerActivity.instance().getString(R.string.label_not_selected),
                                    PagerActivity.instance().getString(R.string.label_not_selected),
                                    false);
                            radioStationList.add(placeholder);
                        }
                    }
                    // Skips the UI work once the fragment is detached, because fillView and
                    // getString need an attached fragment.
                    if (isAdded()) {
                        PagerActivity.instance().runOnUiThread(() -> {
                            fillView();
                            if (noStation == 6) {
                                stopPlaying();
                                headerUpperText.setText("");
                                headerLowerText.setText("");
                                if (mCurrantActiveContainer != null) {
                                    setContainerState(false, mCurrantActiveContainer);
                                }
                                // Clearing the saved name here makes the loop below match nothing,
                                // unless a station is itself named like the placeholder label.
                                sp.edit().putString("sp-station", "").apply();
                            }
                            String stationName = sp.getString("sp-station", "");
                            // setCurrentStation acts only on entries whose name equals the saved
                            // one. With duplicate names each match is played in turn, and the last
                            // match stays highlighted.
                            for (int i = 0; i < radioStationList.size(); i++) {
                                setCurrentStation(radioStationList.get(i), i);
                            }

                            // With no saved name and at least one real station, slot 0 is
                            // selected. setStationByClick then stores its name, so the next reload
                            // finds it through the loop above.
                            if (stationName.length() == 0 && noStation != 6) {
                                setStationByClick(radioStationList.get(0), 0);
                            }
                            // Reset so the next fillView starts from "stations present".
                            noStation = 0;

                        });
                    }

                }
            }

        }.start();
    }

    /**
     * Reloads the list synchronously on the calling thread, without refreshing sp, so sp must
     * already be set. It then chooses one of five outcomes from the slot recorded by onLongClick,
     * the station count before and after, and the saved name: clear the selection, select the
     * long-tapped slot, store and play its new station, only re-highlight the saved station, or
     * select and play the long-tapped slot.
     */
    public void updateRadioStationsFromSpecificStation() {
        try {
            radioStationList = (ArrayList) ObjectSerializer.deserialize(
                    sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (radioStationList.size() <= 6) {
            count = 6 - radioStationList.size();

            for (int i = 0; i < count; i++) {
                RadioStation placeholder = new RadioStation(getString(
                        R.string.label_not_selected),
                        getString(R.string.label_not_selected),
                        getString(R.string.label_not_selected),
                        false);
                radioStationList.add(placeholder);
            }
        }
        fillView();

        String stationName = sp.getString("sp-station", "");

        if (noStation == 6) {
            stopPlaying();
            headerUpperText.setText("");
            headerLowerText.setText("");
            if (mCurrantActiveContainer != null) {
                setContainerState(false, mCurrantActiveContainer);
            }
            sp.edit().putString("sp-station", "").apply();
        }
        String tag = "";

        if (mCurrantActiveContainer != null) {
            if (mCurrantActiveContainer.getTag() != null) {
                tag = (String) mCurrantActiveContainer.getTag();
            }
        }

        // Clears everything when the playing station left the list and the long-tapped slot now
        // shows a placeholder. It also clears when the long-tapped slot is the current one and the
        // number of real stations changed. Example: slot 2 playing, long tap on 2, count goes from
        // 3 to 2, so playback stops and "sp-station" is emptied.
        if ((!radioStationList.contains(currentStation) && getInfoFromTextView()) || ((positionForSkip == positionLongClick) && (returnRealStation() != stationBeforeClick))) {
            stopPlaying();
            headerUpperText.setText("");
            headerLowerText.setText("");
            if (mCurrantActiveContainer != null) {
                setContainerState(false, mCurrantActiveContainer);
            }
            sp.edit().putString("sp-station", "").apply();
            currentStation = null;
        } else if ((returnRealStation() > stationBeforeClick) && stationName.equals("")) {
            stopPlaying();
            frame0.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
            frame1.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
            frame2.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
            frame3.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
            frame4.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
            frame5.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));

            FrameLayout on = null;
            switch (positionLongClick) {
                case 0:
                    on = frame0;
                    break;
                case 1:
                    on = frame1;
                    break;
                case 2:
                    on = frame2;
                    break;
                case 3:
                    on = frame3;
                    break;
                case 4:
                    on = frame4;
                    break;
                case 5:
                    on = frame5;
                    break;
            }
            // Cleared first so setContainerState does not reset a previously tracked frame after
            // the new one is highlighted.
            mCurrantActiveContainer = null;

            if (on != null) {
                setContainerState(true, on);
            }
            if (headerUpperText != null && headerLowerText != null) {
                headerUpperText.setText(radioStationList.get(positionLongClick).getCountry());
                headerLowerText.setText(radioStationList.get(positionLongClick).getName());
                if (PagerActivity.instance().rlSongInfo.getVisibility() == View.VISIBLE) {
                    PagerActivity.instance().setupSongInfo(radioStationList.get(positionLongClick).getCountry(), radioStationList.get(positionLongClick).getName(), true);
                }
                PagerActivity.driveModeDialog.setupSongInfo(radioStationList.get(positionLongClick).getCountry(), radioStationList.get(positionLongClick).getName(), true);
            }
            startPlaying(radioStationList.get(positionLongClick));
        } else if ((positionForSkip == positionLongClick) && returnRealStation() == stationBeforeClick) {
            stopPlaying();
            currentStation = radioStationList.get(positionLongClick);
            sp.edit().putString("sp-station", radioStationList.get(positionLongClick).getName()).apply();
            if (headerUpperText != null && headerLowerText != null) {
                headerUpperText.setText(radioStationList.get(positionLongClick).getCountry());
                headerLowerText.setText(radioStationList.get(positionLongClick).getName());
                if (PagerActivity.instance().rlSongInfo.getVisibility() == View.VISIBLE) {
                    PagerActivity.instance().setupSongInfo(radioStationList.get(positionLongClick).getCountry(), radioStationList.get(positionLongClick).getName(), true);
                }
                PagerActivity.driveModeDialog.setupSongInfo(radioStationList.get(positionLongClick).getCountry(), radioStationList.get(positionLongClick).getName(), true);
            }
            startPlaying(radioStationList.get(positionLongClick));
        } else if (tag.equals(stationName)) {
            for (int i = 0; i < radioStationList.size(); i++) {
                if (radioStationList.get(i).getName().equals(stationName)) {
                    FrameLayout on = null;
                    switch (i) {
                        case 0:
                            on = frame0;
                            break;
                        case 1:
                            on = frame1;
                            break;
                        case 2:
                            on = frame2;
                            break;
                        case 3:
                            on = frame3;
                            break;
                        case 4:
                            on = frame4;
                            break;
                        case 5:
                            on = frame5;
                            break;
                    }
                    frame0.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
                    frame1.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
                    frame2.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
                    frame3.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
                    frame4.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
                    frame5.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
                    mCurrantActiveContainer = null;

                    if (on != null) {
                        setContainerState(true, on);
                    }
                }
            }

        } else {
            stopPlaying();
            FrameLayout on = null;
            switch (positionLongClick) {
                case 0:
                    on = frame0;
                    break;
                case 1:
                    on = frame1;
                    break;
                case 2:
                    on = frame2;
                    break;
                case 3:
                    on = frame3;
                    break;
                case 4:
                    on = frame4;
                    break;
                case 5:
                    on = frame5;
                    break;
            }
            mCurrantActiveContainer = null;

            if (on != null) {
                setContainerState(true, on);
            }
            if (headerUpperText != null && headerLowerText != null) {
                headerUpperText.setText(radioStationList.get(positionLongClick).getCountry());
                headerLowerText.setText(radioStationList.get(positionLongClick).getName());
                if (PagerActivity.instance().rlSongInfo.getVisibility() == View.VISIBLE) {
                    PagerActivity.instance().setupSongInfo(radioStationList.get(positionLongClick).getCountry(), radioStationList.get(positionLongClick).getName(), true);
                }
                PagerActivity.driveModeDialog.setupSongInfo(radioStationList.get(positionLongClick).getCountry(), radioStationList.get(positionLongClick).getName(), true);
            }
            startPlaying(radioStationList.get(positionLongClick));
        }

    }

    /**
     * Counts entries whose name differs from the placeholder label. Example: [A, B, placeholder
     * x4] returns 2.
     */
    private int returnRealStation() {
        int stationNumber = 0;
        for (int i = 0; i < radioStationList.size(); i++) {
            if (!radioStationList.get(i).getName().equals(getString(R.string.label_not_selected))) {
                stationNumber++;
            }
        }
        return stationNumber;
    }

    /**
     * Reloads and refills the slots synchronously without changing the selection or playback.
     */
    public void updateRadioStations() {
        sp = PagerActivity.instance().getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        try {
            radioStationList = (ArrayList) ObjectSerializer.deserialize(sp.getString("radioStation", ObjectSerializer.serialize(new ArrayList<>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (radioStationList.size() <= 6) {
            count = 6 - radioStationList.size();

            for (int i = 0; i < count; i++) {
                RadioStation placeholder = new RadioStation(getString(R.string.label_not_selected),
                        getString(R.string.label_not_selected),
                        getString(R.string.label_not_selected),
                        false);
                radioStationList.add(placeholder);
            }
        }

        fillView();
    }

    /**
     * Moves to the next real station, starting after positionForSkip. Example: position 1 with
     * slot 2 a placeholder sets position 2 and recurses, then selects slot 3. From position 5 it
     * wraps to slot 0 without checking it. Selecting goes through setStationByClick, so landing on
     * the station already saved toggles it off.
     */
    public void clickForward() {
        try {
            Log.d(TAG, "clickforward");
            if (!radioStationList.isEmpty()) {
                if (positionForSkip == 5) {
                    positionForSkip = 0;
                    setStationByClick(radioStationList.get(positionForSkip), positionForSkip);
                } else {
                    if (radioStationList.get(positionForSkip + 1).getName().equals(getString(R.string.label_not_selected))) {
                        positionForSkip++;
                        clickForward();
                    } else {
                        setStationByClick(radioStationList.get(positionForSkip + 1), positionForSkip + 1);
                    }
                }
            }
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the previous real station, wrapping from slot 0 to slot 5 and stepping down past
     * placeholders by recursion. Example: position 3 with slot 2 a placeholder sets position 2 and
     * recurses, then selects slot 1.
     */
    public void clickBackward() {
        try {
            Log.d(TAG, "clickbackward");
            if (!radioStationList.isEmpty()) {
                if (positionForSkip == 0) {
                    positionForSkip = 5;
                    if (radioStationList.get(positionForSkip).getName().equals(getString(R.string.label_not_selected))) {
                        positionForSkip--;
                        clickBackward();
                    } else {
                        setStationByClick(radioStationList.get(positionForSkip), positionForSkip);
                    }
                } else {
                    if (radioStationList.get(positionForSkip - 1).getName().equals(getString(R.string.label_not_selected))) {
                        positionForSkip--;
                        clickBackward();
                    } else {
                        setStationByClick(radioStationList.get(positionForSkip - 1), positionForSkip - 1);
                    }
                }
            }
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    private void updateImgHeader(String country, String radioName) {
        headerUpperText.setText(country);
        headerLowerText.setText(radioName);
    }

    // checks whether the long-clicked slot still shows the "not selected" placeholder
    public boolean getInfoFromTextView() {
        // Reads the slot's TextView, not the list, so the answer reflects what fillView last wrote
        // for positionLongClick.
        switch (positionLongClick) {
            case 0:
                if (tvRadioFirstName0.getText().toString().equals(getString(R.string.label_not_selected))) {
                    return true;
                }
                break;
            case 1:
                if (tvRadioFirstName1.getText().toString().equals(getString(R.string.label_not_selected))) {
                    return true;
                }
                break;
            case 2:
                if (tvRadioFirstName2.getText().toString().equals(getString(R.string.label_not_selected))) {
                    return true;
                }
                break;
            case 3:
                if (tvRadioFirstName3.getText().toString().equals(getString(R.string.label_not_selected))) {
                    return true;
                }
                break;
            case 4:
                if (tvRadioFirstName4.getText().toString().equals(getString(R.string.label_not_selected))) {
                    return true;
                }
                break;
            case 5:
                if (tvRadioFirstName5.getText().toString().equals(getString(R.string.label_not_selected))) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Restores a station found by name during a reload. When the entry's name equals "sp-station"
     * it records the slot for skipping, highlights it, updates the headers and song-info views and
     * plays it; "sp-station" itself is not changed.
     */
    final void setCurrentStation(RadioStation radioStation, int i) {

        if (radioStation.getName().equals(sp.getString("sp-station", ""))) {
            positionForSkip = i;
            FrameLayout on = null;
            switch (i) {
                case 0:
                    on = frame0;
                    break;
                case 1:
                    on = frame1;
                    break;
                case 2:
                    on = frame2;
                    break;
                case 3:
                    on = frame3;
                    break;
                case 4:
                    on = frame4;
                    break;
                case 5:
                    on = frame5;
                    break;
            }

            if (on != null) {
                setContainerState(true, on);
            }
            if (headerUpperText != null && headerLowerText != null) {
                headerUpperText.setText(radioStation.getCountry());
                headerLowerText.setText(radioStation.getName());
                // The main song-info panel is updated only while it is visible, while the
                // drive-mode dialog is always updated.
                if (PagerActivity.instance().rlSongInfo.getVisibility() == View.VISIBLE) {
                    PagerActivity.instance().setupSongInfo(radioStation.getCountry(), radioStation.getName(), true);
                }
                PagerActivity.driveModeDialog.setupSongInfo(radioStation.getCountry(), radioStation.getName(), true);
            }
            startPlaying(radioStation);
        }
    }

    /**
     * Toggles a station by name. If it is already saved in "sp-station", the slot is
     * unhighlighted, the name cleared, playback stopped and buttonBlock released at once, because
     * no speech follows. Otherwise the name is saved before setContainerState, so the frame's tag
     * takes the new name, and then the station is played.
     */
    final void setStationByClick(RadioStation radioStation, int i) {
        positionForSkip = i;

        FrameLayout on = null;
        switch (i) {
            case 0:
                on = frame0;
                break;
            case 1:
                on = frame1;
                break;
            case 2:
                on = frame2;
                break;
            case 3:
                on = frame3;
                break;
            case 4:
                on = frame4;
                break;
            case 5:
                on = frame5;
                break;
        }

        if (sp.getString("sp-station", "").equals(radioStation.getName())) {
            if (on != null) {
                setContainerState(false, on);
            }
            sp.edit().putString("sp-station", "").apply();
            stopPlaying();
            buttonBlock = false;
        } else {
            sp.edit().putString("sp-station", radioStation.getName()).apply();
            if (on != null) {
                setContainerState(true, on);
            }
            // Goes through the static instance, so the headers of the newest fragment are updated
            // even when this call runs on an older one.
            if (instance().headerUpperText != null && instance().headerLowerText != null) {
                instance().headerUpperText.setText(radioStation.getCountry());
                instance().headerLowerText.setText(radioStation.getName());

            }

            if (PagerActivity.instance().rlSongInfo.getVisibility() == View.VISIBLE) {
                PagerActivity.instance().setupSongInfo(radioStation.getCountry(), radioStation.getName(), true);
            }
            PagerActivity.driveModeDialog.setupSongInfo(radioStation.getCountry(), radioStation.getName(), true);
            startPlaying(radioStation);
        }
    }

    /**
     * The three action buttons set isProcessGoing before starting their voice flow, so they ignore
     * further taps until that flag is cleared elsewhere. Slot taps are ignored while a voice
     * process runs, on placeholder slots, and while buttonBlock is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_dial_btn:
                if (!PagerActivity.instance().isProcessGoing) {
                    PagerActivity.instance().isProcessGoing = true;
                    QuanofenFragment.instance().recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_DIAL);
                }
                break;
            case R.id.img_message_btn:
                if (!PagerActivity.instance().isProcessGoing) {
                    PagerActivity.instance().isProcessGoing = true;
                    QuanofenFragment.instance().sendMessageBtnState = true;
                    QuanofenFragment.instance().askAboutKindOfMessage();
                }
                break;
            case R.id.img_navigation_btn:
                if (!PagerActivity.instance().isProcessGoing) {
                    PagerActivity.instance().isProcessGoing = true;
                    QuanofenFragment.instance().recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_NAVIGATION);
                }
                break;
            case R.id.frame_radio0:
                if (!PagerActivity.instance().isProcessGoing) {
                    // The size check guards only against an empty list; get(1) to get(5) rely on
                    // the list having been padded to six.
                    if (radioStationList.size() > 0) {
                        if (!radioStationList.get(0).getName().equals(getString(R.string.label_not_selected))) {
                            if (!buttonBlock) {
                                buttonBlock = true;
                                setStationByClick(radioStationList.get(0), 0);
                            }
                        }
                    }
                }
                break;
            case R.id.frame_radio1:
                if (!PagerActivity.instance().isProcessGoing) {
                    if (radioStationList.size() > 0) {
                        if (!radioStationList.get(1).getName().equals(getString(R.string.label_not_selected))) {
                            if (!buttonBlock) {
                                buttonBlock = true;

                                setStationByClick(radioStationList.get(1), 1);
                            }
                        }
                    }
                }
                break;
            case R.id.frame_radio2:
                if (!PagerActivity.instance().isProcessGoing) {
                    if (radioStationList.size() > 0) {
                        if (!radioStationList.get(2).getName().equals(getString(R.string.label_not_selected))) {
                            if (!buttonBlock) {
                                buttonBlock = true;

                                setStationByClick(radioStationList.get(2), 2);
                            }
                        }
                    }
                }
                break;
            case R.id.frame_radio3:
                if (!PagerActivity.instance().isProcessGoing) {
                    if (radioStationList.size() > 0) {
                        if (!radioStationList.get(3).getName().equals(getString(R.string.label_not_selected))) {
                            if (!buttonBlock) {
                                buttonBlock = true;

                                setStationByClick(radioStationList.get(3), 3);
                            }
                        }
                    }
                }
                break;
            case R.id.frame_radio4:
                if (!PagerActivity.instance().isProcessGoing) {
                    if (radioStationList.size() > 0) {
                        if (!radioStationList.get(4).getName().equals(getString(R.string.label_not_selected))) {
                            if (!buttonBlock) {
                                buttonBlock = true;

                                setStationByClick(radioStationList.get(4), 4);
                            }
                        }
                    }
                }
                break;
            case R.id.frame_radio5:
                if (!PagerActivity.instance().isProcessGoing) {
                    if (radioStationList.size() > 0) {
                        if (!radioStationList.get(5).getName().equals(getString(R.string.label_not_selected))) {
                            if (!buttonBlock) {
                                buttonBlock = true;

                                setStationByClick(radioStationList.get(5), 5);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Last station handed to startPlaying; set to null when updateRadioStationsFromSpecificStation
     * clears the selection.
     */
    public RadioStation currentStation;

    /**
     * Hands the station to the service and pauses it, then speaks the name. The name is only
     * spoken when no other voice process runs; the station is resumed by onFinishedPlaying or by
     * the error paths in synthesize.
     */
    private void startPlaying(RadioStation radioStation) {
        currentStation = radioStation;


        QuanofenFragment.instance().musicSrv.setRadioStation(currentStation);
        QuanofenFragment.instance().musicSrv.pauseSatellite();
        if (!PagerActivity.instance().isProcessGoing) {
            synthesize(currentStation.getName(), "eng-GBR");
        }


    }

    /**
     * Passing null to the service and pausing it stops satellite output; the spoken name is not
     * stopped here.
     */
    final void stopPlaying() {
        QuanofenFragment.instance().musicSrv.setRadioStation(null);
        QuanofenFragment.instance().musicSrv.pauseSatellite();

    }

    /**
     * With true, draws the frame selected, unhighlights the tracked frame through the false
     * branch, then tracks this frame and tags it with the current "sp-station" value, or "Empty"
     * when sp is null. With false, draws it default and forgets it only if it is the tracked
     * frame.
     */
    final void setContainerState(boolean state, @NonNull FrameLayout frameLayout) {
        if (state) {
            frameLayout.setBackground(getResources().getDrawable(R.drawable.satelite_radio_select));
            if (mCurrantActiveContainer != null)
                setContainerState(false, mCurrantActiveContainer);
            mCurrantActiveContainer = frameLayout;
            String stationName = "Empty";

            if (sp != null) {
                stationName = sp.getString("sp-station", "");
            }
            mCurrantActiveContainer.setTag(stationName);
        } else {
            frameLayout.setBackground(getResources().getDrawable(R.drawable.satelite_radio_default));
            if (mCurrantActiveContainer != null)
                if (mCurrantActiveContainer.equals(frameLayout)) {
                    mCurrantActiveContainer.setTag("");
                    mCurrantActiveContainer = null;
                }
        }
    }

    /**
     * Posts the request to the UI thread and asks the session to speak the text with autoplay off,
     * so onAudio decides whether the audio plays. An error or an IllegalArgumentException resumes
     * the station; only the onError path also releases buttonBlock.
     */
    public void synthesize(String text, String language) {
        try {
            Log.d(TAG, "syntesize " + text);
            PagerActivity.instance().runOnUiThread(() -> {
                // synthesize text using Nuance TTS
                Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(language));
                options.setAutoplay(false);

                try {
                    ttsTransaction = speechSession.speakString(text, options, new Transaction.Listener() {
                        @Override
                        public void onAudio(Transaction transaction, Audio audio) {
                            // Pauses again because the audio arrives asynchronously and the
                            // service may have been resumed in the meantime.
                            if (QuanofenFragment.instance().musicSrv != null) {
                                QuanofenFragment.instance().musicSrv.pauseSatellite();
                                // Plays only during another voice process or while the satellite page is
                                // shown. Otherwise the audio is dropped, the service stays paused
                                // until something else resumes it, and the slots take taps again.
                                if (PagerActivity.instance().isProcessGoing || PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID) {
                                    speechSession.getAudioPlayer().playAudio(audio);
                                    Log.d(TAG, "syntesize speak string  " + text);
                                } else {
                                    buttonBlock = false;
                                }
                            }

                            // Cleared after audio is received so the field holds a transaction
                            // only while a request is pending.
                            ttsTransaction = null;
                        }

                        @Override
                        public void onSuccess(Transaction transaction, String s) {
                        }

                        @Override
                        public void onError(Transaction transaction, String s, TransactionException e) {
                            Log.d(TAG, "onError  " + s);
                            ttsTransaction = null;
                            buttonBlock = false;
                            QuanofenFragment.instance().musicSrv.playRadioStation();
                        }
                    });

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    ttsTransaction = null;
                    QuanofenFragment.instance().musicSrv.playRadioStation();
                }
            });
        } catch (NullPointerException ignored) {
            ttsTransaction = null;
            QuanofenFragment.instance().musicSrv.playRadioStation();
        }
    }

    /**
     * Records the slot and the current real-station count, then opens the single-station picker
     * with that slot's entry and index as extras. Returning true consumes the long press, so the
     * tap handler does not also run for it.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.frame_radio0:
                if (radioStationList.size() > 0) {
                    positionLongClick = 0;
                    stationBeforeClick = returnRealStation();
                    startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivitySpecificStation.class)
                            .putExtra("radioStation", radioStationList.get(0)).putExtra("position", 0));
                }
                break;
            case R.id.frame_radio1:
                if (radioStationList.size() > 0) {
                    positionLongClick = 1;
                    stationBeforeClick = returnRealStation();
                    startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivitySpecificStation.class)
                            .putExtra("radioStation", radioStationList.get(1)).putExtra("position", 1));
                }
                break;
            case R.id.frame_radio2:
                if (radioStationList.size() > 0) {
                    positionLongClick = 2;
                    stationBeforeClick = returnRealStation();
                    startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivitySpecificStation.class)
                            .putExtra("radioStation", radioStationList.get(2)).putExtra("position", 2));
                }
                break;
            case R.id.frame_radio3:
                if (radioStationList.size() > 0) {
                    positionLongClick = 3;
                    stationBeforeClick = returnRealStation();
                    startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivitySpecificStation.class)
                            .putExtra("radioStation", radioStationList.get(3)).putExtra("position", 3));
                }
                break;
            case R.id.frame_radio4:
                if (radioStationList.size() > 0) {
                    positionLongClick = 4;
                    stationBeforeClick = returnRealStation();
                    startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivitySpecificStation.class)
                            .putExtra("radioStation", radioStationList.get(4)).putExtra("position", 4));
                }
                break;
            case R.id.frame_radio5:
                if (radioStationList.size() > 0) {
                    positionLongClick = 5;
                    stationBeforeClick = returnRealStation();
                    startActivity(new Intent(getContext(), SelectCountryAndRadioChannelActivitySpecificStation.class)
                            .putExtra("radioStation", radioStationList.get(5)).putExtra("position", 5));
                }
                break;
        }
        return true;
    }

    @Override
    public void onBeginPlaying(AudioPlayer audioPlayer, Audio audio) {
        playNameStation = true;
        Log.d(TAG, "onBeginningPlaying sattelitte");
        // stop the station name when another voice process runs or the satellite page is not shown
        if (PagerActivity.instance().isProcessGoing || PagerActivity.instance().pager.getCurrentItem() != FragmentPagerAdapter.SATELLITE_FRAG_ID) {
            try {
                speechSession.getAudioPlayer().stop();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the tap block and resumes the radio station that startPlaying paused. The null checks
     * let this run even when the other fragment or its service is gone.
     */
    @Override
    public void onFinishedPlaying(AudioPlayer audioPlayer, Audio audio) {
        playNameStation = false;
        buttonBlock = false;
        Log.d(TAG, "onFinishPlaying sattelitte");
        if (QuanofenFragment.instance() != null && QuanofenFragment.instance().musicSrv != null) {
            QuanofenFragment.instance().musicSrv.playRadioStation();
        }
    }
}
