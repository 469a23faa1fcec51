/*
 * Screen for requesting a password reset by email. A tap on submit shows a spinner and posts the
 * typed address to the "forgot" endpoint through NetworkManager. The callback hides the spinner
 * and shows the server's message in an alert when the reply reports failure. A reply that reports
 * success shows nothing further.
 */
package com.quanofen.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private View view;

    private Button btnSubmit;

    private EditText edtEmail;

    public ForgotPasswordFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forgot_password, container, false);


        btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        edtEmail = (EditText) view.findViewById(R.id.edt_email);

        btnSubmit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_submit:
                postForgotPassword();
                break;
        }


    }

    private void postForgotPassword() {
        // The spinner stays up until one of the network callbacks hides it.
        BMHelper.showSpinner(getActivity());

        JSONObject data = new JSONObject();
        try {
            // The address is sent as typed, with no format check on this screen.
            data.put("Email", edtEmail.getText().toString());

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
                    // The reply's "succes" flag decides the outcome: false shows the server's
                    // "message" in an alert. If the key is missing or the body is not JSON, the
                    // JSONException is only printed and the user sees nothing.
                    if (masterData.getBoolean("succes") == false) {
                        String message = masterData.getString("message");
                        BMHelper.showAlert(getActivity(), message);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String result) {
                // On failure the spinner is hidden and the reply is only logged; no alert is
                // shown.
                BMHelper.hideSpinner(getActivity());
                Log.i("forgot Failure", result.toString());
            }


        });
    }
}
