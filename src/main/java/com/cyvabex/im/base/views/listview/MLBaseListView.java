/*
 * A pull-to-refresh list with a built-in footer that shows a loading spinner, a plain status text
 * or an empty message, and that starts paged loading when the user scrolls near the end. The list
 * registers itself as its own scroll listener and keeps any caller listener separately, forwarding
 * every event to it first. When scrolling settles near the bottom and the OnRefreshListener
 * reports more data, a LoadMoreTask shows the footer, runs loadMore off the main thread, then
 * hides the footer and reports the result.
 */
package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.RotateProgressBar;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;

public class MLBaseListView extends PullDownRefreshListView implements
		AbsListView.OnScrollListener {

	private ImageView emptyImage;
	private TextView emptyTips;
	private View emptyView;
	private View loadingArea;
	private RotateProgressBar loadingProgress;
	private TextView loadingText;
	/**
	 * Updated on every onScroll and read when the scroll state changes.
	 */
	private boolean scrolledToBottom;
	private View footerView;
	private OnRefreshListener loadMoreListener;
	private OnScrollListener userScrollListener;
	/**
	 * Guards against overlapping load tasks; set in onPreExecute on the main thread and cleared in
	 * finishLoad.
	 */
	private boolean loadingMore = false;

	private boolean scrollIdle = true;

	@Override
	public boolean isFocused() {
		if (scrollIdle) {
			return super.isFocused();
		} else {
			return super.isFocused();
		}
	}

	protected MLBaseListView(Context context, AttributeSet attrs, int styleRes) {
		super(context, attrs, styleRes);
		initViews();
	}

	public MLBaseListView(Context context) {
		this(context, null, R.style.MLListView);
	}

	public MLBaseListView(Context context, AttributeSet attrs) {
		this(context, attrs, R.style.MLListView);
	}

	private void initViews() {
		// The null check makes the footer setup run only once per instance.
		if (footerView == null) {
			footerView = LayoutInflater.from(getContext()).inflate(
					R.layout.ml_list_view_loading_footer, null);
			loadingArea = footerView.findViewById(R.id.loading_area);
			loadingProgress = (RotateProgressBar) loadingArea
					.findViewById(R.id.loading_pb);
			loadingText = (TextView) loadingArea.findViewById(R.id.loading_tv);
			emptyView = footerView.findViewById(R.id.empty);
			emptyTips = (TextView) emptyView.findViewById(R.id.empty_tips);
			emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);

			emptyView.setVisibility(View.GONE);
			loadingArea.setVisibility(View.GONE);
			super.setSelector(android.R.color.transparent);
			addFooterView(footerView);
			// Uses super because this class's own setOnScrollListener only stores the caller's
			// listener.
			super.setOnScrollListener(this);
			setScrollingCacheEnabled(false);
			setAnimationCacheEnabled(false);
		}
	}

	public void showLoading() {
		loadingArea.setVisibility(VISIBLE);
		emptyView.setVisibility(GONE);
		loadingText.setText(R.string.loading);
		loadingProgress.setVisibility(VISIBLE);
		loadingProgress.setIndeterminate(true);
	}

	public void hideLoading() {
		loadingArea.setVisibility(GONE);
	}

	public void setEmptyIcon(int drawable) {
		emptyImage.setImageDrawable(getResources().getDrawable(drawable));
	}

	public void setEmptyTextColor(int color) {
		emptyTips.setTextColor(color);
	}

	public void setLoadMoreListener(OnRefreshListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
		// The near-bottom test allows one row of slack. With firstVisibleItem 10, 8 visible and 19
		// total, 18 >= 18 sets the flag. The total includes the footer view.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
			scrolledToBottom = true;
		} else {
			scrolledToBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
		// Every state change except the start of a fling can trigger loading, so loading waits
		// until a fling settles.
		if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
			if (scrolledToBottom) {
				if (loadMoreListener != null && loadMoreListener.hasMore()) {
					startLoadMore();
				}
			}
		}

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			scrollIdle = true;
		} else {
			scrollIdle = false;
		}
	}

	/**
	 * Shows the footer as status text only, with the spinner hidden; showLoading restores the
	 * default text and the spinner.
	 */
	public void setLoadingText(String loadingText) {
		loadingArea.setVisibility(VISIBLE);
		this.loadingText.setText(loadingText);
		this.loadingProgress.setVisibility(GONE);
	}

	public void setLoadingTextColor(int color) {
		loadingText.setTextColor(color);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		userScrollListener = listener;
	}

	public void startLoadMore() {
		// This is only a quick pre-check; onPreExecute tests loadingMore again and is where the
		// flag is set.
		if (!loadingMore && loadMoreListener != null) {
			AsyncExecutor.executeOnDefaultPool(new LoadMoreTask(),	new Void[] { });
		}
	}

	private class LoadMoreTask extends AsyncTask {

		/**
		 * When true, the task still waits out its minimum time but does not call loadMore.
		 */
		private boolean skipLoad = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingMore) {
				skipLoad = true;
			} else {
				loadingMore = true;
				showLoading();
				if (loadMoreListener != null) {
					// With no more data, the footer is still shown briefly, and the result stays
					// false.
					skipLoad = !loadMoreListener.hasMore();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadMore((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishLoad((Boolean) result);
		}

		protected Boolean loadMore(Void... params) {
			final long startTime = System.currentTimeMillis();
			Boolean hasMore = false;
			if (loadMoreListener != null && !skipLoad) {
				hasMore = loadMoreListener.loadMore();
			}
			// keep the loading footer visible for at least one second
			final long endTime = System.currentTimeMillis();
			// A load that takes 300 ms sleeps another 700 ms, so the footer never flashes.
			if (endTime - startTime < 1000) {
				try {
					Thread.sleep(1000 - (endTime - startTime));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// False when the load was skipped, when there is no listener, or when the listener
			// reports nothing more.
			return hasMore;
		}

		protected void finishLoad(Boolean hasMore) {
			super.onPostExecute(hasMore);
			hideLoading();
			if (loadMoreListener != null) {
				loadMoreListener.onLoadMoreComplete(hasMore);
			}
			// This is cleared only after the listener callback, so a startLoadMore made from
			// inside onLoadMoreComplete is ignored.
			loadingMore = false;
		}
	}

	public void setEmptyText(String emptyText) {
		emptyTips.setText(emptyText);
	}

	public void setEmptyText(@StringRes int res) {
		emptyTips.setText(res);
	}

	public void setEmptyViewMarginTop(float margin) {
		if (emptyView != null) {
			// Both dimensions fill the parent; only the top margin changes, converted from dp to
			// pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, DisplayUtils.dpToPxDefault(margin), 0, 0);
			emptyView.setLayoutParams(params);
		}
	}
}
