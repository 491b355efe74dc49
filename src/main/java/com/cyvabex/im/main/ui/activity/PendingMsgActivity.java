package com.cyvabex.im.main.ui.activity;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.callback.GroupListCallbacks;
import com.cyvabex.im.main.contract.ContractPresenter;
import com.cyvabex.im.main.ui.adapter.GroupInfoAdapter;
import com.cyvabex.im.main.ui.adapter.GroupItemAdapter;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 签约群组列表界面Activity
 */
@Route(path = "/cyvabex_frienduim/signing_group")
public class PendingMsgActivity extends BaseActivity implements GroupListCallbacks.GroupListCallback {

    @BindView(R.id.titlebar)
    FTitleBar mTitleBar;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.recyclerView)
    RecyclerView mRecycler;
    @BindView(R.id.root_view)
    View mRootView;

    private ContractPresenter presenter = new ContractPresenter(this);
    private GroupInfoAdapter groupAdapter;
    private GroupItemAdapter simpleAdapter;

    @Override
    protected void initViews() {
        setContentView(R.layout.common_recycler_has_title);
        // Registered here and unregistered in onDestroy. The two calls must stay paired, or the
        // bus keeps a reference to the activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        mTitleBar.setTitle(R.string.manage_contracted_group);

        mTitleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSwipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefresh.setProgressViewOffset(false, 0, DisplayUtils.dpToPxDefault(70.0F));
        // Used only as a loading spinner; pull to refresh is turned off.
        mSwipeRefresh.setEnabled(false);
        mRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);

        disableItemAnimations();

        final int paddingPx = DisplayUtils.dpToPxDefault(16.0F);
        // Adds 16dp below the last member row only. For example, with 5 members the row at
        // position 4 gets padding. While the group list is shown, simpleAdapter is null and only
        // the top offset is set.
        mRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = 0;
                if(simpleAdapter != null){
                    final int count = simpleAdapter.getDataCount();
                    if (parent.getChildAdapterPosition(view) == count - 1) {
                        outRect.bottom = paddingPx;
                    } else {
                        outRect.bottom = 0;
                    }
                }
            }
        });
    }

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
        mSwipeRefresh.setRefreshing(true);
        // The spinner is stopped in onGroupsLoaded, even if both lists come back empty.
        presenter.loadContractGroups();
    }

    public void applyTheme() {
        // 夜间主题下的背景色
        if (ThemeUtils.isNightMode()) {
            mRecycler.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
        }
    }

    @Override
    public void onGroupsLoaded(List<SimpleGroupInfo> groups, List<SimpleGroupInfo.Member> members) {
        // Groups take priority over members. If both are empty, no adapter is set and the list
        // stays blank.
        if (groups != null && !groups.isEmpty()) {
            if (!ThemeUtils.isNightMode()) {
                mRecycler.setBackgroundColor(getResources().getColor(R.color.white));
            }

            // Each load builds a new adapter and replaces the previous one on the list.
            groupAdapter = new GroupInfoAdapter(this);
            groupAdapter.setItems(groups);
            mRecycler.setAdapter(groupAdapter);
        } else if (members != null && !members.isEmpty()) {
            if (!ThemeUtils.isNightMode()) {
                mRecycler.setBackgroundColor(getResources().getColor(R.color.color_f5f5f5));
            }

            simpleAdapter = new GroupItemAdapter(this);
            simpleAdapter.setItems(members);
            mRecycler.setAdapter(simpleAdapter);
        }
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onFriendGroupsLoaded(boolean success, List<LiveStatistics> list) {
        // 用不到
    }

    @Override
    public void onError(String error) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.UserIdEvent event) {
        // 消除当前群组的未读标记
        if (event.userId  > 0) {
            // Stays null while the member list is shown, so the event then has no effect.
            if(groupAdapter != null) {
                groupAdapter.clearUnread(event.userId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.dispose();
        // Runs after the presenter is destroyed; events that arrive before unregister can still
        // reach groupAdapter.
        EventBus.getDefault().unregister(this);
    }
}
