/*
 * Backs a country spinner that shows each name with a flag image, loaded by URL from a map read
 * from app resources. It keeps two lists of names: countryFilter holds the full set and countrys
 * holds the subset currently shown. filter rebuilds countrys from countryFilter by prefix match.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanofen.Helpers.JSONResourceReader;
import com.quanofen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SpinnerAdapter extends BaseAdapter {
    Context context;
    public ArrayList<String> countrys ;
    ArrayList<String> countryFilter;
    HashMap<String,String> countryFlagMap;

    /**
     * Both lists are copies of the argument, so later changes to the caller's list don't reach the
     * adapter, and filtering never alters the caller's list.
     */
    public SpinnerAdapter(Context context, ArrayList<String> countrys) {
        this.context = context;
        countryFilter = new ArrayList<>();
        countryFilter.addAll(countrys);
        this.countrys = new ArrayList<>();
        this.countrys.addAll(countrys);
        countryFlagMap = JSONResourceReader.getCountryFlagMap(context.getResources());
    }

    /**
     * Returns "" for a name with no map entry so that getView can skip the image load.
     */
    private String getFlagURL(String country){
        String url = countryFlagMap.get(country);
        return url != null ? url : "";
    }

    @Override
    public int getCount() {
        return countrys.size();
    }

    @Override
    public Object getItem(int position) {
        return countrys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, null);
        }
        TextView txt = (TextView) convertView.findViewById(R.id.spinnerItem_text);
        ImageView img = (ImageView) convertView.findViewById(R.id.spinnerItem_img);

        txt.setText(countrys.get(position));
        // "Other countries" gets its image hidden; every other name shows it.
        if(countrys.get(position).equals("Other countries")){
            img.setVisibility(View.GONE);
        } else{
            img.setVisibility(View.VISIBLE);
        }
        String url = getFlagURL(countrys.get(position));
        if (!url.isEmpty()){
            Picasso.with(context).load(url).into(img);
        }
        return convertView;
    }

    /**
     * A case-insensitive prefix match: "ge" keeps "Germany" and "Georgia" but not "Algeria",
     * because only each name's first two characters are compared. Names shorter than the query are
     * skipped, and an empty query restores the full list.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        countrys.clear();

        if (charText.length() == 0) {
            countrys.addAll(countryFilter);
        } else {
            for (String country : countryFilter) {
                if (country.length() >= charText.length()) {
                    if (country.toLowerCase().substring(0, charText.length()).toLowerCase().contains(charText)) {
                        countrys.add(country);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
}
