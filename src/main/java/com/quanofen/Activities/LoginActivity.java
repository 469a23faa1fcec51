package com.quanofen.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quanofen.Fragments.ForgotPasswordFragment;
import com.quanofen.Fragments.LoginFragment;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.ModelHelper;
import com.quanofen.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It hosts the sign-in screen in R.id.loginFrame; a user with a saved token goes on
 * to the wheel screen once the profile is loaded.
 */
public class LoginActivity extends AppCompatActivity {
    // Read by LoginFragment: speak the sign-in greeting once.
    public static boolean ttsGreetingsLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btnForgotScreen).setOnClickListener(v ->
                BMHelper.switchForgotFragment(new ForgotPasswordFragment(), getSupportFragmentManager()));
        // LoginFragment stores true once the greeting was given; logout clears it.
        ttsGreetingsLogin = !getSharedPreferences("sp-key", MODE_PRIVATE).getBoolean("ttsGreetingsLogin", false);

        // No saved token: the sign-in screen is shown without a network call.
        if (new SharedPreferencesHelper(this).getString("token", "").isEmpty()) {
            showLogin();
            return;
        }
        // loginFrame stays empty until the profile answer arrives. An unreadable answer and a
        // failure both fall back to sign-in.
        NetworkManager.getInstance().get("users", this, new NetworkManager.NetworkListener() {
            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(String result) {
                try {
                    // The profile is loaded before the wheel screen starts.
                    ModelHelper.initUser(new JSONObject(result), LoginActivity.this);
                    startActivity(new Intent(LoginActivity.this, BleConnectionActivity.class));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLogin();
                }
            }

            @Override
            public void OnFailure(String result) {
                showLogin();
            }
        });
    }

    private void showLogin() {
        // replace, not add, so a repeated call still leaves a single sign-in screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.loginFrame, new LoginFragment()).commit();
    }
}
