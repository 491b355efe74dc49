/*
 * A RecyclerView that creates its own FFastScroller, adds it as a sibling in its parent, and
 * measures and lays it out over its left or right edge. Its scroll listener records whether the
 * list is being dragged or settling. On each scroll, it converts the first visible item into a
 * progress for the scroller, and the scroller in turn scrolls this list when the user drags it.
 * Both directions need a vertical LinearLayoutManager and an adapter implementing SectionIndexer2.
 */
package com.cyvabex.im.base.views.fastscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

public class FRecyclerView extends RecyclerView {

    /**
     * Only true in the DRAGGING or SETTLING state. updateFastScrollPosition does nothing
     * otherwise, so jumps made while the list is idle do not move the thumb.
     */
    private boolean scrolling;
    private FFastScroller fastScroller;

    public FRecyclerView(@NonNull Context context) {
        super(context);
        initFastScroller(context);
    }

    public FRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFastScroller(context);
    }

    public FRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFastScroller(context);
    }

    /**
     * A view under construction has not been added to a parent yet, so the scroller is normally
     * added to one in onAttachedToWindow.
     */
    private void initFastScroller(Context context) {
        fastScroller = new FFastScroller(context, this);
        if (getParent() != null) {
            ((ViewGroup) getParent()).addView(fastScroller);
        }
        // Uses the single-listener setter; a later setOnScrollListener call would replace this
        // listener and stop the updates.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //判断是否是拖动或惯性滑动
                scrolling = newState == SCROLL_STATE_DRAGGING || newState == SCROLL_STATE_SETTLING;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateFastScrollPosition();
            }
        });
    }

    /**
     * 传入false时隐藏FastScroll
     */
    public void setFastScrollVisiable(boolean visiable) {
        // Hiding is one-way: the scroller is removed and its reference dropped, later hooks all
        // skip a null scroller, and passing true does nothing.
        if (!visiable) {
            if (fastScroller != null && fastScroller.getParent() != null) {
                ((ViewGroup) fastScroller.getParent()).removeView(fastScroller);
            }
            fastScroller = null;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (fastScroller != null) {
            // The scroller's track spans the content area (height minus vertical padding), and its
            // 132dp width matches FFastScroller.onMeasure.
            int actualHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            fastScroller.getLayoutParams().height = actualHeight;
            fastScroller.measure(View.MeasureSpec.makeMeasureSpec(DisplayUtils.dpToPxDefault(132), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(actualHeight, View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (fastScroller != null) {
            // Opens the scroller's layout gate only for this call, so layout passes from the
            // shared parent do not move it.
            fastScroller.setSelfOnLayout(true);
            // l and t are in parent coordinates, which is also where the sibling scroller lives,
            // so it lines up with this list's padded top.
            int offset = t + getPaddingTop();

            if (AppEnv.isChinese) {
                // 如果是中文语言环境，设置滑块居左对齐
                fastScroller.layout(l, offset, l + fastScroller.getMeasuredWidth(), offset + fastScroller.getMeasuredHeight());
            } else {
                // 如果是英文语言环境，设置滑块居右对齐
                int startPos = l + getMeasuredWidth() - fastScroller.getMeasuredWidth();
                fastScroller.layout(startPos, offset, startPos + fastScroller.getMeasuredWidth(), offset + fastScroller.getMeasuredHeight());
            }
            fastScroller.setSelfOnLayout(false);
        }
        // Also runs after each layout, but only has an effect while the list is scrolling.
        updateFastScrollPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Moves the scroller into the current parent when this list is attached under a different
        // one.
        if (fastScroller != null && fastScroller.getParent() != getParent()) {
            ViewGroup parent = ((ViewGroup) fastScroller.getParent());
            if (parent != null) {
                parent.removeView(fastScroller);
            }
            ((ViewGroup) getParent()).addView(fastScroller);
        }
    }

    /**
     * For 100 items with 10 visible and the first visible at 45, progress is 45 / (100 − 10 + 1) ≈
     * 0.49. min() keeps the result at most 1.
     */
    public void updateFastScrollPosition() {

        RecyclerView.Adapter adapter;
        LinearLayoutManager linearLayoutManager;
        RecyclerView.LayoutManager layoutManager;

        if (!scrolling || fastScroller == null) {
            return;
        }
        // 根据当前语言环境和索引位置设置滑块和弹窗的位置，仅仅适用于纵向LinearLayoutManager
        layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager) || (linearLayoutManager = (LinearLayoutManager) layoutManager).getOrientation() != LinearLayoutManager.VERTICAL) {
            return;
        }
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        // abs keeps the count positive whichever visible position is larger.
        int visibleItemCount = Math.abs(lastVisibleItem - firstVisibleItem) + 1;


        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            return;
        }
        if (!scrolling || fastScroller == null) {
            return;
        }
        adapter = getAdapter();
        if (!(adapter instanceof SectionIndexer2)) {
            return;
        }

        float progress;
        progress = Math.min(1f, (float) firstVisibleItem / (adapter.getItemCount() - visibleItemCount + 1));
        fastScroller.setProgress(progress);
    }

    /**
     * Adapter contract for the fast scroller: a title for a position (null hides the popup) and a
     * position for a progress from 0 to 1. The scroller clamps the returned position to the
     * adapter range.
     */
    public interface SectionIndexer2 {
        String getSectionTitle(int position);

        int getPositionForProgress(float progress);
    }
}
