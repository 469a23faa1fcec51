/*
 * A fade-in panel for picking the preferred navigation app among Google Maps, Waze and Yandex
 * Maps. On creation it greys out and disables each app the package manager cannot find. `show()`
 * marks the current choice from the user's server settings or a local preference. A tap sends the
 * choice to the server; on success it stores the returned settings, posts `UpdateNavigation`, may
 * start the onboarding main flow, and fades the panel out. `mAnimProgFlag` is shared by both fades
 * so that `hide()` cannot start during one.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Helpers.DeviceUtil;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.eventBusClasses.UpdateNavigation;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.User;
import com.quanofen.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationView extends FrameLayout implements View.OnClickListener {
    private FrameLayout frameYandex;
    private FrameLayout frameWaze;
    private FrameLayout frameGoogle;
    private LinearLayout imgYandexGrey;
    private LinearLayout imgWazeGrey;
    private LinearLayout imgGoogleGrey;
    private ImageView imgGoogleSelect;
    private ImageView imgWazeSelect;
    private ImageView imgYandexSelect;
    private boolean mAnimProgFlag;
    /**
     * Private preferences holding `defaultNavigation`, the fallback choice used by `show()`, and
     * the `getEmail` flag.
     */
    private SharedPreferences sp;

    public NavigationView(@NonNull Context context) {
        super(context);
        initView();
    }

    public NavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NavigationView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_choose_nav_app, this);
        mAnimProgFlag = false;

        frameGoogle = findViewById(R.id.frame_google_nav);
        frameWaze = findViewById(R.id.frame_waze_nav);
        frameYandex = findViewById(R.id.frame_yandex_nav);

        imgYandexGrey = findViewById(R.id.img_yandex_greyout);
        imgWazeGrey = findViewById(R.id.img_waze_greyout);
        imgGoogleGrey = findViewById(R.id.img_google_greyout);

        imgGoogleSelect = findViewById(R.id.img_google_select);
        imgWazeSelect = findViewById(R.id.img_waze_select);
        imgYandexSelect = findViewById(R.id.img_yandex_select);
        sp = getContext().getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        // Uninstalled apps get alpha 0.4 and a disabled frame. `setOnClickListener` below makes
        // each frame clickable again, so the disabled state is what actually blocks taps.
        if(appMapsInstallOrNot("com.google.android.apps.maps")){
            imgGoogleGrey.setAlpha(1f);
            frameGoogle.setEnabled(true);
            frameGoogle.setClickable(true);
        }else{
            frameGoogle.setEnabled(false);
            frameGoogle.setClickable(false);
            imgGoogleGrey.setAlpha(0.4f);
        }

        if(appMapsInstallOrNot("ru.yandex.yandexmaps")){
            imgYandexGrey.setAlpha(1f);
            frameYandex.setEnabled(true);
            frameYandex.setClickable(true);
        }else{
            frameYandex.setEnabled(false);
            frameYandex.setClickable(false);
            imgYandexGrey.setAlpha(0.4f);
        }

        if(appMapsInstallOrNot("com.waze")){
            imgWazeGrey.setAlpha(1f);
            frameWaze.setEnabled(true);
            frameWaze.setClickable(true);
        }else{
            frameWaze.setEnabled(false);
            frameWaze.setClickable(false);
            imgWazeGrey.setAlpha(0.4f);
        }

        // On an emulator, Google is enabled even when Maps is missing, though its alpha stays as
        // set above.
        if(DeviceUtil.isEmulator()){
            frameGoogle.setEnabled(true);
            frameGoogle.setClickable(true);
        }

        frameYandex.setOnClickListener(this);
        frameWaze.setOnClickListener(this);
        frameGoogle.setOnClickListener(this);

    }

    /**
     * True when the PackageManager knows the package; any lookup failure gives false.
     */
    public boolean appMapsInstallOrNot(String packageName) {
        PackageManager packageManager = getContext().getPackageManager();
        boolean app_installed = false;
        try {
            // Only the lookup result matters; the returned `PackageInfo` is discarded.
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        try {
            // No mark is set unless `PagerActivity` exists. A stored favorite equal to exactly
            // "Google" makes no call, leaving the marks as they were. Without a stored favorite or
            // user, the preference is used, with "google" as the default.
            if(PagerActivity.instance() != null) {
                if (User.getInstance() != null
                    ) {
                    if(User.getInstance().getUserSettings().getFavoriteNavigation() != null) {
                        if(!User.getInstance().getUserSettings().getFavoriteNavigation().equals("Google"))
                            selectNavigationApp(User.getInstance().getUserSettings().getFavoriteNavigation());
                    } else
                            selectNavigationApp(sp.getString("defaultNavigation","google"));

                }
                else{
                    selectNavigationApp(sp.getString("defaultNavigation","google"));

                }
            }}
        catch (Exception e){
            e.printStackTrace();
        }
        // A clickable root consumes touches, so taps do not pass to views underneath.
        setClickable(true);
        setVisibility(View.VISIBLE);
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
     * Expects the lowercase keys "google", "waze" or "yandex" and shows exactly one tick. Any
     * other string matches no case and leaves all ticks unchanged.
     */
    public void selectNavigationApp(String nav){
        switch (nav){
            case "google":
                imgGoogleSelect.setVisibility(View.VISIBLE);
                imgWazeSelect.setVisibility(View.GONE);
                imgYandexSelect.setVisibility(View.GONE);
                break;
            case "waze":
                imgWazeSelect.setVisibility(View.VISIBLE);
                imgGoogleSelect.setVisibility(View.GONE);
                imgYandexSelect.setVisibility(View.GONE);
                break;
            case "yandex":
                imgYandexSelect.setVisibility(View.VISIBLE);
                imgGoogleSelect.setVisibility(View.GONE);
                imgWazeSelect.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Dropped if the panel is hidden or a fade is running. The view becomes `GONE` only when the
     * fade-out ends.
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
                    setVisibility(View.GONE);
                    animation.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }
    }

    @Override
    public void onClick(View v) {
        // The three frames are the only views wired to this listener; disabled frames never get
        // here.
        switch (v.getId()){
            case R.id.frame_google_nav:
                putNavigation("google");
                break;
            case R.id.frame_waze_nav:
                putNavigation("waze");
                break;
            case R.id.frame_yandex_nav:
                putNavigation("yandex");
                break;
        }
    }

    /**
     * Sends a PUT to `users` with a body such as `{"settings":{"favoriteNavigation":"waze"}}`. The
     * panel closes only on success; on failure nothing changes and it stays open.
     */
    public void putNavigation(final String nav){
        JSONObject json = new JSONObject();

        try {

            JSONObject jsonChild = new JSONObject();
            jsonChild.put("favoriteNavigation",nav);

            json.put("settings",jsonChild);
            NetworkManager.getInstance()
                    .put("users", json, getContext(), new NetworkManager.NetworkListener() {
                        @Override
                        public void OnStart() {

                        }

                        @Override
                        public void OnSuccess(String response) {
                            try {
                                JSONObject mainObject = new JSONObject(response);
                                // Replaces the local settings with the `user.settings` object from
                                // the response. A missing key throws `JSONException`, which skips
                                // the two preference writes.
                                ModelHelper.updateUserSettings(mainObject.getJSONObject("user").getJSONObject("settings"),getContext());
                                sp.edit().putString("defaultNavigation","google").apply();
                                sp.edit().putBoolean("getEmail",true).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs even when parsing failed, so listeners refresh and the panel
                            // closes in either case.
                            EventBus.getDefault().post(new UpdateNavigation());
                            if(PagerActivity.instance() != null) {
                                // Outside the tutorial, choosing an app starts the onboarding
                                // screen's main features.
                                if(!PagerActivity.instance().isTutorial) {
                                    OnboardingFragment.instance().startMainFunctionalities();
                                }}
                            hide();

                        }

                        @Override
                        public void OnFailure(String error) {

                        }


                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
