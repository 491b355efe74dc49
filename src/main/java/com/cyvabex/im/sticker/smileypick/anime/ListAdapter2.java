/*
 * Base adapter holding a list of T copied in by setItems, with count and item lookups that
 * tolerate an unset list; subclasses such as AnimemojiGridAdapter build the row views.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter2<T> extends BaseAdapter {

    protected LayoutInflater inflater = null;
    protected List<T> items;
    protected Activity activity;

    public ListAdapter2(Activity activity) {
        super();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Copies the elements, so later changes to the caller's list are not seen. A null or empty
     * list just clears the current items, and observers are notified in every case.
     */
    public void setItems(List<T> list) {
        if (items != null) {
            items.clear();
        }

        if (null != list && list.size() > 0) {
            if (null == items) {
                items = new ArrayList<T>();
            }
            items.addAll(list);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Creates the list lazily, so items is non-null after the first count.
        if (null == items) {
            items = new ArrayList<T>();
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < this.getCount())
            return items.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
