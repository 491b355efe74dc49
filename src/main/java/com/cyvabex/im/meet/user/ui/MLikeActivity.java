/*
 * Shows a paged list of LikeUser entries fetched in the background from MUserPbHelper.getLikeList.
 * Paging uses a page counter plus the timestamp of the last received item as a cursor. Each full
 * page of 20 advances both, a shorter page stops further loads, and the loading flag blocks
 * overlapping requests. The first page also resets the stored read-like timestamp and count, posts
 * a zero CountEvent, and switches between the list and the empty view. While alive, the screen
 * listens on EventBus for MeetEvents tagged with its own class name and shows their message in a
 * Snackbar.
 */
package com.cyvabex.im.meet.user.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.snackbar.Snackbar;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.meet.event.MeetEvent;
import com.cyvabex.im.meet.bottle2.AudioPlayer;
import com.cyvabex.im.meet.user.bean.LikeUser;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.meet.user.ui.like.LikeAdapter;
import com.cyvabex.im.meet.user.ui.view.MRecyclerView;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description : 我的点赞
 */

public class MLikeActivity extends BaseActivity implements View.OnClickListener {

    // 标题
    private FTitleBar titleBar;
    private MRecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private View emptyView;
    private View infoFixLayout;
    private View emptyButton;
    private LikeAdapter adapter;
    /**
     * Index of the next page to request; starts at 0 and grows by one per full page.
     */
    private int page = 0;
    /**
     * Becomes false after a page shorter than 20; from then on, load-more callbacks do nothing.
     */
    private boolean hasMore = true;
    /**
     * Set in onPreExecute and cleared in handleResult, so a second loadLikes call returns early
     * while a request is pending.
     */
    private boolean loading = false;

    /**
     * Starts as the current time in milliseconds and serves as the cursor for page 0. It is then
     * replaced by the timestamp of the 20th item of each full page.
     */
    private long lastTimestamp = System.currentTimeMillis();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.m_user_status_color);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any audio playback once the screen is no longer visible.
        AudioPlayer.instance.stop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_mlike);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.like_title_bar);
        recyclerView = findViewById(R.id.like_recyclerView);
        infoFixLayout = findViewById(R.id.my_info_fix_layout);
        emptyView = findViewById(R.id.like_empty);
        emptyButton = findViewById(R.id.like_empty_btn);

        swipeLayout = findViewById(R.id.like_swipe_layout);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.meet_action_color));
        // Pull-to-refresh is disabled; the spinner is shown only until the first result arrives.
        swipeLayout.setEnabled(false);
        swipeLayout.setRefreshing(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LikeAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new MRecyclerView.LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadLikes(page);
                }
            }
        });
        titleBar.setBackGroundColor(R.color.m_user_title_color);
        titleBar.setTitle(R.string.likes_page_title);
        titleBar.setBackBtnListener(this);
        emptyButton.setOnClickListener(this);

    }

    @Override
    protected void initListeners() {
        loadLikes(page);
    }

    /**
     * The page parameter shadows the field. The value captured at call time is both what is
     * requested and what handleResult tests against 0.
     */
    private void loadLikes(final int page) {
        if (loading) return;

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, List<LikeUser>>() {
            @Override
            protected void onPreExecute() {
                loading = true;
            }

            protected List<LikeUser> doInBackground(Object... voids) {
                return fetchInBackground(voids);
            }

            @Override
            protected void onPostExecute(List<LikeUser> likeUsers) {
                handleResult(likeUsers);
            }

            protected List<LikeUser> fetchInBackground(Object... voids) {
                // Reads lastTimestamp when the background work runs, not when loadLikes was
                // called.
                return MUserPbHelper.getLikeList(page, lastTimestamp);
            }

            protected void handleResult(List<LikeUser> likeUsers) {
                if (isFinishing()) return;
                if (likeUsers != null) {
                    // Only the first page resets the read marker and count and decides between the
                    // empty view and the list.
                    if (page == 0) {

                        // 重置点赞时间
                        PreferenceUtils.setUserLong("key_user_m_read_like_ts", lastTimestamp);
                        PreferenceUtils.setUserInt("key_user_m_read_like_count", 0);
                        EventBus.getDefault().post(new EventParams.CountEvent(0));
                        if (likeUsers.isEmpty()) {
                            swipeLayout.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            swipeLayout.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                    adapter.addLikes(page, likeUsers);
                    // 20 is the full page size. For example, 20 items move page from 0 to 1 and
                    // set lastTimestamp to item 19's timestamp; 7 items set hasMore to false.
                    if (likeUsers.size() == 20) {
                        MLikeActivity.this.page++;
                        lastTimestamp = likeUsers.get(19).getTimestamp();
                        MLikeActivity.this.hasMore = true;
                    } else {
                        MLikeActivity.this.hasMore = false;
                    }
                } else {
                    // A null result means the fetch failed. page, lastTimestamp and hasMore are
                    // unchanged, so a later load-more retries the same page.
                    adapter.resetHasMore();
                }
                MLikeActivity.this.loading = false;
                if (!MLikeActivity.this.isFinishing()) {
                    swipeLayout.setRefreshing(false);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.like_empty_btn:
                // Opens the publish screen by route, tagged with this class's simple name so that
                // onEvent can match the returned MeetEvent.
                ARouter.getInstance().build("/cyvabex_frienduim/meet_publish")
                        .withString("tag", simpleClassName)
                        .navigation();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MeetEvent meetEvent) {
        if (meetEvent == null) {
            return;
        }
        // The tag match ignores case, and the tip flag must also be set. The fix layout is made
        // visible first because the Snackbar is anchored to it. setDuration(4000) overrides
        // LENGTH_LONG.
        if (simpleClassName.equalsIgnoreCase(meetEvent.getTag()) && meetEvent.isShowTip()) {
            infoFixLayout.setVisibility(View.VISIBLE);
            Snackbar.make(infoFixLayout, meetEvent.getMessage(), Snackbar.LENGTH_LONG)
                    .setDuration(4000).show();
        }
    }
}
