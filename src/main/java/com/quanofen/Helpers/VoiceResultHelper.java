/*
 * Dialog that lists voice-search results (contacts, addresses or places, per the list type given
 * to the adapter) and reports the tapped row's position to a callback before closing. It shows
 * itself as soon as it is built and keeps a handler whose delayed task closes it with a spoken
 * cancel notice; the cancel and back paths stop that timer and end the speech flow in STTHelper.
 * In bypass mode it also shows buttons that send presses and slides to PagerActivity.
 */
package com.quanofen.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.VoiceResultAdapter;
import com.quanofen.Helpers.BluetoothHelper.SliderListener;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.R;

import java.util.ArrayList;

public class VoiceResultHelper extends Dialog implements View.OnClickListener {

    Context context;
    private ArrayList<Contact> results;
    private ArrayList<Address> resultsAddress;
    private ArrayList<PlaceSerializer.Place> resultsPlacesApi;

    private OnItemSelectListener listener;
    private LinearLayout linerGroupByPass;
    private RelativeLayout rlRS, rlRD, rlRL, rlLS, rlLD, rlLL, rlSR, rlSL;

    @Override
    public void onClick(View v) {
        // Only the eight bypass buttons are registered with this listener.
        switch (v.getId()) {
            case R.id.rl_rs:
                PagerActivity.instance().onClickButtonRight(SliderListener.ButtonClickType.SIGNLE);
                break;
            case R.id.rl_rd:
                PagerActivity.instance().onClickButtonRight(SliderListener.ButtonClickType.DOUBLE);
                break;
            case R.id.rl_rl:
                PagerActivity.instance().onClickButtonRight(SliderListener.ButtonClickType.LONG);
                break;
            case R.id.rl_ls:
                PagerActivity.instance().onClickButtonLeft(SliderListener.ButtonClickType.SIGNLE);
                break;
            case R.id.rl_ld:
                PagerActivity.instance().onClickButtonLeft(SliderListener.ButtonClickType.DOUBLE);
                break;
            case R.id.rl_ll:
                PagerActivity.instance().onClickButtonLeft(SliderListener.ButtonClickType.LONG);
                break;
            case R.id.rl_sr:
                PagerActivity.instance().onSliderChange(SliderListener.SwipeValue.SLIDE_RIGHT);
                break;
            case R.id.rl_sl:
                PagerActivity.instance().onSliderChange(SliderListener.SwipeValue.SLIDE_LEFT);
                break;
        }
    }

    /**
     * Passed unchanged to the adapter; the places callback uses 2.
     */
    private int listType = 0;

    /**
     * new Handler() needs a Looper on the constructing thread, and the dialog shows itself at
     * once, so build it on the UI thread; the result lists are kept by reference.
     */
    VoiceResultHelper(Context context, ArrayList<Contact> results, ArrayList<Address> resultsAddress, ArrayList<PlaceSerializer.Place> resultsPlacesApi, int listType, OnItemSelectListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.results = results;
        this.resultsAddress = resultsAddress;
        this.resultsPlacesApi = resultsPlacesApi;
        this.listener = listener;
        this.listType = listType;
        setContentOfDialog();
        show();
    }

    private void setContentOfDialog() {
        View rootView = getLayoutInflater().inflate(R.layout.voice_result_popup, null);
        ListView lvResult = rootView.findViewById(R.id.resListView);
        RelativeLayout ivCancel = rootView.findViewById(R.id.img_close);
        linerGroupByPass = rootView.findViewById(R.id.liner_group_buttons_bypass);
        // The bypass buttons keep the layout's default visibility unless the device runs API 23 or
        // later and BleConnectionActivity.bypass is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BleConnectionActivity.bypass) {
            linerGroupByPass.setVisibility(View.VISIBLE);
        }

        rlRS = rootView.findViewById(R.id.rl_rs);
        rlRD = rootView.findViewById(R.id.rl_rd);
        rlRL = rootView.findViewById(R.id.rl_rl);

        rlLS = rootView.findViewById(R.id.rl_ls);
        rlLD = rootView.findViewById(R.id.rl_ld);
        rlLL = rootView.findViewById(R.id.rl_ll);

        rlSL = rootView.findViewById(R.id.rl_sl);
        rlSR = rootView.findViewById(R.id.rl_sr);

        rlRS.setOnClickListener(this);
        rlRD.setOnClickListener(this);
        rlRL.setOnClickListener(this);

        rlLS.setOnClickListener(this);
        rlLD.setOnClickListener(this);
        rlLL.setOnClickListener(this);

        rlSL.setOnClickListener(this);
        rlSR.setOnClickListener(this);

        // Cancel stops the timeout first so the cancellation notice cannot play after the dialog
        // closes, then tidies STTHelper before dismissing.
        ivCancel.setOnClickListener(v -> {
            checkDismissHandler.removeCallbacks(dismissRunnable);
            STTHelper.getInstance().dismissRunnableOutside();
            STTHelper.getInstance().releaseMusicPlayer();
            STTHelper.getInstance().onFinishSTT();
            dismiss();
        });
        lvResult.setDivider(null);
        lvResult.setDividerHeight(0);
        lvResult.setAdapter(new VoiceResultAdapter(context, R.layout.item_voice, results, resultsAddress, resultsPlacesApi, listType));
        lvResult.setOnItemClickListener((parent, view, position, id) -> select(position));
        setContentView(rootView);
    }

    /** Takes the result at this position, as a tap on its row does (the wheel's left press too). */
    public void select(int position) {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
        }
        // The listener runs before dismiss, while the dialog is still showing.
        listener.OnItemSelect(position);
        dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (checkDismissHandler != null) {
            // A null token removes every pending callback and message on this handler, not only
            // the timeout.
            checkDismissHandler.removeCallbacksAndMessages(null);
        }
        STTHelper.getInstance().releaseMusicPlayer();
        STTHelper.getInstance().onFinishSTT();
        dismiss();
    }

    /**
     * Bound to the constructing thread's Looper; field initializers run before the constructor
     * body, so the handler and task exist when setContentOfDialog registers the cancel listener.
     */
    Handler checkDismissHandler = new Handler();
    Runnable dismissRunnable = new VoiceResultDismissTask(this);

    /**
     * Starts or restarts the 10-second timeout; removing before posting keeps a single pending
     * copy, so calls at 0 s and 4 s close the dialog at 14 s.
     */
    public void setDismissRunnable() {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
            checkDismissHandler.postDelayed(dismissRunnable, 10000);
        }
    }

    /**
     * Cancels the pending timeout without closing the dialog.
     */
    public void dismissRunnable() {
        if (checkDismissHandler != null) {
            checkDismissHandler.removeCallbacks(dismissRunnable);
        }
    }

    /**
     * Receives the position of the chosen row, counted from zero in adapter order.
     */
    public interface OnItemSelectListener {
        void OnItemSelect(int postion);
    }

}
