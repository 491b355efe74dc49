package com.cyvabex.im.chat.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.adapter.ConversationAdapter;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.ConversationListener;
import com.cyvabex.im.chat.presenter.ConversationPresenter;
import com.cyvabex.im.chat.presenter.contract.ConversationContract;
import com.cyvabex.im.chat.util.ChatMessageHelper;
import com.cyvabex.im.chat.views.ProgressWidthNumber;
import com.cyvabex.im.connection.ConnectionManager;
import com.cyvabex.im.connection.ListenerRegistry;
import com.cyvabex.im.group.event.model.GroupInfoUpdateEvent;
import com.cyvabex.im.group.event.model.GroupUpdateEvent;
import com.cyvabex.im.library.event.model.ChatSyncEvent;
import com.cyvabex.im.library.event.model.ConversationChangedEvent;
import com.cyvabex.im.library.event.model.ConversationListEvent;
import com.cyvabex.im.library.event.model.ConversationReplaceEvent;
import com.cyvabex.im.library.event.model.ConversationResetEvent;
import com.cyvabex.im.library.event.model.ItemInsertEvent;
import com.cyvabex.im.library.event.model.ItemUpdateEvent;
import com.cyvabex.im.library.event.model.RefreshConversationEvent;
import com.cyvabex.im.library.event.model.RefreshItemsEvent;
import com.cyvabex.im.library.event.model.SendBoxEvent;
import com.cyvabex.im.library.event.model.SyncItemInsertEvent;
import com.cyvabex.im.library.event.model.ThemeChangedEvent;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.common.AppGlobals;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.notification.NotificationUpdater;
import com.cyvabex.im.notification.offline.OfflineNotifier;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.utils.AsyncUtils;
import com.cyvabex.im.utils.DisplayUtils;
import com.cyvabex.im.utils.NetworkUtils;
import com.cyvabex.im.utils.PreferenceUtils;
import com.cyvabex.im.utils.ThemeUtils;
import com.cyvabex.im.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Conversation list screen. It subscribes to EventBus and the connection ListenerRegistry in
 * initData and drops both in onDestroyView. Most list changes are posted to handler, so they run
 * after the current main-thread work.
 */
public class ConversationFragment extends BaseFragment implements ListenerRegistry.Listener, ConversationContract.Listener {

    /**
     * Created with this fragment as its listener at field init, and destroyed in onDestroyView.
     */
    private ConversationPresenter presenter = new ConversationPresenter(this);

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FrameLayout rootLayout;
    private ProgressWidthNumber progressView;
    private ConversationAdapter adapter;

    private LinearLayout networkTipArea;
    private TextView networkTipText;
    private View networkTipView;
    private int networkTipHeight;
    private LoadingDialog loadingDialog;
    /**
     * Keyed by BuddyPair, so a later event for the same buddy replaces an earlier one while the
     * adapter is updating.
     */
    private HashMap<BuddyPair, ChatConversation> pendingConversations = new HashMap<>();

    private boolean chatSynced;
    private boolean groupSynced;

    /**
     * When true, sync results are collected in pendingList and shown together instead of one by
     * one.
     */
    private boolean firstLoad = false;
    private ArrayList<ChatConversation> pendingList = new ArrayList<>();
    public boolean visible = true;
    /**
     * Set to 0 in onPause, so while paused the network callbacks measure a huge elapsed time and
     * pick their shorter delays.
     */
    private long lastResumeTime = 0;
    private boolean resumed = false;
    private boolean wasAtTop = false;

    @Override
    public void initData() {
        setContentLayout(R.layout.common_recycler_no_title);
        // Registration must stay paired with the unregister in onDestroyView; greenrobot EventBus
        // throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
        ListenerRegistry.getInstance().addListener(this);
    }

