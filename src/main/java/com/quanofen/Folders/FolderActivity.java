/*
 * Lists a music folder and lets the user leave once it holds enough songs. onCreate starts
 * loadFolders, which builds a FolderAdapter off the main thread for the last folder stored in
 * shared preferences and then attaches it to the list. A directory chosen through the storage
 * dialog callback goes to the adapter. The done control uses the adapter's song count to decide
 * whether to finish or warn. On destroy the screen checks network state and asks the pager screen
 * to load local songs.
 */
package com.quanofen.Folders;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.R;

import java.io.File;

public class FolderActivity extends AppCompatActivity implements StorageSelectDialog.OnDirSelectListener {
    private RecyclerView recyclerView;
    private FolderAdapter mAdapter;
    private ProgressBar mProgressBar;

    private TextView tvDone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        recyclerView = findViewById(R.id.recyclerview);
        mProgressBar = findViewById(R.id.progressBar);
        tvDone = findViewById(R.id.tv_done);

        tvDone.setOnClickListener(view -> showDialog());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // doInBackground does not read the argument; execute runs once here, so only one divider
        // decoration is added.
        new loadFolders().execute("");
    }

    private void setItemDecoration() {
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);
    }

    private void showDialog() {
        // Closes at once before the folder is listed, for an empty folder or one with 10 or more
        // songs; 1 to 9 songs brings up a warning.
        if (mAdapter == null || mAdapter.mSongs.isEmpty() || mAdapter.mSongs.size() <= 0 || mAdapter.mSongs.size() >= 10) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This folder have less than 10 songs please if you want to listen playlist mode you need to select another folder")
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, (dialogInterface, i) -> {
                        finish();
                        dialogInterface.cancel();
                    })
                    .setPositiveButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.cancel();
                    });
            AlertDialog dialog = builder.create();
            // Button colours are set in the show listener because getButton returns no button
            // before the dialog is shown.
            dialog.setOnShowListener(d ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent)));
            dialog.show();
        }
    }

    @Override
    public void onDirSelected(File path) {
        // Relies on loadFolders having already set mAdapter; the new directory is handed to the
        // adapter.
        mAdapter.updateDataSetAsync(path);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Network counts as absent only when neither mobile nor Wi-Fi is connected or connecting;
        // a null service also counts as no network.
        ConnectivityManager connectivityService = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobile = connectivityService != null && connectivityService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && connectivityService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        boolean isWifi = connectivityService != null && connectivityService.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && connectivityService.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        if (!isMobile && !isWifi) {
            NetworkManager.getInstance().showNoInternetView(this);
        }

        // A folder with songs makes the local source active, and one of its songs is played.
        if (PagerActivity.instance() != null) {
            PagerActivity.instance().loadLocalSong();
            if (PagerActivity.instance().thirdPtyProvider == PagerActivity.ThirdPtyProvider.local) {
                if (QuanofenFragment.instance() != null) {
                    QuanofenFragment.instance().playCached();
                }
            }
        }

    }

    private class loadFolders extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread, so building the adapter for the stored folder does not
            // block the UI; the list has no adapter until onPostExecute runs.
            mAdapter = new FolderAdapter(FolderActivity.this, new File(new SharedPreferencesHelper(FolderActivity.this).getLastFolder()));
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, where view changes are allowed: attach the adapter, add the
            // divider, then hide the progress bar.
            recyclerView.setAdapter(mAdapter);
            setItemDecoration();
            mAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.GONE);
        }

    }
}
