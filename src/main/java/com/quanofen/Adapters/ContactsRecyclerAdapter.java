/*
 * Shows contacts in a swipe-capable list, each row with a name and phone, and reports row taps to
 * a listener. settingsList holds the rows on screen. contactFilter keeps the full list, so filter
 * can rebuild the display from it by a case-insensitive name match.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.quanofen.Models.Contact;
import com.quanofen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsRecyclerAdapter extends RecyclerSwipeAdapter<ContactsRecyclerAdapter.SimpleViewHolder> {

    private Context mContext;
    /**
     * Static, so calling setOnItemClickListener on any instance replaces the listener for all of
     * them.
     */
    public static OnItemClickListener mListener;

    private List<Contact> settingsList;

    private boolean edit = false;
    private List<Contact> contactFilter;

    /**
     * Both lists are new copies, so filtering never changes the caller's list.
     */
    public ContactsRecyclerAdapter(Context context, List<Contact> contactList) {
        this.mContext = context;
        settingsList = new ArrayList<>();
        settingsList.addAll(contactList);
        contactFilter = new ArrayList<>();
        contactFilter.addAll(contactList);
    }

    /**
     * Must be called before any row is tapped, because the click handler calls mListener directly.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_for_contacts_adapter, viewGroup, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {

        viewHolder.tvName.setText(settingsList.get(position).getName());

        viewHolder.tvPhone.setText(settingsList.get(position).getPhone());

        viewHolder.rlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the contact found at the bind-time position, together with the holder's
                // current position.
                mListener.onItemClick(view, settingsList.get(position), viewHolder.getPosition());
            }
        });
    }

    /**
     * An empty query restores all contacts. Otherwise only contacts whose lowercased name contains
     * the lowercased query are kept, and the whole list is redrawn.
     */
    public void filter(String text) {

        if (text == null) return;

        text = text.toLowerCase(Locale.getDefault());
        settingsList.clear();
        if (text.length() == 0) {
            settingsList.addAll(contactFilter);
        }
        else {
            for (Contact contact : contactFilter) {
                if (contact.getName().toLowerCase().contains(text)) {
                    settingsList.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return settingsList.size();
    }

    /**
     * Every row uses the same swipe layout id from the row layout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvPhone;
        RelativeLayout rlContainer;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_contact_name);
            tvPhone = itemView.findViewById(R.id.tv_contact_phone);
            rlContainer = itemView.findViewById(R.id.rl_container);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Contact contact, int position);
    }

    private void showPopupMenu(View view, final int postion) {

    }

}
