package com.cyvabex.im.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.gyf.immersionbar.ImmersionBar;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.RxActivity;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.audio.AudioPlayHandler;
import com.cyvabex.im.chat.audio.AudioPlayHelper;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.share.ShareDialog;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ids.GroupIdHolders;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.main.ui.SplashActivity;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.voip.VoipUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

@Route(path = "/cyvabex_frienduim/chat")
public class MessageChatActivity extends RxActivity {

    private static final String TAG = MessageChatFragment.class.getSimpleName();

    private int buddyType;
    private long targetId;
    private long peerMaxRead;
    private long myMaxRead;
    private long serverMaxSeq;
    private long searchSequence;//查聊天记录的消息的seq
    private boolean isSearch;//是否是搜索聊天记录
    private boolean backgroundSet;

    private MessageChatFragment chatFragment;
    private ShareDialog shareHelper;
    private boolean isOffline;
    private boolean liveSquare;

    /**
     * 全局直播广场 chat
     */
    public static void startLiveSquareChat(Context context, int buddyType,
                                           long targetId, boolean isOffline, boolean liveSquare) {
        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);
        intent.putExtra("extra_is_offline", isOffline);
        intent.putExtra("live_square", liveSquare);
        // Live-square chats are also flagged as search, so onNewIntent will not add CLEAR_TOP for
        // them.
        intent.putExtra("extra_is_search", true);
        // The target is put into groupIds before the screen starts, so a live-square group skips
        // the custom wallpaper from the first draw.
        if (liveSquare) {
            ChatManager.getInstance().groupIds.add(targetId);
        }

