/*
 * Shows a paged discover feed inside a parent DiscoverFragment, loading pages through
 * DiscoverPresenter and reporting which messages the user has seen. initData wires the
 * RecyclerView and a scroll listener that calls loadMore near the bottom; loadMore asks the
 * presenter for page mPage + 1, and onDiscoverListLoaded fills the adapter, replacing items on a
 * first discovery and appending otherwise, with duplicates dropped by msgId through mSeenIds.
 * mLoading, mPendingItemCount and mSkipLoad together keep scroll events from firing repeated or
 * endless page requests. A self-rescheduling handler sends the adapter's exposed ids to the
 * presenter every five seconds once started.
 */
package com.cyvabex.im.live.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.chat.bean.ShareInfo;
import com.cyvabex.im.chat.holder.ConversationNoticeHolder;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.adapter.DiscoverAdapter;
import com.cyvabex.im.live.adapter.DiscoverAdapter.DiscoverActionListener;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.live.discover.DiscoverViewHolder;
import com.cyvabex.im.live.ui.square.DiscoverCallbacks;
import com.cyvabex.im.live.ui.square.DiscoverPresenter;
import com.cyvabex.im.live.widget.FDSwipeRefreshLayout;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.fragments.DiscoverFragment;
import com.cyvabex.im.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupDiscoverFragment extends BaseFragment implements ConversationNoticeHolder.NoticeListener, DiscoverActionListener, DiscoverCallbacks.DiscoverListener {

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.foot_progress)
    FootProgress mFootProgress;

    private DiscoverAdapter mAdapter;
    /**
     * True from loadMore until onDiscoverListLoaded returns; while set, further loadMore calls
     * only show the footer spinner.
     */
    private boolean mLoading = false;
    /**
     * Index of the last page received; -1 means none yet, so the next loadMore asks for page 0.
     */
    private int mPage = -1;
    private RecyclerView.OnScrollListener mExtraScrollListener;
    private ConversationNoticeHolder mHeadTipHolder;
    /**
     * Set by any onScrolled call and cleared when scrolling goes idle; read when the end-of-list
     * flag arrives to decide whether to block loading.
     */
    private boolean mUserScrolled = false;
    /**
     * When true, scroll callbacks do not call loadMore; cleared on the next idle state or on a
     * first-discovery result.
     */
    private boolean mSkipLoad;
    /**
     * Item count passed to the last accepted loadMore; a second call with the same count is
     * dropped until an idle scroll resets this to 0.
     */
    private int mPendingItemCount = 0;

    private DiscoverPresenter mPresenter = new DiscoverPresenter(this);
    private LinearLayoutManager mLayoutManager;
    /**
     * Weak so this child does not keep the parent fragment alive.
     */
    private WeakReference<DiscoverFragment> mParentRef;

    /**
     * msgIds already placed in the adapter since the last refresh or end of list, used by
     * filterNew to skip repeats.
     */
    private HashSet<Long> mSeenIds = new HashSet<>();

    public GroupDiscoverFragment() {
        super();
    }

    public GroupDiscoverFragment(DiscoverFragment parent) {
        super();
        mParentRef = new WeakReference<>(parent);
    }

    @Override
    public void initViews() {
        // The parent is told about this child before the layout is inflated.
        if (mParentRef != null && mParentRef.get() != null) {
            mParentRef.get().onGroupDiscoverAttached(this);
        }
        inflateLayout(R.layout.live_fragment_room);
    }

    @Override
    public void initData() {
        mLayoutManager = new LinearLayoutManager(parentActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new DiscoverAdapter(parentActivity, this, this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (null != mExtraScrollListener) {
                    mExtraScrollListener.onScrollStateChanged(recyclerView, newState);
                }
                if (getActivity() == null) {
                    return;
                }
                if (mAdapter == null) {
                    return;
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动到底部
                    int lastCompletelyVisiblePosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    // -1 means no item is fully visible, for example one taller than the screen,
                    // so the partly visible last item is used instead.
                    if (lastCompletelyVisiblePosition == -1) {
                        lastCompletelyVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                    }
                    // With 20 items, a last fully visible position of 19 means the list bottom is
                    // on screen.
                    boolean showProgress = (lastCompletelyVisiblePosition == (mLayoutManager.getItemCount() - 1));
                    if (showProgress && mLoading && !mFootProgress.isShowing()) {
                        mFootProgress.show();
                    } else if (!mLoading) {
                        // canScrollVertically(1) is false once the list cannot move further down,
                        // which triggers a load if data exists and loading is not blocked.
                        boolean isBanner = !mRecyclerView.canScrollVertically(1);
                        if (isBanner && mAdapter.getDataCount() > 0 && !mSkipLoad) {
                            loadMore(true, mLayoutManager.getItemCount());
                        }
                    }

                    // These resets happen on every idle state, so a later scroll gesture can
                    // request the same item count again.
                    mSkipLoad = false;
                    mPendingItemCount = 0;
                    mUserScrolled = false;

                    int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
                    int lastVisible = mLayoutManager.findLastVisibleItemPosition();
                    // Tells the adapter which positions are on screen after scrolling stops.
                    mAdapter.endVisibleHolders(firstVisible, lastVisible, mRecyclerView, mLayoutManager.getItemCount());

                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (getActivity() == null) {
                    return;
                }
                if (mAdapter == null) {
                    return;
                }

                mUserScrolled = true;

                if (dy > 0) {
                    int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                    // True when the last visible position is one of the final two; with 20 items
                    // that is position 18 or 19, so loading starts slightly before the bottom.
                    boolean shadowShow = (lastVisiblePosition <= (mLayoutManager.getItemCount() - 1) && lastVisiblePosition >= (mLayoutManager.getItemCount() - 2));
                    boolean bottom = (mLayoutManager.findLastCompletelyVisibleItemPosition() == (mLayoutManager.getItemCount() - 1));
                    if (shadowShow && !mSkipLoad) {
                        loadMore(bottom, mLayoutManager.getItemCount());
                    }
                }

                if (null != mExtraScrollListener) {
                    mExtraScrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });

        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    @Override
    public void initListeners() {
        onPreload();

        // The head tip is shown only while this preference is still 0.
        int firstTip = PreferenceUtils.getMainInt("click_discover_head", 0);
        if (firstTip == 0) {
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.title = "";
            shareInfo.url = AppEnv.getAppContext().getString(R.string.share_moments_join_gp_toast);
            shareInfo.type = 5;
            shareInfo.imageUrl = AppEnv.getAppContext().getString(R.string.ok_btn_haode);
            showHeadTip(shareInfo);
        }

        DiscoverFragment fragment = (DiscoverFragment) getParentFragment();
        long lastUpdatedTime = 0;
        if (fragment != null) {
            lastUpdatedTime = fragment.getLastRefreshTime();
        }
        FDSwipeRefreshLayout refreshLayout = getRefreshLayout();
        // The spinner is turned on only when the parent reports an earlier refresh time.
        if (refreshLayout != null && lastUpdatedTime > 0) {
            refreshLayout.setRefreshing(true);
        }
        // The first request is always a first discovery from page 0, so its result replaces the
        // adapter contents.
        mPresenter.loadDiscoverList(lastUpdatedTime, 0, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exposure is flushed and the timer stopped only when the activity is finishing, not on
        // every pause.
        if (getActivity() != null && getActivity().isFinishing()) {
            mRefreshHandler.removeMessages(1);
            reportExposed();
        }
    }

    public void reportExposed() {
        if (mAdapter != null && mAdapter.exposedIds.size() > 0) {
            // The exposed set is copied so the presenter gets a list independent of later changes
            // to the set.
            mPresenter.markMessagesRead(new ArrayList<>(mAdapter.exposedIds));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.dispose();
        reportExposed();
        mRefreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Treats an empty list as at the top; otherwise the first item must be fully visible, or, when
     * no item is fully visible, the list must be unable to scroll up.
     */
    public boolean isAtTop() {
        if (mAdapter == null || mLayoutManager == null) {
            return false;
        }

        int count = mAdapter.getDataCount();

        if (count == 0) {
            return true;
        }

        int first = mLayoutManager.findFirstCompletelyVisibleItemPosition();

        if (first == 0) {
            return true;
        } else if (first == RecyclerView.NO_POSITION) {
            return !mRecyclerView.canScrollVertically(-1);
        }

        return false;
    }

    public void scrollToTop() {
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private void showHeadTip(ShareInfo shareInfo) {
        // Only one header is added; if the adapter already has one, the tip is not shown again.
        if (mAdapter.getHeaderCount() == 0) {
            if (mHeadTipHolder == null) {
                mHeadTipHolder = new ConversationNoticeHolder(parentActivity, inflater, mRecyclerView, this);
            }
            mHeadTipHolder.bindNotice(shareInfo);
            mAdapter.addHeaderView(mHeadTipHolder.itemView);
        }
    }

    private void hideHeadTip() {
        if (mHeadTipHolder != null && mAdapter != null) {
            mAdapter.removeHeaderView(mHeadTipHolder.itemView);
        }
    }

    /**
     * api
     */

    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        mExtraScrollListener = listener;
    }

    public void refreshData() {
        // Guarded because the presenter result touches views that exist only while the fragment is
        // added.
        if (isAdded()) {
            mPresenter.loadDiscoverList(0, 0, true);
        }
    }

    private void onPreload() {
    }

    public void loadMore(boolean showProgress, int itemCount) {
        if (mLoading) {
            if (showProgress && !mFootProgress.isShowing()) {
                mFootProgress.show();
            }
            return;
        }

        // Example: after a load at itemCount 20, another call with 20 before an idle reset returns
        // without a request.
        if (mPendingItemCount == itemCount) {
            return;
        }
        mPendingItemCount = itemCount;

        mLoading = true;
        if (showProgress && !mFootProgress.isShowing()) {
            mFootProgress.show();
        }

        // Removing first keeps only one pending message, so the five-second reporting loop is not
        // started twice.
        mRefreshHandler.removeMessages(1);
        mRefreshHandler.sendEmptyMessage(1);

        mPresenter.loadDiscoverList(0, mPage + 1, false);
    }

    public FDSwipeRefreshLayout getRefreshLayout() {
        // If the parent was never given or has been collected, the parent fragment is looked up
        // again and cached.
        if (mParentRef == null || mParentRef.get() == null) {
            DiscoverFragment fragment = (DiscoverFragment) getParentFragment();
            if (fragment != null) {
                mParentRef = new WeakReference<>(fragment);
            }
        }
        if (mParentRef != null && mParentRef.get() != null) {
            return mParentRef.get().swipeRefreshLayout;
        }
        return null;
    }

    /**
     * Listeners
     */

    @Override
    public void onCloseAction(int position) {
        hideHeadTip();
    }

    @Override
    public void onSendResult(boolean success) {

    }

    @Override
    public void onDismiss() {
        hideHeadTip();
    }

    /**
     * presenter call backs
     */

    private RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {

        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            RecyclerView.ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = null;
            } else {
                // The holder is looked up so a DiscoverViewHolder can stop its GIF preview when
                // scrolled off screen.
                viewHolder = mRecyclerView.getChildViewHolder(view);
            }
            if (viewHolder != null && viewHolder instanceof DiscoverViewHolder) {
                ((DiscoverViewHolder) viewHolder).hideGifPreview();
            }
            FriendiumLog.warn("bindHolder onChildViewDetachedFromWindow viewHolder=" + viewHolder);
        }
    };

    @Override
    public void onDiscoverListLoaded(boolean success, List<DiscoverInfo> list, int page, int flag, boolean firstDiscovery) {
        if (success) {
            // 列表信息
            if (list != null && list.size() > 0) {
                FriendiumLog.warn("---onDiscoverList size=" + list.size());
                // mPage advances only when a non-empty list arrives, so an empty page leaves the
                // next request unchanged.
                mPage = page;
                if (firstDiscovery) {
                    // 下拉刷新
                    mSeenIds.clear();
                    mSkipLoad = false;
                    if (mAdapter != null) {
                        mAdapter.setItems(filterNew(list));
                        // Posted so the visible positions are read after the RecyclerView has laid
                        // out the new items.
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter == null || mLayoutManager == null || mRecyclerView == null) {
                                    return;
                                }
                                int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
                                int lastVisible = mLayoutManager.findLastVisibleItemPosition();
                                mAdapter.endVisibleHolders(firstVisible, lastVisible, mRecyclerView, mLayoutManager.getItemCount());
                            }
                        });
                    }
                    mRefreshHandler.removeMessages(1);
                    // Reporting after a refresh starts one second later and then repeats every
                    // five seconds.
                    mRefreshHandler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    // 底部加载
                    if (mAdapter != null) {
                        mAdapter.addItems(filterNew(list));
                    }
                }
            }
            switch (flag) {
                // Flag 2 ends the list: paging restarts from page 0 and seen ids are forgotten,
                // and if the user was scrolling, scroll-driven loads stay blocked until the next
                // idle state.
                case 2:
                    // 列表读取完毕
                    if (mUserScrolled) {
                        mSkipLoad = true;
                    }
                    mSeenIds.clear();
                    mPage = -1;
                    break;
            }
        }
        // The refresh spinner is stopped for first discoveries even when the request failed.
        if (firstDiscovery) {
            FDSwipeRefreshLayout refreshLayout = getRefreshLayout();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
        // Runs on success and failure alike, so a failed page never leaves loading stuck on.
        mLoading = false;
        mFootProgress.hide();
    }

    /**
     * Also drops repeats inside one list: ids 5, 7, 5 with none seen yield 5 and 7, and all three
     * ids end up in mSeenIds.
     */
    public List<DiscoverInfo> filterNew(List<DiscoverInfo> infoList) {
        List<DiscoverInfo> result = new ArrayList<>();
        for (DiscoverInfo info : infoList) {
            if (!mSeenIds.contains(info.msgId)) {
                mSeenIds.add(info.msgId);
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public void onMemberIdsLoaded(boolean success, List<Long> memberIds) {
        if (success && memberIds != null && memberIds.size() > 0) {
            // 图文消息已读
            if (mAdapter != null && mAdapter.exposedIds != null) {
                // Ids returned by the presenter are taken out of the exposed set so they are not
                // reported again.
                mAdapter.exposedIds.removeAll(memberIds);
            }
        }
    }

    @Override
    public void onExposureChanged(long msgId, boolean isVisible) {
        mPresenter.likeMessage(msgId, isVisible);
    }

    @SuppressLint("HandlerLeak")
    private Handler mRefreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                // Reschedules itself before reporting, so the loop runs until message 1 is removed
                // in onPause or onDestroy.
                mRefreshHandler.sendEmptyMessageDelayed(1, 5000);
                reportExposed();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 8808:
                // Visible holders are restarted when a result for request 8808 comes back.
                mAdapter.startVisibleHolders(null, mRecyclerView);
                break;
        }
    }

    @Override
    public void onFlagChanged(boolean moreBelow, boolean moreAbove) {
    }
}
