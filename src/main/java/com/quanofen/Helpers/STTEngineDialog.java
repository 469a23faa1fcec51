package com.quanofen.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Adapters.STTEngineAdapter;
import com.quanofen.Models.STTLanguage;
import com.quanofen.R;

import java.util.ArrayList;

/**
 * Full-screen dialog for picking the speech-recognition language (twin of
 * InterfaceLanguageDialog). Choosing one saves it and applies it to MyApp at once.
 */
public class STTEngineDialog extends Dialog {
    ArrayList<STTLanguage> sttLanguages = new ArrayList<>();
    STTEngineAdapter sttEngineAdapter;
    Context context;
    ListView listView;
    private SettingsActivity.SpeechListener speechListener;

    public STTEngineDialog(Context context, SettingsActivity.SpeechListener speechListener) {
        // The style sets the look; the window is also stretched to MATCH_PARENT below.
        super(context, R.style.full_screen_dialog);
        this.context = context;
        this.speechListener = speechListener;
        setContentOfDialog();
    }

    private void setContentOfDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.stt_engine_fragment, null);

        // Transparent, so only the layout's own background shows instead of the dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initView(contentView);
        // Views are found in contentView before it is set, since the dialog holds no content yet.
        this.setContentView(contentView);
    }

    private void initView(View contentView) {
        listView = contentView.findViewById(R.id.sttListView);
        // The list is replaced before the adapter gets it; the click handler indexes this same
        // list by position.
        sttLanguages = STTLanguage.getDefaultList();

        sttEngineAdapter = new STTEngineAdapter(this, context, R.layout.item_child, sttLanguages);
        listView.setAdapter(sttEngineAdapter);

        // Only the supported languages reach here: the adapter makes the other rows clickable, so
        // they take the tap themselves.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String code = sttLanguages.get(position).getCode();
            new SharedPreferencesHelper(context).setString("defaultSTTLangCode", code);
            // MyApp derives these from the saved code only at startup.
            MyApp app = (MyApp) context.getApplicationContext();
            app.languageForSTT = code;
            // Both derived codes come from the picked code itself, so all three fields stay in
            // step.
            app.languageCode = app.getLanguageFromSTT(code);
            app.languageCodeForMp3 = app.languageForMp3(code);
            // Refreshes the rows before the listener is told and the dialog closes.
            sttEngineAdapter.notifyDataSetChanged();
            // Runs after MyApp holds the new codes, so the listener reads current values.
            speechListener.onItemClick(code);
            dismiss();
        });
    }
}
