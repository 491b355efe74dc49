/*
 * Lists the income of one room for a chosen month. start passes the room id as an extra, and
 * initListeners reads it back. If the id is missing or not positive, the screen closes; otherwise
 * initListeners loads the month containing startTime. loadCoins runs each fetch off the main
 * thread, cancelling any earlier one, and hands the results to CoinListAdapter. The adapter's
 * header calls showPopView, whose menu offers that month and up to five earlier ones, and each
 * choice triggers another loadCoins.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.pay.PayPbHelper;
import com.cyvabex.im.library.pay.ui.wallet.bean.LiveIncome;
import com.cyvabex.im.meet.user.ui.view.MRecyclerView;

import java.util.List;

public class WalletCoinActivity extends BaseActivity implements View.OnClickListener {

    private PopupMenu popupMenu;

    /**
     * A null activity or a non-positive id starts nothing.
     */
    public static void start(Activity activity, long roomId) {
        if (activity == null || roomId <= 0) {
            return;
        }
        Intent i = new Intent(activity, WalletCoinActivity.class);
        i.putExtra("extra_room_id", roomId);
        activity.startActivity(i);
    }

    private long roomId;
    /**
     * Captured once when the activity is created; the default month and every month offset in the
     * popup are reckoned from it.
     */
    private long startTime = System.currentTimeMillis();
    private SwipeRefreshLayout refreshLayout;
    private MRecyclerView recyclerView;
    private CoinListAdapter adapter;
    private int page = 0;
    private boolean loading = false;
    private boolean unused = false;
    private AsyncTask loadTask;
    private FTitleBar titleBar;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate because an Android theme only affects views inflated after
        // it is set.
        applyNightOrBlueTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Balances the titleBar.onResume call made in initData.
        titleBar.onPause();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_wallet);
    }

    @Override
    protected void initData() {
        titleBar = (FTitleBar) findViewById(R.id.coin_title);
        recyclerView = (MRecyclerView) findViewById(R.id.coin_recyclerView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.coin_swipeLayout);
        View rootView = findViewById(R.id.coin_root);
        emptyText = findViewById(R.id.empty_text);

        applyViewBackground(rootView);

        titleBar.setTitle(R.string.income_title);
        titleBar.setBackBtnListener(WalletCoinActivity.this);
        titleBar.onResume();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CoinListAdapter(this);
        recyclerView.setAdapter(adapter);
        // The spinner shows during the first load, but pull-to-refresh is disabled, so only
        // onLoaded clears it.
        refreshLayout.setRefreshing(true);
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));

        recyclerView.addOnScrollListener(new MRecyclerView.LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                super.onLoadMore();
            }
        });

        if (ThemeUtils.isNightMode()) {
            emptyText.setTextColor(getResources().getColor(R.color.white_50_transparent));
        } else {
            emptyText.setTextColor(getResources().getColor(R.color.black_50_transparent));
        }
    }

    @Override
    protected void initListeners() {
        // Same key that start writes; 0 is the default when the extra is absent, which fails the
        // check below.
        roomId = getIntent().getLongExtra("extra_room_id", 0);
        if (roomId <= 0) {
            ToastUtils.showShortToast(R.string.handle_failure);
            finish();
            return;
        }
        loadCoins( startTime);
    }

    private void loadCoins(long time) {
        // Cancelling the earlier task keeps its result from landing after a newer month's, since a
        // cancelled AsyncTask does not run onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLoaded((List<LiveIncome>) result);
            }

            @Override
            protected void onPreExecute() {
                loading = true;
                emptyText.setVisibility(View.GONE);
                // Runs on the main thread before the fetch, so the header already shows the new
                // month and the old month's rows are gone while loading.
                adapter.setDateLabel(CalendarUtils.formatMonthLabel(time, 0));
            }

            protected List<LiveIncome> loadInBackground(Object... params) {
                // The query bounds come from startOfMonth(time) and addMonths(time, 1), both
                // derived from the same time passed to loadCoins.
                return PayPbHelper.getPayDetailByTime(roomId, CalendarUtils.startOfMonth(time), CalendarUtils.addMonths(time, 1));
            }

            protected void onLoaded(List<LiveIncome> details) {
                // A result arriving after the activity started finishing is dropped without
                // touching the views.
                if (isFinishing()) {
                    return;
                }

                // The label is built from the same time as in onPreExecute, so this matches what
                // setDateLabel already set.
                adapter.setCoins(details, CalendarUtils.formatMonthLabel(time, 0));
                if (details == null || details.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        };
        AsyncExecutor.executeOnDefaultPool(loadTask);
    }

    public void showPopView(View anchor) {
        // The popup is built once, anchored to the view passed on the first call; later calls just
        // show it again with the same items.
        if (popupMenu == null) {
            // The constructor that takes gravity and a style exists only from API 22, so older
            // devices get the plain one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ThemeUtils.isNightMode()) {
                    popupMenu = new PopupMenu(WalletCoinActivity.this, anchor, Gravity.START, 0, R.style.PopupMenuStart_Night);
                } else {
                    popupMenu = new PopupMenu(WalletCoinActivity.this, anchor, Gravity.START, 0, R.style.PopupMenuStart);
                }
            } else {
                popupMenu = new PopupMenu(WalletCoinActivity.this, anchor);
            }
            Menu menu = popupMenu.getMenu();
            // Each item id equals its month offset from startTime, which the click switch relies
            // on; offset 0 is always listed.
            menu.add(131072, 0, 0, CalendarUtils.formatMonthLabel(startTime, 0));

            // Offsets 1 to 5 are added only where isBeforeMonthCutoff allows, so the menu holds
            // one to six items.
            if (CalendarUtils.isBeforeMonthCutoff(startTime, 1)) {
                menu.add(131072, 1, 1, CalendarUtils.formatMonthLabel(startTime, 1));
            }
            if (CalendarUtils.isBeforeMonthCutoff(startTime, 2)) {
                menu.add(131072, 2, 2, CalendarUtils.formatMonthLabel(startTime, 2));
            }
            if (CalendarUtils.isBeforeMonthCutoff(startTime, 3)) {
                menu.add(131072, 3, 3, CalendarUtils.formatMonthLabel(startTime, 3));
            }
            if (CalendarUtils.isBeforeMonthCutoff(startTime, 4)) {
                menu.add(131072, 4, 4, CalendarUtils.formatMonthLabel(startTime, 4));
            }
            if (CalendarUtils.isBeforeMonthCutoff(startTime, 5)) {
                menu.add(131072, 5, 5, CalendarUtils.formatMonthLabel(startTime, 5));
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // E.g. item 2 loads the month two months before startTime, while case 0
                    // reloads startTime's own month.
                    switch (item.getItemId()) {
                        case 0:
                            loadCoins(startTime);
                            break;
                        case 1:
                            loadCoins(CalendarUtils.subtractMonths(startTime, 1));
                            break;
                        case 2:
                            loadCoins(CalendarUtils.subtractMonths(startTime, 2));
                            break;
                        case 3:
                            loadCoins(CalendarUtils.subtractMonths(startTime, 3));
                            break;
                        case 4:
                            loadCoins(CalendarUtils.subtractMonths(startTime, 4));
                            break;
                        case 5:
                            loadCoins(CalendarUtils.subtractMonths(startTime, 5));
                            break;
                    }
                    return false;
                }
            });
        }
        popupMenu.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the title bar's back button is wired to this listener.
        if (id == R.id.base_title_bar_back_btn) {
            finish();
        }
    }
}
