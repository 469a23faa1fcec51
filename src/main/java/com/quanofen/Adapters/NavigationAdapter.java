/*
 * Lists navigation choices as text rows with checkboxes and ticks the one matching the
 * favorite-navigation setting held by the User singleton. Rows store STTEngineAdapter.ViewHolder
 * as their view tag rather than the nested ViewHolder declared here. addData replaces the list and
 * redraws.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.quanofen.Activities.SettingsActivity;
import com.quanofen.Helpers.CustomTextView;
import com.quanofen.Helpers.NavigationDialog;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.util.ArrayList;

public class NavigationAdapter extends ArrayAdapter {
    private final Context             context;
    int                               resource;
    private final LayoutInflater      inflater;
    private ArrayList<String> items;
    NavigationDialog navigationDialog;
    SettingsActivity.NavigationListener listener;
    String                            defNavigation;

    public static class ViewHolder {
        CheckBox     checkBox;
        CustomTextView textView26;
    }

    public NavigationAdapter(NavigationDialog navigationDialog, Context context, int resource, ArrayList<String> items, SettingsActivity.NavigationListener listener) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.navigationDialog = navigationDialog;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only textView26 and checkBox of the borrowed holder are filled; its rlItem stays null
        // for these rows.
        final STTEngineAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new STTEngineAdapter.ViewHolder();
            viewHolder.textView26 = (CustomTextView) convertView.findViewById(R.id.textView26);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (STTEngineAdapter.ViewHolder) convertView.getTag();
        }

        // Read on every bind, so a changed setting appears at the next redraw.
        defNavigation = User.getInstance().getUserSettings().getFavoriteNavigation();

        // The item is lowercased before the comparison but the stored value is not. An item "Map"
        // is therefore ticked when the setting holds "map", and not when it holds "Map".
        if (defNavigation.equals(items.get(position).toLowerCase())) {
            viewHolder.checkBox.setChecked(true);
        }
        else{
            viewHolder.checkBox.setChecked(false);
        }
        viewHolder.textView26.setText(items.get(position));
        return convertView;
    }

    public void addData(ArrayList<String> al){
        items = al;
        notifyDataSetChanged();
    }
}
