/*
 * A pull-to-refresh list that draws a section index overlay on top of its rows and routes touches
 * to it. Setting a SectionIndexer creates the SectionIndexOverlay. Draw, size, scroll and touch
 * callbacks are then forwarded to it, and show, hide and visibility calls do nothing until an
 * indexer is set. The scroll-listener override wraps any caller listener, so the overlay gets
 * first-visible-item updates alongside it.
 */
package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

public class IndexableListView extends PullDownRefreshListView {

	private SectionIndexOverlay sectionOverlay = null;
	private SectionIndexer sectionIndexer = null;

	public IndexableListView(Context context) {
		super(context);
		// Installs the wrapping listener even though the caller supplied none, so the overlay
		// still receives onScroll.
		setOnScrollListener(null);  //set the OnScrollListener null
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(null);  //set the OnScrollListener null
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(null);  //set the OnScrollListener null
	}

	public void setIndexVisible(boolean visible) {
		if (sectionOverlay != null) {
			sectionOverlay.setIndexVisible(visible);
		}
	}

	public void setSectionIndexer(SectionIndexer newSectionIndexer) {
		sectionIndexer = newSectionIndexer;
		if (sectionIndexer != null) {
			// Each non-null indexer builds a fresh overlay; passing null keeps the previous
			// overlay and its indexer.
			sectionOverlay = new SectionIndexOverlay(getContext(), this,
					sectionIndexer);
		}
	}

	public void showIndexer() {
		if (sectionOverlay != null) {
			sectionOverlay.show();
		}
	}

	public void hideIndexer() {
		if (sectionOverlay != null) {
			sectionOverlay.hide();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The overlay is painted after the list so it sits above the rows.
		super.draw(canvas);
		if (sectionOverlay != null) {
			sectionOverlay.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (sectionOverlay != null && sectionOverlay.isVisible()) {
			if (sectionOverlay.contains(ev.getX(), ev.getY())) {
				// If the overlay does not consume the touch, the event still falls through to
				// normal list handling below.
				if (sectionOverlay.onTouchEvent(ev)) {
					return true;
				}
			} else if (sectionOverlay.isIndexing()) {
				// A touch outside the overlay during indexing is turned into a cancel so the
				// overlay leaves its indexing state. The same event, now a cancel, then goes on to
				// the list.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				sectionOverlay.onTouchEvent(ev);
				postInvalidate();
			}
		}
		return super.onTouchEvent(ev);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting touches on the visible overlay keeps child rows from taking them, so they
		// reach onTouchEvent above.
		if (sectionOverlay != null && sectionOverlay.isVisible()
				&& sectionOverlay.contains(ev.getX(), ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sectionOverlay != null) {
			sectionOverlay.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	public void setOnScrollListener(final OnScrollListener listener) {
		// The caller listener is captured in this wrapper; passing null still leaves the overlay
		// notified.
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (sectionOverlay != null) {
					sectionOverlay.onScroll(firstVisibleItem);
				}
				if (listener != null) {
					listener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (listener != null) {
					listener.onScrollStateChanged(view, scrollState);
				}
			}

		});
	}
}
