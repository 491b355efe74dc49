/*
 * Adapts LiveStatistics items into PendingChildHolder rows under HeaderFooterAdapter, using a
 * single data view type. bindDataViewHolder hands each holder the item at its data position
 * through BaseViewHolder.bindData.
 */
package com.cyvabex.im.main.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.ui.holder.PendingChildHolder;

public class LiveAdapter extends HeaderFooterAdapter<LiveStatistics> {

    public LiveAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return new PendingChildHolder(context, inflater, parent);
    }

    @Override
    protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;
        viewHolder.bindData(items.get(position), position);
    }

    @Override
    protected int getDataViewType(int memberPosition) {
        return 0;
    }
}
