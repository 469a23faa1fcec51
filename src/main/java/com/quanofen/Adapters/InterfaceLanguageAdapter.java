/*
 * Renders interface-language choices as rows with a name and a checkbox, ticking the row whose
 * code equals the stored "InterfaceLang" preference. A fixed set of codes is drawn at full opacity
 * with the row disabled and not clickable. Every other code is dimmed to 40% opacity and left
 * enabled and clickable. addData swaps in a new list and redraws.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanofen.Helpers.InterfaceLanguageDialog;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.InterfaceLanguage;
import com.quanofen.R;

import java.util.ArrayList;

public class InterfaceLanguageAdapter extends ArrayAdapter {
    private final Context             context;
    int                               resource;
    private final LayoutInflater      inflater;
    private ArrayList<InterfaceLanguage> items;
    InterfaceLanguageDialog                   interfaceLanguageDialog;
    String                            defaultLang;

    /**
     * Attached to each inflated row through setTag so that recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        CheckBox     checkBox;
        TextView     textView26;
        RelativeLayout rlItem;
    }

    public InterfaceLanguageAdapter(InterfaceLanguageDialog interfaceLanguageDialog, Context context, int resource, ArrayList<InterfaceLanguage> items) {
        // The items are kept in this class rather than handed to ArrayAdapter, so getCount is
        // overridden to report the size of this list.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.interfaceLanguageDialog = interfaceLanguageDialog;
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
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            viewHolder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The preference is read on every bind and defaults to "eng-GBR" when unset, so a value
        // saved elsewhere shows on the next redraw without rebuilding the adapter.
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        defaultLang = sharedPreferencesHelper.getString("InterfaceLang","eng-GBR");
        // Both branches set the checkbox explicitly because a recycled row may still carry the
        // tick from another language.
        if (defaultLang.equals(items.get(position).getCode())) {
            viewHolder.checkBox.setChecked(true);
        }
        else{
            viewHolder.checkBox.setChecked(false);
        }
        viewHolder.textView26.setText(items.get(position).getName());
        // The comparison is exact and case-sensitive; any code outside this list, including one
        // that differs only in letter case, takes the dimmed branch.
        if (items.get(position).getCode().equals("eng-GBR") || items.get(position).getCode().equals("eng-AUS") || items.get(position).getCode().equals("eng-IND") || items.get(position).getCode().equals("eng-USA") || items.get(position).getCode().equals("heb-ISR")|| items.get(position).getCode().equals("fra-CAN")|| items.get(position).getCode().equals("ell-GRC") || items.get(position).getCode().equals("rus-RUS") || items.get(position).getCode().equals("jan-JPN")) {
            viewHolder.rlItem.setAlpha((float) 1.0);
            viewHolder.rlItem.setEnabled(false);
            viewHolder.rlItem.setClickable(false);
        } else{
            viewHolder.rlItem.setAlpha((float) 0.4);
            viewHolder.rlItem.setEnabled(true);
            viewHolder.rlItem.setClickable(true);
        }
        return convertView;
    }

    public void addData(ArrayList<InterfaceLanguage> al){
        items = al;
        notifyDataSetChanged();
    }
}
