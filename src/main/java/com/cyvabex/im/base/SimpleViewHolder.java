/*
 * Plain RecyclerView holder wrapping an already built view, used by HeaderFooterAdapter for header
 * and footer rows; create is shorthand for the constructor.
 */
package com.cyvabex.im.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private View rootView;
    private SparseArray<View> views;

    /**
     * The same view is stored both as itemView and as rootView.
     */
    public SimpleViewHolder(Context context, View rootView) {
        super(rootView);
        this.context = context;
        this.rootView = rootView;
        this.views = new SparseArray<>();
    }

    public static SimpleViewHolder create(Context context, View view) {
        return new SimpleViewHolder(context, view);
    }
}
