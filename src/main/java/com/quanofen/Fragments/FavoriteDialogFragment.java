/*
 * Shows a dialog that adds a favourite place or, when the fragment has arguments, edits an
 * existing one. onCreateDialog fills the fields, loads the stored list from SharedPreferences and
 * wires the two buttons. onClick checks the input, writes the changed list back through
 * addFavourite or updateFavorite, and posts an EventBus event describing the change. onDestroy
 * then posts a general settings update. The list field is shared by these steps, and a null list
 * blocks every save.
 */
package com.quanofen.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteScreen;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteScreenWithChanges;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class FavoriteDialogFragment extends DialogFragment implements View.OnClickListener {
    private Bundle args;
    private RelativeLayout btnCancel, btnOk;
    private SharedPreferences sp;
    private EditText edtName, edtFullAddress;
    /**
     * Holds the places read in onCreateDialog; each save changes this list and then writes the
     * whole list back under "navigationFavorite".
     */
    private ArrayList<FavoriteModel> favoritesList;

    private TextView tvTitle;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction


        View view = LayoutInflater.from(getActivity()).inflate(R.layout.favorite_address_layout, null);
        edtName = (EditText) view.findViewById(R.id.edt_name);
        edtFullAddress = (EditText) view.findViewById(R.id.edt_fullAddress);
        btnCancel = (RelativeLayout) view.findViewById(R.id.rl_cancel);
        btnOk = (RelativeLayout) view.findViewById(R.id.rl_save);

        // Both edit-text backgrounds get the same highlight colour, drawn over the existing
        // drawable with SRC_ATOP.
        edtName.getBackground().setColorFilter(getResources().getColor(R.color.text_color_in_settings_highlight), PorterDuff.Mode.SRC_ATOP);
        edtFullAddress.getBackground().setColorFilter(getResources().getColor(R.color.text_color_in_settings_highlight), PorterDuff.Mode.SRC_ATOP);

        tvTitle = (TextView) view.findViewById(R.id.tv_title);

        // Arguments mark edit mode: "name" and "address" fill the fields, and "position" is read
        // later by onClick. Without arguments the dialog adds a new place.
        if (getArguments() != null) {
            tvTitle.setText("Edit your favourite places");
            edtName.setText(getArguments().getString("name"));
            edtFullAddress.setText(getArguments().getString("address"));
        } else {
            tvTitle.setText(R.string.add_favorite_destination);
        }

        // Uses the same preferences file, "sp-key", that LoginFragment opens for its own flags.
        sp = getContext().getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        if (favoritesList == null) {
            favoritesList = new ArrayList<>();
        }

        try {
            // The default is a serialized empty list, so a missing key yields an empty list rather
            // than null. If deserializing fails, the list is null and nothing is saved, so the
            // stored places are not overwritten.
            favoritesList = (ArrayList<FavoriteModel>) ObjectSerializer.deserialize(sp.getString("navigationFavorite"
                    , ObjectSerializer.serialize(new ArrayList<FavoriteModel>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            favoritesList = null;
        }


        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        // Create the AlertDialog object and return it
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Appends the model and serializes the whole list into the preferences. The list is created
     * here if it is null, although onClick only calls this when the list was read. If serialize
     * throws, the key is not put, so the stored value stays as it was while the in-memory list
     * already holds the new place.
     */
    void addFavourite(FavoriteModel model) {
        if (favoritesList == null) {
            favoritesList = new ArrayList<>();
        }

        favoritesList.add(model);


        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString("navigationFavorite", ObjectSerializer.serialize(favoritesList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Replaces the entry at pos and stores the whole list. pos must be a valid index:
     * ArrayList.set throws IndexOutOfBoundsException otherwise, for example pos 3 in a two-item
     * list. A missing "position" argument reads as 0.
     */
    void updateFavorite(FavoriteModel model, int pos) {
        favoritesList.set(pos, model);


        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString("navigationFavorite", ObjectSerializer.serialize(favoritesList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted on every destroy, whether the user saved or cancelled, so listeners in settings
        // refresh either way.
        EventBus.getDefault().post(new UpdateFavoriteInSettings());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_cancel:
                dismiss();

                break;

            case R.id.rl_save:
                // Refuses to save after a failed read, so an empty list can't replace places that
                // could not be deserialized.
                if (favoritesList == null) {
                    Toast.makeText(getContext(), "Your favourite places could not be read", Toast.LENGTH_SHORT).show();
                } else if (getArguments() != null) {

                    // Both fields need at least two characters: "a" is rejected with a toast, "ab"
                    // is accepted.
                    if (edtName.getText().length() > 1 && edtFullAddress.getText().length() > 1) {

                        updateFavorite(new FavoriteModel(edtName.getText().toString(), edtFullAddress.getText().toString()), getArguments().getInt("position"));

                        // The event carries a fresh model with the same text and position as the
                        // stored one, so the favourites screen can replace that row without
                        // reloading.
                        EventBus.getDefault().post(new UpdateFavoriteScreenWithChanges(new FavoriteModel(edtName.getText().toString(), edtFullAddress.getText().toString()), getArguments().getInt("position")));

                        dismiss();

                    } else {
                        Toast.makeText(getContext(), "Input something", Toast.LENGTH_SHORT).show();
                    }

                } else {

                    if (edtName.getText().length() > 1 && edtFullAddress.getText().length() > 1) {

                        addFavourite(new FavoriteModel(edtName.getText().toString(), edtFullAddress.getText().toString()));

                        // The add event carries only the two strings, because the new place always
                        // goes at the end of the stored list.
                        EventBus.getDefault().post(new UpdateFavoriteScreen(edtName.getText().toString(), edtFullAddress.getText().toString()));

                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Input something", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


}
