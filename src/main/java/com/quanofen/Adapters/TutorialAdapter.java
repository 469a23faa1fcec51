/*
 * Lists tutorial titles and opens VideoPlayerActivity when a row is tapped. getView splits each
 * item string into a displayed title and a video ID, counting fixed offsets back from the string's
 * end.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanofen.Activities.VideoPlayerActivity;
import com.quanofen.R;

import java.util.ArrayList;

public class TutorialAdapter extends ArrayAdapter {
    private final Context             context;
    int                               resource;
    private final LayoutInflater      inflater;
    private ArrayList<String> items;
    String                            defaultLang;
    private final SharedPreferences sp;

    public static class ViewHolder {
        TextView textView;
        RelativeLayout rlItem;
    }

    public TutorialAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        sp = context.getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // A fresh row is inflated on every call and convertView is ignored, so no view is
        // recycled.
        convertView = inflater.inflate(resource, null);
        viewHolder = new ViewHolder();
        viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
        viewHolder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
        // Item text ends with a space and an 11-character video id
        viewHolder.textView.setText(items.get(position).substring(0,items.get(position).length() - 12));


        // The last 11 characters are passed as the "idVideo" extra. For a 30-character item,
        // characters 0 to 17 are the title, index 18 is the space and 19 to 29 are the ID. An item
        // shorter than 12 characters makes substring throw.
        viewHolder.rlItem.setOnClickListener(v -> context.startActivity(
                new Intent(context, VideoPlayerActivity.class)
                        .putExtra("idVideo", items.get(position).substring(items.get(position).length() - 11,items.get(position).length()))
        ));
        return convertView;
    }

}
