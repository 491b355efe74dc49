/*
 * Shows one meet user's profile header and a paged list of their bottles, opened through start()
 * with the user id in an intent extra. initData builds the views, the adapter and a scroll
 * listener that fades the title bar and asks for more pages. initListeners uses that adapter, so
 * it must run after initData; it reads the id and loads the first page. onResume reloads the
 * profile each time, and the refresh spinner stops only once both the profile and a bottle page
 * have returned. Selecting a bottle in the adapter switches to a delete action bar, and event-bus
 * events trigger a delayed refresh.
 */
package com.cyvabex.im.meet.user.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.group.dialog.GroupCommonDialog;
import com.cyvabex.im.group.listener.OnItemSelectListener;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.activity.MeetChatActivity;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.AudioPlayer;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.event.MeetEvent;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.buddy.BuddyStore;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.ui.like.MyInfoAdapter;
import com.cyvabex.im.meet.user.ui.view.MRecyclerView;
import com.cyvabex.im.proto.AnonymousBottle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class MMyInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Does nothing when the activity is null or the id is not positive; the "extra_uin" key must
     * match the one initListeners reads.
     */
    public static void start(Activity activity, long uin) {
        if (activity != null && uin > 0) {
            Intent intent = new Intent(activity, MMyInfoActivity.class);
            intent.putExtra("extra_uin", uin);
            activity.startActivity(intent);
        }
    }

    /**
     * Stays -1 until initListeners reads the intent; any value of zero or less finishes the screen
     * there.
     */
    private long uin = -1;
    /**
     * Remembers the status bar colour that scrolling last computed, so onResume and hideSelected
     * can put it back after selection mode has forced a solid colour.
     */
    private int statusBarColor = AppEnv.getAppContext().getResources().getColor(R.color.transparent);

    /**
     * Set by the two loaders; the spinner is stopped only when both are true, whichever finishes
     * second.
     */
    private boolean userLoaded = false;
    private boolean bottlesLoaded = false;

    /**
     * Paging state: lastTime is the cursor sent with each request and becomes the time of the 20th
     * item of a full page; hasMore turns false after a short page; loading blocks overlapping
     * requests.
     */
    private boolean firstPage = true;
    private long lastTime = System.currentTimeMillis();
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Generation counter: loadBottles captures it, and refresh increments it, so a page that
     * returns after a refresh is dropped instead of appended to the cleared list.
     */
    private int bottlesRequestId = 0;

    private ImageView backButton;
    private ImageView rightButton;
    private View titleLayout;
    private FloatingActionButton chatButton;
    private View menuAnchor;

    private ImageView cancelButton;
    private ImageView deleteButton;
    private View actionBar;
    private View fixLayout;

    private SwipeRefreshLayout swipeLayout;
    private MRecyclerView recyclerView;
    private MyInfoAdapter adapter;

    private LoadingDialog loadingDialog;
    private Dialog dialog;

    private MUserBuddy userBuddy;
    /**
     * Non-null only while a bottle is selected; back press, scrolling and the delete button all
     * check it to decide whether selection mode is active.
     */
    private MeetBean selectedBean;
    private AlertDialog limitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.transparent);
        super.onCreate(savedInstanceState);
        // Resets the cursor to now so the first page starts from the newest bottles.
        lastTime = System.currentTimeMillis();
        // Paired with the unregister in onDestroy; both subscriber methods below depend on it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Restores the colour derived from the current scroll position, which another screen
            // may have changed while this one was hidden.
            getWindow().setStatusBarColor(statusBarColor);
        }
        // Runs on every resume, not only on create, so returning from the edit screen shows the
        // edited profile.
        loadUserInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any bottle audio once the screen is no longer visible.
        AudioPlayer.instance.stop();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity is destroyed are dismissed first so their
        // windows are not leaked.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a bottle is selected, back leaves selection mode and clears the adapter's
        // selection instead of closing the screen.
        if (selectedBean != null) {
            hideSelected();
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_mmy_info);
    }

    @Override
    protected void initData() {
        backButton = findViewById(R.id.my_info_back);
        rightButton = findViewById(R.id.my_info_right);
        titleLayout = findViewById(R.id.my_info_title);
        chatButton = findViewById(R.id.my_info_chat);
        menuAnchor = findViewById(R.id.my_info_menu_index);
        cancelButton = findViewById(R.id.my_info_cancel);
        deleteButton = findViewById(R.id.my_info_del);
        actionBar = findViewById(R.id.my_info_edit);
        fixLayout = findViewById(R.id.my_info_fix_layout);

        swipeLayout = findViewById(R.id.my_info_swipe_layout);
        recyclerView = findViewById(R.id.my_info_recyclerView);


        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.meet_action_color));
        // Pull-to-refresh is disabled; the layout serves only as a spinner for the initial load
        // and for refresh().
        swipeLayout.setEnabled(false);
        // Posted so the spinner starts after layout; if both loads have already finished by the
        // time it runs, it stays off.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                if (bottlesLoaded && userLoaded) {
                    return;
                }
                swipeLayout.setRefreshing(true);
            }
        });
        swipeLayout.setProgressViewOffset(true,
                DisplayUtils.dpToPxDefault(50), DisplayUtils.dpToPxDefault(80));

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new MyInfoAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new MRecyclerView.LoadMoreScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The title bar and status bar fade from transparent to solid over the first 147dp
                // of scroll.
                int showHeight = DisplayUtils.dpToPxDefault(147);
                int distanY = getScrollDistance();
                FriendiumLog.debug("onScrollTest  distanY = " + distanY);

                // In selection mode the status bar is held solid and the title background is left
                // as it was.
                if (selectedBean != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.m_user_status_color));
                    }
                } else {
                    // fade the title bar in while the header scrolls out
                    if (distanY >= 0 && distanY <= showHeight) {
                        // Example: with showHeight at 300px and 150px scrolled, rate is 0.5 and
                        // both colours are halfway blends. A negative distance, when the first
                        // item sits below the top, matches neither branch and leaves the colours
                        // unchanged.
                        float rate = distanY / (float) showHeight;
                        int titleColor = DisplayUtils.blendColors(getResources().getColor(R.color.transparent),
                                getResources().getColor(R.color.m_user_title_color), rate);
                        int statusColor = DisplayUtils.blendColors(getResources().getColor(R.color.transparent),
                                getResources().getColor(R.color.m_user_status_color), rate);

                        titleLayout.setBackgroundColor(titleColor);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(statusColor);
                        }
                        // Stored so hideSelected and onResume can reapply the same fade level.
                        statusBarColor = statusColor;
                    } else if (distanY > showHeight) {
                        // Beyond the fade range, including the Integer.MAX_VALUE that
                        // getScrollDistance returns once the first item has scrolled off, both
                        // bars are solid.
                        titleLayout.setBackgroundColor(getResources().getColor(R.color.m_user_title_color));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(getResources().getColor(R.color.m_user_status_color));
                        }
                        statusBarColor = getResources().getColor(R.color.m_user_status_color);
                    }
                }
            }

            @Override
            public void onLoadMore() {
                super.onLoadMore();
                FriendiumLog.warn("【MMyInfoActivity】onScrollBottom  haveMore = " + hasMore);
                // Only asks for another page while the last one was full; loadBottles itself
                // ignores the call while a request is running.
                if (hasMore) {
                    loadBottles(lastTime);
                }
            }
        });
    }

    /**
     * Measures how far the first list item has scrolled. Once any later item is first visible it
     * returns Integer.MAX_VALUE, so the caller treats the header as fully scrolled. For item 0 the
     * result is the negated top, e.g. top -120 gives 120. A missing layout manager or view gives
     * 0.
     */
    public int getScrollDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        FriendiumLog.warn("onScrollTest  position = " + firstVisibleItemPosition);
        if (firstVisibleItemPosition > 0) {
            return Integer.MAX_VALUE;
        }
        View firstVisibleChildView = layoutManager.findViewByPosition(firstVisibleItemPosition);
        if (firstVisibleChildView == null) {
            return 0;
        }
        int itemHeight = firstVisibleChildView.getHeight();
        return (firstVisibleItemPosition) * itemHeight - firstVisibleChildView.getTop();
    }

    @Override
    protected void initListeners() {
        // Reads the id that start() put in the intent; a missing extra gives -1 and closes the
        // screen with a failure toast.
        uin = getIntent().getLongExtra("extra_uin", -1);
        if (uin <= 0) {
            ToastUtils.showShortToast(R.string.handle_failure);
            finish();
        } else {
            // Edit mode is on only when the profile belongs to the signed-in account.
            adapter.setEditMode(uin == AccountManager3.getInstance().getUuid());
            loadBottles(lastTime);
        }
    }

    private void loadUserInfo() {

        // onPreExecute runs on the main thread and shows the cached profile at once;
        // doInBackground fetches the remote one, and onPostExecute shows the result.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, MUserBuddy>() {

            @Override
            protected void onPreExecute() {
                userBuddy = MeetUserManager.getInstance().getBuddy(uin);
                if (userBuddy != null) {
                    adapter.setBuddy(userBuddy);

                    // Own profile: the right button becomes edit and chat is hidden; anyone else
                    // gets the more-menu icon and the chat button.
                    if (userBuddy.getUid() == AccountManager3.getInstance().getUuid()) {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setImageResource(R.drawable.action_edit_svg);
                        chatButton.setVisibility(View.GONE);
                    } else {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setImageResource(R.drawable.action_more_border_png);
                        chatButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected MUserBuddy doInBackground(Object... objects) {
                // When the remote fetch returns a profile, its six listed fields are copied into
                // the cached object if one exists, so cached fields outside that list keep their
                // values; otherwise the remote object is used as is. The result is cached in
                // memory and persisted.
                MUserBuddy newBuddy = MUserPbHelper.getUserInfo(uin);
                if (newBuddy != null) {
                    MUserBuddy remoteBuddy = newBuddy;
                    newBuddy = MeetUserManager.getInstance().getBuddy(uin);
                    if (newBuddy != null) {
                        newBuddy.setNote(remoteBuddy.getNote());
                        newBuddy.setNickname(remoteBuddy.getNickname());
                        newBuddy.setBirthday(remoteBuddy.getBirthday());
                        newBuddy.setGender(remoteBuddy.getGender());
                        newBuddy.setAvatar(remoteBuddy.getAvatar());
                        newBuddy.setRead(remoteBuddy.isRead());
                    } else {
                        newBuddy = remoteBuddy;
                    }
                    MeetUserManager.getInstance().putBuddy(newBuddy.getUid(), newBuddy);
                    BuddyStore.save(newBuddy);
                }
                MUserPbHelper.getMyBottleData();
                // Re-reads the cache rather than returning the fetched object, so a failed fetch
                // still returns the cached profile, or null if there was none.
                newBuddy = MeetUserManager.getInstance().getBuddy(uin);
                return newBuddy;
            }

            @Override
            protected void onPostExecute(MUserBuddy buddy) {
                onUserInfoLoaded(buddy);
            }

            protected void onUserInfoLoaded(MUserBuddy buddy) {
                FriendiumLog.error("【MMyInfoActivity】refreshInfo  userBuddy = "
                        + (buddy == null ? "null" : ("uin = " + buddy.getUid() + ",  name = " + buddy.getNickname())));
                // A null profile leaves the header as it was, but userLoaded is still set, so the
                // spinner can stop.
                if (!isFinishing() && buddy != null) {
                    userBuddy = buddy;
                    adapter.setBuddy(userBuddy);

                    if (buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setImageResource(R.drawable.action_edit_svg);
                        chatButton.setVisibility(View.GONE);
                    } else {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setImageResource(R.drawable.action_more_border_png);
                        chatButton.setVisibility(View.VISIBLE);
                    }
                }
                userLoaded = true;
                if (userLoaded && bottlesLoaded) {
                    // Once both loads are done, a failure toast is shown if the device is offline,
                    // since the results may then be cached or empty.
                    if (!HostResolver.isOnline()) {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }
                    if (!isFinishing()) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            }

        });
    }

    private void loadBottles(long lastTime) {

        // Returns at once while a page is in flight; the flag is set in onPreExecute and cleared
        // in onBottlesLoaded, or reset by refresh.
        if (loading) {
            return;
        }
        // Captures the generation so onBottlesLoaded can tell whether refresh ran in the meantime.
        final int requestId = bottlesRequestId;

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, List<MeetBean>>() {

            @Override
            protected void onPreExecute() {
                loading = true;
            }

            @Override
            protected List<MeetBean> doInBackground(Object... objects) {
                List<MeetBean> list;
                // For the signed-in user's own profile, a failed first page falls back to the JSON
                // copy kept in preferences, and a fetched first page is written to it.
                if (uin == AccountManager3.getInstance().getUuid()) {
                    list = MUserPbHelper.getBottleList(uin, lastTime);
                    if (firstPage) {
                        if (list == null) {
                            list = loadCachedBottles();
                        } else {
                            saveBottles(list);
                        }
                        saveBottles(list);
                        // put back the bottle whose publishing failed
                        final MeetBean failBean = PreferenceUtils.getMeetPublishFailed();
                        FriendiumLog.warn("retryTest  failBean = " + (failBean == null ? "null" : failBean.fileName));
                        if (failBean != null) {
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            failBean.time = System.currentTimeMillis();
                            failBean.status = 1;
                            list.add(failBean);
                            Collections.sort(list);
                        }
                    }
                } else {
                    list = MUserPbHelper.getBottleList(uin, MMyInfoActivity.this.lastTime);
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<MeetBean> list) {
                onBottlesLoaded(list);
            }

            protected void onBottlesLoaded(List<MeetBean> list) {
                // Results for a finishing activity or an older generation are dropped; loading is
                // not cleared here in that case because refresh has already reset it.
                if (isFinishing() || requestId != bottlesRequestId) {
                    return;
                }
                if (list != null) {
                    FriendiumLog.warn("getBottleList size = " + list.size());
                    // Twenty items is the page size: a full page tells the adapter more may
                    // follow.
                    adapter.addBeans(list, list.size() == 20);

                    // The background work may have updated the cached profile, so the header is
                    // rebound from the cache.
                    MUserBuddy newBuddy = MeetUserManager.getInstance().getBuddy(uin);
                    if (newBuddy != null) {
                        userBuddy = newBuddy;
                        adapter.setBuddy(userBuddy);
                    }
                    int readLikeCount = PreferenceUtils.getUserInt("key_user_m_read_like_count", 0);
                    if (readLikeCount > 0) {
                        AccountManager3.getInstance().getUuid();
                    }
                    // Example: 7 items ends paging; 20 items moves the cursor to the time of item
                    // 19, the last one, and later pages continue from there.
                    if (list.size() < 20) {
                        hasMore = false;
                    } else {
                        MMyInfoActivity.this.lastTime = list.get(19).time;
                        firstPage = false;
                    }
                } else {
                    // A null list stops the adapter's load-more state but leaves hasMore as it
                    // was, so a later scroll to the bottom can try again.
                    adapter.stopLoadMore();
                }
                loading = false;
                bottlesLoaded = true;
                if (userLoaded && bottlesLoaded) {
                    if (!HostResolver.isOnline()) {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }
                    if (!isFinishing()) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    private void deleteBottle(final MeetBean bean) {

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(MMyInfoActivity.this, getString(R.string.deleting));
            }

            @Override
            protected Integer doInBackground(Object... objects) {
                // A non-zero status marks the local failed-publish bottle added in loadBottles; it
                // exists only in preferences, so clearing it there counts as a successful delete
                // without a server call.
                if (bean.status != 0) {
                    PreferenceUtils.clearMeetPublishFailed();
                    return 0;
                }
                return MUserPbHelper.deleteBottle(bean.bottleId);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onDeleted(integer);
            }

            protected void onDeleted(Integer integer) {
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                // Zero means success: the bottle is removed from the list and selection mode ends.
                if (integer == 0) {
                    adapter.removeBean(bean);
                    hideSelected();
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
    }

    /**
     * Called from outside this class. The fade-in plays only when entering selection mode;
     * selecting another bottle while one is selected just swaps the selection.
     */
    public void showSelected(MeetBean bean) {
        if (bean == null) {
            return;
        }
        if (selectedBean == null) {
            actionBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_meet_user_fade_in));
        }
        actionBar.setVisibility(View.VISIBLE);
        selectedBean = bean;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.m_user_status_color));
        }
    }

    /**
     * Puts back the scroll-derived status bar colour that showSelected replaced.
     */
    public void hideSelected() {
        actionBar.setVisibility(View.GONE);
        selectedBean = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Starts the list over: resets paging, bumps the generation so pending pages are ignored,
     * clears loading so the new request is not blocked by an old one, and empties the adapter
     * before loading page one.
     */
    public void refresh() {
        swipeLayout.setRefreshing(true);
        firstPage = true;
        lastTime = System.currentTimeMillis();
        hasMore = true;
        loading = false;
        bottlesRequestId++;
        adapter.clearBeans();
        loadBottles(lastTime);
    }

    private void showMoreMenu() {
        // The menu is built from the loaded profile, so nothing opens before it arrives.
        if (userBuddy == null) {
            return;
        }

        PopupMenu menu;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            menu = new PopupMenu(this, menuAnchor, Gravity.END, 0, R.style.PopupMenuMoreCentralized);
        } else {
            menu = new PopupMenu(this, menuAnchor);
        }
        Menu menuItems = menu.getMenu();

        // A profile whose read flag is set, which blockUser sets on success, gets only the report
        // item; otherwise block comes first and report second.
        if (userBuddy.isRead()) {
            menuItems.add(131072, R.id.m_user_info_report, Menu.NONE,
                    getResources().getString(R.string.name_card_blacklist_inform));
        } else {
            menuItems.add(131072, R.id.m_user_info_block, Menu.NONE,
                    getResources().getString(R.string.sixin_block));
            menuItems.add(131072, R.id.m_user_info_report, 1,
                    getResources().getString(R.string.name_card_blacklist_inform));
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.m_user_info_block:
                        dialog = new AlertDialog.Builder(MMyInfoActivity.this)
                                .setMessage(R.string.after_block_chat_close_toast)
                                .setPositiveButton(R.string.chats_menu_block_title, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        blockUser();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                        break;
                    case R.id.m_user_info_report:
                        // The report choice is reset on each opening so the dialog starts with the
                        // first reason selected.
                        reportChoice = 0;
                        GroupCommonDialog.Builder builder = new GroupCommonDialog.Builder(MMyInfoActivity.this);
                        builder.setTitle(R.string.name_card_blacklist_inform);
                        builder.setRightButton(R.string.UpperCase_report_button, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reportUser();
                            }
                        });
                        builder.setLeftButton(R.string.cancel, null);
                        builder.setItems(Arrays.asList(getResources().getStringArray(R.array.new_namecard_inform_choices)),
                                reportChoice, new OnItemSelectListener() {
                            @Override
                            public void onItemSelect(@NotNull View v, int position) {
                                reportChoice = position;
                            }
                        });
                        dialog = builder.build();
                        dialog.show();
                        break;
                }
                // The click is reported as not consumed; the actions above already ran.
                return false;
            }
        });
        menu.show();
    }

    private void blockUser() {
        // On success the cached profile's read flag is set, persisted and broadcast as a
        // BuddyEvent from the background thread. The profile is then reloaded, so the menu drops
        // the block item.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(MMyInfoActivity.this, getString(R.string.loading));
            }

            @Override
            protected Integer doInBackground(Object... objects) {
                int result = MUserPbHelper.blockUser(uin);
                if (result == 0) {
                    MUserBuddy buddy = MeetUserManager.getInstance().getBuddy(uin);
                    if (buddy != null) {
                        buddy.setRead(true);
                        BuddyStore.save(buddy);
                        MeetUserManager.getInstance().putBuddy(buddy.getUid(), buddy);
                        EventBus.getDefault().post(new EventParams.BuddyEvent(buddy));
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onBlocked(integer);
            }

            protected void onBlocked(Integer integer) {
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (integer == 0) {
                    loadUserInfo();
                    ToastUtils.showShortToast(R.string.block_person_close_chat_text);
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
    }

    /**
     * Index into the report-reason array, set by the dialog on the main thread and read by
     * reportUser's background task.
     */
    int reportChoice = 0;
    private void reportUser() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(MMyInfoActivity.this, getString(R.string.loading));
            }

            @Override
            protected Integer doInBackground(Object... objects) {
                return MUserPbHelper.reportUser(uin, reportChoice);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onReported(integer);
            }

            protected void onReported(Integer integer) {
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (integer == 0) {
                    // On success the profile is reloaded and a thank-you dialog is kept in dialog,
                    // so onDestroy can dismiss it.
                    loadUserInfo();
                    dialog = new AlertDialog.Builder(MMyInfoActivity.this)
                            .setTitle(R.string.report_successfully)
                            .setMessage(R.string.thank_you_for_report_text)
                            .setPositiveButton(R.string.ok_btn_haode, null)
                            .show();
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
    }

    private void saveBottles(List<MeetBean> beans) {
        // Null or empty lists are not written, so the cache keeps the last non-empty page.
        if (beans != null && !beans.isEmpty()) {
            PreferenceUtils.setUserString("key_user_m_my_bottles", new Gson().toJson(beans));
        }
    }

    private List<MeetBean> loadCachedBottles() {
        String value = PreferenceUtils.getUserString("key_user_m_my_bottles", "");
        // An empty or missing value yields null, which loadBottles treats as having no cached
        // bottles.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // The TypeToken keeps the generic element type so Gson builds MeetBean objects rather than
        // plain maps.
        return new Gson().fromJson(value,
                new TypeToken<List<MeetBean>>() {
                }.getType());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_info_back:
                finish();
                break;
            case R.id.my_info_right:
                // On one's own profile the right button opens the editor, and onResume then
                // reloads the profile; otherwise it opens the block and report menu.
                if (uin == AccountManager3.getInstance().getUuid()) {
                    startActivity(new Intent(this, MUserEditActivity.class));
                } else {
                    showMoreMenu();
                }
                break;
            case R.id.my_info_chat:
                if (userBuddy != null) {
                    // the daily message limit is shown once, on the first chat click
                    if (PreferenceUtils.getMainInt("meet_msg_clicked", 0) == 0) {
                        PreferenceUtils.setMainInt("meet_msg_clicked", 1);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(String.format(Locale.US,AppEnv.getAppContext().getResources().getString(R.string.private_message_limit_in_a_day),
                                MeetChatManager.getInstance().sendMode > 0 ? MeetChatManager.getInstance().sendMode : 10));
                        builder.setPositiveButton(R.string.ok_btn_haode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (limitDialog != null) {
                                    limitDialog.dismiss();
                                    MeetChatActivity.start(MMyInfoActivity.this, 0, uin);
                                }
                            }
                        });
                        limitDialog = builder.create();
                        limitDialog.show();
                    } else {
                        MeetChatActivity.start(this, 0, uin);
                    }
                }
                break;
            case R.id.my_info_like:
                startActivity(new Intent(this, MLikeActivity.class));
                break;
            case R.id.my_info_cancel:
                hideSelected();
                adapter.clearSelection();
                break;
            case R.id.my_info_del:
                // Deletion asks for confirmation, and the bottle is read from selectedBean when
                // the button is pressed.
                if (selectedBean != null) {
                    dialog = new AlertDialog.Builder(this)
                            .setMessage(R.string.are_you_sure_delete_voice)
                            .setPositiveButton(R.string.delete_normal_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteBottle(selectedBean);
                                }
                            })
                            .setNegativeButton(R.string.cancel_button, null)
                            .show();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.LikeNotifyEvent event) {
        if (event == null) {
            return;
        }
        // Unread like counts matter only on one's own profile.
        if (uin != AccountManager3.getInstance().getUuid()) {
            return;
        }
        AnonymousBottle.GiveLikeNotify notify = event.notify;
        FriendiumLog.warn("【MMyInfoActivity】MeetLikeEvent  , notify = " + (notify == null ? "null" : notify.getLikeUnread()));
        if (notify != null) {
            // Stores the new unread count and passes the current profile to the adapter again so
            // the list is rebound after the change.
            PreferenceUtils.setUserInt("key_user_m_read_like_count", notify.getLikeUnread());
            if (!isFinishing() && userBuddy != null) {
                adapter.setBuddy(userBuddy);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MeetEvent event) {
        if (event == null || isFinishing()) {
            return;
        }
        // Any meet event schedules a refresh 1.5 seconds later, and finishing is checked again
        // when it runs because the screen may close during the delay.
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                refresh();
            }
        }, 1500);
        // The snackbar appears only for events tagged for this screen that ask for a tip; the
        // explicit 4000ms duration replaces LENGTH_LONG.
        if ("【MMyInfoActivity】".equalsIgnoreCase(event.getTag())) {
            if (event.isShowTip()) {
                fixLayout.setVisibility(View.VISIBLE);
                Snackbar.make(fixLayout, event.getMessage(), Snackbar.LENGTH_LONG).setDuration(4000).show();
            }
        }
    }
}
