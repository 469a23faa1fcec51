/*
 * Shows genres as grid cards with an image and a name, and lets the user toggle each one while
 * selection state lives in the shared Genre instance's list. A tap flips the card background and
 * updates the matching shared entry. It then sends the genre and its sub-genres to the server,
 * with a PUT to add or a DELETE to remove, and a successful reply rebuilds the user from its
 * "User" field. Every tap posts an EventHiglitedDoneBtn on the default EventBus so listeners can
 * react to the new selection.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.eventBusClasses.EventHiglitedDoneBtn;
import com.quanofen.Models.Genre;
import com.quanofen.Models.ModelHelper;
import com.quanofen.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreGridAdapter extends BaseAdapter {
    List<Genre> items;
    Context mContext;
    /**
     * Counted once in the constructor from items already flagged as selected; the three-genre
     * limit in the click handler reads the count from the Genre singleton instead.
     */
    private int selectedCount=0;

    /**
     * The items list must be non-null here, because the counting loop calls size() on it directly.
     */
    public GenreGridAdapter(Context context, List<Genre> items) {
        this.items = items;
        mContext = context;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSelected()) {
                selectedCount++;
            }
        }
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Genre genre = items.get(position);
        // Recycled views skip inflation and are fully rebound below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.genre_grid_card, null);
        }

        TextView tvGenreName = (TextView) convertView.findViewById(R.id.infoCard_lowerText);
        final FrameLayout flContainer = (FrameLayout) convertView.findViewById(R.id.infoCard_container);
        ImageView imgGenre = (ImageView) convertView.findViewById(R.id.img_genre);
        Picasso.with(mContext).load(genre.getImage()).resize(90,90).into(imgGenre);
        tvGenreName.setText(genre.getName());

        // The background is set on every bind so that a recycled card doesn't keep the previous
        // genre's highlight.
        if (genre.isSelected()) {
            flContainer.setBackground(mContext.getResources().getDrawable(R.drawable.gradient_genres_card));
        } else {
            flContainer.setBackground(mContext.getResources().getDrawable(R.drawable.gradient_genres_card_default));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's item is matched to the shared list with indexOf, so the change
                // lands on the entry in the singleton list that equals this genre.
                int index = Genre.getInstance().getAllGenreList().indexOf(genre);
                if (genre.isSelected()) {
                    flContainer.setBackground(mContext.getResources().getDrawable(R.drawable.gradient_genres_card_default));

                    Genre.getInstance().getAllGenreList().get(index).setSelected(false);
                    deleteGenres(Genre.getInstance().getAllGenreList().get(index));
                } else {
                    // At most three genres may be selected. With three or more already chosen, a
                    // further selection shows the limit alert and changes nothing; deselecting has
                    // no limit.
                    if (Genre.getInstance().getSelectedCount() >= 3) {
                        BMHelper.showAlert(mContext, mContext.getResources().getString(R.string.alert_number_genre_limit));
                    } else {
                        flContainer.setBackground(mContext.getResources().getDrawable(R.drawable.gradient_genres_card));
                        Genre.getInstance().getAllGenreList().get(index).setSelected(true);
                        putGenres(Genre.getInstance().getAllGenreList().get(index));
                    }
                }
                // Posted after every tap, including a tap refused by the limit.
                EventBus.getDefault().post(new EventHiglitedDoneBtn());
            }
        });

        return convertView;
    }

    /**
     * Sends PUT users/genres with a body shaped {"Genres":[...]}. On failure the server message is
     * only logged, and the local selected flag stays as already set.
     */
    private void putGenres(Genre genre) {
        JSONArray jsonArray = createGenresArray(genre);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Genres", jsonArray);

            NetworkManager.getInstance().put("users/genres", jsonObject, mContext, new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(String result) {
                    Log.i("Quanofen", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The reply's "User" value is read as a string and parsed again as an
                        // object; a missing or malformed field ends in the JSONException catch and
                        // the user is not rebuilt.
                        ModelHelper.initUser(new JSONObject(jsonObject.optString("User")), mContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String result) {
                    Log.i("Quanofen", result);
                }

                @Override
                public void OnStart() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as putGenres but with DELETE, so the server gets the same ID set that
     * selecting this genre would have sent.
     */
    private void deleteGenres(Genre genre) {
        JSONArray jsonArray = createGenresArray(genre);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Genres", jsonArray);

            NetworkManager.getInstance().delete("users/genres", jsonObject, mContext, new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(String result) {
                    Log.i("Quanofen", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        ModelHelper.initUser(new JSONObject(jsonObject.optString("User")), mContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String result) {
                    Log.i("Quanofen", result);
                }

                @Override
                public void OnStart() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the genre's own ID first, then each sub-genre ID in list order. For a genre with ID 5
     * and sub-genres 7 and 9 the result is [5,7,9]; a null sub-genre list yields just [5].
     */
    private JSONArray createGenresArray(Genre genre) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(genre.getId());
        if (genre.getSubGenresList() != null) {
            for (Genre gen : genre.getSubGenresList()) {
                jsonArray.put(gen.getId());
            }
        }
        return jsonArray;
    }
}
