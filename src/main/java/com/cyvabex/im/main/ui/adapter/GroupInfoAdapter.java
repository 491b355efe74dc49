/*
 * Lists SimpleGroupInfo items through HeaderFooterAdapter. Every data row uses one view type and a
 * PendingMsgHolder, which binds the item at its data position. clearUnread lets callers zero one
 * group's pending count and redraw only that row.
 */
package com.cyvabex.im.main.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.main.ui.holder.PendingMsgHolder;

/**
 * 签约群组界面Adapter
 */

public class GroupInfoAdapter extends HeaderFooterAdapter<SimpleGroupInfo> {

    public GroupInfoAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return new PendingMsgHolder(context, inflater, parent);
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

    /**
     * 消除未读标记
     * @param groupId 群组Id
     */
    public void clearUnread(long groupId){
        // Scans the data items in order and stops at the first matching groupId. Example: a
        // pendingCount of 3 becomes 0 and the row is redrawn; a count already at 0 ends the scan
        // with no redraw. notifyItemChanged receives the index after toAdapterPosition, not the
        // raw data index.
        final int count = getDataCount();
        for (int i = 0; i < count; i++) {
            SimpleGroupInfo info = getItem(i);
            if(info != null && info.groupId == groupId){
                if(info.pendingCount > 0){
                    info.pendingCount = 0;
                    notifyItemChanged(toAdapterPosition(i));
                }
                break;
            }
        }
    }
}
