/*
 * Speech-synthesis listener for the test prompt that stores the returned audio in the helper
 * rather than always playing it; it plays here only when the helper's playByItSelf flag was set,
 * and an error ends the speech flow.
 */
package com.quanofen.Helpers;

import com.crashlytics.android.Crashlytics;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Models.User;

class STTHelperTtsTestListener extends Transaction.Listener {

    final STTHelper sttHelper;

    STTHelperTtsTestListener(STTHelper helper) {
        sttHelper = helper;
    }

    @Override
    public void onAudio(Transaction transaction, Audio audio) {
        Crashlytics.log(1, "Process of quanofen STThelper " + User.getInstance().getEmail(), "synthesizeTest()...run()....onAudio");
        sttHelper.audioWasSet = true;
        sttHelper.currentAudio = audio;
        // The flag is reset before playing, so one request plays its audio once; otherwise the
        // stored currentAudio waits for the helper to play it.
        if (sttHelper.playByItSelf) {
            sttHelper.playByItSelf = false;
            sttHelper.speechSession.getAudioPlayer().playAudio(sttHelper.currentAudio);
        }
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
