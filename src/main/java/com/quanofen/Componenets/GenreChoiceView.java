/*
 * A full-screen picker that shows the user's genres, moods or countries in a grid. It fades in and
 * out and shows the done button only while at least one item is selected. Selection state lives in
 * the shared `Genre` singleton rather than in this view; the adapters read it and
 * `changeButtonState` counts it. The view listens on EventBus only while attached, so selection
 * events from elsewhere refresh the done button. Pressing done posts `CallRadioEvent` and restarts
 * playback through the static `PagerActivity` instance. That path then either hides the picker in
 * tutorial mode or stops the onboarding player otherwise.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.GenreGridAdapter;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.eventBusClasses.CallRadioEvent;
import com.quanofen.Helpers.eventBusClasses.EventHiglitedDoneBtn;
import com.quanofen.Models.Genre;
import com.quanofen.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreChoiceView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    RelativeLayout doneBtn;
    GridView gridView;
    GenreGridAdapter genreGridAdapter;
    List<Genre> genreList;
    /**
     * Optional callback, fired only after the fade-out in `hide()` has finished and the view is
     * `GONE`.
     */
    CloseDialogListener closeDialogListener;
    /**
     * True while either the fade-in or the fade-out runs; `hide()` is ignored while it is set, so
     * a second fade cannot start on top of the first.
     */
    boolean mAnimProgFlag;
    TextView genreBtn;
    TextView moodBtn;
    TextView countryBtn;
    LinearLayout linerButtons;

    public GenreChoiceView(@NonNull Context context) {
        super(context);
        initView();
    }

    public GenreChoiceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GenreChoiceView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Registration is tied to the window so the EventBus never holds a detached view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detaches, pairing exactly with the register in
        // `onAttachedToWindow`.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Posted when a selection changes outside this view; it only refreshes the done button.
     */
    @Subscribe
    public void onEvent(EventHiglitedDoneBtn event) {
        changeButtonState();
    }

    private void initView() {
        // Inflates straight into this `FrameLayout`, so the lookups below search the inflated
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.genre_choice_view, this);
        mAnimProgFlag = false;
        doneBtn = findViewById(R.id.genreChoiceView_doneBtn);
        gridView = findViewById(R.id.genreChoiceView_genreGrid);

        genreBtn = findViewById(R.id.tv_genree);
        moodBtn = findViewById(R.id.tv_mood);
        countryBtn = findViewById(R.id.tv_country);
        linerButtons = findViewById(R.id.linearLayout14);

        // The tab row is shown only in tutorial mode; with no `PagerActivity` instance it keeps
        // whatever visibility the layout gives it.
        if(PagerActivity.instance() != null) {
            if (PagerActivity.instance().isTutorial) {
                linerButtons.setVisibility(View.VISIBLE);
            } else {
                linerButtons.setVisibility(View.GONE);
            }
        }

        // The grid starts on the genre tab with the list that `Genre` holds at construction time.
        List<Genre> genreList = Genre.getInstance().getGenreList();
        genreGridAdapter = new GenreGridAdapter(getContext(), genreList);
        gridView.setAdapter(genreGridAdapter);

        genreBtn.setOnClickListener(this);
        moodBtn.setOnClickListener(this);
        // Sets the done button's starting visibility from the selections already stored in
        // `Genre`.
        changeButtonState();
        countryBtn.setOnClickListener(this);

        // Posts CallRadioEvent first, then goes back to streaming, resets the song count to 1, refills
        // songs by genre and empties the temporary playlist.
        doneBtn.setOnClickListener(v -> {
            EventBus.getDefault().post(new CallRadioEvent());
            // Without the main screen (Settings left open after it was closed) the choice only closes.
            if (PagerActivity.instance() == null) {
                hide();
                return;
            }
            // Switches the source back to the app's own stream before refilling songs.
            PagerActivity.instance().thirdPtyProvider = PagerActivity.ThirdPtyProvider.quanofen;

            // Restarts the song counter at 1 before `fillSongsByGenre` builds the new queue.
            PagerActivity.instance().countSongs=1;
            PagerActivity.instance().fillSongsByGenre();
            if(PagerActivity.instance().playlistSongsTemp != null) {
                PagerActivity.instance().playlistSongsTemp.clear();
            }
            // Outside the tutorial the picker stays visible, and only the onboarding player is
            // stopped if it exists.
            if(PagerActivity.instance().isTutorial){
                hide();
            } else{
                if(OnboardingFragment.instance().mediaPlayer != null){
                    OnboardingFragment.instance().mediaPlayer.stop();
                }

            }

        });
    }

    /**
     * Each grid tap may change the selection count, so the done button is re-evaluated.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        changeButtonState();
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        // The genre list may have arrived after this view was made.
        genreGridAdapter = new GenreGridAdapter(getContext(), Genre.getInstance().getGenreList());
        gridView.setAdapter(genreGridAdapter);
        // A clickable root consumes touches, so taps do not fall through to views behind the
        // picker.
        setClickable(true);
        setVisibility(View.VISIBLE);
        // The flag set by this fade-in makes any `hide()` call during it a no-op.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimProgFlag = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimProgFlag = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    /**
     * Does nothing until `Genre` has its full list loaded. After that, zero selections hide the
     * button and any other count shows it. For example, deselecting the last genre turns the count
     * from 1 to 0 and hides the button.
     */
    private void changeButtonState() {
        if (Genre.getInstance().getAllGenreList() != null) {
            if (Genre.getSelectedCount() == 0) {
                // `INVISIBLE` rather than `GONE` keeps the button's space, so the layout does not
                // shift when it appears.
                doneBtn.setVisibility(INVISIBLE);
            } else {
                doneBtn.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Runs only when the view is visible and no fade is in progress; otherwise the call is
     * dropped, not queued.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE && !mAnimProgFlag) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimProgFlag = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimProgFlag = false;
                    // Visibility changes only at the end of the animation, so the fade plays on a
                    // visible view.
                    setVisibility(View.GONE);
                    animation.setAnimationListener(null);
                    // The listener is notified after the view is gone, so it can act on a closed
                    // picker.
                    if (closeDialogListener != null) {
                        closeDialogListener.dialogClosed();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }
    }

    public void setCloseDialogListener(CloseDialogListener closeDialogListener) {
        this.closeDialogListener = closeDialogListener;
    }

    /**
     * Sends the selected items as `{"Genres": [...]}` in a PUT to `users/genres`. The response or
     * error is only logged, and a JSON failure is printed and nothing is sent.
     */
    private void putGenres() {
        JSONArray jsonArray = createGenresArray();
        JSONObject postGenres = new JSONObject();

        try {
            postGenres.put("Genres", jsonArray);
            NetworkManager.getInstance().put("users/genres", postGenres, getContext(), new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {

                }

                @Override
                public void OnSuccess(String response) {
                    Log.i("Quanofen", response);

                }

                @Override
                public void OnFailure(String error) {
                    Log.i("Quanofen", error);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the full list in `Genre` and keeps only the selected entries in order. For example,
     * five entries with the second and fourth selected give a two-element array.
     */
    private JSONArray createGenresArray() {
        JSONArray arr = new JSONArray();

        for (int i = 0; i < Genre.getInstance().getAllGenreList().size(); i++) {
            if (Genre.getInstance().getAllGenreList().get(i).isSelected()) {
                arr.put(Genre.getInstance().getAllGenreList().get(i));
            }
        }
        return arr;
    }

    /**
     * Highlights the tapped tab, resets the other two, and swaps in an adapter over that tab's
     * list from `Genre`.
     */
    @Override
    public void onClick(View view) {
        if (view == genreBtn) {
            genreBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_select));
            genreBtn.setTextColor(getResources().getColor(R.color.white));
            moodBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_default));
            moodBtn.setTextColor(getResources().getColor(R.color.color_text_genre_default));
            countryBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_default));
            countryBtn.setTextColor(getResources().getColor(R.color.color_text_genre_default));
            genreGridAdapter = new GenreGridAdapter(getContext(), Genre.getInstance().getGenreList());

        } else if (view == moodBtn) {
            genreBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_default));
            genreBtn.setTextColor(getResources().getColor(R.color.color_text_genre_default));
            moodBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_select));
            moodBtn.setTextColor(getResources().getColor(R.color.white));
            countryBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_default));
            countryBtn.setTextColor(getResources().getColor(R.color.color_text_genre_default));
            genreGridAdapter = new GenreGridAdapter(getContext(), Genre.getInstance().getMoodList());

        } else {

            genreBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_default));
            genreBtn.setTextColor(getResources().getColor(R.color.color_text_genre_default));
            moodBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_default));
            moodBtn.setTextColor(getResources().getColor(R.color.color_text_genre_default));
            countryBtn.setBackground(getResources().getDrawable(R.drawable.round_genres_select));
            countryBtn.setTextColor(getResources().getColor(R.color.white));
            genreGridAdapter = new GenreGridAdapter(getContext(), Genre.getInstance().getCountriesList());

        }
        // Setting a new adapter redraws the grid from scratch; selections persist because they are
        // kept in `Genre`, not in the adapter.
        gridView.setAdapter(genreGridAdapter);
    }
}
