/*
 * Feeds a list view with voice-search results taken from one of three lists: contacts, places or
 * addresses. An integer mode picks the list. getCount and getView branch on the same mode, so it
 * decides both the row count and each row's text and icon. Row views are inflated from the given
 * layout id, and inflated rows are reused through a ViewHolder stored as the view's tag.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanofen.Helpers.PlaceSerializer;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.R;

import java.util.List;

public class VoiceResultAdapter extends ArrayAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private List<Contact> items;
    private List<Address> itemsAddress;
    private List<PlaceSerializer.Place> places;
    private int listType;
    int resource;

    public VoiceResultAdapter(Context context, int resource, List<Contact> items, List<Address> itemAddress, List<PlaceSerializer.Place> places, int listType) {
        // The base adapter gets no data here, so the row count and contents come only from the
        // overridden methods below.
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.items = items;
        this.itemsAddress = itemAddress;
        this.places = places;
        this.listType = listType;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Mode 0 means contacts and 2 means places; any other value, such as 1, falls through to
        // the address list. The list for the active mode must be non-null.
        if (listType == 0)
            return items.size();
        else if (listType == 2)
            return places.size();
        else
            return itemsAddress.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its children looked up once; a recycled row reuses the holder
        // from its tag, so only text and icon are rebound.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.tvResult = (TextView) convertView.findViewById(R.id.tvResult);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.img_result_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both location modes use the same pin icon and differ only in whether the text is the
        // place description or the address string.
        if (listType == 0) {
            viewHolder.tvResult.setText(items.get(position).getName());
            viewHolder.imgIcon.setImageResource(R.drawable.call_icon);
        } else if (listType == 2) {
            viewHolder.imgIcon.setImageResource(R.drawable.location_pink);
            viewHolder.tvResult.setText(places.get(position).getDescription());
        } else {
            viewHolder.imgIcon.setImageResource(R.drawable.location_pink);
            viewHolder.tvResult.setText(itemsAddress.get(position).getAddress());
        }
        return convertView;
    }

    /**
     * Holds a row's two child views so findViewById is not repeated each time the row is rebound.
     */
    public static class ViewHolder {
        TextView tvResult;
        ImageView imgIcon;
    }

}
