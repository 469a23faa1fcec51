package com.quanofen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Activities.LoginActivity;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Helpers.MusicService;
import com.quanofen.stubs.MusicApiServer;
import com.quanofen.stubs.PlacesServer;
import com.quanofen.stubs.WeatherServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README: mvn -q test -Dtest=StartApp). It starts the server stand-ins
 * (the app's server, places, weather, YouTube/Spotify/SoundCloud) on free local ports and points the app at
 * them. The device plays every media source and has Bluetooth LE. The launcher activity starts, and each
 * activity it goes on to is followed. At the end the texts on the screen are printed and the screen is saved
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.server();
        // Port 0 lets the system pick a free port; baseUrl() then carries the port it got.
        System.setProperty("quanofen.places.url", PlacesServer.start(0).baseUrl());
        System.setProperty("quanofen.weather.url", WeatherServer.start(0).baseUrl());
        MusicApiServer.start(0).urls();
        // Every data source reports 180000 ms (3 minutes) and no error, so any source the app
        // plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The feature and the permissions are set before LoginActivity is built, so its checks
        // already see them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With -Demail= and -Dpassword= the user signs in, and goes on from the wheel screen without a wheel.
        String email = System.getProperty("email");
        if (email != null) {
            ((TextView) activity.findViewById(R.id.etEmail)).setText(email);
            ((TextView) activity.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.btnSignIn).performClick();
        }
        // 30 s of the app's time; the short sleeps give server answers real time to arrive.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Each call takes one intent off the queue, so at most one screen is followed per
            // step. Intents without a component, which are not the app's screens, are dropped
            // here.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The service must be registered for binding before PagerActivity's setup binds
                // it.
                if (screen == PagerActivity.class)
                    startMusicService(app);
                activity = Robolectric.buildActivity(screen, next).setup().get();
                // The bypass is clicked only on the sign-in run.
                if (email != null && screen == BleConnectionActivity.class)
                    activity.findViewById(R.id.btnBleBypass).performClick();
            }
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        // createBitmap throws when the width or height is 0, so the window must have been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument makes no difference to it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // Robolectric runs no service by itself: the MusicService that PagerActivity binds is made here.
    private static void startMusicService(Application app) {
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, even children marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Texts print depth first in child order, and empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
