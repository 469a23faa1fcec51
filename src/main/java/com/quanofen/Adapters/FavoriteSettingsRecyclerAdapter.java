/*
 * Lists saved favorites with a name and full address. Each row can switch in place between showing
 * these values and editing them. Choosing "edit" in the options popup shows the edit fields and
 * buttons. Save posts an UpdateFavorite built from the fields and the entry's existing id, then
 * switches back to the information view. "delete" notifies the list of the removal and posts a
 * DeleteFavorite with the position and id. Actual list changes come from the subscribers of these
 * events, since the adapter only reads the caller's list.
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
import com.quanofen.Helpers.eventBusClasses.UpdateFavorite;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FavoriteSettingsRecyclerAdapter extends RecyclerSwipeAdapter<FavoriteSettingsRecyclerAdapter.SimpleViewHolder> {

    private Context mContext;
    public static OnItemClickListener mListener;

    private List<FavoriteModel> settingsList;

    /**
     * One flag for the whole adapter, not per row. The edit menu sets it, Cancel clears it, Save
     * passes it along in UpdateFavorite, and Save does not reset it.
     */
    private boolean edit = false;

    public FavoriteSettingsRecyclerAdapter(Context context, List<FavoriteModel> settingsList) {
        this.mContext = context;
        this.settingsList = settingsList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_dialog_favorite, viewGroup, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {


        holder.tvName.setText(settingsList.get(position).name);
        holder.tvAddress.setText(settingsList.get(position).fullAddress);

        holder.edtName.setText(settingsList.get(position).name);
        holder.edtAddress.setText(settingsList.get(position).fullAddress);

        holder.imgMenu.setOnClickListener(view -> {
            Context wrapper = new ContextThemeWrapper(view.getContext(), R.style.PopupMenu);
            PopupMenu popup = new PopupMenu(wrapper, holder.imgMenu);
            popup.inflate(R.menu.popup_menu);
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.edit:
                        edit = true;
                        // INVISIBLE keeps the information block's space while the edit fields
                        // show. Save and Cancel later use GONE on the edit views.
                        holder.linerInformation.setVisibility(View.INVISIBLE);
                        holder.linerConfigure.setVisibility(View.VISIBLE);
                        holder.linerButtons.setVisibility(View.VISIBLE);
                        break;

                    case R.id.delete:

                        // The notify calls leave the list unchanged, so the id read afterwards
                        // still belongs to the entry at this position.
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, settingsList.size());
                        // The position comes from bind time. Rebinding from it refreshes the
                        // captured positions of the rows after it.
                        EventBus.getDefault().post(new DeleteFavorite(position,
                                settingsList.get(position).id));
                        popup.dismiss();
                        break;
                }
                return true;
            });
            popup.show();
        });

        holder.rlSave.setOnClickListener(view -> {
            // The new model keeps the original id, so a subscriber can match the edited name and
            // address to the stored record.
            EventBus.getDefault().post(new UpdateFavorite(position,
                    new FavoriteModel(holder.edtName.getText().toString(),
                            holder.edtAddress.getText().toString(),
                            settingsList.get(position).id), edit));

            holder.linerInformation.setVisibility(View.VISIBLE);
            holder.linerConfigure.setVisibility(View.GONE);
            holder.linerButtons.setVisibility(View.GONE);
        });

        // Cancel discards nothing explicitly; the edit fields keep their text until the row is
        // bound again.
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
        void onItemClick(View view, FavoriteModel model, int position);
    }

    private void showPopupMenu(View view, final int postion) {

    }


}
