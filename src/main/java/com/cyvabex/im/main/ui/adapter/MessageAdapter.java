/*
 * Shows ThemeItem entries as BubblePreviewHolder rows. Each holder receives this adapter and the
 * click listener, so taps are reported through OnItemClickListener. Alongside the list, the
 * adapter keeps a position value and a weak reference to one view, which callers set, read and
 * clear; the reference does not keep the view alive.
 */
package com.cyvabex.im.main.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.ui.holder.BubblePreviewHolder;

import java.lang.ref.WeakReference;

public class MessageAdapter extends HeaderFooterAdapter<ThemeItem> {
    private OnItemClickListener listener;

    public WeakReference<View> viewRef;

    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The old reference is cleared before a new one is made, so at most one view is tracked at a
     * time.
     */
    public void setItemView(View view) {
        if (viewRef != null) {
            viewRef.clear();
        }
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Returns null if no view was ever set, after clearItemView, or once the view has been garbage
     * collected.
     */
    public View getItemView() {
        if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    public void clearItemView() {
        if (viewRef != null) {
            viewRef.clear();
        }
    }

    public MessageAdapter(Context context, OnItemClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int dataViewType) {
        return new BubblePreviewHolder(context, inflater, parent, this, listener);
    }


    @Override
    protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        BubblePreviewHolder viewHolder = (BubblePreviewHolder) holder;
        viewHolder.bindTheme(items.get(position), position);
    }


    @Override
    protected int getDataViewType(int memberPosition) {
        return 0;
    }

    public interface OnItemClickListener {
        /**
         * 点击回调
         *
         * @param item     主题包信息
         * @param position 位置
         */
        void onItemClick(ThemeItem item, int position);
    }
}
