/*
 * Lists the favourite contacts read from preferences and keeps that in-memory list in step with
 * the dialog through EventBus. The activity registers in onCreate and unregisters in onDestroy, so
 * it hears events only while it exists. Adds and edits arrive already saved, so they only change
 * the list and refresh the adapter, which was built over favoritesList. A delete both removes the
 * entry and rewrites the stored list itself, then posts UpdateFavoriteInSettings.
 */
package com.quanofen.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quanofen.Adapters.FavoriteContactRecyclerAdapter;
import com.quanofen.Fragments.FavoriteContactDialogFragment;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.DeleteFavorite;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteCOntactEvent;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Favourite contacts under "contactFavorite"; added and edited through
 * FavoriteContactDialogFragment, deleted from the row menu.
 */
public class FavoriteContactsActivity extends AppCompatActivity {

    private SharedPreferences sp;
    private ArrayList<FavoriteContactModel> favoritesList = new ArrayList<>();
    private FavoriteContactRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        findViewById(R.id.img_close).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_favourite_contacts);

        sp = getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        try {
            // A missing key falls back to an empty list serialized the same way; on a read error
            // the list stays empty.
            favoritesList = (ArrayList<FavoriteContactModel>) ObjectSerializer.deserialize(sp.getString("contactFavorite",
                    ObjectSerializer.serialize(new ArrayList<FavoriteContactModel>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_favorites);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FavoriteContactRecyclerAdapter(this, favoritesList);
        // Edit opens the dialog in edit mode with the arguments it reads.
        adapter.setOnItemClickListener((view, contactModel, position) -> {
            // The arguments carry the tapped row's name, contact and adapter position; onEdited
            // later replaces favoritesList at the event's position, which must still be a valid
            // index.
            Bundle args = new Bundle();
            args.putString("name", contactModel.getName());
            args.putSerializable("contact", contactModel.getContact());
            args.putInt("position", position);
            FavoriteContactDialogFragment dialog = new FavoriteContactDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "favoriteContact");
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.rl_add).setOnClickListener(v -> new FavoriteContactDialogFragment().show(getSupportFragmentManager(), "favoriteContact"));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted by the dialog in add mode, after it has saved the new contact.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdded(FavoriteContactModel model) {
        // Any FavoriteContactModel posted on the bus lands here, because the event type is the
        // model class itself; the handler runs on the main thread.
        favoritesList.add(model);
        adapter.notifyDataSetChanged();
    }

    /**
     * Posted by the dialog in edit mode, after it has saved the change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEdited(UpdateFavoriteCOntactEvent event) {
        // Replaces the entry with a new model, and throws if the position is out of range, for
        // example position 3 on a three-item list.
        favoritesList.set(event.position, new FavoriteContactModel(event.name, event.contact));
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleted(DeleteFavorite event) {
        // Removes by index (the int overload), and the rest shift up, so position 1 of [A, B, C]
        // leaves [A, C].
        favoritesList.remove(event.position);
        try {
            sp.edit().putString("contactFavorite", ObjectSerializer.serialize(favoritesList)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Posted only after the new list has been handed to the preferences.
        EventBus.getDefault().post(new UpdateFavoriteInSettings());
    }
}
