/*
 * Wires the buttons of this screen to QuanofenFragment, the shared player and voice logic, which
 * must already exist because its static instance is used directly. Each voice button first checks
 * and sets PagerActivity's isProcessGoing flag, so only one voice flow starts at a time. The media
 * controller and volume bar are bound once, in onCreateView.
 */
package com.quanofen.Fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Componenets.MediaControllerView;
import com.quanofen.Componenets.VolumeSeekbar;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.MusicService;
import com.quanofen.R;

/**
 * Screen with the dial, message and navigation buttons, each starting a voice flow in
 * QuanofenFragment.
 */
public class PlaylistsFragment extends Fragment {
    /**
     * Static handle to the most recently constructed fragment, set in the constructor and read
     * through instance().
     */
    static PlaylistsFragment instance;
    View dialBtn;
    public MediaControllerView mediaController;
    public ImageView sendMessageBtn;
    View navBtn;
    public Constants.BLE_MODE ble_mode, last_ble_mode;
    public Constants.APP_MODE app_mode;
    VolumeSeekbar volumeSeekbar;
    private View fragView;
    boolean lock = false;
    boolean isPrevious = false;
    public boolean sendMessageBtnState = false;
    public MusicService musicSrv;
    Constants.PLAYER_MODE playerMode;
    Constants.PLAYER_STATUS player_status, last_player_status;

    /**
     * Assigning the static handle here means every new instance, including one the system
     * recreates, replaces the previous one.
     */
    public PlaylistsFragment() {
        instance = this;
    }

    public static PlaylistsFragment instance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_playlists, container, false);

        volumeSeekbar = ((VolumeSeekbar) fragView.findViewById(R.id.satFrag_volumeSeekbar));
        navBtn = fragView.findViewById(R.id.quanofenFragment_navBtn);
        dialBtn = fragView.findViewById(R.id.quanofenFragment_dialBtn);
        sendMessageBtn = (ImageView) fragView.findViewById(R.id.quanofenFragment_send_message);
        mediaController = (MediaControllerView) fragView.findViewById(R.id.quanofenFragment_mediaController);
        // Its player buttons work the player of QuanofenFragment, as its voice buttons do.
        mediaController.setMediaControllerListener(QuanofenFragment.instance());
        // Like the player page's bar, the volume bar sets the system music stream.
        QuanofenFragment.setMusicVolumeBar(volumeSeekbar, (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));

        // The flag is set before the voice flow starts, so further taps on any of the three
        // buttons are ignored until that flag is cleared outside this fragment.
        dialBtn.setOnClickListener((View v) -> {
            if (!PagerActivity.instance().isProcessGoing) {
                PagerActivity.instance().isProcessGoing = true;
                QuanofenFragment.instance().recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_DIAL);
            }
        });

        sendMessageBtn.setOnClickListener((View v) -> {
            if (!PagerActivity.instance().isProcessGoing) {
                PagerActivity.instance().isProcessGoing = true;
                // Records that the message flow was started from this button before
                // QuanofenFragment asks which kind of message to send.
                sendMessageBtnState = true;
                QuanofenFragment.instance().askAboutKindOfMessage();
            }
        });

        navBtn.setOnClickListener((View v) -> {
            if (!PagerActivity.instance().isProcessGoing) {
                PagerActivity.instance().isProcessGoing = true;
                // Same gate as dialling, but the question asked is for a navigation destination.
                QuanofenFragment.instance().recognizeVoice(Constants.BLE_MODE.QUESTION_FOR_NAVIGATION);
            }
        });


        return fragView;
    }

}
