/*
 * Shows a full-screen dialog that lists three navigation apps and saves the one tapped. Building
 * it inflates the list layout, fills the shared list and adapter, and wires the click handler.
 * That handler stores the choice under "defaultNavigation", refreshes the adapter, calls the
 * listener and dismisses the dialog.
 */
package com.quanofen.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Adapters.NavigationAdapter;
import com.quanofen.R;

import java.util.ArrayList;

public class NavigationDialog extends Dialog {

    private static NavigationDialog instance = null;
    private Context context;

    private SettingsActivity.NavigationListener listener;
    static NavigationAdapter adapter;
    /**
     * Static, so every dialog shares it; the constructor replaces it before initView adds the
     * three names, which keeps entries from piling up across dialogs.
     */
    static ArrayList<String> navigationApps = new ArrayList<>();
    ListView listView;


    public NavigationDialog(Context context, SettingsActivity.NavigationListener listener){
        super(context);
        this.context = context;
        this.listener = listener;
        navigationApps = new ArrayList<>();
        setContentOfDialog();
    }

    private void setContentOfDialog(){
        View view = getLayoutInflater().inflate(R.layout.stt_engine_fragment, null);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        //Dialog window max size
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //Hide dialog title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initView(view);
        // requestWindowFeature above must run before this call, which is why the content is set
        // last.
        setContentView(view);
    }

    public static NavigationDialog instance(){
        return instance;
    }

    private void initView(View view){
        listView = view.findViewById(R.id.sttListView);

        navigationApps.add("Waze");
        navigationApps.add("Google");
        navigationApps.add("Yandex");

        adapter = new NavigationAdapter(this, context, R.layout.item_child, navigationApps, listener);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferencesHelper preferencesHelper = new SharedPreferencesHelper(context);
                // The name is stored in lowercase, so tapping "Google" saves "google".
                preferencesHelper.setString("defaultNavigation", navigationApps.get(position).toLowerCase());
                adapter.notifyDataSetChanged();
                listener.onItemClick();
                dismiss();
            }
        });


    }
}