        context.startActivity(intent);
    }

    public static void startChat(Context context, int buddyType, long targetId) {
        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);

        context.startActivity(intent);
    }

    /**
     * 搜索消息
     */
    public static void startSearchChat(Context context, int buddyType, long targetId) {
        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);
        intent.putExtra("extra_is_search", true);

        context.startActivity(intent);
    }

    /**
     * 搜索消息至第几条
     */
    public static void startSearchChatAtSequence(Context context, int buddyType, long targetId, long sequenceToMove) {
        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);
        intent.putExtra("extra_search_sequence", sequenceToMove);
        intent.putExtra("extra_is_search", true);

        context.startActivity(intent);
    }

    public static void startChatFromConversation(Context context, ChatConversation conv) {
        if (conv == null) {
            return;
        }

        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", conv.getConversationType());
        intent.putExtra("extra_target", conv.getTargetId());
        intent.putExtra("peer_max_read", conv.getTopTime());
        intent.putExtra("my_max_read", conv.getMyReadMsgSeq());
        intent.putExtra("server_max_seq", conv.getMaxMsgSeq());

        context.startActivity(intent);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        FriendiumLog.debug(TAG + "----onCreate");

        // The theme is applied before super.onCreate, since a theme must be set before any view is
        // inflated to take effect.
        applyNightOrBlueTheme();

        super.onCreate(savedInstanceState);

        EventBus.getDefault().post(new EventParams.StartEvent());
    }

    @Override
    protected void initViews() {
        // 使用空的fragment layout，实际内容用fragment显示
        setContentView(R.layout.empty_fragment_layout);
    }

    @Override
    protected void onDestroy() {
        // Audio playback is global, so leaving the chat pauses it and clears the play queue and
        // the played ids.
        super.onDestroy();

        AudioPlayHelper.getInstance().pausePlay();
        AudioPlayHandler.getInstance().clear();
        AudioPlayHandler.getInstance().clearPlayedIds();

        if (shareHelper != null) {
            shareHelper.release();
            shareHelper = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        FriendiumLog.debug(TAG + "----onNewIntent");

        // A finishing instance ignores the new extras and only passes the intent on.
        if (!isFinishing()) {
            int type = intent.getIntExtra("extra_buddy_type", 0);
            long target = intent.getLongExtra("extra_target", 0);
            long peerMaxRead = intent.getLongExtra("peer_max_read", 0);
            long myMaxRead = intent.getLongExtra("my_max_read", 0);
            long serverMaxSeq = intent.getLongExtra("server_max_seq", 0);
            boolean isOffline = intent.getBooleanExtra("extra_is_offline", false);
            boolean liveSquare = intent.getBooleanExtra("live_square", false);
            isSearch = intent.getBooleanExtra("extra_is_search", false);
            long searchSequence = intent.getLongExtra("extra_search_sequence", 0);

            //是否是同一个聊天界面
            if (!isOffline && type == buddyType && target == targetId) {
                // 同一个页面，就不用切换了
                super.onNewIntent(intent);
            } else {
                // 需要finish掉然后再打开
                finish();

                Intent newIntent = new Intent(this, MessageChatActivity.class);
                newIntent.putExtra("extra_buddy_type", type);
                newIntent.putExtra("extra_target", target);
                newIntent.putExtra("peer_max_read", peerMaxRead);
                newIntent.putExtra("my_max_read", myMaxRead);
                newIntent.putExtra("server_max_seq", serverMaxSeq);
                newIntent.putExtra("extra_is_offline", isOffline);
                newIntent.putExtra("live_square", liveSquare);
                newIntent.putExtra("extra_is_search", isSearch);
                newIntent.putExtra("extra_search_sequence", searchSequence);
                // CLEAR_TOP is skipped for search intents, so a chat opened from search stacks on
                // top instead of clearing back to an existing instance.
                if (!isSearch) {
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                startActivity(newIntent);
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void initListeners() {
        Intent intent = getIntent();

        if (intent != null) {
            buddyType = intent.getIntExtra("extra_buddy_type", 0);
            targetId = intent.getLongExtra("extra_target", 0);
            peerMaxRead = intent.getLongExtra("peer_max_read", 0);
            myMaxRead = intent.getLongExtra("my_max_read", 0);
            serverMaxSeq = intent.getLongExtra("server_max_seq", 0);
            searchSequence = intent.getLongExtra("extra_search_sequence", 0);
            isOffline = intent.getBooleanExtra("extra_is_offline", false);
            isSearch = intent.getBooleanExtra("extra_is_search", false);
            liveSquare = intent.getBooleanExtra("live_square", false);

            // A server max seq of 0 means the caller passed no conversation state, as with
            // startChat and the search starters. It is filled from the in-memory cache if
            // possible, otherwise from the store on a background thread.
            if (serverMaxSeq == 0) {
                // 这种情况有可能conversations已经初始化过了，就取缓存的数据
                ChatConversation cc = ChatManager.getInstance().conversations.get(new BuddyPair(buddyType, targetId));

                if (cc != null) {
                    peerMaxRead = cc.getTopTime();
                    myMaxRead = cc.getMyReadMsgSeq();
                    serverMaxSeq = cc.getMaxMsgSeq();

                    showChatFragment();
                } else {
                    // The lookup runs on the serial executor and writes the seq fields from that
                    // thread. showChatFragment reads them only after the post below, so it sees
                    // the values set here.
                    AsyncExecutor.submitTaskSerial(new Runnable() {
                        @Override
                        public void run() {
                            ChatConversation cc = null;
                            BuddyPair pair = new BuddyPair(buddyType, targetId);
                            cc = ChatManager.getInstance().conversations.get(pair);

                            if (cc == null) {
                                cc = ChatStore.getInstance().findConversation(buddyType, targetId);
                            }

                            if (cc != null) {
                                // A conversation loaded from the store is cached only when the
                                // pair is absent, so an entry already in the map is kept.
                                if (!ChatManager.getInstance().conversations.containsKey(pair)) {
                                    // 没在缓存队列里，放进去
                                    ChatManager.getInstance().putConversationByPair(pair, cc);
                                }

                                peerMaxRead = cc.getTopTime();
                                myMaxRead = cc.getMyReadMsgSeq();
                                serverMaxSeq = cc.getMaxMsgSeq();

                                if (isOffline) {
                                    int unreadCount = ChatStore.getInstance().countUnreadMessages(cc.getConversationType(), cc.getTargetId(), cc.getMaxMsgSeq(), cc.getMyReadMsgSeq());

                                    // Example: max seq 120, own read seq 100 and a count of 5 from
                                    // countUnreadMessages give 120 - 100 - 5 = 15. The difference
                                    // of two longs is cast to int before subtracting.
                                    int unread = (int)(cc.getMaxMsgSeq() - cc.getMyReadMsgSeq()) - unreadCount;
                                    // A negative result becomes 0. So does a result above 1000
                                    // when the read seq is still 0, e.g. max seq 5000 with nothing
                                    // read yet shows 0 rather than about 5000.
                                    if (unread < 0 || (unread > 1000 && cc.getMyReadMsgSeq() == 0)) {
                                        unread = 0;
                                    }

                                    // In unread mode 1 the visible count is held at 0, and the
                                    // computed value is parked in lastUnreadCounts instead.
                                    if (cc.getNotifyMode() == 1) {
                                        ChatManager.getInstance().unreadCounts.put(pair, 0);
                                        ChatManager.getInstance().lastUnreadCounts.put(pair, unread);
                                    } else {
                                        ChatManager.getInstance().unreadCounts.put(pair, unread);
                                    }
                                }
                            }

                            // This post runs even when no conversation was found, so the chat
                            // still opens, with all seq values at 0. Fragment work must run on the
                            // main thread, hence the handler.
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showChatFragment();
                                }
                            });
                        }
                    });
                }
            } else {
                showChatFragment();
            }

            // Buddy type 1 takes the group path. Group members are loaded, and an event fires once
            // a GroupInfo arrives.
            if (buddyType == 1) {
                GroupCacheManager.INSTANCE.initGroupMembers(targetId, new MessageCallback() {
                    @Override
                    public void callBack(@NotNull Message msg) {
                        FriendiumLog.verbose(TAG + "msg is null ? " + msg);
                        if (msg != null) {
                            FriendiumLog.verbose(TAG + "code:" + msg.what + "   obj:" + msg.obj);
                        }
                        if (msg.obj != null && msg.obj instanceof GroupInfo) {
                            // 拿到群信息后发出事件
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

        // The notification for this chat is cleared on every resume, not only on first open.
        NotificationHelper.removeNotification(buddyType, targetId);

        VoipUtils.checkPermissionAndCallAuto(this);

        ImmersionBar.with(this).statusBarColor(ThemeUtils.getStatusBarColor(ThemeUtils.getThemeRes())).init();
    }

    /**
     * Only the first call creates the fragment and sets its arguments. Later calls build a bundle
     * that is never used, and only add the fragment or show it if it is hidden. State loss is
     * allowed because this may run from a posted callback after state has been saved.
     */
    public void showChatFragment() {
        // fragment只创建一次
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
        bundle.putBoolean("live_square", liveSquare);

        if (chatFragment == null) {
            chatFragment = new MessageChatFragment();
            chatFragment.setArguments(bundle);
        }

        // A group joins groupIds here when its member status is 2 or more and its group status is
        // not -1. applyWallpaper gives groups in that set the default colour background.
        if (buddyType == 1 &&
                !ChatManager.getInstance().groupIds.contains(targetId)) {
            GroupInfo gi = GroupCacheManager.INSTANCE.getCachedGroupInfo(targetId);
            if (gi != null && gi.getMemberStatus() >= 2 && gi.getGroupStatus() != -1) {
                ChatManager.getInstance().groupIds.add(targetId);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        boolean needCommit = false;
        if (!chatFragment.isAdded()) {
            transaction.add(R.id.main_tab_activity_root, chatFragment, TAG);
            needCommit = true;
        } else if (chatFragment.isHidden()) {
            transaction.show(chatFragment);
            needCommit = true;
        }
        if (needCommit) {
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only these fields are saved. The read and seq values are not, and onRestoreInstanceState
        // leaves this screen anyway.
        outState.putInt("extra_buddy_type", buddyType);
        outState.putLong("extra_target", targetId);
        outState.putLong("extra_search_sequence", searchSequence);
        outState.putBoolean("extra_is_offline", isOffline);
        outState.putBoolean("extra_is_search", isSearch);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        FriendiumLog.debug(TAG + "----onRestoreInstanceState");

        // A restored instance never rebuilds the chat. It either returns to splash when logged out
        // or goes back to the main screen.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            // 如果此时已经退出登录，要跳回SplashActivity
            finish();

            Intent intent = new Intent(AppEnv.getAppContext(), SplashActivity.class);
            // NEW_TASK is needed because the start goes through the application context, not this
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppEnv.getAppContext().startActivity(intent);
        } else {
            // 跳回MainActivity
            backToMain();
            // Zero animations, so the restore bounce to the main screen has no visible transition.
            overridePendingTransition(0, 0);
        }
    }

    public void applyWallpaper(BuddyPair buddyPair) {
        // 应用聊天壁纸
        Bitmap wallpaperBmp = null;

        if (buddyType == 1) {
            if (ChatManager.getInstance().groupIds.contains(targetId)) {
                setDefaultBackground();
                return;
            }

            GroupInfo gi = GroupCacheManager.INSTANCE.getCachedGroupInfo(targetId);

            if (gi != null && gi.getMemberStatus() >= 2) {
                ChatManager.getInstance().groupIds.add(targetId);
                setDefaultBackground();
                return;
            }
        }

        // -1 means no wallpaper is stored. The per-chat key takes the form
        // "key_user_wallpaper_<type>_<uuid>", e.g. type 0 and uuid 42 give
        // "key_user_wallpaper_0_42". A per-chat wallpaper wins over the default one.
        long defWallIdTime = PreferenceUtils.getUserLong("key_user_wallpaper", -1);
        long userWallIdTime = PreferenceUtils.getUserLong("key_user_wallpaper" + "_"
                + buddyPair.getBuddyType() + "_" + buddyPair.getUuid(), -1);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which halves the memory
        // a full-screen wallpaper takes.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        if (userWallIdTime != -1) {
            // 有个人自定义背景，看看找不找得到，找到直接应用
            wallpaperBmp = FrescoUtils.getCachedBitmap(buddyPair);
            if (wallpaperBmp == null) {
                // 内存里面没有缓存，要从磁盘读
                String userWallpaperUrl = StoragePaths.wallpaperDir + "_" + buddyPair.getBuddyType() + "_" + buddyPair.getUuid() + ".jpg";
                File userWallpaperFile = new File(userWallpaperUrl);
                if (userWallpaperFile.exists()) {
                    wallpaperBmp = BitmapFactory.decodeFile(userWallpaperUrl, opts);
                    if (wallpaperBmp != null) {
                        // 解析成功，放进内存里
                        FrescoUtils.putCachedBitmap(buddyPair, wallpaperBmp);
                    }
                }
            }
        } else if (defWallIdTime != -1) {
            // 没有自定义背景，用默认背景
            wallpaperBmp = FrescoUtils.getPlaceholder();
            if (wallpaperBmp == null) {
                File defWallFile = new File(StoragePaths.wallpaperFile);
                if (defWallFile.exists()) {
                    wallpaperBmp = BitmapFactory.decodeFile(StoragePaths.wallpaperFile, opts);
                    if (wallpaperBmp != null) {
                        // 解析成功，放进内存里
                        FrescoUtils.setPlaceholder(wallpaperBmp);
                    }
                }
            }
        }

        // If neither key is set, or a file is missing or fails to decode, the bitmap is null and a
        // plain theme colour is used instead.
        setWindowBackground(this, wallpaperBmp, ThemeUtils.getThemeColor() == R.color.theme_color_night);
    }

    public void showShareInfo(ShareInfoBean shareInfoBean) {
        // 隐藏键盘
        KeyboardUtils.hideKeyboard(this);

        // 分享内容
        if(shareHelper == null) {
            shareHelper = new ShareDialog(this);
        }

        if (shareHelper != null) {
            shareHelper.showShare(shareInfoBean);
        }
    }

    // 设置当前Activity的window背景
    public void setWindowBackground(Activity activity, Bitmap bitmap, boolean isNight) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        if (bitmap != null) {
            activity.getWindow().setBackgroundDrawable(new BitmapDrawable(AppEnv.getAppContext().getResources(), bitmap));
        } else {
            if (isNight) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#071720")));
            } else {
                activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5EFF6")));
            }
        }
    }

    public void setDefaultBackground() {
        // Only this method sets the flag. setWindowBackground never checks or sets it.
        if (backgroundSet) {
            // 已经设置过，就直接返回
            return;
        }

        if (ThemeUtils.getThemeColor() == R.color.theme_color_night) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#071720")));
        } else {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5EFF6")));
        }

        backgroundSet = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // 把聊天界面的回退工作先做了
        if (chatFragment != null && chatFragment.isAdded()) {
            chatFragment.handleBack();
        } else {
            backToMain();
        }
    }

    public void backToMain() {
        // The chat is finished first, then MainActivity is brought forward with CLEAR_TOP.
        finish();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().closeDrawer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionHelper.hasPermission(this, 5)) {
            // 有定位权限才preload
            MapUtils.preload();
        }
        // The automatic VoIP call check is retried after any permission result, as it is on every
        // resume.
        VoipUtils.checkPermissionAndCallAuto(this);
    }
}
