/*
 * Static helpers shared across the app. showAlert and showSpinner each keep their single dialog in
 * a static field, so a repeat call does nothing while one is already showing. Other helpers sync
 * the Mixpanel profile and check network, country, email and UTC time. Others swap fragments into
 * loginFrame, turn a JSON array into Song objects and look up contact names. The nav methods
 * launch external navigation apps and fall back to a store page.
 */
package com.quanofen.Helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Models.Song;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMHelper {
    /**
     * Non-null while an alert from showAlert is on screen. The dismiss listener resets it, which
     * lets the next alert appear.
     */
    static AlertDialog mCurrantDialog;
    private static final float ROTATE_FROM = 0.0f;
    /**
     * -5 * 360 = -1800 degrees, which is five full counter-clockwise turns per animation cycle.
     */
    private static final float ROTATE_TO = -5.0f * 360.0f;
    static RotateAnimation rotateAnimation;
    /**
     * Spinner dialog shared by showSpinner and hideSpinner; null means no spinner is showing.
     */
    static Dialog dialog;
    /**
     * Set to true by navWithWaze; nothing in this class resets it.
     */
    public static boolean wazeOpen = false;

    public static void showAlert(Context context, String msg) {
        // A call made while an alert is visible is dropped along with its message, not queued.
        if (mCurrantDialog == null) {
            mCurrantDialog = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, null).setMessage(msg).
                    setOnDismissListener(dialog -> mCurrantDialog = null).
                    show();
        }
    }

    /**
     * @param mContext
     * @apiNote The static function - to update Mixpanel user with updated data
     */
    public static void updateMixpanelUser(Context mContext)
    {
        // Any exception from MixpanelAPI or User is printed and swallowed, so callers never see
        // it.
        try {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, Constants.MIXPANEL_TOKEN);
            // The event stream and the people profile are both keyed to the same user id before
            // $email and $name are set.
            mixpanel.identify(User.getInstance().getUserId());
            mixpanel.getPeople().identify(User.getInstance().getUserId());
            mixpanel.getPeople().set("$email", User.getInstance().getEmail());
            mixpanel.getPeople().set("$name", User.getInstance().getFirstName()
                    + " " + User.getInstance().getLastName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @apiNote function for getting the country of the current network
     * @param mContext
     * @return network country ISO code, or "eng-GBR" when there is no telephony service
     */
    public static String getCountry(Context mContext){
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The fallback is used only when no TelephonyManager is returned.
        return (tm != null ? tm.getNetworkCountryIso() : "eng-GBR");
    }

    /**
     * Maps null and the literal text "null" to an empty string and returns any other value
     * unchanged.
     */
    public static String isNull(String str) {
        String msg = "";
        if (str != null && !str.equals(null) && !str.equals("null"))
            msg = str;
        return msg;
    }
    public static String getCurrentDateTime() {
        // The literal 'Z' marks UTC, so the time is formatted in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        return sdf.format(date);
    }
    public static boolean isEmailValid(CharSequence target) {
        // matches() requires the whole input to be an email address, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * @apiNote function for check current network
     * @param mContext
     * @return network or not network
     */
    public static boolean isNetworkAvailable(Context mContext) {
        final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        final NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }

    public static void switchLoginFragment(Fragment fragment,FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.loginFrame, fragment);
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }


    public static void switchForgotFragment(Fragment fragment,FragmentManager supportFragmentManager) {
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.loginFrame, fragment);
        // Naming the back-stack entry after the fragment's class lets popBackStack find it by that
        // name. The other two switch methods pass null here.
        transaction.addToBackStack(fragment.getClass().getName());
        // Commit the transaction
        transaction.commit();
    }

    /**
     * Works like switchLoginFragment but also tags the fragment "TwitterLogin", so
     * findFragmentByTag can retrieve it.
     */
    public static void switchLoginFragmentTwitter(Fragment fragment,FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.loginFrame, fragment, "TwitterLogin");
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }

    /**
     * Builds one Song per element from id (0 if absent), title and stream_url. An element that
     * throws JSONException is skipped and the whole array is sent to Mixpanel. The player is then
     * unlocked and moved to the next track, and the loop continues with the remaining elements.
     */
    public static ArrayList<Song> parseSongToList(JSONArray songsArr,Context context) {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < songsArr.length(); i++) {
            Song song = new Song();
            try {
                song.setTitle("");
                // The id is read as a string and then parsed, so both "42" and 42 give 42.
                song.setId(songsArr.getJSONObject(i).has("id") ? Integer.valueOf(songsArr.getJSONObject(i).getString("id")) :0);
                // getString throws when title is absent, which sends that element to the catch
                // block.
                song.setTitle(songsArr.getJSONObject(i).getString("title").isEmpty() ? "" : songsArr.getJSONObject(i).getString("title"));
                song.setPlayUrl(songsArr.getJSONObject(i).getString("stream_url"));
                // The song is added only after every field is set, so a failed element never
                // reaches the list.
                songs.add(song);
            } catch (JSONException e) {
                e.printStackTrace();
                //MIXPANEL
                JSONObject props = new JSONObject();
                try {
                    props.put("songOld", songsArr.toString());
                    MixpanelHelper.getInstance(context).trackWithProperties("error parse songOld", props);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                //END MIXPANEL

                QuanofenFragment.instance().setLock(false);
                QuanofenFragment.instance().getPlayerMode(Constants.NEXT.NEXT);
            }
        }

        return songs;
    }




    /**
     * If no contact matches, moveToFirst finds no row and getString throws. The empty catch
     * absorbs that, so the caller gets "".
     */
    public static String getContactName(String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        try {
            cursor.moveToFirst();
            contactName = cursor.getString(0);
        } catch (Exception ex) {
        } finally {
            cursor.close();
            return contactName;
        }
    }
    /**
     * If a spinner is already showing, the call does nothing. The dialog stays in the static field
     * until hideSpinner clears it.
     */
    public static void showSpinner(Context mContext) {
        if (dialog == null) {
            dialog = new Dialog(mContext);
            dialog.setContentView(R.layout.spinner);
            ImageView spinner = (ImageView) dialog.findViewById(R.id.imgSpinner);
            rotateAnimation = new RotateAnimation(BMHelper.ROTATE_FROM,
                    BMHelper.ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // 6000 ms per cycle with 40 repeats gives 41 cycles in total, about 246 seconds before
            // the rotation stops.
            rotateAnimation.setDuration(6000);
            rotateAnimation.setRepeatCount(40);
            spinner.startAnimation(rotateAnimation);
            // Not cancelable, so only hideSpinner can remove it.
            dialog.setCancelable(false);

            // A transparent window background leaves only the spinning image visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }




    /**
     * Clearing the field after dismiss lets the next showSpinner build a new dialog. If dismiss
     * throws, the exception is printed and the field keeps its old value.
     */
    public static void hideSpinner(Context mContext) {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a route only when app.weatherOrNot is true, taking the start point from
     * app.getCurrentLocation(). Otherwise it shows a toast and opens nothing.
     */
    public static void navWithYandex(double lat, double lng, Context context) {

        MyApp app = (MyApp) context.getApplicationContext();
        if (app.weatherOrNot) {
            //double pos current location
            double lat0base = app.getCurrentLocation().getLatitude();
            double lng0base = app.getCurrentLocation().getLongitude();
            try {
                // Example: from 32.1,34.8 to 31.7,35.2 this gives rtext=32.1,34.8~31.7,35.2, with
                // start and end joined by '~'.
                String strNavYandex = "yandexmaps://maps.yandex.ru/?rtext=" + lat0base + "," + lng0base + "~" + lat +
                        "," + lng +
                        "&rtt=mt";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strNavYandex));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no app handles the maps link, the store page for the maps package opens
                // instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=maps.yandex.ru")));
            }
        } else {
            Toast.makeText(context, "For yandex you need previous geoposition", Toast.LENGTH_LONG).show();
        }

    }

    public static void navWithWaze(String addr, double lat, double lng, Context context) {
        // Set before launching, so it is true even when the launch falls back to the store.
        wazeOpen = true;
        try {
            String encodedAddr;
            String url;
            // A 0,0 pair means no coordinates, so the address text is searched instead. For
            // example, "Main St 5" becomes q=Main+St+5.
            if (lat == 0 && lng == 0) {
                encodedAddr = URLEncoder.encode(addr, "utf-8");
                url = "waze://?q=" + encodedAddr + "&navigate=yes";
            } else {
                url = "waze://?ll=" + lat + "," + lng + "&navigate=yes";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // With the package pinned, a missing app raises ActivityNotFoundException, which leads
            // to the store page.
            intent.setPackage("com.waze");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void navWithGoogle(String addr, double lat, double lng, Context context) {
        try {
            Uri gmmIntentUri;
            // Uses the same 0,0 rule as navWithWaze, but the address goes into the URI as is,
            // without URL encoding.
            if (lat == 0 && lng == 0) {
                gmmIntentUri = Uri.parse("google.navigation:q=" + addr);
            } else {
                gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
            }
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            context.startActivity(mapIntent);

        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
        }
    }
}
