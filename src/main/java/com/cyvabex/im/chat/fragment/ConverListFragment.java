/*
 * Shows the signed-in account's chat conversations in a RecyclerView and keeps that list current.
 * The presenter first loads the stored conversations. Then resyncRunnable syncs chat threads and
 * group threads, and the two results arrive through separate callbacks. chatSyncState and
 * groupSyncState go 0 (not started), 1 (running), 2 (finished), and checkSyncComplete acts once
 * both reach 2. On a first login the synced lists are held in pendingList behind a progress bar
 * until both finish. EventBus events patch single rows, and are buffered in pendingUpdates while
 * the adapter is in selection mode. One Handler drives the progress animation, the scroll-to-top
 * and the connection tip in the title.
 */
package com.cyvabex.im.chat.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.mi.milink.sdk.event.MiLinkEvent;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.CenteredImageSpan;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.adapter.ConversationListAdapter;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ItemList;
import com.cyvabex.im.chat.bean.ShareInfo;
import com.cyvabex.im.chat.history.ConversationListPresenter;
import com.cyvabex.im.chat.holder.ConversationNoticeHolder;
import com.cyvabex.im.chat.holder.LiveHeaderHolder;
import com.cyvabex.im.chat.listener.ConversationCallbacks;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.views.ProgressWidthNumber;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.ids.GroupIdHolders;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.signal.LiveGroupEvents;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.milink.MiLinkStateObserver;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.notification.offline.OfflinePushHandler;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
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
import org.jetbrains.annotations.NotNull;

/**
 * 聊天列表
 */
public class ConverListFragment extends BaseFragment implements MiLinkStateObserver.StateListener, ConversationNoticeHolder.NoticeListener, ConversationCallbacks.ConversationListener {

