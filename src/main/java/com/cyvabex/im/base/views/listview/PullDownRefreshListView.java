package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Base ListView of the app's lists. OnRefreshListener is the callback of a list page: refresh by
 * pulling down, and loading the next page when scrolled to the bottom (see MLBaseListView).
 */
public class PullDownRefreshListView extends ListView {

    /**
     * Every method has a default, so a page implements only what its list uses.
     */
    public interface OnRefreshListener {

        default void onPullDownRefresh() {
        }

        default void onRefreshComplete(boolean needRefresh) {
        }

        default boolean isLoadingMore() {
            return false;
        }

        default void onPageShown() {
        }

        /**
         * Whether another page can be loaded.
         */
        default boolean hasMore() {
            return false;
        }

        /**
         * Loads the next page; runs off the main thread. Returns whether more pages remain.
         */
        default boolean loadMore() {
            return false;
        }

        /**
         * Back on the main thread after loadMore.
         */
        default void onLoadMoreComplete(boolean hasMore) {
        }
    }

    public PullDownRefreshListView(Context context) {
        super(context);
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
