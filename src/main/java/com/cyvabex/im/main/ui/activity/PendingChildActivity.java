/*
 * Shows the contract entries of one group passed in through the launch intent, with a header row
 * for the group above a list loaded by ContractPresenter. start() packs the group into the intent
 * and initViews unpacks it. initData sets up the list and the refresh spinner. initListeners
 * builds the adapter and header, then starts the load if a group is present. The presenter answers
 * through onFriendGroupsLoaded, and both that callback and onDestroy can post a UserIdEvent with
 * the group id so the earlier page can react.
 */
package com.cyvabex.im.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.callback.GroupListCallbacks;
import com.cyvabex.im.main.contract.ContractPresenter;
import com.cyvabex.im.main.ui.adapter.LiveAdapter;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.main.ui.holder.PendingTopHolder;
import com.cyvabex.im.util.DisplayUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 单个签约群组的详情页面Activity
 */
public class PendingChildActivity extends BaseActivity implements GroupListCallbacks.GroupListCallback {

    /**
     * These fields are filled by PendingChildActivity_ViewBinding, so they stay null until that
     * binding runs and are nulled again on unbind.
     */
    @BindView(R.id.titlebar)
    FTitleBar mTitleBar;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.recyclerView)
    RecyclerView mRecycler;
    @BindView(R.id.root_view)
    View mRootView;

    private SimpleGroupInfo groupInfo;

    /**
     * Built during field initialization with this activity as its callback; onDestroy disposes it.
     */
    private ContractPresenter presenter = new ContractPresenter(this);
    private LiveAdapter adapter;
    private PendingTopHolder headerHolder;

    public static void start(Context context, SimpleGroupInfo info) {
        Intent intent = new Intent(context, PendingChildActivity.class);
        intent.putExtra("group_info", info);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.common_recycler_has_title);
        final Intent intent = getIntent();
        // groupInfo stays null when the extra is missing, and initListeners then skips both the
        // header and the load.
        if(intent != null && intent.hasExtra("group_info")){
            groupInfo = intent.getParcelableExtra("group_info");
        }
    }

    @Override
    protected void initData() {
        mSwipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefresh.setProgressViewOffset(false, 0, DisplayUtils.dpToPxDefault(70.0F));
        // Pull-to-refresh is disabled; the layout only shows a loading spinner, turned on when the
        // load starts and off in onFriendGroupsLoaded.
        mSwipeRefresh.setEnabled(false);
        mRecycler.setHasFixedSize(true);
        mTitleBar.setTitle(R.string.manage_contracted_group);

        mTitleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);

        disableItemAnimations();
    }

    /**
     * Sets every item animation duration to zero and turns off change animations; the cast
     * requires the recycler's animator to be a SimpleItemAnimator.
     */
    public void disableItemAnimations() {
        mRecycler.getItemAnimator().setAddDuration(0);
        mRecycler.getItemAnimator().setChangeDuration(0);
        mRecycler.getItemAnimator().setMoveDuration(0);
        mRecycler.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) mRecycler.getItemAnimator())
                .setSupportsChangeAnimations(false);
    }

    @Override
    protected void initListeners() {
        applyTheme();

        adapter = new LiveAdapter(this);
        headerHolder = new PendingTopHolder(this, LayoutInflater.from(this), mRecycler);

        mRecycler.setAdapter(adapter);

        if (groupInfo != null) {
            // The header is bound at position 0 and added before the load starts, so showNoText
            // can update it if the result is empty.
            headerHolder.bindData(groupInfo, 0);
            adapter.addHeaderView(headerHolder.itemView);

            mSwipeRefresh.setRefreshing(true);
            presenter.loadContracts(groupInfo.groupId);
        }
    }

    public void applyTheme() {
        applyViewBackground(mRootView);
    }

    @Override
    public void onGroupsLoaded(List<SimpleGroupInfo> groups, List<SimpleGroupInfo.Member> members) {
        // 用不到，实现一个空方法
    }

    @Override
    public void onFriendGroupsLoaded(boolean success, List<LiveStatistics> list) {
        // A non-empty list replaces the adapter items; a null or empty list shows the header's
        // empty text instead.
        if(list != null && !list.isEmpty()){
            adapter.setItems(list);
        } else{
            if(headerHolder != null) headerHolder.showNoText();
            // 空页面，发一个群组id通知上个页面
            if(success && groupInfo != null){
                EventBus.getDefault().post(new EventParams.UserIdEvent(groupInfo.groupId));
            }
        }
        // The spinner is stopped on every outcome, whether items arrived or not.
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On exit, the group id is posted only if the loaded list is non-empty and every entry is
        // active. Example: two active entries give nonActiveCount 0 and post the event; one
        // inactive entry gives 1 and posts nothing.
        if(groupInfo != null && adapter != null && adapter.getDataCount() > 0){
            final List<LiveStatistics> items = adapter.getItems();
            int nonActiveCount = 0;
            for (LiveStatistics stats : items) {
                if(!stats.isActive()){
                    nonActiveCount++;
                }
            }

            if(nonActiveCount == 0){
                EventBus.getDefault().post(new EventParams.UserIdEvent(groupInfo.groupId));
            }
        }

        // Disposed after the check, on every exit path, so the presenter does not outlive the
        // screen.
        presenter.dispose();
    }

    @Override
    public void onError(String error) {

    }
}
