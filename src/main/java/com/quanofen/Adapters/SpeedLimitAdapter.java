/*
 * Displays speed-limit values as text rows and appends a unit chosen from the mobile network's
 * country code. Each bind gets the TelephonyManager through PagerActivity.instance(). It picks
 * miles per hour for the three listed country codes and kilometres per hour for any other code.
 * addData replaces the backing list and redraws.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Helpers.SpeedLimitDialog;
import com.quanofen.R;

import java.util.ArrayList;

public class SpeedLimitAdapter extends ArrayAdapter {
    private final Context             context;
    int                               resource;
    private final LayoutInflater      inflater;
    private ArrayList<String> items;
    SpeedLimitDialog speedLimitDialog;
    String                            defaultLang;

    /**
     * Stored as the row tag so that recycled rows reuse their looked-up views.
     */
    public static class ViewHolder {
        TextView textView26;
        RelativeLayout rlItem;
    }

    public SpeedLimitAdapter(SpeedLimitDialog speedLimitDialog, Context context, int resource, ArrayList<String> items) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.speedLimitDialog = speedLimitDialog;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.textView26 = (TextView) convertView.findViewById(R.id.textView26);
            viewHolder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        defaultLang = sharedPreferencesHelper.getString("defaultSTTLangCode","eng-GBR");


        // PagerActivity.instance() must return a live activity whenever rows are bound. The
        // service name is the TELEPHONY_SERVICE constant of Context, reached through the
        // application context object.
        TelephonyManager telephonyManager = (TelephonyManager) PagerActivity.instance().getSystemService(FacebookSdk.getApplicationContext().TELEPHONY_SERVICE);

        // Countries that use miles per hour
        if(!telephonyManager.getNetworkCountryIso().toLowerCase().equals("lr") && !telephonyManager.getNetworkCountryIso().toLowerCase().equals("mm") && !telephonyManager.getNetworkCountryIso().toLowerCase().equals("us")){
            // The ISO code is lowercased first, so "US" and "us" both select miles, and an empty
            // code falls to km/h. An item "50" shows "50 km/h" for code "de" and "50 mp/h" for
            // "us".
            viewHolder.textView26.setText(items.get(position) + " km/h");
        } else {
            viewHolder.textView26.setText(items.get(position) + " mp/h");
        }



        return convertView;
    }

    /**
     * The new list is used as given and is redrawn with the current network's unit.
     */
    public void addData(ArrayList<String> al){
        items = al;
        notifyDataSetChanged();
    }
}
