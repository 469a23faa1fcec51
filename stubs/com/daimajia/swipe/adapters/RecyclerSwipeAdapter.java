// Stand-in for AndroidSwipeLayout's RecyclerSwipeAdapter: a RecyclerView.Adapter naming each row's swipe layout.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getSwipeLayoutResourceId(int position);
}
