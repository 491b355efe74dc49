package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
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

    private boolean pullDownEnabled = true;
    private OnRefreshListener refreshListener;
    private float downY = -1;

    public PullDownRefreshListView(Context context) {
        super(context);
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setPullDownEnabled(boolean enabled) {
        this.pullDownEnabled = enabled;
    }

    public void setCanPullDown(boolean canPullDown) {
        setPullDownEnabled(canPullDown);
    }

    /**
     * A drag down by a fifth of the list's height while the first row is fully shown asks the
     * listener to refresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pullDownEnabled && refreshListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = atTop() ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (downY >= 0 && atTop() && ev.getY() - downY > getHeight() / 5f) {
                        refreshListener.onPullDownRefresh();
                    }
                    downY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }
}
