/*
 * Provides a RecyclerView subclass that adds nothing beyond its constructors, plus a scroll
 * listener with a load-more hook. The listener records the last fully visible item on each scroll.
 * When scrolling comes to rest with that item at the end of the adapter, it calls onLoadMore,
 * which subclasses override to load more items.
 */
package com.cyvabex.im.meet.user.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class MRecyclerView extends RecyclerView{

    public MRecyclerView(@NonNull Context context) {
        super(context);
    }

    public MRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public static class LoadMoreScrollListener extends OnScrollListener {

        /**
         * Created on the first staggered-grid scroll, sized to the span count, and reused after
         * that.
         */
        private int[] spanLastPositions;
        /**
         * Zero until the first onScrolled call. The two callbacks share it, so the idle check uses
         * the position from the latest scroll.
         */
        private int lastVisiblePosition;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // GridLayoutManager is checked before LinearLayoutManager because it extends it. Any
            // other layout manager makes this throw.
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager)layoutManager;
                if (spanLastPositions == null) {
                    spanLastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                }
                staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(spanLastPositions);
                lastVisiblePosition = findMaxValue(spanLastPositions);

            } else if(layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                lastVisiblePosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
            }else if(layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            }else {
                throw new RuntimeException("Unsupported LayoutManager.");
            }
        }

        private int findMaxValue(int[] lastPositions) {
            // Each span reports its own last position and the largest one wins: spans at 4, 7 and
            // 6 give 7.
            int max = lastPositions[0];
            for (int value : lastPositions) {
                if (value > max) {
                    max = value;
                }
            }
            return max;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            // This is the index of the final item: with 20 items it is 19, so the hook fires once
            // item 19 is fully visible and scrolling stops.
            int totalItemCount = layoutManager.getItemCount() - 1;

            if (newState == RecyclerView.SCROLL_STATE_IDLE && visibleItemCount > 0
                    && lastVisiblePosition >= totalItemCount) {
                onLoadMore();
            }
        }

        /**
         * Empty hook for subclasses. It is called again on every later idle state while the final
         * item stays fully visible.
         */
        public void onLoadMore(){

        }

    }
}
