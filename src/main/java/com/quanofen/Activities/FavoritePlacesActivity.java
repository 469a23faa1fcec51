/*
 * Lists the stored favourite places and, through EventBus while the activity exists, applies add,
 * edit and delete events to its in-memory list. Every change goes through save(), which rewrites
 * the stored list, gives User a copy, refreshes the adapter built over favoritesList and posts
 * UpdateFavoriteInSettings. Those steps therefore run in the same order for all three events.
 */
package com.quanofen.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quanofen.Adapters.FavoriteSettingsRecyclerAdapter;
import com.quanofen.Fragments.FavoriteDialogFragment;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.DeleteFavorite;
import com.quanofen.Helpers.eventBusClasses.UpdateFavorite;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteScreen;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Favourite places, kept like FavoriteDialogFragment keeps them under "navigationFavorite"; each
 * change is also handed to User (read by the settings count and the voice commands).
 */
public class FavoritePlacesActivity extends AppCompatActivity {

    private SharedPreferences sp;
    private ArrayList<FavoriteModel> favoritesList = new ArrayList<>();
    private FavoriteSettingsRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        findViewById(R.id.img_close).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_favourite_places);

        sp = getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        try {
            // Falls back to an empty serialized list when the key is missing; a failed read leaves
            // the initial empty list.
            favoritesList = (ArrayList<FavoriteModel>) ObjectSerializer.deserialize(sp.getString("navigationFavorite",
                    ObjectSerializer.serialize(new ArrayList<FavoriteModel>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_favorites);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FavoriteSettingsRecyclerAdapter(this, favoritesList);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.rl_add).setOnClickListener(v -> new FavoriteDialogFragment().show(getSupportFragmentManager(), "favorite"));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Added by FavoriteDialogFragment, which has already saved it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdded(UpdateFavoriteScreen event) {
        // The model is rebuilt from the event's name and address, and save() stores the whole list
        // again even though the entry was already saved.
        favoritesList.add(new FavoriteModel(event.name, event.address));
        save();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEdited(UpdateFavorite event) {
        // event.position must be a valid index into favoritesList; the model is stored as given.
        favoritesList.set(event.position, event.model);
        save();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleted(DeleteFavorite event) {
        // Removal by index shifts every later entry up one place.
        favoritesList.remove(event.position);
        save();
    }

    private void save() {
        try {
            // The whole list replaces the stored value; apply updates the in-memory preferences at
            // once and writes the file in the background.
            sp.edit().putString("navigationFavorite", ObjectSerializer.serialize(favoritesList)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // User gets a copy, so later changes to favoritesList do not reach the list it holds until
        // the next save.
        User.getInstance().setFavoriteModelList(new ArrayList<>(favoritesList));
        adapter.notifyDataSetChanged();
        EventBus.getDefault().post(new UpdateFavoriteInSettings());
    }
}
