/*
 * Sends the app's HTTP calls through two shared AsyncHttpClient objects: one for the app's own API
 * with a stored Authorization token, and one for third-party GETs that carries no token. Each
 * request method sets headers on its client, logs an analytics event through MixpanelHelper, and
 * hands back a UTF-8 decoded body to a NetworkListener. For the app's own API, failures follow one
 * path: first a connectivity check that may switch the UI to an offline mode, then a server error
 * code read from the JSON "type" field and shown as an alert by showErrorMessage. The offline mode
 * is left by dismissRunnable, which polls connectivity every three seconds and restores the UI
 * once a mobile or Wi-Fi network is up. getInstance must run before any request method, because it
 * creates both clients.
 */
package com.quanofen.Helpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookSdk;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Folders.SongLoader;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.R;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Root for every relative path given to get, post, put and delete; a path is appended as is,
     * so "users/me" becomes BASE_URL + "users/me". It can be overridden through the system
     * property "quanofen.api.url" before this class loads. postIOT, getWeather, getSongByGenre and
     * the four-argument get take full URLs and do not use it.
     */
    public static final String BASE_URL = System.getProperty("quanofen.api.url", "http://api.example:3000/v1/");
    private static NetworkManager manager;
    /**
     * Shared by all first-party requests; headers added to it stay on the client for later
     * requests, which is why each method sets Authorization again before sending.
     */
    private static AsyncHttpClient client;
    // Third-party servers (weather, songs by genre) are called through their own client, so the
    // app's Authorization header is not sent to them.
    private static AsyncHttpClient thirdPartyClient;
    private static boolean isDebug;
    private JSONArray arrayMusic;
    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * needs a Looper; dismissRunnable touches views and so must run on the main thread.
     */
    private Handler checkDismissHandler = new Handler();
    /**
     * Polls connectivity while the offline driver-assistance screen is shown; showNoInternetView
     * starts it and it ends itself once a network is connected or connecting.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads mobile and Wi-Fi state separately; each flag stays false when the manager or
            // that network type is missing, so a device without mobile radio is judged on Wi-Fi
            // alone.
            ConnectivityManager cm = (ConnectivityManager) FacebookSdk.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean isMobileDataEnabled = false;
            boolean isWifiDataEnabled = false;
            if (cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                isMobileDataEnabled = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            }

            if (cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                isWifiDataEnabled = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            }
            // Schedules the next check before deciding, so the loop keeps running every 3000 ms
            // while offline; the removeCallbacks below cancels this same pending run once a
            // network is back.
            checkDismissHandler.postDelayed(dismissRunnable, 3000);

            // Undoes what showNoInternetView did in its offline branch: re-enables the three
            // buttons and hides rlDriverAssistanceScreen. It does not reset driverAssistanceShow
            // on QuanofenFragment.
            if (isMobileDataEnabled || isWifiDataEnabled) {
                checkDismissHandler.removeCallbacks(dismissRunnable);
                PagerActivity.instance().btnPlayer.setEnabled(true);
                PagerActivity.instance().btnSatellite.setEnabled(true);
                PagerActivity.instance().btnPlaylists.setEnabled(true);
                PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Lazily builds the singleton together with both clients, so the clients are null until the
     * first call here.
     */
    public static NetworkManager getInstance() {

        if (manager == null) {
            manager = new NetworkManager();
            client = new AsyncHttpClient();
            client.setTimeout(10 * 1000);
            // Up to 2 retries for each request, waiting 20000 ms between attempts, on top of the
            // 10 second timeout set above.
            client.setMaxRetriesAndTimeout(2, 20000);
            thirdPartyClient = new AsyncHttpClient();
            thirdPartyClient.setTimeout(10 * 1000);
            thirdPartyClient.setMaxRetriesAndTimeout(2, 20000);
        }
        return manager;
    }

    /**
     * POSTs parameters as JSON text to BASE_URL + url with the stored token. The listener gets
     * OnStart, then either OnSuccess with the body ("" when none) or OnFailure with the body, ""
     * or "NoInternet".
     */
    public void post(String url, JSONObject parameters, Context mContext, final NetworkListener listener) {
        Log.i("POST", url);
        url = BASE_URL + url;
        client.addHeader("Content-type", "application/json; charset=utf-8");
        // The token is read from SharedPreferences under "token" on each call; when none is
        // stored, "" is sent as the Authorization value.
        client.addHeader("Authorization", new SharedPreferencesHelper(mContext).getInstance(mContext).getString("token", ""));
        StringEntity contentEntity;

        try {
            contentEntity = new StringEntity(parameters.toString());
            contentEntity.setContentType(new BasicHeader(HTTP.CONTENT_ENCODING, "application/x-www-form-urlencoded; charset=UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // The request body is the JSON text of parameters, encoded as UTF-8 but labelled with
            // a form-urlencoded content type.
            client.post(mContext, url, new StringEntity(parameters.toString(), ContentType.create("application/x-www-form-urlencoded", Consts.UTF_8)), "application/x-www-form-urlencoded; charset=UTF-8", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    listener.OnStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // An empty success response still counts as success and reaches the listener
                    // as "".
                    if (responseBody == null) {
                        listener.OnSuccess("");
                        return;
                    }

                    try {

                        String response = new String(responseBody, "UTF-8");
                        Log.i("POST onSuccess", String.valueOf(statusCode));
                        try {
                            MixpanelHelper.getInstance(mContext).trackWithProperties("post-success", new JSONObject().put("status", statusCode));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.OnSuccess(response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Offline is checked first, so with no network the caller gets "NoInternet"
                    // and no server error alert is shown even if a body arrived.
                    if (!BMHelper.isNetworkAvailable(mContext)) {
                        showNoInternetView(mContext);
                        listener.OnFailure("NoInternet");
                        return;
                    }

                    // Unlike get, put and delete, post shows the general alert (code 6000) when a
                    // failure has no body.
                    if (responseBody == null) {
                        listener.OnFailure("");
                        showErrorMessage(6000, mContext);
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");

                        try {
                            MixpanelHelper.getInstance(mContext).trackWithProperties("post-failure", new JSONObject().put("response", response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Expects an error body such as {"type":5012}, which shows the wrong
                            // email or password alert. A body that is not JSON or has no "type"
                            // goes to the catch and shows the general alert.
                            JSONObject responseObject = new JSONObject(response);
                            int code = responseObject.getInt("type");
                            // The boolean result is ignored here, so a code that showErrorMessage
                            // does not handle, such as 5007 or 4000, shows no alert for a POST,
                            // whereas get, put and delete fall back to code 6000.
                            showErrorMessage(code, mContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorMessage(6000, mContext);
                            try {
                                MixpanelHelper.getInstance(mContext).trackWithProperties("post-failure", new JSONObject().put("response", response));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }

                        // The listener is told after any alert has been raised and receives the
                        // raw error body, not the parsed code.
                        listener.OnFailure(response);
                        Log.i("POST onFailure", response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        showErrorMessage(6000, mContext);
                    }

                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        } catch (RuntimeException r) {
            Log.e("TAG", r.getMessage());
        }
    }

    /**
     * Sends a GET to url exactly as given, so the caller supplies the full address; the
     * three-argument overload adds BASE_URL first.
     */
    public void get(String url, final Context context, final NetworkListener listener, String token) {
        client.addHeader("Content-Type", "application/json");

        // A non-null token replaces the stored one for this and later requests on the shared
        // client, until another call sets Authorization again.
        if (token != null) {
            client.addHeader("Authorization", token);
        } else {
            client.addHeader("Authorization", new SharedPreferencesHelper(context).getInstance(context).getString("token", ""));
        }

        try {
            MixpanelHelper.getInstance(context).trackWithProperties("api-get", new JSONObject().put("url", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Unlike post, put and delete, onSuccess here decodes responseBody without a null
            // check.
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    listener.OnStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String response = new String(responseBody, "UTF-8");

                        Log.i("GET - OnSuccess", String.valueOf(statusCode));

                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("get-success", new JSONObject().put("status", statusCode));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.OnSuccess(response);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (!BMHelper.isNetworkAvailable(context)) {
                        showNoInternetView(context);
                        listener.OnFailure("NoInternet");
                        return;
                    }
                    // A failure without a body reports "" and shows no alert, unlike post.
                    if (responseBody == null) {
                        listener.OnFailure("");
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");

                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("get-failure", new JSONObject().put("response", response));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            JSONObject errorResponse = new JSONObject(response);
                            int code = errorResponse.getInt("type");
                            // Falls back to the general alert when the code is not handled, so
                            // every GET failure with a body shows some alert; for example, type
                            // 5007 makes showErrorMessage return false and then code 6000 is
                            // shown.
                            if (!showErrorMessage(code, context))
                                showErrorMessage(6000, context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorMessage(6000, context);
                            try {
                                MixpanelHelper.getInstance(context).trackWithProperties("get-failure", new JSONObject().put("response", response));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        listener.OnFailure(response);
                        Log.i("GET - onFailure", response);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onRetry(int retryNo) {

                }

            });
        } catch (Exception e) {
        }

    }

    /**
     * GETs a full third-party URL on thirdPartyClient, so the stored Authorization token is not
     * sent there.
     */
    public void getWeather(String url, final Context context, final NetworkListener listener) {
        // Only Content-Type is set; thirdPartyClient is never given an Authorization header in
        // this class.
        thirdPartyClient.addHeader("Content-Type", "application/json");

        try {
            MixpanelHelper.getInstance(context).trackWithProperties("api-get", new JSONObject().put("url", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            thirdPartyClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    listener.OnStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String response = new String(responseBody, "UTF-8");

                        // Logs and tracks the whole response body rather than only the status, as
                        // the first-party methods do.
                        Log.i("GET - OnSuccess", response);

                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("get-success", new JSONObject().put("response", response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.OnSuccess(response);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any failure, including having no network, reports only "" with no alert and
                    // no offline screen; callers cannot tell the cases apart.
                    listener.OnFailure("");
                }

                @Override
                public void onRetry(int retryNo) {

                }

            });
        } catch (Exception e) {
        }

    }

    /**
     * Same flow as getWeather on thirdPartyClient, kept as its own method with identical handling.
     */
    public void getSongByGenre(String url, final Context context, final NetworkListener listener) {
        thirdPartyClient.addHeader("Content-Type", "application/json");

        try {
            MixpanelHelper.getInstance(context).trackWithProperties("api-get", new JSONObject().put("url", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            thirdPartyClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    listener.OnStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String response = new String(responseBody, "UTF-8");

                        Log.i("GET - OnSuccess", response);

                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("get-success", new JSONObject().put("response", response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.OnSuccess(response);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Like getWeather, a failure reports "" without checking connectivity or
                    // reading an error code.
                    listener.OnFailure("");
                }

                @Override
                public void onRetry(int retryNo) {

                }

            });
        } catch (Exception e) {
        }


    }

    /**
     * Takes a path relative to BASE_URL and uses the stored token; the original path is logged
     * before the prefix is added.
     */
    public void get(String url, final Context context, final NetworkListener listener) {
        Log.i("GET", url);
        url = BASE_URL + url;
        get(url, context, listener, null);
    }

    /**
     * PUTs parameters to BASE_URL + url, with the same body format, token and callbacks as post.
     */
    public void put(String url, JSONObject parameters, Context context, final NetworkListener listener) {
        url = BASE_URL + url;

        client.addHeader("Content-type", "application/json; charset=utf-8");
        client.addHeader("Authorization", new SharedPreferencesHelper(context).getInstance(context).getString("token", ""));

        try {
            MixpanelHelper.getInstance(context).trackWithProperties("api-put", new JSONObject().put("url", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity contentEntity;

        try {
            contentEntity = new StringEntity(parameters.toString());
            contentEntity.setContentType(new BasicHeader(HTTP.CONTENT_ENCODING, "application/x-www-form-urlencoded; charset=UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            // As with post, the JSON text is sent as UTF-8 under a form-urlencoded content type.
            client.put(context, url, new StringEntity(parameters.toString(), ContentType.create("application/x-www-form-urlencoded", Consts.UTF_8)), "application/x-www-form-urlencoded; charset=UTF-8", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    listener.OnStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (responseBody == null) {
                        listener.OnSuccess("");
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");

                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("put-success", new JSONObject().put("status", statusCode));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.OnSuccess(response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (!BMHelper.isNetworkAvailable(context)) {
                        showNoInternetView(context);
                        listener.OnFailure("NoInternet");
                        return;
                    }
                    // A failure without a body reports "" and shows no alert.
                    if (responseBody == null) {
                        listener.OnFailure("");
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");
                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("put-failure", new JSONObject().put("response", response));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            JSONObject errorResponse = new JSONObject(response);
                            int code = errorResponse.getInt("type");
                            // Like get, an unhandled code falls back to the general alert, so a
                            // PUT failure with a body always shows one alert.
                            if (!showErrorMessage(code, context))
                                showErrorMessage(6000, context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorMessage(6000, context);
                            try {
                                MixpanelHelper.getInstance(context).trackWithProperties("put-failure", new JSONObject().put("response", response));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        listener.OnFailure(response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });

        } catch (RuntimeException r) {
            Log.e("TAG", "failureloginUser", r);
        }
    }

    /**
     * Sends a DELETE with a JSON body to BASE_URL + url using the stored token; the analytics
     * event records both the url and the parameters.
     */
    public void delete(String url, JSONObject parameters, final Context context, final NetworkListener listener) {
        url = BASE_URL + url;

        client.addHeader("Authorization", new SharedPreferencesHelper(context).getInstance(context).getString("token", ""));
        try {
            MixpanelHelper.getInstance(context).trackWithProperties("api-delete", new JSONObject().put("parameters", parameters.toString()).put("url", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity params = null;
        try {
            // Here the body is labelled application/json; if building the entity throws, params
            // stays null and the request goes out with no body.
            params = new StringEntity(parameters.toString());
            params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            client.delete(context, url, params, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    listener.OnStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (responseBody == null) {
                        listener.OnSuccess("");
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");
                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("delete-success", new JSONObject().put("status", statusCode));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.OnSuccess(response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (!BMHelper.isNetworkAvailable(context)) {
                        showNoInternetView(context);
                        listener.OnFailure("NoInternet");
                        return;
                    }

                    if (responseBody == null) {
                        listener.OnFailure("");
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");
                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("delete-failure", new JSONObject().put("response", response));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            JSONObject errorResponse = new JSONObject(response);
                            int code = errorResponse.getInt("type");
                            // Same fallback as get and put: an unhandled code becomes the general
                            // alert.
                            if (!showErrorMessage(code, context))
                                showErrorMessage(6000, context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorMessage(6000, context);
                            try {
                                MixpanelHelper.getInstance(context).trackWithProperties("delete-failure", new JSONObject().put("response", response));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        listener.OnFailure(response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });

        } catch (RuntimeException r) {
            Log.e("TAG", "failureloginUser", r);
        }
    }

    /**
     * POSTs a JSON array to a fixed full URL for bulk device registration, outside BASE_URL,
     * authenticated with HTTP Basic instead of the stored token.
     */
    public void postIOT(JSONArray parameters, Context context, final NetworkListener listener) {

        String url = "https://YOUR_ORG_ID.internetofthings.ibmcloud.com/api/v0002/bulk/devices/add";
        Log.i("POST-IOT", parameters.toString());

        try {
            MixpanelHelper.getInstance(context).trackWithProperties("api-post-iot", new JSONObject().put("parameters", parameters.toString()).put("url", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String auth = "YOUR_API_KEY:YOUR_AUTH_TOKEN";
        // Basic auth value is "Basic " plus the Base64 of the key:token string; NO_WRAP keeps the
        // encoded text on one line, since a line break would make the header invalid.
        String authHeader = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        // Set on the shared first-party client, so this Basic header stays on it until the next
        // post, get, put or delete sets Authorization again.
        client.addHeader("Authorization", authHeader);


        StringEntity params = null;
        try {
            params = new StringEntity(parameters.toString());
            params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            client.post(context, url, params, "application/json", new AsyncHttpResponseHandler() {
                // OnStart is not forwarded here, so listeners of postIOT only receive OnSuccess or
                // OnFailure.
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (responseBody == null) {
                        listener.OnSuccess("");
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");
                        Log.i("POST onSuccess", response);
                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("post-success-iot", new JSONObject().put("response", response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.OnSuccess(response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (!BMHelper.isNetworkAvailable(context)) {
                        showNoInternetView(context);
                        listener.OnFailure("NoInternet");
                        return;
                    }

                    // A failure without a body returns without calling the listener, so the caller
                    // gets no callback at all in that case.
                    if (responseBody == null) {
                        return;
                    }

                    try {
                        String response = new String(responseBody, "UTF-8");

                        try {
                            MixpanelHelper.getInstance(context).trackWithProperties("post-failure", new JSONObject().put("response", response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The listener gets "" rather than the body, and no error alert is shown
                        // for this endpoint.
                        listener.OnFailure("");
                        Log.i("POST onFailure", response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onRetry(int retryNo) {

                }

            });
        } catch (RuntimeException r) {
            Log.e("TAG", r.getMessage());
        }

    }

    /**
     * Maps a server error code to a string resource and shows it through BMHelper.showAlert.
     * Returns true only when an alert was shown, so callers can fall back to code 6000. Codes
     * 5000, 5003, 5010, 5012 and 5026 have their own messages; the other codes from 5001 to 5025,
     * and 6000, share the general alert.
     */
    public boolean showErrorMessage(int errorCode, Context mContext) {
        String message = null;
        switch (errorCode) {
            case 5000:
                message = mContext.getString(R.string.user_doesnt_found);
                break;
            case 5001:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5002:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5003:
                message = mContext.getResources().getString(R.string.label_device_not_valid);
                break;
            case 5004:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5005:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5006:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5007:
                // Returns false without showing anything, so callers that check the result show
                // the general alert instead.
                return false;
            case 5008:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5009:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5010:
                message = mContext.getString(R.string.invalid_email_address);
                break;
            case 5011:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5012:
                message = mContext.getString(R.string.wrong_email_or_password);
                break;
            case 5013:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5014:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5015:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5016:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5017:
            case 5018:
            case 5019:
            case 5020:
            case 5021:
            case 5022:
            case 5023:
            case 5024:
            case 5025:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
            case 5026:
                message = mContext.getResources().getString(R.string.label_device_limit_users);
                break;
            case 6000:
                message = mContext.getResources().getString(R.string.label_message_general_alert);
                break;
        }

        // Any code without a case, such as 4000, leaves message null and returns false.
        if (message != null) {
            BMHelper.showAlert(mContext, message);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the failure handlers when BMHelper.isNetworkAvailable is false. context must be
     * an Activity, because it is cast for LocalMusicHandler and NoInternetDialog. Nothing happens
     * while QuanofenFragment.instance() is null.
     */
    public void showNoInternetView(final Context context) {
        LocalMusicHandler musicHandler = new LocalMusicHandler((Activity) context);
        if (QuanofenFragment.instance() != null) {
            // Loads the songs stored on the device into the fragment, so offline play can use
            // them.
            QuanofenFragment.instance().songsArr = musicHandler.getSongs();
            // The threshold is 10 local songs: with 7 the NoInternetDialog is shown, and with 12
            // the app switches to the driver-assistance playlist screen instead.
            if (QuanofenFragment.instance().songsArr.length() < 10) {
                new NoInternetDialog((Activity) context).show();
            } else {
                PagerActivity.instance().btnPlayer.setEnabled(false);
                PagerActivity.instance().btnSatellite.setEnabled(false);
                PagerActivity.instance().btnPlaylists.setEnabled(false);
                PagerActivity.instance().rlDriverAssistanceScreen.setVisibility(View.VISIBLE);
                // Sets driverAssistanceShow and opens the playlist view so playback can go on with
                // local songs while the player, satellite and playlists buttons are disabled.
                QuanofenFragment.instance().driverAssistanceShow = true;
                PagerActivity.instance().playlistFragment();

                // Starts the three-second connectivity polling in dismissRunnable, which
                // re-enables these buttons and hides the screen once a network returns.
                checkDismissHandler.postDelayed(dismissRunnable, 3000);
            }
        }
    }

    /**
     * Appends the JSON song that SongLoader builds for each file's absolute path, skipping files
     * for which it returns null; the lookup runs twice for each file that is kept.
     */
    private void getSongsForFiles(List<File> listFile) {
        for (File file : listFile) {
            if (SongLoader.getSongFromPathJson(file.getAbsolutePath(), FacebookSdk.getApplicationContext()) != null) {
                arrayMusic.put(SongLoader.getSongFromPathJson(file.getAbsolutePath(), FacebookSdk.getApplicationContext()));
            }
        }
    }

    /**
     * Callback contract for every request method here. OnFailure may carry the response body, ""
     * or the literal "NoInternet", which callers can compare against to detect offline failures.
     */
    public interface NetworkListener {
        void OnStart();

        void OnSuccess(String response);

        void OnFailure(String response);
    }


}
