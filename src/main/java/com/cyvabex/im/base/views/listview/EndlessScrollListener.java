package com.cyvabex.im.base.views.listview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once a RecyclerView scrolled down to its last few items. One request per
 * growth of the list: it asks again only after items were added, or after reset().
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore();

    /**
     * Forgets the pages seen, e.g. after the list was reloaded from the start.
     */
    public void reset() {
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy <= 0) {
            return;
        }
        int total = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && lastVisible + VISIBLE_THRESHOLD >= total) {
            loading = true;
            previousTotal = total;
            onLoadMore();
        }
    }
}
