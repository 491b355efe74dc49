package com.cyvabex.im.meet.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.snackbar.Snackbar;
import com.mi.milink.sdk.event.MiLinkEvent;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ItemList;
import com.cyvabex.im.chat.bean.ShareInfo;
import com.cyvabex.im.chat.holder.ConversationNoticeHolder;
import com.cyvabex.im.chat.history.ConversationListPresenter;
import com.cyvabex.im.chat.listener.ConversationCallbacks;
import com.cyvabex.im.chat.views.ProgressWidthNumber;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.adapter.MeetConversationAdapter;
import com.cyvabex.im.meet.event.MeetEvent;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.milink.MiLinkStateObserver;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeetConverListActivity extends BaseActivity implements View.OnClickListener, MiLinkStateObserver.StateListener, ConversationNoticeHolder.NoticeListener, ConversationCallbacks.ConversationListener {

    @BindView(R.id.close_img)
    ImageView mCloseImg;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.progress_num)
    ProgressWidthNumber mProgressNumber;

    @BindView(R.id.recyclerView)
    public RecyclerView mListView;

    @BindView(R.id.layout_action_edit)
    View mSelectLayout;
    @BindView(R.id.select_count)
    TextView mSelectCount;
    @BindView(R.id.read_as_icon)
    ImageView mAsReadImg;
    @BindView(R.id.delete_img)
    ImageView mDeleteImg;

    @BindView(R.id.empty_view)
    View mEmptyView;
    @BindView(R.id.conv_root)
    FrameLayout mRootLayout;

    private MeetConversationAdapter conversationAdapter;
    private ConversationListPresenter chatSyncer = new ConversationListPresenter(this, true);
    private LinkedHashMap<Long, ChatConversation> pendingConversations = new LinkedHashMap<>();
    private boolean isFirstLogin = false;
    private ArrayList<ChatConversation> syncedList = new ArrayList<>();
    private HashMap<Long, ChatConversation> pendingUpdates = new HashMap<>();
    public boolean isVisible = true;
    private AlertDialog deleteDialog;
    private AlertDialog.Builder deleteDialogBuilder;
    private LoadingDialog progressHelper;
    private long lastResumeTime = 0;
    private boolean hasResumed = false;
    private boolean wasAtTop = false;
    private boolean initialLoadDone = false;
    private long lastLoadTime = 0;
    private int loadState;
    private long lastSyncTime = 0;
    private FTitleBar titleBar;
    private long lastRefreshTime = 0;
    private View footerView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1900:
                    FriendiumLog.warn("---网络恢复");
                    break;
                case 2:
                    scrollToTop();
                    break;
                case 3:
                    // 1900 is sent only when the network is up and the client is logged in.
                    if (NetworkStateUtil.isNetworkAvailable() && MiLinkClientAdapter.getInstance().isLoggedIn()) {
                        handler.sendEmptyMessage(1900);
                    }
                    break;
                case 1: {
                    final int progress = msg.arg1;
                    mProgressNumber.setProgress(progress);
                    // Progress ticks up by 1 every 100 ms and stops rescheduling while it is 90 to
                    // 95. It only moves on when advanceProgressToNearlyDone posts 96. From 0 it
                    // reaches 90 after about 9 s, and from 96 it reaches 100 about 0.4 s later, at
                    // which point it hides.
                    if (progress < 100) {
                        if (progress >= 90 && progress < 96)
                            return;
                        Message m = new Message();
                        m.what = 1;
                        m.arg1 = mProgressNumber.getProgress() + 1;
                        handler.sendMessageDelayed(m, 100);
                    } else {
                        mProgressNumber.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    };

    public Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // loadState is 0 before any sync, 1 while a sync is in flight, and 2 once a refresh
            // result arrives. A sync starts only after a previous one finished, or after the local
            // load is done when none has run yet. Setting 1 first blocks overlapping syncs until
            // onConversationsRefreshed sets 2.
            if (loadState == 2 || (initialLoadDone && loadState == 0)) {
                loadState = 1;
                lastSyncTime = System.currentTimeMillis();
                chatSyncer.syncChatThreads(isFirstLogin);
            }
        }
    };

    public Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (conversationAdapter != null) {
                conversationAdapter.notifyDataSetChanged();
            }
        }
    };

    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
        }

        // Only inserts and removes can change emptiness; changes and moves keep the count.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            FriendiumLog.warn("--onItemRangeInserted");
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            FriendiumLog.warn("--onItemRangeRemoved");
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, MeetConverListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        autoApplyTheme = false;
        super.onCreate(savedInstanceState);
        applyStatusBarColor(10);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.meet_conversation_list);
        EventBus.getDefault().register(this);
        MiLinkStateObserver.getInstance().addListener(this);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.private_msg_title);
        titleBar.setBackBtnListener(view -> finish());
        titleBar.setFTheme(10);
        titleBar.onResume();

        mSwipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefresh.setProgressViewOffset(false, DisplayUtils.dpToPxDefault(20), DisplayUtils.dpToPxDefault(60));
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.meet_action_color));
        mSwipeRefresh.setEnabled(false);

        mListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        disableItemAnimations();

        conversationAdapter = new MeetConversationAdapter(this);
        conversationAdapter.setActivity(this);
        mListView.setAdapter(conversationAdapter);
        conversationAdapter.registerAdapterDataObserver(dataObserver);

        progressHelper = new LoadingDialog(MeetConverListActivity.this);
        progressHelper.setCancelable(true);
        scheduleNotify(true);
        mCloseImg.setOnClickListener(this);
        mAsReadImg.setOnClickListener(this);
        mDeleteImg.setOnClickListener(this);
    }

    public void disableItemAnimations() {
        mListView.getItemAnimator().setAddDuration(0);
        mListView.getItemAnimator().setChangeDuration(0);
        mListView.getItemAnimator().setMoveDuration(0);
        mListView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) mListView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void initListeners() {
        // First login means no stored value under this per-account key, taken as the default 0.
        // The refresh spinner stays on until onSyncFinished.
        isFirstLogin = PreferenceUtils.getMainLongValue("key_meetchat_thread" + AccountManager3.getInstance().getUuid(), 0L) == 0;
        FriendiumLog.warn("---isFirstLogin = " + isFirstLogin);
        mSwipeRefresh.setRefreshing(true);
        if (isFirstLogin) {
            FriendiumLog.warn("---getConversationCount = " + ChatDataStore.getInstance().getConversationCount());
        }

        chatSyncer.loadConversations();
        addFooterView();
    }

    public void addFooterView() {
        // An 80 dp blank, non-clickable footer under the last row, built with the application
        // context.
        footerView = new View(getApplicationContext());
        ViewGroup.LayoutParams divierParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPxDefault(80));
        footerView.setLayoutParams(divierParams);
        footerView.setClickable(false);
        footerView.setEnabled(false);
        footerView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.white));
        conversationAdapter.addFooterView(footerView, false);
    }

    public void updateEmptyView(int delay) {
        if (mEmptyView == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted work can outlive the activity; once finishing, views are not touched.
                if (isFinishing()) {
                    return;
                }
                TextView button = mEmptyView.findViewById(R.id.add_btn);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ARouter.getInstance().build("/cyvabex_frienduim/meet_publish").withString("tag", simpleClassName).navigation();
                    }
                });
                updateEmptyViewVisibility();
            }
        }, delay == 0 ? 0 : 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        titleBar.onPause();
        chatSyncer.dispose();
        EventBus.getDefault().unregister(this);
        MiLinkStateObserver.getInstance().removeListener(this);
        // Drops pending sync, notify, progress and delayed empty-view work so none of it runs
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        if (conversationAdapter != null) {
            // Clears the adapter's back-reference to this activity.
            conversationAdapter.setActivity(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        lastResumeTime = System.currentTimeMillis();
        if (handler != null) {
            // Skipped on the first resume. On later ones, pending connection messages are dropped
            // and the list scrolls back to the top if it was there at pause.
            if (hasResumed) {
                removePendingMessages();
                conversationAdapter.applyPendingRefresh();
                if (wasAtTop) {
                    handler.sendEmptyMessageDelayed(2, 200);
                }
            }
            boolean isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
            boolean online = HostResolver.isOnline();
            FriendiumLog.error("ConverListFragment onResume isLogin=" + isLogin);
            if (isLogin) {
                // Re-sync on resume only if a sync has run before and it was more than 20 minutes
                // ago (1000 * 60 * 20 = 1,200,000 ms).
                if (lastSyncTime > 0 && System.currentTimeMillis() - lastSyncTime > 1000 * 60 * 20) {
                    handler.removeCallbacks(syncRunnable);
                    handler.postDelayed(syncRunnable, 400);
                }
                handler.sendEmptyMessage(1900);
            } else if (online) {
                handler.sendEmptyMessageDelayed(1901, 10 * 1000);
                EventBus.getDefault().post(new MiLinkEvent.ClientActionEvent(MiLinkEvent.ClientActionEvent.EventType.ClientRequestCheckConnection));
            } else {
                handler.sendEmptyMessageDelayed(1902, 10 * 1000);
            }
        }
        if (!hasResumed) {
            hasResumed = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            removePendingMessages();
        }
        isVisible = false;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
        // Read on resume to decide whether to scroll back to the top.
        wasAtTop = layoutManager.findFirstVisibleItemPosition() == 0;
        // Zero makes onNoNetwork and onDisconnected take the 5 s branch while paused, since the
        // time since resume then exceeds 10 s.
        lastResumeTime = 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_img: // fall through
            case R.id.mute_icon:
                cancelSelection();
                break;
            case R.id.read_as_icon: {
                // The tag holds the unread count of the single selected conversation, set by
                // updateAsReadIcon. Only a count above zero goes through updateSelectionState;
                // selection mode ends either way.
                Integer count = (Integer) mAsReadImg.getTag();
                if (count != null && count > 0) {
                    updateSelectionState();
                }
                applySelectState(true);
                break;
            }
            case R.id.delete_img: {
                // The dialog is built once and reused on later delete taps.
                if (deleteDialog == null) {
                    if (deleteDialogBuilder == null) {
                        deleteDialogBuilder = new AlertDialog.Builder(MeetConverListActivity.this);
                        deleteDialogBuilder.setMessage(R.string.batch_delete_conversation);
                        deleteDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelectedConversation();
                                applySelectState(true);
                            }
                        });
                        deleteDialogBuilder.setNegativeButton(R.string.cancel, null);
                    }
                    deleteDialog = deleteDialogBuilder.create();
                }
                deleteDialog.show();
                break;
            }
        }
    }

    private void scrollToTop() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after pending layout. With fewer than 6 items there is no
                    // scroll.
                    if (conversationAdapter != null && conversationAdapter.getDataCount() >= 6 && mListView != null) {
                        mListView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    public void updateSelectionState() {
        if (conversationAdapter != null) {
            boolean isUnread = conversationAdapter.deleteSingleSelected();
            if (isUnread) {
                postUnreadCountEvent(-1);
            }
        }
    }

    public void deleteSelectedConversation() {
        if (conversationAdapter == null) {
            return;
        }
        // Every selected chat is deleted; the caller then leaves selection mode.
        for (ChatConversation chat : new ArrayList<>(conversationAdapter.selectedItems.values())) {
            progressHelper.show();
            chatSyncer.deleteConversation(chat.getConversationType(), chat.getTargetId());
        }
    }

    public ChatConversation getSelectedConversation() {
        return conversationAdapter != null ? conversationAdapter.takeSelected() : null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ConversationOptionEvent event) {
        if (!event.pinned) {
            return;
        }
        // During first login with an empty list, option events are held in pendingUpdates keyed by
        // target id, so a later event for the same conversation replaces an earlier one. They are
        // replayed one second after the first sync is shown.
        if (isFirstLogin && conversationAdapter.getDataCount() == 0) {
            pendingUpdates.put(event.conversation.getTargetId(), event.conversation);
            return;
        }
        if (event.conversation != null && conversationAdapter != null) {
            // While the user is selecting, updates go to pendingConversations instead of the list,
            // so rows don't move under the selection. The LinkedHashMap keeps arrival order, and
            // applySelectState flushes it.
            if (conversationAdapter.selectionMode) {
                pendingConversations.put(event.conversation.getTargetId(), event.conversation);
            } else {
                int delay = 0;
                long currTime = System.currentTimeMillis();
                // Within 1 s of the first-login list being shown, wait 1000 ms. If nothing has
                // loaded yet, or the last load was under 600 ms ago, wait 600 ms. Otherwise insert
                // at once.
                if (lastRefreshTime > 0 && currTime - lastRefreshTime < 1000) {
                    delay = 1000;
                } else if (lastLoadTime == 0 || currTime - lastLoadTime < 600) {
                    delay = 600;
                }
                final long time = event.conversation.getMsgTimestamp();
                int result;
                if (time < 2) {
                    result = -1;
                } else if (time == 2) {
                    result = 0;
                } else {
                    result = 1;
                }
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                            int index = layoutManager.findFirstVisibleItemPosition();
                            boolean isNewData = conversationAdapter.insertOrUpdate(event.conversation, event.silent);
                            // Keep following the top only when the user was already at the top and
                            // the row is new, so a reader further down is not pulled up.
                            if (index == 0 && isNewData) {
                                scrollToTop();
                            }
                        }
                    }
                }, delay);
            }
            postUnreadCountEvent(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ConversationFlagEvent event) {
        if (!event.flag) {
            return;
        }
        // During first login these events are dropped, not buffered; the full sync supplies the
        // list instead.
        if (isFirstLogin) {
            return;
        }
        if (event.conversation != null && conversationAdapter != null) {
            if (conversationAdapter.selectionMode) {
                pendingConversations.put(event.conversation.getTargetId(), event.conversation);
            } else {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView == null) {
                            return;
                        }
                        // The count is read before the insert, so the empty view is rechecked when
                        // the first row arrives in an empty list.
                        int dataCount = conversationAdapter.getDataCount();
                        LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                        int index = layoutManager.findFirstVisibleItemPosition();
                        boolean isNewData = conversationAdapter.addOrUpdate(event.conversation, false);
                        if (index == 0 && isNewData) {
                            scrollToTop();
                        }
                        if (dataCount == 0) {
                            updateEmptyViewVisibility();
                        }
                    }
                });
            }
            postUnreadCountEvent(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.IntervalEvent event) {
        if (!event.active) {
            return;
        }
        if (conversationAdapter != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    conversationAdapter.updateTimestamp(event.type, event.start, event.end);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ScheduledEvent event) {
        if (!event.active) {
            return;
        }
        if (conversationAdapter != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    conversationAdapter.markRead(event.type, event.start, event.end);
                    postUnreadCountEvent(-1);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TypedEvent event) {
        if (!event.flag) {
            return;
        }
        if (conversationAdapter != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    conversationAdapter.unmarkConversation(event.type, event.time);
                    postUnreadCountEvent(-1);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ConversationSelectEvent event) {
        if (!event.selected) {
            return;
        }
        if (event.conversation != null && conversationAdapter != null) {
            if (conversationAdapter.selectionMode) {
                pendingConversations.put(event.conversation.getTargetId(), event.conversation);
            } else {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        conversationAdapter.updateConversation(event.conversation);
                    }
                });
            }
            postUnreadCountEvent(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MeetEvent event) {
        // Only messages addressed to this class, with text and snackbar enabled, are shown.
        if (TextUtils.isEmpty(event.getMessage()) || !event.isShowTip() || !simpleClassName.equals(event.getTag())) {
            return;
        }
        View parentView = findViewById(R.id.snackbar_layout);
        if (parentView != null) {
            parentView.setVisibility(View.VISIBLE);
            Snackbar.make(parentView, event.getMessage(), Snackbar.LENGTH_LONG).setDuration(3000).show();
        }
    }

    @Override
    public void onConversationsLoaded(final List<ChatConversation> conversations) {
        FriendiumLog.warn("---onLoadAllConversation size =" + (conversations == null ? 0 : conversations.size()));
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (conversations == null || conversations.isEmpty()) {
                    postUnreadCountEvent(0);
                    if (loadState == 2) {
                        updateEmptyView(0);
                    }
                    conversationAdapter.setItems(new ArrayList<>());
                } else {
                    conversationAdapter.setItems(conversations);
                    updateEmptyView(conversations.size());
                    postUnreadCountEvent(-1);
                }

                // Marks the local load as done, which lets syncRunnable start with loadState 0.
                // The sync waits 400 ms when logged in and 800 ms otherwise.
                initialLoadDone = true;
                handler.removeCallbacks(syncRunnable);
                boolean isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
                handler.postDelayed(syncRunnable, isLogin ? 400 : 800);
            }
        });
        // Recorded when the callback arrives, not when the posted work runs; the option-event
        // delay compares against it.
        lastLoadTime = System.currentTimeMillis();
    }

    @Override
    public void onConversationsRefreshed(final boolean success, final List<ChatConversation> conversations) {
        FriendiumLog.warn("---onChatSyncThread list=" + (conversations == null ? 0 : conversations.size()));
        if (isFinishing()) {
            return;
        }
        // Set before posting so syncRunnable may start a new sync even if the posted work has not
        // run yet.
        loadState = 2;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (success && conversationAdapter != null && conversations != null && !conversations.isEmpty()) {
                    // On first login, results are collected in syncedList and shown all at once in
                    // onSyncFinished, not appended piecemeal.
                    if (isFirstLogin) {
                        advanceProgressToNearlyDone();
                        if (syncedList != null) {
                            syncedList.addAll(conversations);
                        }
                    } else {
                        conversationAdapter.addOrUpdateList(conversations);
                        scrollToTop();
                    }
                } else {
                    if (isFirstLogin) {
                        advanceProgressToNearlyDone();
                    }
                }
                onSyncFinished();
            }
        });
    }

    public void onSyncFinished() {
        if (isFinishing()) {
            return;
        }
        // The first-login branch runs at most once: it sets syncedList to null and isFirstLogin to
        // false. lastRefreshTime then drives the 1 s delay for option events.
        if (isFirstLogin) {
            if (loadState == 2) { // Done
                lastRefreshTime = System.currentTimeMillis();
                conversationAdapter.setItems(syncedList);
                mSwipeRefresh.setRefreshing(false);
                postUnreadCountEvent(syncedList.size() == 0 ? 0 : -1);
                updateEmptyView(syncedList == null ? 0 : syncedList.size());
                syncedList = null;
                isFirstLogin = false;
                // Buffered option updates are replayed 1 s after the synced list is set, and
                // pendingUpdates is cleared only once they reach the adapter.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<ChatConversation> pendingList = new ArrayList();
                        if (pendingUpdates != null && pendingUpdates.size() > 0) {
                            pendingList.addAll(pendingUpdates.values());
                        }
                        if (pendingList.size() > 0) {
                            if (mListView != null) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                                int index = layoutManager.findFirstVisibleItemPosition();
                                conversationAdapter.addOrUpdateAll(pendingList);
                                if (index == 0) {
                                    scrollToTop();
                                }
                                pendingUpdates.clear();
                            }
                        }
                    }
                }, 1 * 1000);
            }
        } else {
            mSwipeRefresh.setRefreshing(false);
            if (initialLoadDone && loadState == 2) {
                updateEmptyView(conversationAdapter.getDataCount());
            }
            postUnreadCountEvent(-1);
        }
    }

    public void advanceProgressToNearlyDone() {
        if (mProgressNumber != null && mProgressNumber.getVisibility() != View.GONE) {
            Message m = new Message();
            m.what = 1;
            // 96 is just past the 90 to 95 hold in message 1, so the ticker resumes and finishes.
            // Nothing is posted when the bar is already gone.
            m.arg1 = 96;
            handler.sendMessageDelayed(m, 100);
        }
    }

    @Override
    public void onConversationDeleted(final boolean success, final long conversationId) {
        // Dismissed on both success and failure.
        progressHelper.dismiss();
        if (conversationAdapter != null && success) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    conversationAdapter.removeConversation(0, conversationId);
                    postUnreadCountEvent(-1);
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.sync_failed);
        }
    }

    @Override
    public void onConversationsDeleted(boolean success, List<ChatConversation> conversation) {
    }

    @Override
    public void onConversationIdsChanged(boolean success, List<Long> ids, boolean flag) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageCountEvent event) {
        // Maps the event fields onto onUnreadChanged's parameters and passes success as true.
        onUnreadChanged(true, event.count, event.time, event.position);
    }

    @Override
    public void onUnreadChanged(final boolean success, final int state, final long conversationId, final int flag) {
        if (success && conversationAdapter != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    conversationAdapter.setConversationStatus(state, conversationId, flag);
                    postUnreadCountEvent(-1);
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.sync_failed);
        }
    }

    @Override
    public void onSummariesLoaded(List<ItemList.Item> list) {
    }

    @Override
    public void onConversationStateChanged(boolean success, final long conversationId) {
    }

    @Override
    public void onBadgeChanged(boolean success, final int type, final long conversationId, final int flag) {
        if (success && conversationAdapter != null) {
            // flag 1 means pinned; any other value shows the unpinned toast.
            ToastUtils.showShortToast(flag == 1 ? R.string.chat_pinned : R.string.chat_unpinned);
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mListView == null) {
                        return;
                    }
                    conversationAdapter.updateMuteState(type, conversationId, flag);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                    int index = layoutManager.findFirstVisibleItemPosition();
                    if (index == 0) {
                        scrollToTop();
                    }
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.sync_failed);
        }
    }

    @Override
    public void onTypesChanged(boolean success, List<Integer> list) {
    }

    @Override
    public void onConversationUpdated(ShareInfo info, boolean success) {
        if (info != null) {
            handleShareInfo(info);
        }
    }

    @Override
    public void onCloseAction(int position) {
    }

    public void cancelSelection() {
        animateSelectLayout(false);
        applySelectState(true);
    }

    /**
     * 更新conversation选择情况
     */
    public void updateSelectLayout(boolean isSelected, int position) {
        if (isSelected) { //点选 模式
            animateSelectLayout(true);
        } else {
            animateSelectLayout(false);
        }
    }

    /**
     * 底部选择bar 显示或隐藏
     *
     * @param isVisible true显示；false 隐藏
     */
    private void animateSelectLayout(boolean isVisible) {
        // Showing fades in from 0.3 to 1 alpha over 250 ms; hiding is immediate.
        if (isVisible) {
            mSelectLayout.setBackgroundColor(getResources().getColor(ThemeUtils.getThemeColor(10)));
        }
        if (isVisible) {
            mSelectLayout.setVisibility(View.VISIBLE);
        } else {
            mSelectLayout.setVisibility(View.GONE);
        }
        if (isVisible) {
            mSelectLayout.setAlpha(0.3f);
            ValueAnimator va = ValueAnimator.ofFloat(0.3f, 1f);
            va.setDuration(250);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    FriendiumLog.warn("--- onAnimationUpdate 显示 f=" + alpha);
                    mSelectLayout.setAlpha(alpha);
                }
            });
            va.start();
        }
    }

    private void handleShareInfo(ShareInfo info) {
    }

    /**
     * @param count 传 -1 代表 内部读取unreadcount
     */
    public void postUnreadCountEvent(int count) {
        // -1 means read the count from chatSyncer. Callers pass 0 when the list is known to be
        // empty.
        int unreadCount = count == -1 ? chatSyncer.getUnreadCount() : count;
        EventBus.getDefault().post(new EventParams.TypeEvent(unreadCount));
    }

    public void applySelectState(boolean force) {
        if (conversationAdapter == null) {
            return;
        }
        // force leaves the adapter's selection mode. Otherwise only the bottom bar is hidden.
        // Either way, updates buffered during selection are then applied.
        if (!force) {
            updateSelectLayout(false, 1);
        } else {
            conversationAdapter.setSelectionMode(false, 0, null);
        }
        if (pendingConversations.size() > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
            int index = layoutManager.findFirstVisibleItemPosition();
            conversationAdapter.addOrUpdateAll(pendingConversations.values());
            if (index == 0) {
                scrollToTop();
            }
            pendingConversations.clear();
        }
    }

    public void updateAsReadIcon(Collection<ChatConversation> conversations) {
        if (mSelectCount.getVisibility() != View.VISIBLE) {
            mSelectCount.setVisibility(View.VISIBLE);
        }
        // Only a single selection updates the icon and tag; with more than one selected they keep
        // their last value. Notify mode 1 reads from typedUnreadCounts.
        if (conversations != null && conversations.size() == 1) {
            ChatConversation item = conversations.iterator().next();
            Integer count;
            if (item.getNotifyMode() == 1) {
                count = MeetChatManager.getInstance().typedUnreadCounts.get(item.getTargetId());
            } else {
                count = MeetChatManager.getInstance().unreadCounts.get(item.getTargetId());
            }
            mAsReadImg.setTag(count);
            if (count != null && count > 0) {
                mAsReadImg.setImageResource(R.drawable.makeasread_vcd);
                mAsReadImg.setVisibility(View.VISIBLE);
            } else {
                mAsReadImg.setVisibility(View.GONE);
            }
        }
    }

    public void onSelectionChanged(Collection<ChatConversation> conversations) {
        updateAsReadIcon(conversations);
    }

    @Override
    public void onLoggedIn() {
        if (handler != null) {
            FriendiumLog.error("--- ConverListFragment onConnect");
            removePendingMessages();
            // Before the first resume, the initial load schedules the sync itself. After it, a
            // reconnect syncs after 300 ms and posts 1900 after 500 ms.
            if (hasResumed) {
                handler.removeCallbacks(syncRunnable);
                handler.postDelayed(syncRunnable, 300);
                handler.sendEmptyMessageDelayed(1900, 500);
            }
        }
    }

    @Override
    public void onNoNetwork() {
        if (handler != null) {
            FriendiumLog.error("--- ConverListFragment onDisconnect");
            removePendingMessages();
            // Resumed more than 10 s ago, or paused: post after 5 s; just after a resume, wait 10
            // s.
            if (System.currentTimeMillis() - lastResumeTime > 10 * 1000) {
                handler.sendEmptyMessageDelayed(1902, 5 * 1000);
            } else {
                handler.sendEmptyMessageDelayed(1902, 10 * 1000);
            }
        }
    }

    @Override
    public void onDisconnected() {
        if (handler != null) {
            FriendiumLog.error("--- ConverListFragment onConnecting");
            removePendingMessages();
            // Same timing rule as onNoNetwork: 5 s when resumed more than 10 s ago or paused, 10 s
            // otherwise.
            if (System.currentTimeMillis() - lastResumeTime > 10 * 1000) {
                handler.sendEmptyMessageDelayed(1901, 5 * 1000);
            } else {
                handler.sendEmptyMessageDelayed(1901, 10 * 1000);
            }
        }
    }

    @Override
    public void onDismiss() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onScrollSettled();
            }
        }, 250);
    }

    private void onScrollSettled() {
    }

    public void updateEmptyViewVisibility() {
        if (mEmptyView != null && conversationAdapter != null) {
            // Only toggles between VISIBLE and GONE; a view in any other state is left as it is.
            if (mEmptyView.getVisibility() == View.VISIBLE && conversationAdapter.getDataCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else if (mEmptyView.getVisibility() == View.GONE && conversationAdapter.getDataCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void removePendingMessages() {
        if (handler != null) {
            // Only the connection-state messages are dropped. Progress ticks (1) and scroll
            // requests (2) are kept.
            handler.removeMessages(1900);
            handler.removeMessages(1901);
            handler.removeMessages(1902);
            handler.removeMessages(3);
        }
    }

    private void scheduleNotify(boolean force) {
        // Posts only when force is false, debounced to 300 ms by removing any pending notify
        // first.
        if (!force) {
            handler.removeCallbacks(notifyRunnable);
            handler.postDelayed(notifyRunnable, 300);
        }
    }

    @Override
    public void onBackPressed() {
        // While the select bar is shown, back closes it and leaves selection mode instead of
        // finishing.
        if (mSelectLayout.getVisibility() == View.VISIBLE) {
            animateSelectLayout(false);
            applySelectState(true);
        } else {
            super.onBackPressed();
        }
    }
}
