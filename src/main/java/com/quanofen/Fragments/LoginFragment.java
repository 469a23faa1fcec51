/*
 * Handles email sign-in and password-reset requests, and may speak a greeting through Nuance
 * SpeechKit. onCreateView binds the views and opens a speech session, then speaks the greeting
 * once per LoginActivity flag. On sign-in the fields are checked, then the credentials are posted
 * to "login". The returned token is saved, the user profile is fetched, and BleConnectionActivity
 * starts. Every text change recolours the bottom bar to show whether the input would pass
 * validation. onPause stops the audio and releases the speech session.
 */
package com.quanofen.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.nuance.speechkit.Audio;
import com.nuance.speechkit.AudioPlayer;
import com.nuance.speechkit.Language;
import com.nuance.speechkit.Session;
import com.nuance.speechkit.Transaction;
import com.nuance.speechkit.TransactionException;
import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Activities.LoginActivity;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.ConfigurationNuance;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.CustomEditText;
import com.quanofen.Helpers.MixpanelHelper;
import com.quanofen.Helpers.MyApp;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.ModelHelper;
import com.quanofen.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener, AudioPlayer.Listener, TextWatcher {
    private final static String TAG = "LoginFragment";
    Button btnSignIn;
    Button btnForgotPassword;
    CustomEditText etEmail, etPassword;
    private LinearLayout bottomLayout;
    /**
     * Facebook callback manager; onActivityResult forwards every result to it.
     */
    private CallbackManager callbackManager;

    private SharedPreferences sp;
    /**
     * Set while a speech request is in flight and cleared to null when audio arrives or an error
     * is reported.
     */
    private Transaction ttsTransaction;
    private Session speechSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getContext());

        // A new session is opened each time the view is created. The fragment listens to its audio
        // player only through the empty callbacks below.
        speechSession = Session.Factory.session(getContext(), ConfigurationNuance.SERVER_URI, "YOUR_NUANCE_APP_KEY");
        speechSession.getAudioPlayer().setListener(this);


        MixpanelHelper.getInstance(getActivity()).track("login screen start");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        sp = getActivity().getSharedPreferences("sp-key", android.content.Context.MODE_PRIVATE);
        callbackManager = CallbackManager.Factory.create();
        btnSignIn = (Button) view.findViewById(R.id.btnSignIn);
        etEmail = (CustomEditText) view.findViewById(R.id.etEmail);
        etPassword = (CustomEditText) view.findViewById(R.id.etPassword);
        btnForgotPassword = (Button) view.findViewById(R.id.btnForgotPassword);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);

        // In right-to-left layouts the password text is aligned right, otherwise left, and in both
        // cases centred vertically.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            etPassword.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            etPassword.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        MyApp app = (MyApp) getActivity().getApplication();
        // The static flag in LoginActivity lets the greeting play only once; it is cleared right
        // after, so recreating the view does not speak it again. The text comes from the app's
        // locale-specific string lookup, in its speech language.
        if (LoginActivity.ttsGreetingsLogin)
            synthesize(app.getStringByLocal(getContext(), R.string.login_to_account), app.languageForSTT);

        LoginActivity.ttsGreetingsLogin = false;

        etPassword.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);

        // Stores true under "ttsGreetingsLogin" each time the view is created.
        sp.edit().putBoolean("ttsGreetingsLogin", true).apply();

        btnSignIn.setOnClickListener(this);
        btnForgotPassword.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnSignIn:
                // The analytics event is sent and the request is posted only after validation
                // passes. A failed check has already shown its own alert.
                if (isLoginDataVaild()) {
                    try {
                        MixpanelHelper.getInstance(getActivity())
                                .trackWithProperties("tap sign in", new JSONObject().put("type", "email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    postLogin();

                }

                break;
            case R.id.btnForgotPassword:
                // Reset uses the stricter local isValidEmail, not BMHelper.isEmailValid, and the
                // entered email is sent as an analytics property.
                if (isForgotPasswordDataVaild()) {
                    try {
                        MixpanelHelper.getInstance(getActivity())
                                .trackWithProperties("tap forgot password", new JSONObject().put("email", etEmail.getText().toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    postForgotPassword();
                }
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback and releases the session when the fragment pauses. A new session is only
        // opened in onCreateView, so resuming without recreating the view leaves the released
        // session in the field.
        if (speechSession.getAudioPlayer() != null) {
            speechSession.getAudioPlayer().stop();
            speechSession.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBeginPlaying(AudioPlayer audioPlayer, Audio audio) {

    }

    @Override
    public void onFinishedPlaying(AudioPlayer audioPlayer, Audio audio) {

    }

    /**
     * Posts the speech request to the UI thread, so it can be called from any thread while the
     * fragment is attached; getActivity must not be null. Autoplay is off; the audio returned in
     * onAudio is queued on the session's player by hand.
     */
    public void synthesize(final String msg, final String language) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Transaction.Options options = new Transaction.Options();
                options.setLanguage(new Language(language));
                options.setAutoplay(false);

                // The player is started before the request so audio passed to playAudio can play
                // as it arrives.
                speechSession.getAudioPlayer().play();

                try {
                    ttsTransaction = speechSession.speakString
                            (msg, options, new Transaction.Listener() {

                                @Override
                                public void onSuccess(
                                        Transaction transaction,
                                        String s) {
                                }

                                @Override
                                public void onError(
                                        Transaction transaction,
                                        String s,
                                        TransactionException e) {
                                    ttsTransaction = null;
                                }

                                @Override
                                public void onAudio(
                                        Transaction transaction,
                                        Audio audio) {
                                    // Each audio chunk is handed to the player and the transaction
                                    // reference is dropped.
                                    speechSession.getAudioPlayer().playAudio(audio);
                                    ttsTransaction = null;
                                }
                            });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // If speakString rejects its arguments, QuanofenFragment is told TTS_FINISH as
                    // if the speech had ended, so its player-mode handling still runs.
                    QuanofenFragment.instance().getPlayerMode(Constants.NEXT.TTS_FINISH);
                }
            }

        });
    }

    /**
     * Same request as in ForgotPasswordFragment, but a successful reply also shows the
     * recovery-success string. A malformed reply is only printed.
     */
    private void postForgotPassword() {
        BMHelper.showSpinner(getActivity());

        JSONObject data = new JSONObject();
        try {
            data.put("Email", etEmail.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().post("forgot", data, getActivity(), new NetworkManager.NetworkListener() {


            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(String result) {
                Log.i("forgot Success", result);
                BMHelper.hideSpinner(getActivity());

                try {
                    JSONObject masterData = new JSONObject(result);
                    if (masterData.getBoolean("succes") == false) {
                        String message = masterData.getString("message");
                        BMHelper.showAlert(getActivity(), message);
                        return;
                    } else {
                        BMHelper.showAlert(getActivity(), getResources().getString(R.string.password_recovry_seccesfully));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void OnFailure(String result) {
                BMHelper.hideSpinner(getActivity());
                Log.i("forgot Failure", result.toString());
            }


        });
    }

    /**
     * Second step of sign-in, run after the token is stored. It GETs "users", hands the JSON to
     * ModelHelper.initUser, then hides the spinner and leaves the screen. A parse error or a
     * failed request hides the spinner and stays here.
     */
    private void getUserProfile() {

        NetworkManager.getInstance().get("users", getActivity(), new NetworkManager.NetworkListener() {
            @Override
            public void OnStart() {

            }

            @Override
            public void OnSuccess(String result) {
                Log.i("LoginFragment", result);

                try {
                    ModelHelper.initUser(new JSONObject(result), getActivity());
                    BMHelper.hideSpinner(getActivity());
                    startNextActivity();
                } catch (JSONException e) {
                    BMHelper.hideSpinner(getActivity());
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String result) {
                BMHelper.hideSpinner(getActivity());
                Log.i("LoginFragment", result);
            }
        });
    }

    /**
     * Shows the spinner and posts email and password to "login". On success the token step runs,
     * then getUserProfile.
     */
    private void postLogin() {
        JSONObject data = new JSONObject();
        BMHelper.showSpinner(getActivity());
        try {
            data.put("Email", etEmail.getText().toString());
            data.put("Password", etPassword.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().post("login", data, getActivity(), new NetworkManager.NetworkListener() {


            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(String result) {
                Log.i("postLogin Success", "response received");
                BMHelper.hideSpinner(getActivity());

                try {
                    JSONObject masterData = new JSONObject(result);
                    // A false "success" shows the server's "message"; a missing key throws
                    // JSONException, which is only printed, so the user stays on the screen
                    // without an alert.
                    if (masterData.getBoolean("success") == false) {
                        String message = masterData.getString("message");
                        BMHelper.showAlert(getActivity(), message);
                        return;
                    } else {
                        // The token is stored under "token" before the profile request, so that
                        // request can use it.
                        new SharedPreferencesHelper(getActivity()).getInstance(getActivity()).setString("token", masterData.getString("token"));
                        getUserProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String result) {
                BMHelper.hideSpinner(getActivity());
                Log.i("postLogin Failure", result.toString());
            }


        });
    }

    private boolean isValidEmail(String email) {
        String regex = "^[_A-Za-z0-9.%-]+(\\.[_A-Za-z0-9.%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Allows 3 to 15 letters, digits, underscores or hyphens, for example "user_1".
     */
    private boolean isValidUserName(String userName) {
        String regex = "^[A-Za-z0-9_-]{3,15}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(userName);
        return matcher.matches();
    }

    /**
     * The regex needs at least one letter, no whitespace and 5 or more characters, and the length
     * test raises the minimum to 6. So "abc12" fails, "abc123" passes, "123456" fails for having
     * no letter, and "abc 123" fails for the space.
     */
    private boolean isValidPassword(String passWd) {
        String regex = "^(?=.*[a-zA-Z])(?=\\S+$).{5,}$";
        return passWd.length() > 5 && passWd.matches(regex);
    }

    /**
     * Checks the email first, so at most one alert is shown: the email error, or else the password
     * error.
     */
    private boolean isLoginDataVaild() {
        String errorMessage = null;
        if (!BMHelper.isEmailValid(etEmail.getText().toString()))
            errorMessage = getResources().getString(R.string.signup_not_valid_email);
        else if (!isValidPassword(etPassword.getText().toString()))
            errorMessage = getString(R.string.password_is_incorrect);

        if (errorMessage != null) {
            BMHelper.showAlert(getActivity(), errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Only the email is checked, since a reset needs no password.
     */
    private boolean isForgotPasswordDataVaild() {
        String errorMessage = null;
        if (!isValidEmail(etEmail.getText().toString()))
            errorMessage = getResources().getString(R.string.signup_not_valid_email);


        if (errorMessage != null) {
            BMHelper.showAlert(getActivity(), errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Finishing the activity takes the login screen off the back stack after sign-in.
     */
    private void startNextActivity() {
        Intent bleConnectionScreen = new Intent(getActivity(), BleConnectionActivity.class);
        startActivity(bleConnectionScreen);
        getActivity().finish();
    }

    /**
     * Uses the same two checks as isLoginDataVaild: black means sign-in would pass validation,
     * grey means it would not.
     */
    private void validButton() {
        if (BMHelper.isEmailValid(etEmail.getText().toString()) &&
                isValidPassword(etPassword.getText().toString()))
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.black));
        else
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.grey_by_register));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit of either field, so the bar colour always matches the current
        // text.
        validButton();
    }

}
