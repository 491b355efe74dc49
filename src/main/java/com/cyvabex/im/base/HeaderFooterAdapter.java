/*
 * RecyclerView adapter that lays out header views, then the data list, then footer views in one
 * position space. Headers and footers are plain views keyed by view types from 100000 and 200000,
 * which getItemViewType returns and onCreateViewHolder maps back to a SimpleViewHolder; every
 * other position becomes a data index for the subclass's getDataViewType, createDataViewHolder and
 * bindDataViewHolder. Item mutators change the list and send the matching notify call shifted by
 * the header count.
 */
package com.cyvabex.im.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys are view types: 100000 plus the count at insertion for headers, 200000 plus it for
     * footers.
     */
    private SparseArrayCompat<View> headerViews;
    private SparseArrayCompat<View> footerViews;
    protected List<T> items;

    protected Context context;
    protected LayoutInflater inflater;

    public HeaderFooterAdapter(Context context) {
        this.headerViews = new SparseArrayCompat();
        this.footerViews = new SparseArrayCompat();
        this.items = new ArrayList<>();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getFooterCount() + getDataCount();
    }

    @Override
    public int getItemViewType(int position) {

        // With 2 headers, 3 items and 1 footer: positions 0 and 1 give 100000 and 100001, 2 to 4
        // map to data indices 0 to 2, and 5 gives footer index 5-2-3=0, type 200000.
        if (isHeaderPosition(position)) {
            return headerViews.keyAt(position);
        } else if (isFooterPosition(position)) {
            int footerPosition = position - getHeaderCount() - getDataCount();
            return footerViews.keyAt(footerPosition);
        }

        return getDataViewType(toDataPosition(position));
    }

    protected abstract int getDataViewType(int position);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are shown as given and never rebound.
        if (isHeaderPosition(position)) {
            return;
        }

        if (isFooterPosition(position)) {
            return;
        }

        bindDataViewHolder(holder, toDataPosition(position));
    }
    protected abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A data type equal to a header or footer key would be shown as that view, so data view
        // types should stay below 100000; other large types still reach createDataViewHolder.
        if (viewType >= 100000) {
            if (headerViews.get(viewType) != null) {
                return SimpleViewHolder.create(context, headerViews.get(viewType));
            } else if (footerViews.get(viewType) != null) {
                return SimpleViewHolder.create(context, footerViews.get(viewType));
            }

            return createDataViewHolder(parent, viewType);
        }

        return createDataViewHolder(parent, viewType);
    }
    protected abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType);

    /**
     * Takes a data index, not an adapter position, and returns null outside the list.
     */
    public T getItem(int position) {
        if (position < 0){
            return null;
        }
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public T getLastItem() {
        if (items == null || getDataCount() == 0) return null;
        return items.get(getDataCount() - 1);
    }

    public void removeItem(int position) {
        // Position is a data index; an invalid one makes List.remove throw before any notify.
        items.remove(position);
        notifyItemRemoved(toAdapterPosition(position));
    }

    public void setItems(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataChanged();
    }

    protected void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataChanged();
    }

    public void addItems(List<T> list) {
        // Size is taken before adding so the insert starts there; with 1 header and 3 items,
        // adding 2 notifies 2 items from adapter position 4.
        int size = getDataCount();

        if (list == null || list.isEmpty()) {
            return;
        }

        items.addAll(list);
        notifyItemRangeInserted(toAdapterPosition(size), list.size());
    }

    public void prependItems(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        items.addAll(0, list);

        // New items start right after the headers.
        notifyItemRangeInserted(toAdapterPosition(0), list.size());
    }

    public void insertItem(int position, T item) {
        if (items == null) {
            return;
        }
        // Only positions inside the current list insert; a position equal to the size is ignored,
        // so appends go through addItem.
        if (position < items.size()) {
            items.add(position, item);
            notifyItemInserted(toAdapterPosition(position));
        }
    }

    public void addItem(T item) {
        if (items == null || item == null) {
            return;
        }

        int size = items.size();
        items.add(item);

        // When the list was empty a full refresh is sent instead of a single insert.
        if (size == 0){
            notifyDataChanged();
        } else {
            notifyItemInserted(toAdapterPosition(size));
        }
    }

    /**
     * Returns the live list; changing it directly sends no notification.
     */
    public List<T> getItems() {
        return items;
    }

    public void addHeaderView(View view) {
        headerViews.put(headerViews.size() + 100000, view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view, boolean needNotify) {
        footerViews.put(footerViews.size() + 200000, view);
        if (needNotify) {
            notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View view) {
        if (headerViews.size() > 0) {
            int index = headerViews.indexOfValue(view);
            if (index >= 0) {
                try {
                    headerViews.removeAt(index);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getHeaderCount() {
        if (headerViews == null) {
            return 0;
        }
        return headerViews.size();
    }

    public int getFooterCount() {
        if (footerViews == null) {
            return 0;
        }
        return footerViews.size();
    }

    /**
     * Adds the header count to a data index; toDataPosition subtracts it.
     */
    public int toAdapterPosition(int position) {
        return headerViews.size() + position;
    }

    public int getDataCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public int toDataPosition(int position) {
        return position - headerViews.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooterPosition(int position) {
        return position < (getHeaderCount() + getDataCount() + getFooterCount()) && position >= (getHeaderCount() + getDataCount());
    }
}
