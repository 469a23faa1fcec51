/*
 * Shows every radio station in a list, lets the user tap stations to add, replace or remove them
 * in a selected set, and greys out selected stations other than the one being edited. The selected
 * set lives in channelsCompare. Each change to it is serialized into SharedPreferences under
 * "radioStation" and posted on the default EventBus as an UpdateStation tagged "post", "update" or
 * "delete". The click handler chooses among these changes from editingStation, which it updates
 * after every tap. filter narrows the shown list by name against the full copy kept in
 * channelsFilter, then redraws.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.eventBusClasses.CheckBoxUncheked;
import com.quanofen.Helpers.eventBusClasses.UpdateStation;
import com.quanofen.Models.RadioStation;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ChannelsRecyclerAdapterSpecificStation extends RecyclerView.Adapter<ChannelsRecyclerAdapterSpecificStation.SimpleViewHolder> {

    /**
     * Static, so every instance of this adapter shares one listener.
     */
    public static onRecyclerViewItemClickListener onClickListener;
    private SharedPreferences sp;

    private RadioStation selectedStation;
    private Context mContext;
    /**
     * Position of the row bound to the station being edited; the replace branch posts it in
     * CheckBoxUncheked before overwriting it.
     */
    private int selectPosition = 0;
    private int selectedBeforePosition = 0;

    private SparseBooleanArray selectedItems;
    /**
     * Index in channelsCompare that setFavourite overwrites; it starts as the constructor argument
     * and addFavourite resets it to the list size.
     */
    private int positionToSave = 0;

    /**
     * Rows currently shown; filter clears and refills it from channelsFilter, which keeps every
     * station passed in.
     */
    private List<RadioStation> channels;
    public ArrayList<RadioStation> channelsCompare = new ArrayList<RadioStation>();
    private List<RadioStation> channelsFilter;
    /**
     * Set by removeFavorite and cleared by the next addFavourite, which then inserts before the
     * last entry instead of appending.
     */
    private boolean removeAccepted = false;

    /**
     * Station the tap logic treats as the current choice; null means a tap adds a station rather
     * than replacing one.
     */
    private RadioStation editingStation;
    /**
     * While true, taps are ignored.
     */
    public boolean itemClicked = false;


    /**
     * Stations are copied into two new lists, so filter can clear channels without touching the
     * caller's list or the unfiltered copy.
     */
    public ChannelsRecyclerAdapterSpecificStation(Context context, List<RadioStation> stations,
                                                  List<RadioStation> selectedStations, RadioStation editstation,int position) {
        this.mContext = context;
        channelsFilter = new ArrayList<>();
        channelsFilter.addAll(stations);
        channels = new ArrayList<>();
        channels.addAll(stations);
        channelsCompare.addAll(selectedStations);
        editingStation = editstation;
        sp = mContext.getSharedPreferences("sp-key", Context.MODE_PRIVATE);
        positionToSave = position;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_specific_channel_item, parent, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

        // Captured as final so the click lambda can record it as the new editingStation.
        final RadioStation station = channels.get(position);

        holder.tvName.setText(channels.get(position).getName());

        // contains depends on RadioStation's equals to match a row against the selected set.
        if (channelsCompare.contains(channels.get(position))) {
            holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_active));
        } else {
            holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_default));
        }

        // Selected rows other than the edited station are dimmed to 0.4 and made unclickable, so
        // they cannot be picked again. The edited station's row stays clickable so it can be
        // deselected, and its position is kept in selectPosition.
        if (channelsCompare.contains(channels.get(position))) {
            if (editingStation != null) {
                if (!(channels.get(position).equals(editingStation))) {
                    holder.rlChannel.setAlpha(0.4f);
                    holder.rlChannel.setEnabled(false);
                    holder.rlChannel.setClickable(false);
                    holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_actvive_color));
                } else {
                    holder.rlChannel.setAlpha(1f);
                    holder.rlChannel.setEnabled(true);
                    holder.rlChannel.setClickable(true);
                    holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_actvive_color));

                    selectedStation = editingStation;
                    selectPosition = position;
                }
            } else {
                holder.rlChannel.setAlpha(0.4f);
                holder.rlChannel.setEnabled(false);
                holder.rlChannel.setClickable(false);
                holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_actvive_color));

                selectedBeforePosition = position;
            }
        } else {
            holder.rlChannel.setAlpha(1f);
            holder.rlChannel.setEnabled(true);
            holder.rlChannel.setClickable(true);
            holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_list_bg));
        }

        // The listener captures the position from bind time, which indexes the filtered channels
        // list.
        holder.rlChannel.setOnClickListener(view -> {

            if (itemClicked) {
                return;
            }

            // Taps are acted on while the selected list holds six or fewer stations. From seven
            // on, only the alert is shown.
            if (channelsCompare.size() <= 6) {

                if (editingStation == null) {
                    addFavourite(channels.get(position));
                    holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_active));
                    holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_actvive_color));
                    selectedBeforePosition = position;
                    editingStation = station;
                } else {
                    // A station named with the not-selected label marks an empty slot, so the
                    // tapped station is added rather than swapped in.
                    if (editingStation.getName().equals(mContext.getString(R.string.label_not_selected))) {
                        addFavourite(channels.get(position));
                        holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_active));
                        holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_actvive_color));
                        selectedBeforePosition = position;

                        editingStation = station;
                        selectPosition = position;
                    } else {
                        // Tapping the edited station again, matched by name, removes it and clears
                        // editingStation, so the next tap adds.
                        if (station.getName().equals(editingStation.getName())) {
                            holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_list_bg));
                            holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_default));
                            removeFavorite(position);
                            editingStation = null;
                        } else {
                            // Tapping any other station overwrites the edited slot. The
                            // CheckBoxUncheked event carries the old selectPosition so the
                            // previous row's box can be cleared before selectPosition moves.
                            setFavourite(channels.get(position));
                            holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_active));
                            holder.rlChannel.setBackgroundColor(mContext.getResources().getColor(R.color.radiostation_actvive_color));

                            editingStation = station;
                            EventBus.getDefault().post(new CheckBoxUncheked(selectPosition));
                            selectedBeforePosition = position;
                            selectPosition = position;
                        }
                    }
                }
            } else {
                itemClicked = false;
                BMHelper.showAlert(mContext, mContext.getResources().getString(R.string.chose_only_six_station));
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public interface onRecyclerViewItemClickListener {

        void onAnswerClick(boolean checked, int position, RadioStation station);
    }

    private void addFavourite(RadioStation model) {

        if (channelsCompare == null)
            channelsCompare = new ArrayList<>();

        // Records the index where the new station would land, which setFavourite later steps back
        // from.
        positionToSave = channelsCompare.size();
        // after a removal, the new station goes before the current last entry; with none left, it
        // is simply added
        if (removeAccepted && positionToSave > 0) {
            removeAccepted = false;
            // For example, with [A, B] after a removal, adding C gives [A, C, B]. The flag is
            // cleared, so only the first add after a removal is reordered.
            RadioStation radioStation = channelsCompare.get(positionToSave - 1);
            channelsCompare.set(positionToSave - 1, model);
            channelsCompare.add(radioStation);
        } else {
            channelsCompare.add(model);
        }
        EventBus.getDefault().post(new UpdateStation(model, "post"));
        SharedPreferences.Editor editor = sp.edit();
        try {
            // The whole list is written as one string. If serialization fails, the trace is
            // printed and apply leaves the key's previous value in place.
            editor.putString("radioStation", ObjectSerializer.serialize(channelsCompare));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    private void setFavourite(RadioStation model) {

        if (channelsCompare == null)
            channelsCompare = new ArrayList<>();

        // After addFavourite, positionToSave equals the size, so it steps back to the last entry.
        // For example, a size of 3 makes it index 2. The list must not be empty here.
        if (positionToSave == channelsCompare.size()) {
            positionToSave--;
        }

        // The replaced entry's id carries over to the new station, so the slot keeps its identity
        // for listeners of the "update" event.
        model.setId(channelsCompare.get(positionToSave).getId());
        channelsCompare.set(positionToSave, model);
        SharedPreferences.Editor editor = sp.edit();
        // The singleton User is handed the same list object that was just changed.
        User.getInstance().setRadioStationList(channelsCompare);

        try {
            editor.putString("radioStation", ObjectSerializer.serialize(channelsCompare));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
        EventBus.getDefault().post(new UpdateStation(model, "update"));
    }

    private void removeFavorite(int posiotnt) {
        // If no name matches, this empty RadioStation is what the "delete" event carries.
        RadioStation deletedItem = new RadioStation();
        for (int i = 0; i < channelsCompare.size(); i++) {
            // Entries are matched by name against the row's station, not by equals.
            if (channelsCompare.get(i).getName().equals(channels.get(posiotnt).getName())) {
                deletedItem = channelsCompare.get(i);
                channelsCompare.remove(i);
                removeAccepted = true;
            }
        }

        SharedPreferences.Editor editor = sp.edit();
        EventBus.getDefault().post(new UpdateStation(deletedItem, "delete"));
        try {
            editor.putString("radioStation", ObjectSerializer.serialize(channelsCompare));
            User.getInstance().setRadioStationList(channelsCompare);
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * A null query is ignored, and an empty query restores every station.
     */
    public void filter(String text) {

        if (text == null) return;

        text = text.toLowerCase(Locale.getDefault());
        channels.clear();
        if (text.length() == 0) {
            channels.addAll(channelsFilter);
        } else {
            for (RadioStation station : channelsFilter) {
                // The match is case-insensitive and by substring, so "roc" matches "Rock FM".
                if (station.getName().toLowerCase().contains(text)) {
                    channels.add(station);
                }
            }
        }
        // Row positions change with the filter, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        RelativeLayout rlChannel;
        ImageView checkBox;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_radio_channel_name);
            checkBox = (ImageView) itemView.findViewById(R.id.check_stations);
            rlChannel = (RelativeLayout) itemView.findViewById(R.id.rl_channel);
        }
    }
}