    @BindView(R.id.recyclerView)
    public RecyclerView mListView;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.progress_num)
    ProgressWidthNumber mProgressNumber;
    @BindView(R.id.empty_view)
    View mEmptyView;
    @BindView(R.id.conv_root)
    FrameLayout mRootLayout;

    private LoadingDialog loadingDialog;
    private ConversationListAdapter adapter;
    /**
     * The presenter reports results back to this fragment through the ConversationListener
     * callbacks.
     */
    private ConversationListPresenter presenter = new ConversationListPresenter(this, false);
    /**
     * Keyed by conversation type and target id, so a later update for the same chat replaces the
     * earlier one but keeps its first place in the insertion order; applyPendingUpdates flushes it
     * when selection mode ends.
     */
    private LinkedHashMap<BuddyPair, ChatConversation> pendingUpdates = new LinkedHashMap<>();

    /**
     * Set to 1 by resyncRunnable and to 2 by onConversationsRefreshed; the value 0 is kept only
     * until the first resync runs.
     */
    private int chatSyncState;
    /**
     * Set to 1 by resyncRunnable and to 2 by onConversationsDeleted, which carries the
     * group-thread sync result.
     */
    private int groupSyncState;
    /**
     * True when both stored sync markers for this account are 0; cleared by checkSyncComplete once
     * the first full sync has been shown.
     */
    private boolean firstLogin = false;
    /**
     * Gathers both sync results during a first login; checkSyncComplete hands it to the adapter
     * and then sets it to null.
     */
    private ArrayList<ChatConversation> pendingList = new ArrayList<>();
    /**
     * Conversation updates that arrive during a first login while the list is still empty; flushed
     * one second after both syncs complete.
     */
    private HashMap<BuddyPair, ChatConversation> pendingConversations = new HashMap<>();

    public boolean visible = true;
    /**
     * Reset to 0 in onPause, so the reconnect callbacks treat the screen as resumed long ago and
     * use their shorter delay.
     */
    private long resumeTime = 0;
    /**
     * Stays false until the end of the first onResume, so the later-resume branch, pull-to-refresh
     * and onLoggedIn skip work before the screen has been shown once.
     */
    private boolean hasResumed = false;
    /**
     * Captured in onPause when the first visible row is row 0; onResume then scrolls back to the
     * top.
     */
    private boolean wasAtTop = false;
    /**
     * Set once the stored list has been delivered; it lets resyncRunnable start when neither sync
     * has run yet.
     */
    private boolean dataLoaded = false;
    private long lastSyncTime = 0;
    /**
     * Time of the first-login list swap; an option event within one second of it waits 1000 ms
     * before touching the adapter.
     */
    private long lastRefreshTime = 0;
    /**
     * Time the stored list was delivered; an option event before any load, or within 600 ms of it,
     * waits 600 ms.
     */
    private long lastLoadTime = 0;
    /**
     * Set when onConversationUpdated reports hasTrackMore; from then on the version checks are
     * skipped.
     */
    private boolean noticeDismissed = false;
    private View spacerView;
    private ConversationNoticeHolder noticeHolder;
    private LiveHeaderHolder liveHeaderHolder;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // arg1 carries the percentage to show.
                    int progress = msg.arg1;
                    mProgressNumber.setProgress(progress);
                    if (progress < 100) {
                        // Ticks climb by one every 100 ms up to 90 and then stall, because 90 is
                        // neither below 90 nor at least 96; from 1 that takes about 8.9 s.
                        // advanceProgress later sends 96, and ticks resume 97, 98, 99, 100.
                        if (progress < 90 || progress >= 96) {
                            Message message = new Message();
                            message.what = 1;
                            // The next value is one more than the progress the widget now shows.
                            message.arg1 = mProgressNumber.getProgress() + 1;
                            handler.sendMessageDelayed(message, 100);
                        }
                    } else {
                        // Reaching 100 hides the bar and sends no further tick.
                        mProgressNumber.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    scrollListToTop();
                    break;
                case 3:
                    // re-check after the "connecting" tip
                    if (NetworkStateUtil.isNetworkAvailable() && MiLinkClientAdapter.getInstance().isLoggedIn()) {
                        handler.sendEmptyMessage(1900);
                    }
                    break;
                case 1900:
                    // connected: hide the network tip
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).updateTitle(0);
                    }
                    FriendiumLog.warn("---网络恢复");
                    break;
                case 1901:
                    // connecting
                    if (getActivity() == null) {
                        return;
                    }
                    if (mListView != null) {
                        // If either the network or the login is missing, the connecting title is
                        // shown and case 3 checks again 5000 ms later; case 3 only clears the
                        // title once both are present, otherwise the title stays.
                        if (!NetworkStateUtil.isNetworkAvailable() || !MiLinkClientAdapter.getInstance().isLoggedIn()) {
                            ((MainActivity) getActivity()).updateTitle(R.string.offline_notification_content_connecting);
                            handler.sendEmptyMessageDelayed(3, 5000);
                        } else {
                            handler.sendEmptyMessage(1900);
                        }
                    }
                    break;
                case 1902:
                    // disconnected
                    if (getActivity() == null) {
                        return;
                    }
                    // The offline title is shown only when the network is missing and the client
                    // is also logged out; in any other state this message changes nothing.
                    if (!NetworkStateUtil.isNetworkAvailable() && !MiLinkClientAdapter.getInstance().isLoggedIn()) {
                        ((MainActivity) getActivity()).updateTitle(R.string.network_unavailable);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts both thread syncs, but only when both earlier syncs are finished, or when the stored
     * list is loaded and no sync has started yet. Setting both states to 1 makes any further run
     * skip until both callbacks set them back to 2.
     */
    public Runnable resyncRunnable = new Runnable() {
        @Override
        public void run() {
            if ((chatSyncState == 2 && groupSyncState == 2)
                    || (dataLoaded && chatSyncState == 0 && groupSyncState == 0)) {
                // When offline push is enabled it is stopped before the syncs are requested, and
                // NotificationHelper.showAll is called after they are requested.
                boolean hasFcmToken = OfflinePushHandler.isPushEnabled();
                if (hasFcmToken) {
                    OfflinePushHandler.stopPush(parentActivity);
                }
                chatSyncState = 1;
                groupSyncState = 1;
                // Stamps the sync start; pull-to-refresh and onResume compare against it before
                // starting another resync.
                lastSyncTime = System.currentTimeMillis();
                // The firstLogin flag is passed through to both sync requests.
                presenter.syncChatThreads(firstLogin);
                presenter.syncGroupThreads(firstLogin);
                if (hasFcmToken) {
                    NotificationHelper.showAll();
                }
            }
        }
    };

    /**
     * Full redraw queued by applyTheme after a theme change; DismissEvent cancels it.
     */
    public Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Posted on the handler, but its body runs through AsyncExecutor so the database counts stay
     * off the main thread; each step is independent and any exception is printed and swallowed.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The second store is only counted when the first has no unsent messages;
                        // the send-box service starts if either count is above zero.
                        long unsentCount = ChatStore.getInstance().countAllUnsentMessages();
                        if (unsentCount == 0) {
                            unsentCount = ChatDataStore.getInstance().countUnsentMessages();
                        }
                        if (unsentCount > 0) {
                            ChatManager.getInstance().startSendBoxService();
                        }
                        if (BubbleManager.listInitialized && !BubbleManager.zipSynced) {
                            BubbleManager.syncBubbleInfo(BubbleManager.maxId, 0, new ArrayList<>());
                        }
                        // The group URL code is fetched only while StoragePaths.currentPath is
                        // unset, and is stored only when the reply has what 0 and a String
                        // payload.
                        if (StoragePaths.currentPath == null) {
                            GroupManager.INSTANCE.getGroupUrlCode(0L, new MessageCallback() {
                                @Override
                                public void callBack(@NotNull Message message) {
                                    if (message.what == 0 && message.obj instanceof String && message.obj != null) {
                                        StoragePaths.currentPath = (String) message.obj;
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the presenter, the sync states and the pending maps across
        // configuration changes, while the view is destroyed and rebuilt.
        setRetainInstance(true);
        FriendiumLog.error("---ConverListFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FriendiumLog.error("---ConverListFragment onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Registers this fragment with MainActivity, inflates the layout and subscribes to events.
     * EventBus and the connection observer are registered together, behind the EventBus check, so
     * a recreated view does not register twice.
     */
    @Override
    public void initViews() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setConverFragment(this);
        }

        inflateLayout(R.layout.common_listview_no_title);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            MiLinkStateObserver.getInstance().addListener(this);
        }
    }

    @Override
    public void initData() {
        // Pull-to-refresh stays disabled until onSummariesLoaded finds wallet access; the spinner
        // is offset 70 dp down.
        mSwipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefresh.setProgressViewOffset(false, 0, DisplayUtils.dpToPxDefault(70));
        mSwipeRefresh.setEnabled(false);
        mListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(parentActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        initItemAnimator();
        adapter = new ConversationListAdapter(parentActivity);
        adapter.setFragment(this);
        mListView.setAdapter(adapter);
        // The observer keeps the empty view in step with row inserts and removals.
        adapter.registerAdapterDataObserver(adapterObserver);
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(true);
        // Passing true skips the queued full redraw, since the adapter has just been attached.
        applyTheme(true);
    }

    /**
     * All item animations are set to zero length and change animations are turned off, so rows
     * update in place without fading. The cast holds for the default DefaultItemAnimator, which is
     * a SimpleItemAnimator.
     */
    public void initItemAnimator() {
        mListView.getItemAnimator().setAddDuration(0);
        mListView.getItemAnimator().setChangeDuration(0);
        mListView.getItemAnimator().setMoveDuration(0);
        mListView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) mListView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Only inserts and removals toggle the empty view here; whole-list replacements go through
     * showEmptyState and onListChanged instead.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            FriendiumLog.warn("--onItemRangeInserted");
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            FriendiumLog.warn("--onItemRangeRemoved");
            updateEmptyView();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    };

    @Override
    public void initListeners() {
        // Each marker key is the prefix joined with the account uuid, so every account keeps its
        // own pair; both must be 0 for a first login.
        firstLogin = (PreferenceUtils.getMainLongValue("key_chat_thread" + AccountManager3.getInstance().getUuid(), 0) == 0)
                && (PreferenceUtils.getMainLongValue("key_group_thread" + AccountManager3.getInstance().getUuid(), 0) == 0);
        FriendiumLog.warn("---isFirstLogin = " + firstLogin);
        // The spinner shows until a sync completes or the summaries arrive.
        mSwipeRefresh.setRefreshing(true);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasResumed) {
                    // A pull only starts a resync when the last one began more than 3 minutes
                    // (180000 ms) ago; the live room list reloads on every pull.
                    if (lastSyncTime > 0 && System.currentTimeMillis() - lastSyncTime > 3 * 60 * 1000) {
                        handler.removeCallbacks(resyncRunnable);
                        handler.postDelayed(resyncRunnable, 400);
                    }
                    presenter.loadLiveRoomList();
                }
            }
        });

        // The progress bar only appears on a first login with no stored conversations, and only
        // when ChatManager's activePeer differs from this account's uuid.
        if (firstLogin && ChatManager.getInstance().activePeer != AccountManager3.getInstance().getUuid()) {
            int count = ChatStore.getInstance().countConversations();
            FriendiumLog.warn("---getConversationCount = " + count);
            if (count == 0) {
                Message message = new Message();
                message.what = 1;
                message.arg1 = 1;
                handler.sendMessageDelayed(message, 100);
                mProgressNumber.setVisibility(View.VISIBLE);
                // Safety timeout: if the syncs never finish, the bar is hidden after 50 s.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null){
                            return;
                        }
                        if (mProgressNumber.getVisibility() == View.VISIBLE) {
                            mProgressNumber.setVisibility(View.GONE);
                        }
                    }
                }, 50 * 1000);
            }
        }

        // Order matters: the stored list is requested first, and its callback schedules the first
        // resync; initRunnable follows 500 ms later.
        presenter.loadConversations();
        addSpacerView();
        handler.removeCallbacks(initRunnable);
        handler.postDelayed(initRunnable, 500);
    }

    /**
     * Adds an 80 dp footer that can't be clicked or enabled, painted in the theme background;
     * applyTheme repaints it. getActivity must be non-null here.
     */
    public void addSpacerView() {
        spacerView = new View(getActivity().getApplicationContext());
        ViewGroup.LayoutParams pr = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPxDefault(80));
        spacerView.setLayoutParams(pr);
        spacerView.setClickable(false);
        spacerView.setEnabled(false);
        spacerView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getBackgroundColorRes()));
        adapter.addFooterView(spacerView, false);
    }

    /**
     * The count only chooses the delay: 0 ms for an empty list, 500 ms otherwise; updateEmptyView
     * decides whether the view actually shows.
     */
    public void showEmptyState(final int count) {
        if (mEmptyView == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null){
                    return;
                }
                TextView textView = (TextView) mEmptyView.findViewById(R.id.empty_text);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(AppEnv.getAppContext().getResources().getString(R.string.tap));
                int start = ssb.length();
                // A one-character placeholder that the image span below draws over, so the icon
                // sits inline between the two strings.
                ssb.append("1");
                Drawable drawable = DrawableUtils.getDrawable(R.drawable.conver_blank_svg);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The span covers exactly the placeholder, from start to the current end.
                ssb.setSpan(new CenteredImageSpan(drawable, 1), start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.append(AppEnv.getAppContext().getResources().getString(R.string.start_chat_tips));
                textView.setTextColor(parentActivity.getResources().getColor(ThemeUtils.getEmptyTextColorRes()));
                textView.setText(ssb);

                TextView noNetworkTip = (TextView) mEmptyView.findViewById(R.id.network_tip_text);
                if (noNetworkTip != null) {
                    noNetworkTip.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getNetworkTipBackgroundRes()));
                    noNetworkTip.setTextColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getNetworkTipTextColorRes()));
                }
                updateEmptyView();
            }
        }, count == 0 ? 0 : 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FriendiumLog.warn("---ConverListFragment onDestroyView");
        // Because the instance is retained, initViews registers again for the next view; the
        // presenter is disposed here.
        presenter.dispose();
        EventBus.getDefault().unregister(this);
        MiLinkStateObserver.getInstance().removeListener(this);
        // Drops every queued message and runnable, including progress ticks and delayed resyncs,
        // so none runs against a dead view.
        handler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.setFragment(null);
        }
        liveHeaderHolder = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        FriendiumLog.error("---ConverListFragment onViewStateRestored");
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        resumeTime = System.currentTimeMillis();
        if (handler != null) {
            // The later-resume work is skipped on the first resume, since initListeners has just
            // loaded the list.
            if (hasResumed) {
                // Clears stale connection-tip messages before new ones are queued below.
                clearPendingMessages();
                adapter.applyPendingRefresh();
                if (wasAtTop) {
                    // Scrolls back to the top 200 ms later when the list was at the top on pause.
                    handler.sendEmptyMessageDelayed(2, 200);
                }
            }
            boolean isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
            boolean isOnline = HostResolver.isOnline();
            FriendiumLog.error("ConverListFragment onResume isLogin=" + isLogin);
            if (isLogin) {
                // A resync happens on resume only when logged in and the last one began more than
                // 20 minutes (1200000 ms) ago; initRunnable is queued 200 ms after it.
                if (lastSyncTime > 0 && System.currentTimeMillis() - lastSyncTime > 20 * 60 * 1000) {
                    handler.removeCallbacks(resyncRunnable);
                    handler.postDelayed(resyncRunnable, 400);
                    handler.removeCallbacks(initRunnable);
                    handler.postDelayed(initRunnable, 600);
                }
                handler.sendEmptyMessage(1900);
            } else if (isOnline) {
                // Online but not logged in: a connection check is requested now, and the
                // connecting tip is evaluated after 10 s.
                handler.sendEmptyMessageDelayed(1901, 10000);
                EventBus.getDefault().post(new MiLinkEvent.ClientActionEvent(MiLinkEvent.ClientActionEvent.EventType.ClientRequestCheckConnection));
            } else {
                // No network: the disconnected tip is evaluated after 10 s.
                handler.sendEmptyMessageDelayed(1902, 10000);
            }
        }
        if (!hasResumed) {
            hasResumed = true;
        }
    }

    public void fetchActivities() {
        presenter.fetchActivityList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            clearPendingMessages();
        }
        visible = false;
        // Saved so onResume knows whether to return to the top.
        wasAtTop = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
        resumeTime = 0;
    }

    /**
     * Posted so it runs after pending layout; it only jumps when the adapter holds at least 6
     * conversations.
     */
    private void scrollListToTop() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.getDataCount() >= 6 && mListView != null) {
                        mListView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * Top level 0 becomes 1, and any other level becomes 0.
     */
    public void toggleTop() {
        ChatConversation conversation = getSelectedConversation();
        if (conversation != null) {
            // The conversation comes from getSelectedConversation, which goes through
            // adapter.takeSelected.
            presenter.setTopStatus(conversation.getConversationType(), conversation.getTargetId(), conversation.getTopLevel() == 0 ? 1 : 0);
        }
    }

    public void toggleMute() {
        ChatConversation conversation = getSelectedConversation();
        if (conversation != null) {
            // Notify mode 0 becomes 1, and any other mode becomes 0.
            presenter.notifyUnreadChanged(conversation.getConversationType(), conversation.getTargetId(), conversation.getNotifyMode()==0 ? 1 : 0);
        }
    }

    public void unpinSelected() {
        // The badge is refreshed only when the adapter reports a change.
        if (adapter != null && adapter.unpinSelected()) {
            updateUnreadBadge(-1);
        }
    }

    public void pinSelected() {
        if (adapter != null) {
            adapter.pinSelected();
            updateUnreadBadge(-1);
        }
    }

    public void deleteCurrentConversation() {
        if (adapter == null) {
            return;
        }
        // Every selected chat is deleted; takeSelected then leaves selection mode.
        List<ChatConversation> selected = new ArrayList<>(adapter.selectedItems.values());
        adapter.takeSelected();
        for (ChatConversation conversation : selected) {
            // The callbacks onConversationDeleted and onConversationStateChanged dismiss this
            // dialog.
            loadingDialog.show();
            presenter.deleteConversation(conversation.getConversationType(), conversation.getTargetId());
        }
    }

    //---------------------------------------- onEvent -------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ConversationOptionEvent event) {
        // Events with pinned set are ignored.
        if (event.pinned) {
            return;
        }
        // During a first login with an empty list the update is parked; checkSyncComplete applies
        // it after both syncs finish.
        if (firstLogin && adapter.getDataCount() == 0) {
            pendingConversations.put(new BuddyPair(event.conversation.getConversationType(), event.conversation.getTargetId()), event.conversation);
            return;
        }
        if (event.conversation != null && adapter != null) {
            if (adapter.selectionMode) {
                pendingUpdates.put(new BuddyPair(event.conversation.getConversationType(), event.conversation.getTargetId()), event.conversation);
            } else {
                long time = System.currentTimeMillis();
                long delay = 0;
                // Delay rule: a first-login refresh within the last second gives 1000 ms;
                // otherwise no load yet, or a load under 600 ms ago, gives 600 ms; otherwise 0.
                // With both times still 0 the delay is 600 ms.
                if (lastRefreshTime > 0 && time - lastRefreshTime < 1000) {
                    delay = 1000;
                } else if (lastLoadTime == 0 || time - lastLoadTime < 600) {
                    delay = 600;
                }
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            int position = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition();
                            boolean result = adapter.addOrUpdate(event.conversation, event.silent);
                            // Only a list already showing its first row follows the change to the
                            // top.
                            if (position == 0 && result) {
                                scrollListToTop();
                            }
                        }
                    }
                }, delay);
            }
            updateUnreadBadge(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ConversationFlagEvent event) {
        if (event.flag) {
            return;
        }
        // Ignored for the whole first login, since the syncs fill the list then.
        if (firstLogin) {
            return;
        }
        if (event.conversation != null && adapter != null) {
            if (adapter.selectionMode) {
                pendingUpdates.put(new BuddyPair(event.conversation.getConversationType(), event.conversation.getTargetId()), event.conversation);
            } else {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView == null) {
                            return;
                        }
                        int previous = adapter.getDataCount();
                        int position = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition();
                        boolean result = adapter.insertOrUpdate(event.conversation, false);
                        if (position == 0 && result) {
                            scrollListToTop();
                        }
                        // When the list was empty before, the first insert may need to hide the
                        // empty view.
                        if (previous == 0) {
                            updateEmptyView();
                        }
                    }
                });
            }
            updateUnreadBadge(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.IntervalEvent event) {
        if (event.active) {
            return;
        }
        if (adapter != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // The event's end value is narrowed to int before it reaches the adapter.
                    adapter.setConversationStatus(event.type, event.start, (int) event.end);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ScheduledEvent event) {
        if (event.active) {
            return;
        }
        if (adapter != null) {
            mListView.post(new Runnable() {
                public void run() {
                    adapter.updateMuteState(event.type, event.start, (int) event.end);
                    updateUnreadBadge(-1);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TypedEvent event) {
        if (event.flag) {
            return;
        }
        if (adapter != null) {
            mListView.post(new Runnable() {
                public void run() {
                    adapter.updateTopState(event.type, event.time);
                    updateUnreadBadge(-1);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.DismissEvent event) {
        if (adapter != null && adapter.getDataCount() > 0) {
            // Cancels any full redraw queued by applyTheme before the adapter reloads nicknames.
            handler.removeCallbacks(notifyRunnable);
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.loadNicknames();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ConversationSelectEvent event) {
        if (event.selected) {
            return;
        }
        if (event.conversation != null && adapter != null) {
            if (adapter.selectionMode) {
                pendingUpdates.put(new BuddyPair(event.conversation.getConversationType(), event.conversation.getTargetId()), event.conversation);
            } else {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateConversation(event.conversation);
                    }
                });
            }
            updateUnreadBadge(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ItemIdEvent event) {
        // Handled as a successful state change of a type-1 conversation with this id.
        onConversationStateChanged(true, event.itemId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.GroupIdEvent event) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.refreshHolder(event.groupId);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupIdHolders.GroupInfoLoadedEvent holder) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.refreshHolder(holder.getGroupId());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupIdHolders.RefreshItemEvent holder) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.refreshFriendItem(holder.getGroupId());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.UserCacheEvent event) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateUserInfo(event.userCache.getUuid(), event.userCache);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.HideEvent event) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.CidEvent event) {
        // Zeroes the unread count kept for the type-1 pair, asks the presenter to delete the
        // conversation, then removes its row at once.
        ChatManager.getInstance().unreadCounts.put(new BuddyPair(1, event.chatId), 0);
        presenter.deleteConversation(1, event.chatId);
        onConversationStateChanged(true, event.chatId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.FriendActionEvent event) {
        adapter.refreshUserItem(event.fromId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LiveGroupEvents.LiveProfit event) {
        // The group id is removed from ChatManager's syncIds before its row is redrawn.
        ChatManager.getInstance().syncIds.remove(event.getGroupId());
        adapter.refreshUserItem(event.getGroupId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ToggleEvent event) {
        if (event.enabled) {
            ChatManager.getInstance().syncIds.add(event.id);
        } else {
            ChatManager.getInstance().syncIds.remove(event.id);
        }
        adapter.refreshUserItem(event.id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ChatFlagEvent event) {
        // Only an unmuted flag for an id in syncIds removes that id and redraws the row.
        if (!event.muted && ChatManager.getInstance().syncIds.contains(event.conversationId)) {
            ChatManager.getInstance().syncIds.remove(event.conversationId);
            adapter.refreshUserItem(event.conversationId);
        }
    }

    /**
     * Receives the stored list; the UI work is posted onto the list view, while lastLoadTime is
     * stamped on the calling thread right away.
     */
    @Override
    public void onConversationsLoaded(final List<ChatConversation> conversations) {
        FriendiumLog.warn("---onLoadAllConversation size =" + (conversations == null ? 0 : conversations.size()));
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (conversations == null || conversations.isEmpty()) {
                    updateUnreadBadge(0);
                    // The empty state shows only after both syncs have finished, so a blank screen
                    // isn't shown before the server answers.
                    if (chatSyncState == 2 && groupSyncState == 2) {
                        showEmptyState(0);
                    }
                    adapter.setItems(new ArrayList<ChatConversation>());
                    // Outside a first login, an empty stored list resets both markers to 0, so the
                    // next start computes firstLogin as true again.
                    if (!firstLogin) {
                        PreferenceUtils.setMainLongValue("key_chat_thread" + AccountManager3.getInstance().getUuid(), 0);
                        PreferenceUtils.setMainLongValueAlt("key_group_thread" + AccountManager3.getInstance().getUuid(), 0);
                    }
                } else {
                    adapter.setItems(conversations);
                    showEmptyState(conversations.size());
                    updateUnreadBadge(-1);
                    // The version check runs 400 ms later, only when logged in and the notice
                    // hasn't been dismissed.
                    if (!noticeDismissed && MiLinkClientAdapter.getInstance().isLoggedIn()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null) {
                                    presenter.checkVersionUpdate();
                                }
                            }
                        }, 400);
                    }
                }
                dataLoaded = true;
                handler.removeCallbacks(resyncRunnable);
                boolean isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
                // The first resync is queued 400 ms later when logged in and 800 ms later when
                // not; resyncRunnable runs because dataLoaded is now true and both states are
                // still 0.
                handler.postDelayed(resyncRunnable, isLogin ? 400 : 800);
                if(isLogin && !firstLogin) {
                    fetchActivities();
                }
            }
        });
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Receives the chat-thread sync result. The state becomes 2 before posting, so the posted code
     * and checkSyncComplete already see this sync as finished.
     */
    @Override
    public void onConversationsRefreshed(final boolean result, final List<ChatConversation> conversations) {
        FriendiumLog.warn("---onChatSyncThread list=" + (conversations == null ? 0 : conversations.size()));
        if (getActivity() == null) {
            return;
        }
        chatSyncState = 2;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (result && adapter != null && conversations != null && !conversations.isEmpty()) {
                    if (firstLogin) {
                        // The bar is only advanced by whichever sync finishes second, here when
                        // the group sync is already at 2.
                        if (groupSyncState == 2) {
                            advanceProgress();
                        }
                        if (pendingList != null) {
                            pendingList.addAll(conversations);
                        }
                    } else {
                        // Outside a first login the result is merged into the shown list.
                        adapter.addOrUpdateList(conversations);
                        scrollListToTop();
                    }
                } else if (firstLogin && groupSyncState == 2) {
                    advanceProgress();
                }
                checkSyncComplete();
            }
        });
    }

    /**
     * Receives the group-thread sync result, handled like onConversationsRefreshed but with the
     * roles of the two states swapped.
     */
    @Override
    public void onConversationsDeleted(final boolean result, final List<ChatConversation> conversations) {
        FriendiumLog.warn("---onGroupSyncThread list=" + (conversations == null ? 0 : conversations.size()));
        if (getActivity() == null) {
            return;
        }
        groupSyncState = 2;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (result && adapter != null && conversations != null && !conversations.isEmpty()) {
                    if (firstLogin) {
                        if (chatSyncState == 2) {
                            advanceProgress();
                        }
                        if (pendingList != null) {
                            pendingList.addAll(conversations);
                        }
                    } else {
                        adapter.addOrUpdateList(conversations);
                        scrollListToTop();
                    }
                } else if (firstLogin && chatSyncState == 2) {
                    advanceProgress();
                }
                // Outside a first login, live room states are queried for the user ids the adapter
                // returns from getFirstUserIds.
                if (!firstLogin && adapter != null) {
                    ArrayList<String> userIds = adapter.getFirstUserIds();
                    if(userIds != null && !userIds.isEmpty()){
                        presenter.queryLiveRoomStates(userIds);
                    }
                }
                checkSyncComplete();
            }
        });
    }

    @Override
    public void onConversationIdsChanged(boolean result, List<Long> idList, boolean shouldReload) {
        if (result && shouldReload) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes a sync round; on a first login it acts only when both states are 2, then swaps in
     * the gathered list and turns firstLogin off.
     */
    public void checkSyncComplete() {
        if (getActivity() == null) {
            return;
        }
        if (firstLogin) {
            if (groupSyncState == 2 && chatSyncState == 2) {
                // Stamped so option events in the next second wait 1000 ms.
                lastRefreshTime = System.currentTimeMillis();
                adapter.setItems(pendingList);
                mSwipeRefresh.setRefreshing(false);
                updateUnreadBadge(pendingList.size() == 0 ? 0 : -1);
                showEmptyState(pendingList == null ? 0 : pendingList.size());
                // After this, pendingList is null and firstLogin is false, so later sync results
                // merge straight into the adapter.
                pendingList = null;
                firstLogin = false;
                if(!noticeDismissed && adapter.getDataCount() > 0 && MiLinkClientAdapter.getInstance().isLoggedIn()) {
                    presenter.checkVersionUpdate();
                }
                // One second later, activities and live room states are fetched, and updates
                // parked in pendingConversations are applied.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(getActivity() == null) {
                            return;
                        }
                        fetchActivities();
                        if (adapter != null) {
                            ArrayList<String> userIds = adapter.getFirstUserIds();
                            if (userIds != null && !userIds.isEmpty()) {
                                presenter.queryLiveRoomStates(userIds);
                            }
                        }
                        List<ChatConversation> list = new ArrayList<>();
                        if(pendingConversations != null && pendingConversations.size() > 0) {
                            list.addAll(pendingConversations.values());
                        }
                        if(list.size() > 0 && mListView != null) {
                            int position = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition();
                            adapter.addOrUpdateAll(list);
                            if (position == 0) {
                                scrollListToTop();
                            }
                            pendingConversations.clear();
                        }
                    }
                }, 1000);
            }
        } else {
            mSwipeRefresh.setRefreshing(false);
            // Outside a first login the empty state is checked only when the stored list has
            // loaded and both syncs are done.
            if (dataLoaded && groupSyncState == 2 && chatSyncState == 2) {
                showEmptyState(adapter.getDataCount());
            }
            updateUnreadBadge(-1);
        }
    }

    /**
     * Jumps the bar to 96 while it is visible; the handler then ticks 97 through 100 at 100 ms
     * steps and hides it, about 400 ms later.
     */
    public void advanceProgress() {
        if (mProgressNumber != null && mProgressNumber.getVisibility() != View.GONE) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = 96;
            handler.sendMessageDelayed(message, 100);
        }
    }

    @Override
    public void onConversationStateChanged(boolean result, final long chatId) {
        // Dismisses the dialog shown by deleteCurrentConversation. A failed result, or a missing
        // adapter, shows the sync-failed toast instead.
        loadingDialog.dismiss();
        if (adapter != null && result) {
            mListView.post(new Runnable() {
                public void run() {
                    // Removes the row for conversation type 1 with this id.
                    adapter.unmarkConversation(1, chatId);
                    updateUnreadBadge(-1);
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.sync_failed);
        }
    }

    @Override
    public void onConversationDeleted(boolean result, final long chatId) {
        loadingDialog.dismiss();
        if (adapter != null && result) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Same as onConversationStateChanged but for conversation type 0.
                    adapter.unmarkConversation(0, chatId);
                    updateUnreadBadge(-1);
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.sync_failed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageCountEvent event) {
        // Passes event.count as the type, event.time as the chat id and event.position as the
        // amount.
        onUnreadChanged(true, event.count, event.time, event.position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.LogoutEvent event) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Passing false queues a full redraw so rows pick up the new colors.
                applyTheme(false);
            }
        });
    }

    @Override
    public void onUnreadChanged(boolean result, final int type, final long chatId, final int amount) {
        if (!result || adapter == null) {
            ToastUtils.showShortToast(R.string.sync_failed);
            return;
        }
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter.setConversationStatus(type, chatId, amount);
                updateUnreadBadge(-1);
            }
        });
    }

    @Override
    public void onBadgeChanged(boolean result, final int type, final long chatId, final int enabled) {
        if (!result || adapter == null) {
            ToastUtils.showShortToast(R.string.sync_failed);
            return;
        }
        // enabled 1 shows the pinned toast and any other value the unpinned toast.
        ToastUtils.showShortToast(enabled == 1 ? R.string.chat_pinned : R.string.chat_unpinned);
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mListView == null) {
                    return;
                }
                adapter.updateMuteState(type, chatId, enabled);
                int position = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition();
                if (position == 0) {
                    scrollListToTop();
                }
            }
        });
    }

    @Override
    public void onTypesChanged(boolean result, List<Integer> typeList) {
        if(!result) {
            return;
        }
        if(typeList == null) {
            return;
        }
        // Chats the adapter finds outside the given types are deleted through the presenter and
        // dropped from the list right away, without waiting for the reply.
        List<ChatConversation> chatList = adapter.findUnlistedChats(typeList);
        if(chatList != null && !chatList.isEmpty()) {
            for(ChatConversation conversation : chatList) {
                presenter.deleteConversation(conversation.getConversationType(), conversation.getTargetId());
                onConversationDeleted(true, conversation.getTargetId());
            }
        }
    }

    @Override
    public void onConversationUpdated(ShareInfo info, boolean hasTrackMore) {
        if (info != null) {
            showNotice(info);
        }
        if (hasTrackMore) {
            // hasTrackMore turns off later version checks for this instance.
            noticeDismissed = true;
        }
    }

    @Override
    public void onSummariesLoaded(List<ItemList.Item> list) {
        if (list != null && !list.isEmpty()) {
            ItemList itemList = new ItemList();
            itemList.items = list;
            showItemList(itemList);
        }
        // Pull-to-refresh is enabled only when the account uuid is positive and the wallet is
        // open; the spinner stops either way.
        if (hasWalletAccess()) {
            mSwipeRefresh.setEnabled(true);
        }
        mSwipeRefresh.setRefreshing(false);
    }

    public boolean hasWalletAccess() {
        return AccountManager3.getInstance().getUuid() > 0 && AccountManager3.getInstance().isWalletOpen();
    }

    public void enterMultiSelectMode() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            ((MainActivity) activity).enterMultiMode(true, 1);
        }
    }

    /** Hands the selected conversations to MainActivity, which shows the selection bar. */
    public void onSelectionChanged(Collection<ChatConversation> selected) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).onSelectionChanged(selected);
        }
    }

    /** After the adapter's list changed as a whole. */
    public void onListChanged() {
        if (adapter != null) {
            showEmptyState(adapter.getDataCount());
            updateUnreadBadge(-1);
        }
    }

    /**
     * -1 means recompute from the presenter's unread count; any other value shows 0. For example,
     * updateUnreadBadge(5) shows 0.
     */
    public void updateUnreadBadge(int unreadCount) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            if (unreadCount == -1) {
                ((MainActivity) activity).setChatUnreadCount(presenter.getUnreadCount());
            } else {
                ((MainActivity) activity).setChatUnreadCount(0);
            }
        }
    }

    /**
     * Leaves selection mode: when hidden, MainActivity is asked to exit multi-select; when shown,
     * the adapter's selection is reset directly. Buffered updates are then applied in insertion
     * order, and the list follows them to the top if row 0 was showing.
     */
    public void applyPendingUpdates(boolean fragmentVisible) {
        if (adapter == null) {
            return;
        }
        if (!fragmentVisible) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                ((MainActivity) activity).enterMultiMode(false, 1);
            }
        } else {
            adapter.setSelectionMode(false, 0, null);
        }
        if (pendingUpdates.size() > 0) {
            int position = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition();
            adapter.addOrUpdateAll(pendingUpdates.values());
            if (position == 0) {
                scrollListToTop();
            }
            pendingUpdates.clear();
        }
    }

    /**
     * Returns the conversation that adapter.takeSelected gives, or null without an adapter.
     */
    public ChatConversation getSelectedConversation() {
        if (adapter != null) {
            return adapter.takeSelected();
        } else {
            return null;
        }
    }

    public void updateSelectionState(Collection<ChatConversation> selectedList) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            ((MainActivity) activity).onSelectionChanged(selectedList);
        }
    }

    @Override
    public void onLoggedIn() {
        if (handler != null) {
            FriendiumLog.error("--- ConverListFragment onConnect");
            clearPendingMessages();
            if (hasResumed) {
                handler.removeCallbacks(resyncRunnable);
                handler.postDelayed(resyncRunnable, 300);
                if (!noticeDismissed && adapter.getDataCount() > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null) {
                                presenter.checkVersionUpdate();
                            }
                        }
                    }, 400);
                }
                handler.removeCallbacks(initRunnable);
                handler.postDelayed(initRunnable, 400);
                handler.sendEmptyMessageDelayed(1900, 500);
            }
        }
    }

    @Override
    public void onNoNetwork() {
        if (handler != null) {
            FriendiumLog.error("--- ConverListFragment onDisconnect");
            // Losing the network clears ChatManager's ignoredIds.
            ChatManager.getInstance().ignoredIds.clear();
            clearPendingMessages();
            // Resumed more than 10 s ago, or paused with resumeTime 0, gives a 5 s wait; a fresh
            // resume gives 10 s.
            if (System.currentTimeMillis() - resumeTime > 10000) {
                handler.sendEmptyMessageDelayed(1902, 5000);
            } else {
                handler.sendEmptyMessageDelayed(1902, 10000);
            }
        }
    }

    @Override
    public void onDisconnected() {
        if (handler != null) {
            FriendiumLog.error("--- ConverListFragment onConnecting");
            clearPendingMessages();
            // Same timing rule as onNoNetwork, but queues the connecting check.
            if (System.currentTimeMillis() - resumeTime > 10000) {
                handler.sendEmptyMessageDelayed(1901, 5000);
            } else {
                handler.sendEmptyMessageDelayed(1901, 10000);
            }
        }
    }

    @Override
    public void onCloseAction(int type) {
        hideNotice();
        // Any close type other than 1 also shows a snackbar about setting notifications next time.
        if (type != 1) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.showSnackbar(AppEnv.getAppContext().getResources().getString(R.string.to_set_notification_next_time));
            }
        }
    }

    @Override
    public void onDismiss() {
        // Hiding waits 250 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNotice();
            }
        }, 250);
    }

    /**
     * Only switches between VISIBLE and GONE; a view in another state, such as INVISIBLE, is left
     * alone.
     */
    public void updateEmptyView() {
        if (mEmptyView == null || adapter == null) {
            return;
        }
        if (mEmptyView.getVisibility() == View.VISIBLE && adapter.getDataCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else if (mEmptyView.getVisibility() == View.GONE && adapter.getDataCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes only the connection-tip messages (1900, 1901, 1902 and 3); progress ticks and scroll
     * requests stay queued.
     */
    private void clearPendingMessages() {
        if (handler != null) {
            handler.removeMessages(1900);
            handler.removeMessages(1901);
            handler.removeMessages(1902);
            handler.removeMessages(3);
        }
    }

    private void showNotice(ShareInfo info) {
        // The notice is added only when the adapter has no header at all, so it isn't shown while
        // the live header is present; the holder is reused on later calls.
        if (adapter.getHeaderCount() == 0) {
            if (noticeHolder == null) {
                noticeHolder = new ConversationNoticeHolder(parentActivity, inflater, mListView, this);
            }
            noticeHolder.bindNotice(info);
            adapter.addHeaderView(noticeHolder.itemView);
        }
    }

    private void hideNotice() {
        // The holder is kept, so a later showNotice rebinds it.
        if (noticeHolder != null) {
            adapter.removeHeaderView(noticeHolder.itemView);
        }
    }

    private void showItemList(ItemList list) {
        // The live header is created and added once, and only rebound afterwards.
        if (liveHeaderHolder == null) {
            liveHeaderHolder = new LiveHeaderHolder(parentActivity, inflater, mListView);
            liveHeaderHolder.bindData(list, 0);
            adapter.addHeaderView(liveHeaderHolder.itemView);
        } else {
            liveHeaderHolder.bindData(list, 0);
        }
    }

    private void applyTheme(boolean fromInit) {
        if (spacerView != null) {
            spacerView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getBackgroundColorRes()));
        }
        mRootLayout.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getBackgroundColorRes()));
        int colorSchemeResourceId = ThemeUtils.getSwipeColorRes();
        mSwipeRefresh.setColorSchemeResources(colorSchemeResourceId);
        mSwipeRefresh.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getBackgroundColorRes()));
        // Removing before posting collapses repeated theme changes into one redraw 300 ms later.
        if (!fromInit) {
            handler.removeCallbacks(notifyRunnable);
            handler.postDelayed(notifyRunnable, 300);
        }
        if (mEmptyView != null) {
            TextView noNetworkTip = (TextView) mEmptyView.findViewById(R.id.network_tip_text);
            if (noNetworkTip != null) {
                noNetworkTip.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getNetworkTipBackgroundRes()));
                noNetworkTip.setTextColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getNetworkTipTextColorRes()));
            }
            TextView textView = (TextView) mEmptyView.findViewById(R.id.empty_text);
            if (textView != null) {
                textView.setTextColor(parentActivity.getResources().getColor(ThemeUtils.getEmptyTextColorRes()));
            }
        }
        if (noticeHolder != null) {
            noticeHolder.applyTheme();
        }
        if (liveHeaderHolder != null) {
            liveHeaderHolder.applyTheme();
        }
    }

    /**
     * Unlike scrollListToTop, this jumps to the first row at offset 0 however few rows there are.
     */
    public void resetScrollPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }
}
