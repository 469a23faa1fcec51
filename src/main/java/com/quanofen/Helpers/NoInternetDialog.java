package com.quanofen.Helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.quanofen.R;

/**
 * Shown by NetworkManager when there is no connection and too few local songs to play offline.
 */
public class NoInternetDialog extends Dialog {

    public NoInternetDialog(Activity activity) {
        super(activity);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_no_internet);
        // Continue only closes the dialog.
        findViewById(R.id.rl_continue).setOnClickListener(view -> dismiss());
    }
}
