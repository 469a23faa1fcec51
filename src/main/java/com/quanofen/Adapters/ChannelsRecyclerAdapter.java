/*
 * Shows a filterable list of radio stations and lets the user keep up to six favourites. It holds
 * three lists: the full set passed in, the visible subset, and the current selection. Each row tap
 * toggles a station in the selection, saves the whole selection, redraws the rows and posts an
 * event. The row holder type comes from the single-select twin.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.StopCallbackInConreteCountryRadio;
import com.quanofen.Models.RadioStation;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Multi-select twin of ChannelsRecyclerAdapterSpecificStation: each tap adds or removes a station
 * in the favourites (at most six) and saves them under "radioStation".
 */
public class ChannelsRecyclerAdapter extends RecyclerView.Adapter<ChannelsRecyclerAdapterSpecificStation.SimpleViewHolder> {

    private Context mContext;
    private SharedPreferences sp;
    private List<RadioStation> channels;
    private List<RadioStation> channelsFilter;
    /**
     * The current favourites, checked and changed through contains/remove, so matching follows
     * RadioStation.equals.
     */
    private ArrayList<RadioStation> channelsCompare = new ArrayList<>();

    public ChannelsRecyclerAdapter(Context context, List<RadioStation> stations, List<RadioStation> selectedStations) {
        this.mContext = context;
        // This copy never changes after construction and is the source that filter rebuilds from.
        // Copying means the caller's lists are never modified.
        channelsFilter = new ArrayList<>(stations);
        channels = new ArrayList<>(stations);
        // Starts from the favourites the caller already has, so they show as checked on the first
        // bind.
        channelsCompare.addAll(selectedStations);
        sp = mContext.getSharedPreferences("sp-key", Context.MODE_PRIVATE);
    }

    @Override
    public ChannelsRecyclerAdapterSpecificStation.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_specific_channel_item, parent, false);
        return new ChannelsRecyclerAdapterSpecificStation.SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ChannelsRecyclerAdapterSpecificStation.SimpleViewHolder holder, int position) {
        final RadioStation station = channels.get(position);
        holder.tvName.setText(station.getName());
        // One flag picks both the checkbox icon and the row background, so the two always agree.
        boolean selected = channelsCompare.contains(station);
        holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(selected ? R.drawable.check_box_active : R.drawable.check_box_default));
        holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(selected ? R.color.radiostation_actvive_color : R.color.radiostation_list_bg));

        // Example with six favourites saved: tapping one of them removes it, leaving five. Tapping
        // a seventh only shows the alert.
        holder.rlChannel.setOnClickListener(view -> {
            if (channelsCompare.contains(station)) {
                channelsCompare.remove(station);
            } else if (channelsCompare.size() < 6) {
                channelsCompare.add(station);
            } else {
                BMHelper.showAlert(mContext, mContext.getResources().getString(R.string.chose_only_six_station));
                // Returning here skips the save, the redraw and the event, so nothing changes.
                return;
            }
            try {
                // The full selection is serialized on every tap. apply() writes it in the
                // background.
                sp.edit().putString("radioStation", ObjectSerializer.serialize(channelsCompare)).apply();
            } catch (IOException e) {
                // If serializing fails, the in-memory selection has still changed, and the redraw
                // and event below still happen.
                e.printStackTrace();
            }
            notifyDataSetChanged();
            // The activity re-reads the saved favourites to show or hide Done.
            EventBus.getDefault().post(new StopCallbackInConreteCountryRadio());
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Same matching as the twin: case-insensitive substring on the name, empty restores all, null
     * is ignored.
     */
    public void filter(String text) {
        // A null query leaves the visible list as it is.
        if (text == null) return;

        text = text.toLowerCase(Locale.getDefault());
        // The visible list is rebuilt from the full copy each time, so narrowing and widening a
        // query both work. For example, "ro" keeps "Radio Rock".
        channels.clear();
        for (RadioStation station : channelsFilter) {
            if (station.getName().toLowerCase().contains(text)) {
                channels.add(station);
            }
        }
        notifyDataSetChanged();
    }
}
