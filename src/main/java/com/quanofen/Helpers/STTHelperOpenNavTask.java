/*
 * Timer task that, when fired, opens the navigation app on the UI thread of the current
 * PagerActivity, or does nothing when no such instance exists.
 */
package com.quanofen.Helpers;

import com.quanofen.Activities.PagerActivity;

import java.util.TimerTask;

class STTHelperOpenNavTask extends TimerTask {

    final STTHelper sttHelper;

    STTHelperOpenNavTask(STTHelper helper) {
        sttHelper = helper;
    }

    @Override
    public void run() {
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().runOnUiThread(() -> {
                sttHelper.openNavApp();
            });
        }
    }
}
