/*
 * Shows SimpleGroupInfo.Member items in a HeaderFooterAdapter. Each member gets a
 * PendingBannerHolder that is bound with the item at its data position.
 */
package com.cyvabex.im.main.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.main.ui.holder.PendingBannerHolder;

/**
 * 签约群组界面Adapter
 */

public class GroupItemAdapter extends HeaderFooterAdapter<SimpleGroupInfo.Member> {

    public GroupItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return new PendingBannerHolder(context, inflater, parent);
    }

    @Override
    protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;
        viewHolder.bindData(items.get(position), position);
    }

    /**
     * Always returns 0, so every member row shares one view type and createDataViewHolder ignores
     * viewType.
     */
    @Override
    protected int getDataViewType(int memberPosition) {
        return 0;
    }

}
