/*
 * ListView adapter base that holds a list of items and a LayoutInflater; subclasses supply
 * getView.
 */
package com.cyvabex.im.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {

    protected List<T> items = new ArrayList<>();
    protected Context context;
    protected LayoutInflater inflater;

    public SimpleListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Sends no change notice; callers must call notifyDataSetChanged afterwards.
     */
    public void setItems(List<T> list) {
        items.clear();
        if (list != null && !list.isEmpty()) {
            items.addAll(list);
        }
    }

    /**
     * Returns the live list; edits need a manual notify.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public T getItem(int position) {
        if (items == null) {
            return null;
        } else {
            // An out-of-range position makes List.get throw.
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items move.
        return position;
    }
}
