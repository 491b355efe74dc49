package com.cyvabex.im.meet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.audio.AudioPlayHandler;
import com.cyvabex.im.chat.audio.AudioPlayHelper;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.share.ShareDialog;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ids.GroupIdHolders;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.main.ui.SplashActivity;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.voip.VoipUtils;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class MeetChatActivity extends BaseActivity {
    private static final String TAG = "MeetChatActivity";

    private MeetChatFragment chatFragment;

    private int buddyType;
    private long targetId;
    private long peerMaxRead;
    private long myMaxRead;
    private long serverMaxSeq;
    private long searchSequence;
    private boolean isOffline;
    private boolean isSearch;

    private ShareDialog activityResultListener;

    public MeetBean meetBean;

    public static void start(Context context, int buddyType, long targetId) {
        Intent intent = new Intent(context, MeetChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);
        context.startActivity(intent);
    }

    public static void start(Context context, int buddyType, long targetId, MeetBean meetBean) {
        Intent intent = new Intent(context, MeetChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);
        intent.putExtra("extra_meet_bean", meetBean);
        context.startActivity(intent);
    }

    /**
     * peer_max_read is filled from getTopTime(), the same value initListeners() reads from a
     * cached conversation.
     */
    public static void start(Context context, ChatConversation conversation) {
        Intent intent = new Intent(context, MeetChatActivity.class);
        intent.putExtra("extra_buddy_type", conversation.getConversationType());
        intent.putExtra("extra_target", conversation.getTargetId());
        intent.putExtra("peer_max_read", conversation.getTopTime());
        intent.putExtra("my_max_read", conversation.getMyReadMsgSeq());
        intent.putExtra("server_max_seq", conversation.getMaxMsgSeq());
        context.startActivity(intent);
    }

    /**
     * Turn off the base class's automatic theming before super.onCreate() runs, so it cannot apply
     * a theme for this screen.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        autoApplyTheme = false;
        super.onCreate(savedInstanceState);
        applyStatusBarColor(10);
        // Opening a chat always broadcasts a StopEvent to every current subscriber.
        EventBus.getDefault().post(new EventParams.StopEvent());
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.empty_fragment_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AudioPlayHelper.getInstance().pausePlay();
        AudioPlayHandler.getInstance().clear();
        AudioPlayHandler.getInstance().clearPlayedIds();
    }

    /**
     * Opening the same chat type and target again (and not offline) keeps this instance. Any other
     * target, or an offline open, finishes it and starts a fresh one. isSearch and meetBean are
     * overwritten from the new intent in both cases.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (!isFinishing()) {
            int buddyType = intent.getIntExtra("extra_buddy_type", 0);
            long targetId = intent.getLongExtra("extra_target", 0);
            long peerMaxRead = intent.getLongExtra("peer_max_read", 0);
            long myMaxRead = intent.getLongExtra("my_max_read", 0);
            long serverMaxSeq = intent.getLongExtra("server_max_seq", 0);
            boolean isOffline = intent.getBooleanExtra("extra_is_offline", false);
            isSearch        = intent.getBooleanExtra("extra_is_search", false);
            meetBean        = (MeetBean) intent.getParcelableExtra("extra_meet_bean");
            long searchSequence = intent.getLongExtra("extra_search_sequence", 0);
            // searchSequence is forwarded to the restarted activity.
            if (!isOffline && buddyType == this.buddyType && targetId == this.targetId) {
                super.onNewIntent(intent);
                return;
            }
            // A different chat was requested: restart this activity with the new target
            finish();
            Intent newIntent = new Intent(this, MeetChatActivity.class);
            newIntent.putExtra("extra_buddy_type", buddyType);
            newIntent.putExtra("extra_target", targetId);
            newIntent.putExtra("peer_max_read", peerMaxRead);
            newIntent.putExtra("my_max_read", myMaxRead);
            newIntent.putExtra("server_max_seq", serverMaxSeq);
            newIntent.putExtra("extra_is_offline", isOffline);
            newIntent.putExtra("extra_is_search", isSearch);
            newIntent.putExtra("extra_search_sequence", searchSequence);
            newIntent.putExtra("extra_meet_bean", meetBean);
            // CLEAR_TOP removes activities above an existing MeetChatActivity in the task, so the
            // new intent replaces this one rather than stacking on it.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void initListeners() {
        Intent intent = getIntent();
        if(intent != null) {
            buddyType = intent.getIntExtra("extra_buddy_type", 0);
            targetId = intent.getLongExtra("extra_target", 0);
            peerMaxRead = intent.getLongExtra("peer_max_read", 0);
            myMaxRead = intent.getLongExtra("my_max_read", 0);
            serverMaxSeq = intent.getLongExtra("server_max_seq", 0);
            searchSequence = intent.getLongExtra("extra_search_sequence", 0);
            isOffline = intent.getBooleanExtra("extra_is_offline", false);
            isSearch        = intent.getBooleanExtra("extra_is_search", false);
            meetBean        = (MeetBean) intent.getParcelableExtra("extra_meet_bean");
            // serverMaxSeq == 0 means the intent carried no read positions. They are then taken
            // from the in-memory conversation cache or, failing that, from the data store.
            // showFragment() runs in every branch, either at once or after the lookup.
            if (serverMaxSeq == 0) {
                ChatConversation conversation = MeetChatManager.getInstance().conversations.get(targetId);
                if (conversation != null) {
                    peerMaxRead = conversation.getTopTime();
                    myMaxRead = conversation.getMyReadMsgSeq();
                    serverMaxSeq = conversation.getMaxMsgSeq();
                    showFragment();
                }else{
                    // The store lookup runs on the serial executor. showFragment() is posted back
                    // to the main handler so the fragment transaction happens on the UI thread. It
                    // is posted even when no conversation is found, and then the read fields stay
                    // 0.
                    AsyncExecutor.submitTaskSerial(new Runnable() {
                        @Override
                        public void run() {
                            BuddyPair buddyPair = new BuddyPair(buddyType, targetId);
                            ChatConversation conversation = MeetChatManager.getInstance().conversations.get(targetId);
                            if(conversation == null)
                                conversation = ChatDataStore.getInstance().findConversation(buddyType, targetId);
                            if (conversation != null) {
                                // Only add the stored conversation to the cache when no entry
                                // exists, so an entry loaded meanwhile is not replaced.
                                if (!MeetChatManager.getInstance().conversations.containsKey(targetId)) {
                                    MeetChatManager.getInstance().putConversation(conversation);
                                }

                                peerMaxRead = conversation.getTopTime();
                                myMaxRead = conversation.getMyReadMsgSeq();
                                serverMaxSeq = conversation.getMaxMsgSeq();

                                if (isOffline) {
                                    final int readRefreshCount = ChatDataStore.getInstance().countUnreadMessages(conversation.getConversationType(), conversation.getTargetId(), conversation.getMaxMsgSeq(), conversation.getMyReadMsgSeq());
                                    // Unread count is the sequence gap minus the count from
                                    // countUnreadMessages(). Example: maxSeq 120, myRead 100,
                                    // readRefreshCount 5 gives 15. The long difference is cast to
                                    // int.
                                    int count = (int) (conversation.getMaxMsgSeq() - conversation.getMyReadMsgSeq()) - readRefreshCount;
                                    // A negative result, or a gap above 1000 when nothing was ever
                                    // read (myRead 0), is treated as 0 unread.
                                    if (count < 0 || (count > 1000 && conversation.getMyReadMsgSeq() == 0)) {
                                        count = 0;
                                    }
                                    // With notify mode 1, the visible unread count is forced to 0
                                    // and the computed count goes to typedUnreadCounts instead.
                                    if (conversation.getNotifyMode() == 1) {
                                        MeetChatManager.getInstance().unreadCounts.put(targetId, 0);
                                        MeetChatManager.getInstance().typedUnreadCounts.put(targetId, count);
                                    } else {
                                        MeetChatManager.getInstance().unreadCounts.put(targetId, count);
                                    }
                                }
                            }
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showFragment();
                                }
                            });
                        }
                    });
                }
            }else{
                showFragment();
            }
            // For buddy type 1, the group members are initialised. GroupInfoLoadedEvent is posted
            // only when the callback delivers a GroupInfo.
            if(buddyType==1) {
                GroupCacheManager.INSTANCE.initGroupMembers(targetId, new MessageCallback() {
                    @Override
                    public void callBack(@NotNull Message msg) {
                        FriendiumLog.verbose(TAG+ "msg is null ? "+ msg);
                        if (msg != null) {
                            FriendiumLog.verbose(TAG+"code:"+msg.what+"   obj:"+msg.obj);
                        }
                        if (msg.obj != null && (msg.obj instanceof GroupInfo)) {
                            EventBus.getDefault().post(new GroupIdHolders.GroupInfoLoadedEvent(targetId));
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every time the chat becomes visible, any notification for this type and target is
        // removed.
        NotificationHelper.removeNotification(buddyType, targetId);
        VoipUtils.checkPermissionAndCallAuto(this);
    }


    @Override
    protected void initData() {
    }

    /**
     * The fragment and its arguments are created only once. Later calls reuse the first arguments
     * even if the read fields have changed since.
     */
    public void showFragment() {
        Bundle bundle = new Bundle();
        bundle.putLong("extra_target", targetId);
        bundle.putInt("extra_buddy_type", buddyType);
        bundle.putInt("unread_num", 0);
        bundle.putLong("peer_max_read", peerMaxRead);
        bundle.putLong("my_max_read", myMaxRead);
        bundle.putLong("server_max_seq", serverMaxSeq);
        bundle.putLong("extra_search_sequence", searchSequence);
        bundle.putBoolean("extra_is_offline", isOffline);
        bundle.putBoolean("extra_is_search", isSearch);

        if (chatFragment == null) {
            chatFragment = new MeetChatFragment();
            chatFragment.setArguments(bundle);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        boolean needCommit = true;
        // Add on first use, re-show when hidden, and skip the commit when it is already visible.
        if (!chatFragment.isAdded()) {
            ft.add(R.id.main_tab_activity_root, chatFragment, TAG);
        } else if (chatFragment.isHidden()) {
            ft.show(chatFragment);
        } else {
            needCommit = false;
        }
        if (needCommit) {
            // This may run from a posted callback after the state has been saved, where a plain
            // commit() would throw.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Only the chat identity and flags are saved. The read positions are not, and
     * onRestoreInstanceState() leaves this screen anyway.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_buddy_type", buddyType);
        outState.putLong("extra_target", targetId);
        outState.putLong("extra_search_sequence", searchSequence);
        outState.putBoolean("extra_is_offline", isOffline);
        outState.putBoolean("extra_is_search", isSearch);
    }

    /**
     * A restored instance is never shown. Without a login the user goes to the splash screen in a
     * new task; otherwise back to the main screen with no transition animation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FriendiumLog.warn(TAG+"----onRestoreInstanceState");
        if(!AccountManager3.getInstance().isLoggedIn()) {
            finish();
            Intent i = new Intent(AppEnv.getAppContext(), SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppEnv.getAppContext().startActivity(i);
        } else {
            backToMain();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * The pair argument is not used; only the night-theme check is passed on.
     */
    public void refreshTheme(BuddyPair pair) {
        setWindowBackground(this, null, ThemeUtils.getThemeColorRes() == R.color.theme_color_night);
    }

    // The bitmap and dark flag are ignored; the window always gets the fixed chat background colour
    public void setWindowBackground(Activity activity, Bitmap bitmap, boolean isDark) {
        // Returns quietly when there is no activity or window to paint.
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5EFF6")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the fragment is added, it decides what back does. This method only falls back to
     * backToMain() when no fragment is attached.
     */
    @Override
    public void onBackPressed() {
        if (chatFragment != null && chatFragment.isAdded()) {
            chatFragment.onBackPressed();
        } else {
            backToMain();
        }
    }

    /**
     * Finishes this chat and brings MainActivity forward with CLEAR_TOP instead of returning to
     * whatever was below.
     */
    public void backToMain() {
        finish();
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        // The drawer is closed only when a MainActivity instance is currently registered.
        if (MainActivity.getInstance() != null) MainActivity.getInstance().closeDrawer();
    }

    /**
     * Whatever the request code, the map is preloaded when PermissionHelper reports permission 5
     * as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasLocationPermission = PermissionHelper.hasPermission(this, 5);
        if (hasLocationPermission) {
            MapUtils.preload();
        }
    }

}
