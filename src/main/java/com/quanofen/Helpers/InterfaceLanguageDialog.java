/*
 * Shows a full-screen dialog listing the interface languages. Picking one asks for confirmation,
 * then saves the language code under "InterfaceLang", tells the SpeechListener, relaunches the
 * app's launch activity and ends the process.
 */
package com.quanofen.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Adapters.InterfaceLanguageAdapter;
import com.quanofen.Models.InterfaceLanguage;
import com.quanofen.R;

import java.util.ArrayList;

public class InterfaceLanguageDialog extends Dialog {
    private static InterfaceLanguageDialog instance;
    /**
     * Static, so the list and the adapter are shared by every dialog and replaced each time one is
     * built.
     */
    static ArrayList<InterfaceLanguage> interfaceLanguages = new ArrayList<>();
    static InterfaceLanguageAdapter interfaceLanguageAdapter;
    Context context;
    ListView listView;
    private SettingsActivity.SpeechListener speechListener;

    public InterfaceLanguageDialog(Context context, SettingsActivity.SpeechListener speechListener) {
        super(context, R.style.full_screen_dialog);
        this.context = context;
        this.speechListener = speechListener;
        setContentOfDialog();
    }

    private void setContentOfDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.interface_language_fragment, null);

        // A transparent window stretched to match its parent lets the inflated layout fill the
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initView(contentView);
        this.setContentView(contentView);
    }

    public static InterfaceLanguageDialog instance() {
        return instance;
    }

    private void initView(View contentView) {
        listView = contentView.findViewById(R.id.sttListView);
        interfaceLanguages = InterfaceLanguage.getDefaultList();

        interfaceLanguageAdapter = new InterfaceLanguageAdapter(this, context, R.layout.item_child, interfaceLanguages);
        listView.setAdapter(interfaceLanguageAdapter);

        RelativeLayout rl_continue = contentView.findViewById(R.id.rl_continue);
        // Continue only closes the dialog; nothing is saved.
        rl_continue.setOnClickListener(view -> {
            dismiss();
        });

        // The position captured here selects the code used in the confirmation's OK handler.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getContext());

            // The positive button carries the cancel label and the negative one the OK label, so
            // it is the negative button that applies the change.
            alertDialogBuilder.setMessage(R.string.restart_app_language_settings).setCancelable(false)
                    .setPositiveButton(R.string.cancel, (dialog, id1) -> dialog.cancel())
                    .setNegativeButton(R.string.ok, (dialog, id1) -> {

                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
                        // Saved before the restart so that the new launch can read the choice.
                        sharedPreferencesHelper.setString("InterfaceLang", interfaceLanguages.get(position).getCode());
                        interfaceLanguageAdapter.notifyDataSetChanged();
                        speechListener.onItemClick(interfaceLanguages.get(position).getCode());
                        // The launch intent needs FLAG_ACTIVITY_NEW_TASK when started from a
                        // non-activity context; System.exit(0) then ends the current process right
                        // after the new launch is requested.
                        Intent i = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        System.exit(0);
                    });

            AlertDialog alert = alertDialogBuilder.create();
            // Button colors are set on show because getButton only returns the buttons once the
            // alert exists on screen.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                }
            });
            alert.show();
            // The list dialog closes right after the alert appears; the alert keeps working on its
            // own.
            this.dismiss();
        });

    }
}
