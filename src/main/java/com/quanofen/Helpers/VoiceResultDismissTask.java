/*
 * Timeout action for the voice result dialog: it stops the pending timeout, restores player mode
 * when greetings are on and the player was last playing, plays a spoken cancellation notice in the
 * app's language, and, when that sound ends, ends the speech flow and closes the dialog.
 */
package com.quanofen.Helpers;

import android.media.MediaPlayer;
import android.view.View;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;

class VoiceResultDismissTask implements Runnable {

    final VoiceResultHelper voiceResultHelper;

    VoiceResultDismissTask(VoiceResultHelper helper) {
        voiceResultHelper = helper;
    }

    @Override
    public void run() {
        // Sets PLAYER in both the app and STTHelper so the two BLE modes agree.
        if (PagerActivity.instance().isGreetings && QuanofenFragment.instance().getLast_player_status() == Constants.PLAYER_STATUS.PLAYING) {
            PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.PLAYER);
            STTHelper.getInstance().ble_mode = Constants.BLE_MODE.PLAYER;
        }
        voiceResultHelper.checkDismissHandler.removeCallbacks(voiceResultHelper.dismissRunnable);
        // The raw resource is found by name: the fixed prefix followed by the app's
        // languageCodeForMp3.
        MediaPlayer mediaPlayer = MediaPlayer.create(voiceResultHelper.getContext(), voiceResultHelper.context.getResources().getIdentifier("task_was_canceled_" + PagerActivity.instance().app.languageCodeForMp3, "raw", voiceResultHelper.context.getPackageName()));
        mediaPlayer.start();

        mediaPlayer.setOnPreparedListener(mp -> {
            PagerActivity.instance().imgSpeaker.startAnimation(PagerActivity.instance().animation);
            PagerActivity.instance().imgSpeaker.setVisibility(View.VISIBLE);
        });
        // Finishing and dismissing wait for the notice to end, so the dialog stays up while it
        // plays.
        mediaPlayer.setOnCompletionListener(mp -> {
            PagerActivity.instance().imgSpeaker.clearAnimation();
            PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
            STTHelper.getInstance().onFinishSTT();
            voiceResultHelper.dismiss();
        });
    }
}
