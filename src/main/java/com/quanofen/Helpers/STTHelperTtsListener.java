/*
 * Speech-synthesis listener that plays returned audio at once through the session's audio player
 * and, on error, ends the speech flow; both outcomes clear the helper's current transaction.
 */
package com.quanofen.Helpers;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Models.User;

class STTHelperTtsListener extends Transaction.Listener {

    final STTHelper sttHelper;

    STTHelperTtsListener(STTHelper helper) {
        sttHelper = helper;
    }

    @Override
    public void onAudio(Transaction transaction, Audio audio) {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "synthesize()...run()....onAudio");
        sttHelper.speechSession.getAudioPlayer().playAudio(audio);
        // Cleared once playback has been handed to the player, so the helper holds no finished
        // transaction.
        sttHelper.ttsTransaction = null;
    }

    @Override
    public void onError(Transaction transaction, String s, TransactionException e) {
        sttHelper.ttsTransaction = null;
        sttHelper.onFinishSTT();
    }

    @Override
    public void onSuccess(Transaction transaction, String s) {
    }
}
