/*
 * Robolectric tests that drive the sign-in, forgot-password and settings screens by view id
 * against the ApiServer stub reached through Host. Each test starts with the User singleton
 * cleared, clicks or types, then waits through Host.waitFor for either an alert or a started
 * activity. alert() and nextScreen() consume what they read, so a test can check several alerts or
 * screens in turn and each call sees only the next one. The token and device data live in the
 * "Settings" and "sp-key" shared preferences, which the tests seed or inspect directly.
 */
package com.quanofen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Activities.LoginActivity;
import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.Models.User;
import com.quanofen.stubs.ApiServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs, each from the sign-in screen: sign in, reset password, log out, and a saved sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Its result is unused here; the saved-token test uses the same call as the base URL of
        // its direct login request.
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton keeps a profile loaded by one test, such as the first name
        // "Dana", from passing another test's checks.
        User.getInstance().clear();
    }

    private LoginActivity signInScreen() {
        // setup() runs the activity through create, start and resume, so any work the screen does
        // on opening has already been started.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits for the app's alert, returns its message and closes it (the app shows one alert at a time). */
    private static String alert() throws InterruptedException {
        // The latest alert can still be one an earlier call dismissed; requiring isShowing makes
        // the wait hold until a new alert is up.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Running the main looper lets the dismissal finish before the test clicks again.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private Intent nextScreen() throws InterruptedException {
        // Peeking leaves the intent queued; getNextStartedActivity then removes it, so a later
        // call sees only screens started after this one.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void signInWithGoodCredentialsLoadsProfileAndOpensWheelScreen() throws Exception {
        LoginActivity screen = signInScreen();
        type(screen, R.id.etEmail, ApiServer.SEED_EMAIL);
        type(screen, R.id.etPassword, ApiServer.SEED_PASSWORD);
        screen.findViewById(R.id.btnSignIn).performClick();

        // The seeded user's profile is checked against values the stub serves: first name and
        // favourite navigation.
        assertEquals(BleConnectionActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("Dana", User.getInstance().getFirstName());
        assertEquals("google", User.getInstance().getUserSettings().getFavoriteNavigation());
        // An empty default makes a missing token fail the next check the same way an empty one
        // would.
        String token = new SharedPreferencesHelper(app).getString("token", "");
        assertFalse(token.isEmpty());
        assertTrue(screen.isFinishing());
        // the token is written in no log line and sent in no analytics event
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        assertTrue(MixpanelAPI.sent.stream().noneMatch(event -> event.contains(token)));
    }

    @Test
    public void serverRefusalsAreShown_wrongPasswordWithItsMessage_unknownUserAsUserNotFound() throws Exception {
        LoginActivity screen = signInScreen();
        type(screen, R.id.etEmail, ApiServer.SEED_EMAIL);
        type(screen, R.id.etPassword, "wrong123");
        screen.findViewById(R.id.btnSignIn).performClick();
        // A wrong password shows the server's message text as it came back.
        assertEquals("Wrong email or password", alert());

        // Only the email changes; the password field still holds "wrong123", so this request fails
        // as an unknown user and shows the app's own string.
        type(screen, R.id.etEmail, "nobody@quanofen.example");
        screen.findViewById(R.id.btnSignIn).performClick();
        assertEquals(app.getString(R.string.user_doesnt_found), alert());
        // Neither refusal may leave a token or start another screen; getNextStartedActivity is
        // null when nothing was started.
        assertTrue(new SharedPreferencesHelper(app).getString("token", "").isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void invalidEmailOrShortPasswordIsRefusedBeforeAnyCall() throws Exception {
        LoginActivity screen = signInScreen();
        // "driver@" has no domain, so the email check refuses it while the password is a valid
        // one.
        type(screen, R.id.etEmail, "driver@");
        type(screen, R.id.etPassword, ApiServer.SEED_PASSWORD);
        screen.findViewById(R.id.btnSignIn).performClick();
        assertEquals(app.getString(R.string.signup_not_valid_email), alert());

        type(screen, R.id.etEmail, ApiServer.SEED_EMAIL);
        // A five-character password with a valid email is refused with the password message.
        type(screen, R.id.etPassword, "abc12");
        screen.findViewById(R.id.btnSignIn).performClick();
        assertEquals(app.getString(R.string.password_is_incorrect), alert());

        // The forgot-password link runs the same email check, and "driver@quanofen" is refused
        // there too.
        type(screen, R.id.etEmail, "driver@quanofen");
        screen.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(app.getString(R.string.signup_not_valid_email), alert());
        // Only the three alerts were shown: no spinner, so no call was made.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void resetPasswordFromSignInLinkAndFromForgotPasswordScreen() throws Exception {
        LoginActivity screen = signInScreen();
        type(screen, R.id.etEmail, ApiServer.SEED_EMAIL);
        // The reset uses the address typed in the sign-in email field and shows the success string
        // on a known user.
        screen.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(app.getString(R.string.password_recovry_seccesfully), alert());

        // The forgot-password form opens inside the same activity, which is why its fields are
        // found through the same screen.
        screen.findViewById(R.id.btnForgotScreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.edt_email, "nobody@quanofen.example");
        screen.findViewById(R.id.btn_submit).performClick();
        // On this path the server's "User not found" text is shown unchanged, while the sign-in
        // path shows the app's string for the same case.
        assertEquals("User not found", alert());
    }

    @Test
    public void logOutFromSettingsForgetsTokenAndPreferencesAndShowsSignIn() throws Exception {
        // Data is seeded in both preference files so the test can check that logging out empties
        // each of them.
        new SharedPreferencesHelper(app).setString("token", "some-token");
        app.getSharedPreferences("sp-key", Context.MODE_PRIVATE).edit().putBoolean("sp-tutorial", true).commit();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.settingsActiivty_logOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = nextScreen();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.get().isFinishing());
        assertTrue(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("sp-key", Context.MODE_PRIVATE).getAll().isEmpty());
        // Destroying the settings activity before the next screen is built leaves only the sign-in
        // screen alive.
        settings.destroy();

        // Building the sign-in screen from the intent that was actually started shows that intent
        // opens a working sign-in form.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(screen.findViewById(R.id.btnSignIn));
    }

    @Test
    public void savedTokenGoesPastSignInWithProfileLoaded() throws Exception {
        // The login is made over plain HTTP to the stub, so the sign-in screen never runs before
        // the token is in place.
        HttpURLConnection login = (HttpURLConnection) new URL(Host.server() + "login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(new JSONObject().put("Email", ApiServer.SEED_EMAIL).put("Password", ApiServer.SEED_PASSWORD)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = login.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            new SharedPreferencesHelper(app).setString("token", new JSONObject(answer).getString("token"));
        }
        // a favourite place saved on this device before (J24), which the server does not keep
        app.getSharedPreferences("sp-key", Context.MODE_PRIVATE).edit().putString("navigationFavorite",
                ObjectSerializer.serialize(new ArrayList<>(Arrays.asList(new FavoriteModel("Home", "Allenby 40 Tel Aviv"))))).commit();

        // Only opening the screen is needed: with a saved token it loads the profile and moves on
        // without any typing.
        LoginActivity screen = signInScreen();
        assertEquals(BleConnectionActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(ApiServer.SEED_EMAIL, User.getInstance().getEmail());
        // The favourite address comes from this device's preferences and ends up in the loaded
        // user next to the server profile.
        assertEquals("Allenby 40 Tel Aviv", User.getInstance().getFavoriteModelList().get(0).fullAddress);
        assertTrue(screen.isFinishing());
    }
}
