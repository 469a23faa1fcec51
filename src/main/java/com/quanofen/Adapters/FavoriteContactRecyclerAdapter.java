/*
 * Lists favorite contacts in swipe rows. Each row shows a name and phone as text and fills the
 * same values into edit fields. The options popup forwards "edit" to the shared listener. "delete"
 * posts a DeleteFavorite event with the row's position and an empty id, then animates the row
 * away. Save and Cancel only switch the row back to its information view. The adapter keeps the
 * caller's list rather than a copy, so changes made to that list elsewhere appear after the next
 * notify call.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.quanofen.Helpers.eventBusClasses.DeleteFavorite;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FavoriteContactRecyclerAdapter extends RecyclerSwipeAdapter<FavoriteContactRecyclerAdapter.SimpleViewHolder> {

    private Context mContext;
    /**
     * Static, so one listener serves every instance and the last one set wins.
     */
    public static OnItemClickListener mListener;

    private List<FavoriteContactModel> settingsList;

    private boolean edit = false;

    public FavoriteContactRecyclerAdapter(Context context, List<FavoriteContactModel> settingsList) {
        this.mContext = context;
        this.settingsList = settingsList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_rv_favorite_contact, viewGroup, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

        holder.tvName.setText(settingsList.get(position).getName());
        // The row's contact must be non-null, because its phone is read directly.
        holder.tvAddress.setText(settingsList.get(position).getContact().getPhone());

        holder.edtName.setText(settingsList.get(position).getName());
        holder.edtAddress.setText(settingsList.get(position).getContact().getPhone());

        holder.imgMenu.setOnClickListener(view -> {
            // The theme wrapper applies the PopupMenu style to the menu.
            Context wrapper = new ContextThemeWrapper(view.getContext(), R.style.PopupMenu);
            PopupMenu popup = new PopupMenu(wrapper, holder.imgMenu);
            popup.inflate(R.menu.popup_menu);
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.edit:
                        // Editing is handed to the listener with the item at the bind-time
                        // position. The row's own edit fields are not shown here.
                        mListener.onItemClick(view, settingsList.get(position), holder.getPosition());
                        break;

                    case R.id.delete:
                        // The list is not changed here, so whoever handles DeleteFavorite decides
                        // what is removed.
                        EventBus.getDefault().post(new DeleteFavorite(position, ""));

                        notifyItemRemoved(position);
                        // Rebinding from the removed position onward refreshes the positions
                        // captured by the following rows' listeners.
                        notifyItemRangeChanged(position, settingsList.size());
                        popup.dismiss();
                        break;
                }
                return true;
            });
            popup.show();
        });

        // Save sends no event; it only restores the information view and hides the edit fields and
        // buttons.
        holder.rlSave.setOnClickListener(view -> {
            holder.linerInformation.setVisibility(View.VISIBLE);
            holder.linerConfigure.setVisibility(View.GONE);
            holder.linerButtons.setVisibility(View.GONE);
        });

        // The edit flag is reset, but nothing in this adapter reads it.
        holder.rlCancel.setOnClickListener(view -> {
            edit = false;

            holder.linerInformation.setVisibility(View.VISIBLE);
            holder.linerConfigure.setVisibility(View.GONE);
            holder.linerButtons.setVisibility(View.GONE);
        });
    }

    @Override
    public int getItemCount() {
        return settingsList.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvAddress;

        EditText edtName;
        EditText edtAddress;

        RelativeLayout rlCancel;
        RelativeLayout rlSave;

        ImageView imgMenu;

        LinearLayout linerConfigure;
        LinearLayout linerInformation;
        LinearLayout linerButtons;


        public SimpleViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name_favorite);
            tvAddress = itemView.findViewById(R.id.tv_fullAddress_favorite);

            edtName = itemView.findViewById(R.id.edt_name);
            edtAddress = itemView.findViewById(R.id.edt_fullAddress);

            rlCancel = itemView.findViewById(R.id.rl_cancel);
            rlSave = itemView.findViewById(R.id.rl_save);

            imgMenu = itemView.findViewById(R.id.img_options);

            linerConfigure = itemView.findViewById(R.id.line_configure);
            linerInformation = itemView.findViewById(R.id.liner_information);
            linerButtons = itemView.findViewById(R.id.liner_buttons);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, FavoriteContactModel contactModel, int position);
    }

    private void showPopupMenu(View view, final int postion) {

    }
}