    @Override
    public void initView() {

        rootLayout = (FrameLayout) findView(R.id.conv_root);
        progressView = (ProgressWidthNumber) findView(R.id.progress_num);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swiperefresh);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // The refresh spinner appears between 20dp and 60dp from the top, leaving room for the
        // 80dp placeholder header.
        refreshLayout.setProgressViewOffset(false, DisplayUtils.dp2px(20.0F), DisplayUtils.dp2px(60.0F));
        int color = ThemeUtils.getRefreshColor();
        refreshLayout.setColorSchemeResources(color);
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // The swipe gesture is off; the spinner is shown only through setRefreshing in
        // loadConversations and checkSyncComplete.
        refreshLayout.setEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        configureItemAnimator();
        adapter = new ConversationAdapter(context);
        recyclerView.setAdapter(adapter);

        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setDismissible(true);

        // Fixed 30dp height used when the network tip view is first built.
        networkTipHeight = DisplayUtils.dp2px(30.0F);

        applyTheme(true);
    }

    /**
     * Zero durations make insertOrUpdate moves land instantly. Turning off change animations keeps
     * an in-place row update from cross-fading. The cast holds for the default RecyclerView
     * animator.
     */
    public void configureItemAnimator() {
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        itemAnimator.setAddDuration(0);
        itemAnimator.setChangeDuration(0);
        itemAnimator.setMoveDuration(0);
        itemAnimator.setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    // 尝试加载会话列表
    @Override
    public void loadConversations() {
        // The key is per user. A stored value of 0 means no thread sync has been recorded for this
        // user yet, which marks a first load.
        long threadId = PreferenceUtils.getLong("key_chat_thread" + AccountManager3.getInstance().getUserId(), 0L);
        firstLoad = threadId == 0;  // 是否是第一次同步thread

        presenter.loadLocalConversations();

        refreshLayout.setRefreshing(true);

        // Removing the callback first means repeated calls leave only one sync pending, 400 ms
        // out.
        AppGlobals.getMainHandler().removeCallbacks(syncRunnable);
        AppGlobals.getMainHandler().postDelayed(syncRunnable, 400);

        if (firstLoad) {
            // 第一次同步时展示进度条
            Message msg = new Message();
            // Progress ticks start at 1 and rise by one every 100 ms. From 1 to 90 takes about 89
            // ticks, roughly 8.9 s. It then waits until showSyncProgress sends 96.
            msg.what = 1;
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, 100);
            progressView.setVisibility(View.VISIBLE);
            // 设置一个绝对时间 以防没有收到结果 进度条一直不消失
            AppGlobals.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            }, 20000L);

        }

        addHeaderPlaceholder();
    }

    /**
     * An 80dp non-clickable spacer with the theme background, handed to the adapter as a
     * placeholder row.
     */
    public void addHeaderPlaceholder() {
        // 添加一个占位的view
        View header = new View(getActivity().getApplicationContext());
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(80.0F)));
        header.setClickable(false);
        header.setEnabled(false);
        header.setBackgroundColor(AppGlobals.getContext().getResources().getColor(ThemeUtils.getBackgroundColor()));

        adapter.addPlaceholderView(header, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
        EventBus.getDefault().unregister(this);
        ListenerRegistry.getInstance().removeListener(this);

        // This clears only this fragment's handler: progress ticks, network tip messages and list
        // refresh runnables. Callbacks posted to AppGlobals' main handler stay queued.
        handler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.setConverListFragment((ConverListFragment) null);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        FriendiumLog.d("--Fragment onResume");
        visible = true;
        lastResumeTime = System.currentTimeMillis();
        if (handler != null) {

            // resumed is false on the first onResume, so the first resume skips the tip reset and
            // the scroll restore.
            if (resumed) {
                cancelNetworkCallbacks();
                hideNetworkTip();
                // wasAtTop was captured in onPause. The 200 ms delay lets items inserted while
                // paused be laid out before scrolling back.
                if(wasAtTop) {
                    handler.sendEmptyMessageDelayed(MSG_SCROLL_TOP, 200);
                }
            }

            boolean netConnected = ConnectionManager.getInstance().isConnected();
            boolean hasNet = NetworkUtils.isNetworkAvailable();

            // 如果因为网络原因没连接上
            if (!netConnected) {
                if (hasNet) {
                    handler.sendEmptyMessageDelayed(MSG_HAS_NETWORK_NO_CONNECT, 10 * 1000);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_NO_NETWORK, 10 * 1000);
                }
            }
        }

        if (!resumed) resumed = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        FriendiumLog.d("---Fragment onPause");
        if (handler != null && networkTipText != null) {
            cancelNetworkCallbacks();
        }
        visible = false;
        // Records whether the first row was visible, so onResume can return to the top after rows
        // are inserted above while paused.
        wasAtTop = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
        lastResumeTime = 0;
    }

    private void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Posting to the RecyclerView runs this after pending layout. The list is left
                // alone when the adapter reports one item or none.
                if (adapter != null && adapter.getItemCount() > 1) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }


    private static final int MSG_SCROLL_TOP = 2;
    /**
     * Created during field init on the main thread, so it uses the main looper. The anonymous
     * class holds the fragment, and onDestroyView empties its queue.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    int value = msg.arg1;
                    progressView.setProgress(value);

                    // 进度到90后停住 直到收到96再继续增长
                    if (value < 100) {
                        // Progress stalls for values 90 to 95. It resumes at 96 and hides once it
                        // reaches 100, about 0.4 s after 96 arrives.
                        if (value < 90 || value >= 96) {
                            Message message = new Message();
                            message.what = 1;
                            // The next value comes from what the view currently shows, not from
                            // arg1.
                            message.arg1 = progressView.getProgress() + 1;
                            handler.sendMessageDelayed(message, 100);
                        }
                    } else {
                        progressView.setVisibility(View.GONE);
                    }
                    break;
                }
                case MSG_SCROLL_TOP:
                    scrollToTop();
                    break;
                case MSG_RESTORED_NETWORK:
                    // 网络恢复 移除无网络的提醒
                    if (networkTipText != null) {
                        hideNetworkTip();
                    }
                    FriendiumLog.d("---网络恢复");
                    break;
                case MSG_HAS_NETWORK_NO_CONNECT: {
                    // 有网络但未连接上 显示正在连接
                    if (visible && recyclerView != null) {
                        int firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        showNetworkTip();
                        networkTipText.setText(R.string.offline_notification_content_connecting);
                        showNetworkTipAt(firstItem);
                    } else if (networkTipText != null) {
                        hideNetworkTip();
                    }
                }
                break;
                case MSG_NO_NETWORK: {
                    // 无网络 显示网络不可用
                    if (visible && recyclerView != null) {
                        int firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        showNetworkTip();
                        networkTipText.setText(R.string.network_unavailable);
                        showNetworkTipAt(firstItem);
                    } else if (networkTipText != null) {
                        hideNetworkTip();
                    }
                }
                break;
            }
        }
    };

    // 同步runnable
    public Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            boolean notifying = OfflineNotifier.isShowing();

            if (notifying) {
                OfflineNotifier.dismiss(context);
            }

            // 同步会话
            presenter.syncChatThreads(firstLoad);
            presenter.syncGroupThreads(firstLoad);

            // 同步其他东西
            FriendiumApplication.syncAppData();

            if (notifying) {
                NotificationUpdater.update();
            }
        }
    };


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshConversationEvent event) {
        if (event.conversation == null) return;
        if (adapter == null)
            return;
        // While the adapter is updating, the event is parked by buddy and the last one wins.
        // Otherwise the change is applied on the next handler turn.
        if (adapter.isUpdating) {
            pendingConversations.put(new BuddyPair(event.conversation.getBuddyType(), event.conversation.getBuddyId()), event.conversation);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The first visible position is read before the insert, so "at top" reflects
                    // the list before the row moves.
                    int firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    boolean descChanged = adapter.insertOrUpdate(event.conversation, false);
                    FriendiumLog.d("---insertOrUpdate RefreshConversationList");

                    // 如果刚好在第一页  个数又变了 直接滚动到顶部
                    if (visible && firstItem == 0 && descChanged) {
                        scrollToTop();
                    }
                }
            });
        }
        updateTabUnread();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ThemeChangedEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyTheme(false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationChangedEvent event) {
        if (event.conversation == null) return;
        if (adapter == null)
            return;
        if (adapter.isUpdating) {
            pendingConversations.put(new BuddyPair(event.conversation.getBuddyType(), event.conversation.getBuddyId()), event.conversation);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    boolean descChanged = adapter.insertOrUpdate(event.conversation, false);
                    if (firstItem == 0 && descChanged) {
                        scrollToTop();
                    }
                }
            });
        }

        updateTabUnread();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ItemInsertEvent event) {
        if (adapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.insertItem(event.type, event.id, event.position);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ItemUpdateEvent event) {
        if (adapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.updateItem(event.type, event.id, event.position);
                    updateTabUnread();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshItemsEvent event) {
        if (adapter != null && adapter.getItemCount() > 0) {
            // Drops a queued theme refresh before posting the item refresh.
            handler.removeCallbacks(refreshRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.refreshItems();
                }
            });
        }
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationListEvent event) {
        // A null or empty list is ignored here, unlike onLoadAllConversation, which clears the
        // adapter.
        if (adapter != null && event.list != null && event.list.size() > 0) {
            adapter.setData(event.list);

            // Local data arriving during the first sync pushes the progress past its stall at 90.
            if (progressView.getVisibility() == View.VISIBLE) {
                showSyncProgress();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SendBoxEvent event) {
        if (event.conversation == null) return;
        if (adapter == null)
            return;
        if (adapter.isUpdating) {
            pendingConversations.put(new BuddyPair(event.conversation.getBuddyType(), event.conversation.getBuddyId()), event.conversation);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FriendiumLog.d("---insertOrUpdate sendBox");
                }
            });
        }

        updateTabUnread();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatSyncEvent event) {
        onChatSynced(true, event.conversations);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupUpdateEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateGroup(event.getGroup());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupInfoUpdateEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateGroup(event.getGroup());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConversationReplaceEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.replaceItem(event.conversation.getKey(), event.conversation);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationResetEvent event) {
        // Zeroes the cached unread count for key (1, id), then refreshes that row the same way as
        // a successful chat operation.
        ChatManager.getInstance().unreadCounts.put(new BuddyPair(1, event.id), 0);
        onChatOpResult(true, event.id);
    }


    // 会话数据完全加载完了
    @Override
    public void onLoadAllConversation(final List<ChatConversation> list) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty result clears the list through a fresh empty list.
                if (list == null || list.isEmpty()) {
                    adapter.setData(new ArrayList<ChatConversation>());
                } else {
                    FriendiumLog.d("---onLoadAllConversation list.size=" + list.size());
                    adapter.setData(list);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(ConversationListener event) {

    }

    @Override
    public void onChatSynced(final boolean synced, final List<ChatConversation> list) {
        // The flag is set before posting, so whichever synced callback runs second sees both flags
        // set.
        chatSynced = true;

        FriendiumLog.d("---onChatSyncThread=" + list);
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A failed or empty result still advances first-load progress, but only once the
                // group sync has also reported.
                if (!synced || adapter == null || list == null || list.isEmpty()) {
                    if (firstLoad && groupSynced == true) {
                        showSyncProgress();
                    }
                } else {
                    // On first load, rows are held back and applied all at once in
                    // checkSyncComplete.
                    if (firstLoad) {
                        showSyncProgress();
                        pendingList.addAll(list);
                    } else {
                        adapter.addConversations(list);
                    }
                }

                updateTabUnread();

                checkSyncComplete();
            }
        });
    }

    @Override
    public void onGroupSynced(final boolean synced, final List<ChatConversation> list) {
        groupSynced = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                FriendiumLog.d("---onGroupSyncThread=" + list);
                if (!synced || adapter == null || list == null || list.isEmpty()) {
                    if (firstLoad && chatSynced == true) {
                        showSyncProgress();
                    }

                } else {
                    if (firstLoad) {
                        showSyncProgress();
                        if (pendingList != null) {
                            pendingList.addAll(list);
                        }
                    } else {
                        adapter.addConversations(list);

                    }
                }

                updateTabUnread();

                checkSyncComplete();
            }
        });
    }

    /**
     * On first load the list is replaced only after both chat and group syncs have reported.
     * pendingList is then handed to the adapter and set to null.
     */
    public void checkSyncComplete() {
        // 全部加载完成了
        if (firstLoad) {
            if (groupSynced && chatSynced) {
                adapter.setData(pendingList);
                refreshLayout.setRefreshing(false);
                pendingList = null;
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }


    /**
     * Jumps the progress to 96, releasing the stall at 90. Ticks then reach 100 in about 400 ms
     * and hide the view.
     */
    public void showSyncProgress() {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 96;
        handler.sendMessageDelayed(msg, 100);
    }


    @Override
    public void onChatOpResult(boolean succ, final long cid) {
        loadingDialog.dismissLoading();
        if (adapter == null || !succ) {
            ToastUtils.show(R.string.sync_failed);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Type 1 is used here and type 0 in onGroupOpResult.
                adapter.refreshItem(1, cid);
                updateTabUnread();
            }
        });
    }

    @Override
    public void onGroupOpResult(boolean succ, final long groupId) {
        loadingDialog.dismissLoading();
        if (adapter == null || !succ) {
            ToastUtils.show(R.string.sync_failed);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.refreshItem(0, groupId);
                updateTabUnread();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncItemInsertEvent event) {
        onSyncItemInserted(true, event.type, event.id, event.position);
    }

    @Override
    public void onActivityListLoaded(boolean succ, List<MiliaoChatMessage.ActivityList> al) {
    }

    @Override
    public void onSyncItemInserted(boolean succ, final int type, final long id, final int insertPos) {      // 插入到会话的事件回调
        if (!succ || adapter == null) {
            ToastUtils.show(R.string.sync_failed);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.insertItem(type, id, insertPos);
                updateTabUnread();
            }
        });
    }

    @Override
    public void onSyncItemUpdated(boolean succ, final int type, final long buddyId, final int insertPos) {     // 某ID会话更新了
        if (!succ || adapter == null) {
            ToastUtils.show(R.string.sync_failed);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateItem(type, buddyId, insertPos);
                int firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (firstItem == 0) {
                    scrollToTop();
                }
            }
        });
    }


    public void updateTabUnread() {
        FragmentActivity activity = getActivity();
        // The cast assumes the host is MainActivity. When the fragment is detached there is no
        // activity, and nothing is updated.
        if (activity != null) {
            ((MainActivity) activity).updateUnreadCount(presenter.getUnreadCount());
        }
    }

    // 网络恢复的时候 重新做一次同步
    @Override
    public void onNetworkRestored() {
        if (handler == null) return;
        // Cancels any pending "no network" or "connecting" tip, then hides the shown tip right
        // away through MSG_RESTORED_NETWORK.
        cancelNetworkCallbacks();
        handler.sendEmptyMessage(MSG_RESTORED_NETWORK);

        // Unsent messages are retried 500 ms later. Removing first coalesces rapid restores into
        // one retry.
        handler.removeCallbacks(loadRunnable);
        handler.postDelayed(loadRunnable, 500);

        // resumed is never reset after the first onResume. Before that, loadConversations starts
        // the sync.
        if (resumed) {
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, 300);
        }
    }


    // 当没网的时候 延时设置成无网络状态
    @Override
    public void onNetworkUnavailable() {
        if (handler == null) return;

        cancelNetworkCallbacks();

        // Example: resumed 3 s ago gives dur 3000, so the tip waits 10 s. Resumed a minute ago, or
        // paused with lastResumeTime 0, gives a 5 s wait.
        long dur = System.currentTimeMillis() - lastResumeTime;
        if (dur > 10 * 1000) {
            handler.sendEmptyMessageDelayed(MSG_NO_NETWORK, 5 * 1000);
        } else {
            handler.sendEmptyMessageDelayed(MSG_NO_NETWORK, 10 * 1000);
        }
    }

    // 当处于连接状态时 延时设置成正在连接状态
    @Override
    public void onNetworkConnecting() {
        if (handler == null) return;

        cancelNetworkCallbacks();
        // Two messages stay queued: this 5 s one and the 3 s or 10 s one below. The first due
        // shows the tip. The later one finds a tip already present, so no second tip is added.
        handler.sendEmptyMessageDelayed(MSG_HAS_NETWORK_NO_CONNECT, 5 * 1000);

        long dur = System.currentTimeMillis() - lastResumeTime;
        if (dur > 10 * 1000) {
            handler.sendEmptyMessageDelayed(MSG_HAS_NETWORK_NO_CONNECT, 3 * 1000);
        } else {
            handler.sendEmptyMessageDelayed(MSG_HAS_NETWORK_NO_CONNECT, 10 * 1000);
        }
    }

    // 无网络的状态
    private static final int MSG_NO_NETWORK = 1902;
    // 网络连接中的状态
    private static final int MSG_HAS_NETWORK_NO_CONNECT = 1901;
    private static final int MSG_RESTORED_NETWORK = 1900;

    /**
     * Runs the unsent-message query off the main thread through AsyncUtils. Failures are printed,
     * not thrown.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ChatMessage> list = ChatMessageHelper.getInstance().queryUnsentMessages(null, null);
                        if (list != null && !list.isEmpty()) {
                            ChatManager.getInstance().resendMessages();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private void cancelNetworkCallbacks() {
        if (handler == null) return;
        handler.removeMessages(MSG_RESTORED_NETWORK);
        handler.removeMessages(MSG_HAS_NETWORK_NO_CONNECT);
        handler.removeMessages(MSG_NO_NETWORK);
    }

    /**
     * Built once, on first need. Creating it also adds it to the adapter, and its theme colours
     * are set here and again in applyTheme.
     */
    private void showNetworkTip() {
        if (networkTipView == null) {
            networkTipView = LayoutInflater.from(getContext()).inflate(R.layout.main_network_tip, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, networkTipHeight);
            networkTipView.setLayoutParams(params);
            networkTipText = (TextView) networkTipView.findViewById(R.id.network_tip_text);
            networkTipArea = (LinearLayout) networkTipView.findViewById(R.id.network_tip_area);
            networkTipArea.setBackgroundColor(AppGlobals.getContext().getResources().getColor(ThemeUtils.getTipBackgroundColor()));
            networkTipText.setTextColor(AppGlobals.getContext().getResources().getColor(ThemeUtils.getTipTextColor()));
            adapter.addTipView(networkTipView);
        }
    }

    /**
     * Adds the tip only when the adapter holds none, so a tip just added by showNetworkTip is not
     * added twice. Scrolls to the top only when the first row was visible, so the tip comes into
     * view.
     */
    private void showNetworkTipAt(int index) {
        //show tip
        if (adapter.getTipViewCount() == 0) {
            adapter.addTipView(networkTipView);
            if(index == 0) {
                scrollToTop();
            }
        }
    }

    private void hideNetworkTip() {
        // Removes the tip only when exactly one is present.
        if (adapter.getTipViewCount() == 1) {
            adapter.removeTipView(networkTipView);
        }
    }


    /**
     * force is true from initView, where the adapter was just created. Theme changes refresh the
     * rows 300 ms later, and repeated changes coalesce into one refresh.
     */
    private void applyTheme(boolean force) {
        rootLayout.setBackgroundColor(AppGlobals.getContext().getResources().getColor(ThemeUtils
                .getBackgroundColor()));
        refreshLayout.setBackgroundColor(AppGlobals.getContext().getResources().getColor(ThemeUtils
                .getBackgroundColor()));

        if (!force) {
            // 延时刷新列表
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 300);
        }

        if (networkTipArea != null) {
            networkTipArea.setBackgroundColor(AppGlobals.getContext().getResources().getColor(ThemeUtils.getTipBackgroundColor()));
        }

        if (networkTipText != null) {
            networkTipText.setTextColor(AppGlobals.getContext().getResources().getColor(ThemeUtils.getTipTextColor()));
        }
    }
}
