/*
 * Full-screen dialog that lists speed-limit values for the user to pick. The list depends on the
 * country reported by the phone network, read through the current PagerActivity's telephony
 * service, so that activity must exist when the dialog is built. Tapping a row passes its text to
 * the settings speech listener and closes the dialog; the continue button closes it with no
 * choice.
 */
package com.quanofen.Helpers;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Adapters.SpeedLimitAdapter;
import com.quanofen.R;

import java.util.ArrayList;

public class SpeedLimitDialog extends Dialog {
    private Context context;
    private SettingsActivity.SpeechListener speechListener;
    private ArrayList<String> sttLanguages;
    private SpeedLimitAdapter speedLimitAdapter;
    ListView listView;
    SharedPreferences sp;
    private static SpeedLimitDialog instance;
    /**
     * The constructor builds the whole view, so the dialog is ready for show() as soon as it
     * returns.
     */
    public SpeedLimitDialog(Context context, SettingsActivity.SpeechListener speechListener) {
        super(context);
        this.context = context;
        this.speechListener = speechListener;
        setContentOfDialog();
    }
    private void setContentOfDialog() {
        View rootView = getLayoutInflater().inflate(R.layout.speed_limit_dialog_layout, null);
        sp = context.getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        getWindow().setWindowAnimations(R.style.MyDialog);
        // requestWindowFeature must run before setContentView, which is why the window is
        // configured before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView(rootView);
        setContentView(rootView);
    }
    public static SpeedLimitDialog instance() {
        return instance;
    }
    private void initView(View rootView) {
        PagerActivity pagerActivity = PagerActivity.instance();
        FacebookSdk.getApplicationContext();
        // The check uses the network's country code, not the SIM's, lower-cased before comparing.
        TelephonyManager tm = (TelephonyManager) pagerActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Values are kept as strings and shown as given; the first list has eight entries from 20
        // to 90, the second twelve from 40 to 150, both in steps of 10.
        sttLanguages = new ArrayList<>();
            // Countries that use mph get a lower range of speed values
            if (tm.getNetworkCountryIso().toLowerCase().equals("lr") || tm.getNetworkCountryIso().toLowerCase().equals("mm") || tm.getNetworkCountryIso().toLowerCase().equals("us")) {
                sttLanguages.add("20");
                sttLanguages.add("30");
                sttLanguages.add("40");
                sttLanguages.add("50");
                sttLanguages.add("60");
                sttLanguages.add("70");
                sttLanguages.add("80");
                sttLanguages.add("90");
            } else {
                sttLanguages.add("40");
                sttLanguages.add("50");
                sttLanguages.add("60");
                sttLanguages.add("70");
                sttLanguages.add("80");
                sttLanguages.add("90");
                sttLanguages.add("100");
                sttLanguages.add("110");
                sttLanguages.add("120");
                sttLanguages.add("130");
                sttLanguages.add("140");
                sttLanguages.add("150");
            }
        listView = rootView.findViewById(R.id.sttListView);
        RelativeLayout rl_continue = rootView.findViewById(R.id.rl_continue);
        rl_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue only closes the dialog; the speech listener is not called.
                dismiss();
            }
        });
        speedLimitAdapter = new SpeedLimitAdapter(this, context, R.layout.item_in_speed_limit, sttLanguages);
        listView.setAdapter(speedLimitAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes sttLanguages directly, so the adapter must show the list in
                // the same order; for example, in the second list position 2 sends "60".
                speechListener.onItemClick(sttLanguages.get(i));
                SpeedLimitDialog.this.dismiss();
            }
        });
    }
}
