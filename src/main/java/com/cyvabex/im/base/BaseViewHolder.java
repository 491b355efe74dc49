/*
 * RecyclerView holder base that keeps the context, the bound item and its position for subclasses.
 * Constructors call initListeners and then initViews; the adapter then calls bindData, and
 * bindClickable or bindLongClickable to record the item and attach one listener that forwards to
 * onItemClick or onItemLongClick.
 */
package com.cyvabex.im.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 把viewHolder规范下，存在指定class，包含context
 *
 */

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    protected final String tag;

    protected Context context;
    protected T data;
    protected int position;

    /**
     * Each listener is attached once per holder; later binds only update data and position.
     */
    private boolean clickListenerSet;
    private boolean longClickListenerSet;

    /**
     * Overrides of initListeners and initViews run here, before the subclass's field initializers
     * and constructor body, so they cannot rely on subclass fields.
     */
    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        tag = getClass().getSimpleName();
        this.context = context;
        initListeners();
        initViews();
    }

    /**
     * Passing false skips initViews, so the caller must run it later.
     */
    public BaseViewHolder(Context context, View itemView, boolean initOnCreate) {
        super(itemView);
        tag = getClass().getSimpleName();
        this.context = context;
        initListeners();
        if (initOnCreate) {
            initViews();
        }
    }

    public BaseViewHolder(int layoutId, Context context, LayoutInflater inflater, ViewGroup parent) {
        this(context, inflater.inflate(layoutId, parent, false));
    }

    public void bindClickable(T data, int position) {
        this.data = data;
        this.position = position;

        if (!clickListenerSet) {
            clickListenerSet = true;

            // 读取当前绑定的data和position，view会被复用
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(BaseViewHolder.this.data, BaseViewHolder.this.position);
                }
            });
        }
    }

    public void setData(T data, int position) {
        this.data = data;
        this.position = position;
    }

    public void bindLongClickable(T data, int position) {
        this.data = data;
        this.position = position;

        if (!longClickListenerSet) {
            longClickListenerSet = true;

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClick(BaseViewHolder.this.data, BaseViewHolder.this.position);
                }
            });
        }
    }

    /**
     * Binds at position 0 through bindData only; no click listener is attached.
     */
    public void bindAtZero(T data) {
        bindData(data, 0);
    }


    public void initListeners(){
    }
    public void onItemClick(T data, int position) {
    }
    /**
     * Returning true consumes the long click; the default false lets it pass on.
     */
    public boolean onItemLongClick(T data, int position) {
        return false;
    }
    public abstract void initViews();
    public abstract void bindData(T data, int position);

}
