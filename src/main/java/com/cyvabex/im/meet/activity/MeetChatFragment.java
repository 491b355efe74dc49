/*
 * Runs the chat screen for one meet conversation, chosen by the buddyType and targetId fragment
 * arguments. The fragment builds a ChatMessageLoader (chatDataManager) with itself as the
 * listener. Its MessageCallbacks results (onMessagesPageLoaded, onMessagesRefreshed,
 * onMessagesLoaded and the like) fill the MessageChatAdapter and decide where the list scrolls.
 * Incoming messages, deletions, read marks and UI requests arrive as EventBus events on the main
 * thread and are merged into the list, the jump-to-latest counter and the unread state. Setup must
 * run as initViews, then initData, then initListeners, since each step uses fields the one before
 * it created. State shared across these paths includes the send quota in remainingPrivateMsgs, the
 * quote in replyBean, secret mode in replyCount, the unread ids behind the jump counter, and
 * latestPendingSeq for read marks held back while paused.
 */
package com.cyvabex.im.meet.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.torlenex.floatheart.FllowerAnimation;
import com.torlenex.floatheart.FloatHeartView;
import com.torlenex.floatheart.FloatHeartView1;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.edittext.SimpleEditText;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.camera.filechoose.FileExplorerActivity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.chat.activity.SecretTipActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.audio.AudioPlayHelper;
import com.cyvabex.im.chat.audio.AudioRecordHelper;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.SyncState;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.listener.MessageCallbacks;
import com.cyvabex.im.chat.info.MediaStateListener;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.MentionManager;
import com.cyvabex.im.chat.views.ChatTitleBar;
import com.cyvabex.im.chat.views.ComposeLinearLayout;
import com.cyvabex.im.chat.views.FingerprintDialog;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.chat.views.PasscodeVerifyDialog;
import com.cyvabex.im.chat.views.PopupWindowController;
import com.cyvabex.im.chat.views.SoftKeyboardMonitorView;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.live.LiveUtils;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.SetFingerPwActivity;
import com.cyvabex.im.main.ui.setting.ThemeBubbleActivity;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.milink.MiLinkStateObserver;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.sticker.picker.FSmileyPicker;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.AnimemojiActionListener;
import com.cyvabex.im.sticker.smileypick.anime.AnimePreviewPopup;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;

/**
 * Chat screen for one meet conversation, identified by buddyType and targetId. It owns the message
 * list, the input, keyboard and smiley panel switching, effect animations and the network tip.
 * EventBus is registered in initViews and unregistered in onDestroyView, so both must stay paired.
 */
public class MeetChatFragment extends BaseFragment implements View.OnClickListener,
        MiLinkStateObserver.StateListener, MediaStateListener, MessageCallbacks.MessageListener {

    /**
     * Message codes for uiHandler. The two heart codes re-queue themselves as a loop until they
     * are removed. MSG_SHOW_KEYBOARD focuses the editor. The last three drive the title-bar
     * subtitle, and clearNetTipMessages removes only those three.
     */
    private static final int MSG_SHOW_DROP_HEART = 1801;
    private static final int MSG_SHOW_FLOAT_HEART = 1802;
    private static final int MSG_SHOW_KEYBOARD = 1803;
    private static final int MSG_HIDE_NET_TIP = 1900;
    private static final int MSG_SHOW_CONNECTING_TIP = 1901;
    private static final int MSG_SHOW_NET_UNAVAILABLE_TIP = 1902;

    /**
     * Read positions passed in the arguments. peerMaxRead seeds the adapter's peer read mark in
     * initListeners. myMaxRead, together with serverMaxSeq, decides whether an unread boundary is
     * set when the first page loads.
     */
    private long peerMaxRead;
    private long myMaxRead;
    /**
     * Unread count copied from MeetChatManager in initViews and forced to 0 when a search sequence
     * is given. It gates the unread boundary and is passed as the flag to clearUnread after the
     * first page.
     */
    private int unreadCount;
    private String cameraFilePath;
    private BuddyPair buddyPair;
    /**
     * Time of the last composing signal. The text watcher sends another one only after 5 s have
     * passed or when the editor was empty.
     */
    private long lastTypingTime;
    private LoadingDialog loadingDialog;
    private AlertDialog confirmDialog;
    private MentionManager inputWatcher;
    private FllowerAnimation flowerAnimation;
    private View heartRoot;
    private FloatHeartView1 dropHeartView;
    private FloatHeartView floatHeartView;
    private ImageView heartTagImage;
    /**
     * Quote attached to the next outgoing message. takeReplyBean hands out a copy and clears it,
     * so each quote goes out with exactly one send.
     */
    private MessageDto replyBean;
    /**
     * Greater than 0 while secret mode is on. A SizeChangedEvent with width 1 sets it to 1, and
     * takeSecretFlag or setSelected(false) sets it back to 0. Several click paths and the gallery
     * picker check it.
     */
    private int replyCount;
    private boolean isOffline;
    /**
     * Checked in onResume to open the keyboard after 200 ms, then reset to false on every resume.
     */
    private boolean pendingResume;
    private boolean isSearch;
    /**
     * Input state saved in onPause: 2 when the keyboard or its placeholder was showing, otherwise
     * 1. onResume either reopens the keyboard or only refocuses the editor, depending on this
     * value.
     */
    private int lastInputMode;
    private PopupWindowController moreMenu;
    private FingerprintDialog tipPopup;
    private PasscodeVerifyDialog userTipDialog;
    protected ContentObserver chatObserver;
    protected AudioRecordHelper inputHelper;
    protected SoftKeyboardMonitorView keyboardMonitor;
    protected AnimemojiActionListener emojiHelper;
    @BindView(R.id.action_img)
    ImageView mActionImg;
    @BindView(R.id.audio_record_layout)
    View mAudioRecordLayout;
    @BindView(R.id.close_img)
    View mCloseImg;
    @BindView(R.id.middle_layout)
    ComposeLinearLayout mComposeLinearLayout;
    @BindView(R.id.txt_chat_msg_day)
    TextView mDateTxt;
    @BindView(R.id.delete_img)
    View mDeleteImg;
    @BindView(R.id.compose_message_empty_view)
    View mEmptyView;
    @BindView(R.id.foot_progress)
    FootProgress mFootProgress;
    @BindView(R.id.forward_img)
    View mForwardImg;
    @BindView(R.id.input_pannel)
    InputPanelViewV6 mInputPanelView;
    @BindView(R.id.anime_view)
    View mJumpAnimation;
    @BindView(R.id.jump_to_last_iv)
    View mJumpImage;
    @BindView(R.id.jump_to_last_tv)
    TextView mJumpText;
    @BindView(R.id.main_tab_activity_root)
    View mMainTabActRoot;
    @BindView(R.id.more_dot_img)
    View mMoreDotImg;
    @BindView(R.id.rainbow_gif)
    GifImageView mRainBow;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.reply_img)
    View mReplyImg;
    @BindView(R.id.select_count)
    TextView mSelectCount;
    @BindView(R.id.select_group)
    View mSelectGroup;
    @BindView(R.id.select_bg)
    View mSelectLayout;
    @BindView(R.id.send_more_times)
    TextView mSendMoreTimes;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.zawunicode_img)
    View mZuChangeImg;
    protected FSmileyPicker smileyPicker;
    /**
     * True once scrolling stops with the last row fully visible, and set by every scrollToBottom.
     * New messages scroll the list only while it holds; otherwise they raise the jump counter.
     */
    public boolean atBottom;
    protected Vibrator vibrator;
    private ChatTitleBar titleBar;
    private LinearLayoutManager layoutManager;
    private MessageChatAdapter chatAdapter;
    private int buddyType;
    private long targetId;
    /**
     * Highest sequence known to the server at launch. initListeners hands it to shouldLoadMore
     * before the first page is requested.
     */
    private long serverMaxSeq;
    /**
     * Loader that all fetching and sending goes through. It is bound to the conversation in
     * initViews and disposed in onDestroyView.
     */
    private ChatMessageLoader chatDataManager = new ChatMessageLoader(this, true);
    /**
     * Last mode reported by the input panel's listener, starting at 1.
     */
    protected int inputMode = 1;
    protected boolean needCompress = false;
    /**
     * Measured soft-keyboard height in px. A value of 100 or less is treated as unknown, and
     * mEmptyView then reserves space at the smiley picker's height instead.
     */
    private int keyboardHeight = 0;
    /**
     * Read from account settings in initData. When on, the IME action becomes Send and Enter sends
     * the text.
     */
    private boolean enterToSend = false;
    /**
     * Set when a draft is restored into the editor. onDestroyView then passes the editor text on
     * even if it has been emptied.
     */
    private boolean hasSentMessage = false;
    /**
     * Lets onResume apply the theme colours on the first resume only. Later resumes replay a
     * deferred heart effect instead.
     */
    private boolean firstResume = true;
    private long lastSeqMark = 0L;
    /**
     * Sequence to jump to when opened from search. It becomes the loader's anchor, and a nonzero
     * value zeroes unreadCount.
     */
    private long searchSequence = 0L;
    /**
     * Set on resume and zeroed on pause. While it is 0 or more than 10 s old, network-loss tips
     * use their shorter delays.
     */
    private long lastResumeTime = 0L;
    /**
     * While true, updateDateHeader does nothing, so programmatic scrollBy calls don't flash the
     * floating date label.
     */
    private boolean ignoreScroll = false;
    /**
     * Effect type requested while not resumed. onResume plays it once and resets it to 0.
     */
    private int pendingHeartType = 0;
    /**
     * The first keyboard opening waits 380 ms before scrolling to the bottom, and later openings
     * wait 220 ms.
     */
    private boolean keyboardShownOnce = false;
    /**
     * Highest sequence that arrived while the screen was not resumed. flushPendingRead clears
     * unread up to it once the link is logged in.
     */
    private long latestPendingSeq = 0L;
    /**
     * Sequences counted in the jump counter, so deletions can take them off again. The set is
     * cleared whenever the counter is hidden or drops to 0.
     */
    private HashSet<Long> unreadIds = new HashSet<>();

    /**
     * Remaining private messages that may still be sent, -1 when unlimited.
     */
    private int remainingPrivateMsgs = -1;

    /**
     * Records the new mode and collapses any open keyboard, placeholder or smiley picker. Passing
     * false skips the voice-mode scroll.
     */
    protected InputPanelViewV6.InputModeChangeListener inputModeListener = new InputPanelViewV6.InputModeChangeListener() {
        @Override
        public void onInputModeChanged(int mode) {
            inputMode = mode;
            handleInputModeChange(false);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                // Adds one heart and re-queues itself every 80 ms. showDropHearts removes the
                // message after 10 s, which gives about 125 hearts.
                case MSG_SHOW_DROP_HEART:
                    if (dropHeartView != null) {
                        dropHeartView.addHeart(titleBar.randomHeartIcon());
                        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_DROP_HEART, 80L);
                    }
                    break;
                // Launches one floating heart from heartTagImage every 200 ms. It stops after 7 s,
                // about 35 hearts.
                case MSG_SHOW_FLOAT_HEART:
                    if (floatHeartView != null) {
                        floatHeartView.showHeart(heartTagImage, titleBar.randomRunIcon()
);
                        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_FLOAT_HEART, 200L);
                    }
                    break;
                // Only focuses the editor and puts the cursor after the last character. It does
                // not ask the input method to open.
                case MSG_SHOW_KEYBOARD:
                    mInputPanelView.getTextEditor().requestFocus();
                    mInputPanelView.getTextEditor().setSelection(mInputPanelView.getTextEditor().getText().length());
                    break;
                // The three tip cases null-check titleBar because onDestroyView clears it while
                // delayed messages may still be queued.
                case MSG_HIDE_NET_TIP:
                    if (titleBar != null) {
                        titleBar.setSubtitleVisibility(View.GONE);
                    }
                    break;
                case MSG_SHOW_CONNECTING_TIP:
                    if (titleBar != null) {
                        titleBar.setSubtitle(R.string.offline_notification_content_connecting);
                        titleBar.setSubtitleVisibility(
View.VISIBLE);
                    }
                    break;
                case MSG_SHOW_NET_UNAVAILABLE_TIP:
                    if (titleBar != null) {
                        titleBar.setSubtitle(R.string.network_unavailable);
                        titleBar.setSubtitleVisibility(
View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private SoftKeyboardMonitorView.SoftKeyboardListener keyboardListener = new SoftKeyboardMonitorView.SoftKeyboardListener() {
        @Override
        public void onKeyboardHeightChanged(boolean isOpen, int height) {
            // A closed keyboard is ignored while AudioRecordHelper.recording is set. Otherwise the
            // panel is collapsed the same way as when the user hides it.
            if (!isOpen) {
                if (AudioRecordHelper.recording) {
                    return;
                }
                hideSoftKeyboard(false, true);
            } else {
                // The measured height is cached for the placeholder and for sizing the smiley
                // picker.
                keyboardHeight = height;
                // If the placeholder was holding space (keyboard height unknown at open time), it
                // is resized to the real keyboard. It is removed 220 ms later, and the window is
                // switched to ADJUST_RESIZE so the list shrinks instead.
                if (mEmptyView.getVisibility() == View.VISIBLE && keyboardMonitor != null) {
                    if (mEmptyView.getHeight() != height) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, keyboardHeight);
                        mEmptyView.setLayoutParams(layoutParams);
                        mComposeLinearLayout.setSoftKeyboardOpened(true);
                    }
                    if (mSendMoreTimes != null && mSendMoreTimes.getVisibility() == View.VISIBLE) {
                        // mSendMoreTimes is hidden by alpha, not visibility, while the keyboard is
                        // up. handleBack sets the alpha back to 1 when it closes the smiley
                        // picker.
                        mSendMoreTimes.setAlpha(0.0F);
                    }
                    keyboardMonitor.hide();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEmptyView.setVisibility(View.GONE);
                            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }, 220L);
                }
            }
        }

        @Override
        public boolean isCareHeightChange() {
            // Returns true only while the smiley picker is not visible.
            return smileyPicker == null || smileyPicker.getVisibility() != View.VISIBLE;
        }
    };

    public Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by the typing event 5 s after the typing subtitle appears; each new typing
            // event restarts that wait.
            titleBar.setSubtitleVisibility(
View.GONE);
        }
    };

    private Runnable markReadRunnable = new Runnable() {
        @Override
        public void run() {
            // Debounced by MessageSelectEvent, which removes and re-posts this runnable with a 500
            // ms delay. A burst of status updates therefore triggers one onMeetScrolled pass.
            if (chatAdapter != null) {
                chatAdapter.onMeetScrolled(mRecyclerView, MeetChatFragment.this);
            }
        }
    };

    @Override
    public void initViews() {
        inflateLayout(R.layout.chat_message_fragment_activity);

        // Without arguments, buddyType and targetId stay 0 and buddyPair stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            buddyType = arguments.getInt("extra_buddy_type");
            targetId = arguments.getLong("extra_target");
            peerMaxRead = arguments.getLong("peer_max_read", 0L);
            myMaxRead = arguments.getLong("my_max_read", 0L);
            serverMaxSeq = arguments.getLong("server_max_seq", 0L);
            searchSequence = arguments.getLong("extra_search_sequence", 0L);
            isOffline = arguments.getBoolean("extra_is_offline", false);
            isSearch = arguments.getBoolean("extra_is_search", false);
            buddyPair = new BuddyPair(buddyType, targetId);
            ChatConversation conversation = MeetChatManager.getInstance().conversations.get(targetId);
            if (conversation != null) {
                Integer count;
                // Conversations whose notify mode is 1 take their count from typedUnreadCounts,
                // and all others from unreadCounts. A missing entry leaves unreadCount at 0.
                if (conversation.getNotifyMode() == 1) {
                    count = MeetChatManager.getInstance().typedUnreadCounts.get(targetId);
                } else {
                    count = MeetChatManager.getInstance().unreadCounts.get(targetId);
                }
                if (count != null) {
                    unreadCount = count;
                }
                // Opening at a search hit starts with no unread boundary.
                if (searchSequence > 0L) {
                    unreadCount = 0;
                }
            }
        }

        EventBus.getDefault().register(this);

        // Shared progress dialog. Delete, recall and collect show it, and the loader's callbacks
        // (onLoadFinished, onSelectionChanged, onTabSelected) dismiss it.
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setTipText(getString(R.string.doing_please_wait));
        loadingDialog.setCancelable(true);

        // Binds the loader to this conversation and registers it as MeetChatManager's chat page.
        // onDestroyView undoes this with removeChatPage.
        chatDataManager.setChatTarget(buddyType, targetId);
        MeetChatManager.getInstance().setChatPage(chatDataManager);
        vibrator = (Vibrator) AppEnv.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void initData() {
        // The monitor is created once per fragment instance, and its stored keyboard height seeds
        // keyboardHeight before any keyboard is shown.
        if (keyboardMonitor == null) {
            keyboardMonitor = new SoftKeyboardMonitorView(getActivity());
            keyboardMonitor.setSoftKeyboardChangeListener(keyboardListener);
            keyboardHeight = keyboardMonitor.getSoftKeyboardHeight();
        }

        // The compose layout reports keyboard changes to the same listener as the monitor.
        mComposeLinearLayout.setSoftKeyboardChangeListener(keyboardListener);

        enterToSend = AccountManager3.getInstance().isEnterSendOn();

        // Title bar wrapper over the included layout. Its back arrow routes to onClick and then
        // handleBack(true).
        titleBar = new ChatTitleBar(getContext());
        titleBar.initViews(findViewInRoot(R.id.title_bar_layout));
        titleBar.setBackClickListener(this);
        titleBar.bindMeetChat(buddyType, targetId, getActivity(), this, chatDataManager);
        titleBar.setupClicks();

        mInputPanelView.setInputModeChangeListener(inputModeListener);
        mInputPanelView.getSendBtn().setOnClickListener(this);
        mInputPanelView.getSmilyOrKeyboradBtn().setOnClickListener(this);
        mInputPanelView.getAddBtn().setOnClickListener(this);
        mInputPanelView.getCameraBtn().setOnClickListener(this);
        mInputPanelView.setQuoteCloseListener(this);
        if (emojiHelper == null) {
            emojiHelper = new AnimePreviewPopup(getActivity(), this);
        }

        if (enterToSend) {
            mInputPanelView.getTextEditor().setImeOptions(EditorInfo.IME_ACTION_SEND);
            mInputPanelView.getTextEditor().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Editor actions that are neither the IME Send action nor an Enter key are
                    // left to the default handling.
                    if (actionId != EditorInfo.IME_ACTION_SEND
                            && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }

                    // The IME send action delivers no key event
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (TextUtils.isEmpty(mInputPanelView.getTextEditor().getText().toString())) {
                            ToastUtils.showShortText(getString(R.string.sms_body_cannot_empty));
                        } else {
                            sendInputText(false, false);
                        }
                    }

                    // Both the key-down and the key-up of Enter are consumed. No newline is
                    // inserted, and the text is sent only once, on the down event or the IME
                    // action.
                    return true;
                }
            });
        }

        mSwipeRefresh.setProgressViewOffset(false, DisplayUtils.dpToPxDefault(20.0F), DisplayUtils.dpToPxDefault(60.0F));
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.meet_action_color));
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefresh.setRefreshing(false);
            }
        });

        // The loader drives the pull spinner and the footer progress through these views.
        chatDataManager.bindViews(mSwipeRefresh, mFootProgress);

        // Inserts, moves and status changes appear instantly. Turning off change animations also
        // stops the cross-fade on notifyItemChanged.
        disableItemAnimations();
        layoutManager = new LinearLayoutManager(parentActivity, LinearLayoutManager.VERTICAL, false);
        // Rows stack from the bottom, so a short conversation sits just above the input.
        // onScrollRequested only acts when this is switched off.
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemViewCacheSize(2);

        // The adapter gets buddyType == 1 as a separate flag, as well as the raw buddyType and the
        // target.
        chatAdapter = new MessageChatAdapter(parentActivity, buddyType == 1, buddyType, targetId);
        mRecyclerView.setAdapter(chatAdapter);
        // The adapter is given this fragment, the list and the send-limit label, so it can call
        // back into methods such as enterSelectMode, updateSelectionBar and showJumpButton.
        chatAdapter.bindMeetFragment(this, mRecyclerView, mSendMoreTimes);
        mComposeLinearLayout.setSendMoreTimes(mSendMoreTimes);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getActivity() == null || chatAdapter == null) {
                    return;
                }

                // When scrolling stops, the code updates the spinner, the pending range, atBottom
                // and near-bottom loading, then the jump button, the adapter's scroll flags and
                // the visible holders.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastPos = layoutManager.findLastVisibleItemPosition();
                    int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    // If the top row is fully visible while an older page is still loading, the
                    // pull spinner is shown so the wait is visible.
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && chatDataManager.isLoading) {
                        mSwipeRefresh.setRefreshing(true);
                    }

                    // Once the pending range's end has been scrolled into view, the loader is
                    // asked to drop the range.
                    if (chatDataManager.hasRange()) {
                        ChatMessage bean = (ChatMessage) chatAdapter.getItem(lastPos);
                        chatDataManager.clearRangeIfReached(bean);
                    }
                    // With 50 items, atBottom is true only when index 49 is fully visible.
                    atBottom = lastCompletelyVisibleItemPosition == layoutManager.getItemCount() - 1;
                    // Near the bottom means the last visible index is within the last four rows:
                    // with 50 items, indices 46 to 49. Newer messages are then requested unless a
                    // load or compression is running.
                    boolean nearBottom = lastPos <= layoutManager.getItemCount() - 1
                            && lastPos >= layoutManager.getItemCount() - 4;
                    if (nearBottom && !chatDataManager.loading && !chatDataManager.isCompressing) {
                        chatDataManager.loadNewMessages(buddyType, targetId, 0L, 0L, layoutManager.getItemCount());
                    }
                    hideDateHeader();
                    // Stopping above the last row shows the jump button with its current count (-1
                    // keeps the stored count).
                    if (lastPos < layoutManager.getItemCount() - 1) {
                        showJumpButton(lastPos < layoutManager.getItemCount() - 1 || chatDataManager.getGap() > 1,
                                -1, false);
                    } else {
                        // At the last row, the button stays only if the server holds newer
                        // messages. For example, last item 120, loader current 118, max 125:
                        // maxLocalSeq is 120 and 125 - 120 > 0, so the button is shown. A local
                        // maximum of 0 never shows it.
                        ChatMessage last = (ChatMessage) chatAdapter.getLastItem();
                        long maxLocalSeq = Math.max(last == null ? 0L : last.getSequence(), chatDataManager.getCurrentSeq());
                        // 是否有新消息
                        boolean hasMore = maxLocalSeq > 0L && chatDataManager.getMaxSeq() - maxLocalSeq > 0L;
                        showJumpButton(hasMore, -1, false);
                        if (hasMore && chatDataManager.loading) {
                            chatDataManager.showFootProgress(true);
                        }
                    }
                    // Scrolling has ended, so the adapter may react to input again and drops its
                    // bottom and new-message-tip flags.
                    chatAdapter.inputLocked = false;
                    chatAdapter.isAtBottom = false;
                    chatAdapter.showNewMessageTip = false;

                    /**
                     * 滑动停止时刷新RecyclerView可见部分Holder
                     */
                    int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                    chatAdapter.updateVisibleHolders(firstVisiblePos, lastPos, mRecyclerView, layoutManager.getItemCount());
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Settling (fling or programmatic scroll) locks adapter input and marks the
                    // adapter as heading to the bottom.
                    chatAdapter.inputLocked = true;
                    chatAdapter.isAtBottom = true;
                    chatAdapter.updateBottomFlag();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // A finger drag locks adapter input and cancels any new-message tip.
                    chatAdapter.inputLocked = true;
                    chatAdapter.isAtBottom = false;
                    chatAdapter.showNewMessageTip = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (getActivity() == null || chatAdapter == null) {
                    return;
                }

                int firstPos = layoutManager.findFirstVisibleItemPosition();
                if (dy < 0) {
                    // Scrolling up with the first visible index between 0 and 8 requests an older
                    // page, unless one is loading or the start of history has been reached.
                    if (!chatDataManager.isLoading && !chatDataManager.reachedStart) {
                        if (firstPos >= 0 && firstPos <= 8) {
                            chatDataManager.loadOlderIfNeeded(buddyType, targetId, layoutManager.getItemCount());
                        }
                    }
                } else if (dy > 0) {
                    // 向下滚动
                    int lastPos = layoutManager.findLastVisibleItemPosition();
                    // Scrolling down uses a wider near-bottom window than the idle check: with 50
                    // items, indices 44 to 49.
                    boolean nearBottom = lastPos <= layoutManager.getItemCount() - 1
                            && lastPos >= layoutManager.getItemCount() - 6;
                    if (nearBottom && !chatDataManager.loading && !chatDataManager.isCompressing) {
                        chatDataManager.loadNewMessages(buddyType, targetId, 0L, 0L, layoutManager.getItemCount());
                    }
                }

                // A purely horizontal or zero move hides the floating date. A vertical move shows
                // the date of the first visible row.
                if (dy == 0) {
                    hideDateHeader();
                } else {
                    updateDateHeader(firstPos);
                }
            }
        });

        // Pulling down loads an older page when possible. Otherwise the spinner stops at once.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!chatDataManager.isLoading && !chatDataManager.reachedStart) {
                    chatDataManager.loadOlderIfNeeded(buddyType, targetId, layoutManager.getItemCount());
                } else {
                    mSwipeRefresh.setRefreshing(false);
                    if (chatDataManager.getOldestSeq() == 1000001L) {
                        mSwipeRefresh.setEnabled(false);
                    }
                }
            }
        });

        mJumpImage.setOnClickListener(this);

        // The record helper posts through uiHandler and sends for buddyPair. The many views passed
        // to bindMeetChat are the ones it changes while recording.
        inputHelper = new AudioRecordHelper(AppEnv.getAppContext(), uiHandler, buddyPair);
        inputHelper.bindMeetChat(getActivity(), this, mAudioRecordLayout, mMainTabActRoot,
                mComposeLinearLayout, mInputPanelView, mRecyclerView, chatDataManager, buddyType, targetId);

        // Selection mode starts hidden. enterSelectMode shows the bar, and exitSelectMode hides it
        // again.
        mSelectGroup.setVisibility(View.GONE);
        mSelectLayout.setOnClickListener(this);
        mCloseImg.setOnClickListener(this);
        mActionImg.setOnClickListener(this);
        mForwardImg.setOnClickListener(this);
        mDeleteImg.setOnClickListener(this);
        mReplyImg.setOnClickListener(this);
        mZuChangeImg.setOnClickListener(this);
        mMoreDotImg.setOnClickListener(this);

        // MentionManager wraps the editor's text watching and reports typing, length, tap and
        // scroll events back through these callbacks.
        inputWatcher = new MentionManager((SimpleEditText) mInputPanelView.getTextEditor(), new MentionManager.MentionListener() {
            @Override
            public void onBeforeTextChanged(CharSequence s, int start, int count, int after) {
                // Composing signals go only to a buddyType 0 conversation that is not with the
                // user's own uuid. At most one is sent per 5 s, or one when typing starts in an
                // empty editor: keys at 0 s, 3 s and 6 s send at 0 s and 6 s.
                if (buddyType == 0 && targetId != AccountManager3.getInstance().getUuid()) {
                    long cur = System.currentTimeMillis();
                    if (cur - lastTypingTime > 5000L || mInputPanelView.getTextEditor().getText().length() == 0) {
                        chatDataManager.sendComposing(buddyType, targetId);
                        lastTypingTime = cur;
                    }
                }
            }

            @Override
            public void onTextLengthChanged(int length) {
                // An empty editor clears pending mentions and shows the voice and camera buttons.
                // Any text shows Send instead.
                if (length == 0) {
                    chatAdapter.clearMentionMembers();
                    mInputPanelView.getSendBtn().setVisibility(View.GONE);
                    mInputPanelView.getAudioRecordBtn().setVisibility(View.VISIBLE);
                    mInputPanelView.getCameraBtn().setVisibility(View.VISIBLE);
                } else {
                    mInputPanelView.getSendBtn().setVisibility(View.VISIBLE);
                    mInputPanelView.getAudioRecordBtn().setVisibility(View.GONE);
                    mInputPanelView.getCameraBtn().setVisibility(View.GONE);
                }
            }

            @Override
            public void onTap() {
                // Taps are ignored while the record helper is locked.
                if (inputHelper.locked) {
                    return;
                }

                // Tapping a closed editor opens the keyboard and, when the list is not at the
                // newest messages, loads from the current to the maximum sequence.
                if (mComposeLinearLayout != null && !mComposeLinearLayout.isSoftKeyboardOpened()) {
                    showSoftKeyboard(true);
                    if (!chatDataManager.isAtLatest()) {
                        chatDataManager.loadMessagesInRange(buddyType, targetId,
                                chatDataManager.getCurrentSeq(), chatDataManager.getMaxSeq());
                    }
                } else if (smileyPicker != null && smileyPicker.isVisible()) {
                    hideSmileyPicker(false);
                }
            }

            @Override
            public void onScrollRequested(int offset) {
                // Applies only when rows are not stacked from the end. ignoreScroll is held around
                // the scrollBy so the date label does not react to it.
                if (layoutManager != null && !layoutManager.getStackFromEnd()) {
                    ignoreScroll = true;
                    mRecyclerView.scrollBy(0, offset);
                    hideDateHeader();
                    ignoreScroll = false;
                }
            }

            @Override
            public boolean shouldInterceptSelection() {
                // If the more-menu popup is open, the tap only dismisses it, and true tells
                // MentionManager that the tap was handled.
                if (moreMenu != null && moreMenu.isShowing()) {
                    moreMenu.dismissPopup();
                    return true;
                }
                return false;
            }

            @Override
            public void onMentionSearch() {
            }

            @Override
            public void onMentionRemoved(MentionManager.MentionTarget target) {
            }
        });
    }

    /**
     * Shows or hides the jump-to-latest button with its unread counter.
     */
    public void showJumpButton(boolean isShow, int count, boolean flash) {
        // Hiding resets the counter stored in the tag to 0 and clears unreadIds, so the next count
        // starts fresh.
        if (!isShow) {
            mJumpText.setText("");
            mJumpText.setTag(0);
            mJumpText.setVisibility(View.GONE);
            mJumpImage.setVisibility(View.GONE);
            unreadIds.clear();
        } else {
            int value;
            // A count of 0 or more replaces the stored counter, and -1 reuses it. For example,
            // with the tag at 3, showJumpButton(true, -1, false) shows 3 without the pulse.
            if (count >= 0) {
                mJumpText.setTag(count);
                value = count;
            } else if (mJumpText.getTag() == null) {
                value = 0;
            } else {
                value = (Integer) mJumpText.getTag();
            }
            mJumpImage.setVisibility(View.VISIBLE);
            // Counts above 0 show the badge. Only an explicit new count with flash false plays the
            // 800 ms scale-and-fade pulse, and it also vibrates for 120 ms when the ringer is on.
            if (value > 0) {
                mJumpText.setVisibility(View.VISIBLE);
                mJumpText.setText(String.valueOf(value));
                if (count > -1 && !flash) {
                    mJumpAnimation.setVisibility(View.VISIBLE);
                    ObjectAnimator scalex = ObjectAnimator.ofFloat(mJumpAnimation, "scaleX", 1.0f, 2.0f);
                    ObjectAnimator scaley = ObjectAnimator.ofFloat(mJumpAnimation, "scaleY", 1.0f, 2.0f);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mJumpAnimation, "alpha", 1.0f, 0.0f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(scalex, scaley, alpha);
                    animatorSet.setDuration(800L);
                    animatorSet.start();
                    if (AppEnv.isRingerOn()) {
                        vibrator.vibrate(120L);
                    }
                }
            } else {
                // A count of 0 keeps the arrow visible but removes the badge and the counted ids.
                unreadIds.clear();
                mJumpText.setTag(0);
                mJumpText.setVisibility(View.GONE);
            }
        }
    }

    public void disableItemAnimations() {
        mRecyclerView.getItemAnimator().setAddDuration(0L);
        mRecyclerView.getItemAnimator().setChangeDuration(0L);
        mRecyclerView.getItemAnimator().setMoveDuration(0L);
        mRecyclerView.getItemAnimator().setRemoveDuration(0L);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void initListeners() {
        // Starts the screen after the views exist: theme, title, active-pair registration, peer
        // read mark, load window, then the first page request.
        refreshActivityTheme();

        titleBar.refreshTitleInfo(false, null);
        MeetChatManager.getInstance().setBuddyPair(buddyPair, true);
        chatAdapter.raiseLastReadTime(peerMaxRead);
        chatDataManager.shouldLoadMore(serverMaxSeq, true);
        chatDataManager.setAnchorSeq(searchSequence);
        // A boundary is set only when there are unread messages and a known read position below
        // the server maximum. For example, myMaxRead 40, serverMaxSeq 55, unreadCount 15 gives
        // boundary 41; myMaxRead 0 gives 0.
        chatDataManager.setBoundary(unreadCount > 0 && myMaxRead < serverMaxSeq && myMaxRead > 0L ? (myMaxRead + 1L) : 0L);
        chatDataManager.loadFirstPage(buddyType, targetId, isOffline);

        // Created once and holding uiHandler weakly through ChatContentObserver.
        if (chatObserver == null) {
            chatObserver = new ChatContentObserver(uiHandler);
        }
        if (uiHandler != null) {
            // The keyboard monitor is shown 500 ms later, and only if the fragment still has an
            // activity.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        keyboardMonitor.show();
                    }
                }
            }, 500L);
        }

        // The link-state listener added here is removed in onDestroyView.
        MiLinkStateObserver.getInstance().addListener(this);

        // When MeetChatManager's sendMode is 0 or less, the loader fetches the anonymous message
        // limit.
        if (MeetChatManager.getInstance().sendMode <= 0) {
            chatDataManager.fetchAnonymousMsgLimit();
        }
    }

    private void updateDateHeader(int firstItemPos) {
        if (mDateTxt == null || chatAdapter == null) {
            return;
        }

        // Skipped during scrollBy calls made by the code itself, which set ignoreScroll.
        if (ignoreScroll) {
            return;
        }

        ChatMessage item = chatAdapter.getItem(firstItemPos);
        if (item == null) {
            return;
        }

        // The tag caches the label's last date string. If the label is visible with the same day,
        // nothing is redrawn or animated.
        Object tag = mDateTxt.getTag();
        String dateStr = DateFormatUtils.formatChatTime(getContext(), item.getTimestamp());
        if (mDateTxt.getVisibility() == View.VISIBLE && tag instanceof String && tag.equals(dateStr)) {
            return;
        }
        mDateTxt.setText(dateStr);
        mDateTxt.setTag(dateStr);
        if (mDateTxt.getVisibility() != View.VISIBLE) {
            animateDateHeader(true);
        }
    }

    public void hideDateHeader() {
        if (mDateTxt.getVisibility() == View.GONE) {
            return;
        }
        animateDateHeader(false);
    }

    public void animateDateHeader(final boolean show) {
        // Fades the label's alpha between 0.3 and 1 over 220 ms. A hide ends by making it GONE
        // when the final value 0.3 is reached.
        mDateTxt.clearAnimation();
        ValueAnimator animator;
        if (show) {
            mDateTxt.setVisibility(View.VISIBLE);
            animator = ValueAnimator.ofFloat(0.3f, 1.00f);
        } else {
            animator = ValueAnimator.ofFloat(1.00f, 0.3f);
        }
        animator.setDuration(220L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                if (mDateTxt != null) {
                    mDateTxt.setAlpha(value);
                    if (!show && value == 0.3f) {
                        mDateTxt.setVisibility(View.GONE);
                    }
                }
            }
        });
        animator.start();
    }

    private void setSoftInputMode(int inputAdjust) {
        // Switches the activity window between ADJUST_RESIZE and ADJUST_NOTHING. The keyboard,
        // smiley picker and placeholder rely on this to avoid layout jumps.
        getActivity().getWindow().setSoftInputMode(inputAdjust);
    }

    protected final void showSoftKeyboard(boolean needScrollBottom) {
        // Heights above 100 px count as a known keyboard.
        if (keyboardHeight > 100) {
            // When switching from the placeholder or the smiley picker, the window holds still
            // with ADJUST_NOTHING. After 400 ms the picker and placeholder are removed and
            // ADJUST_RESIZE returns, once the keyboard has covered their space.
            if (mEmptyView.getVisibility() == View.VISIBLE
                    || smileyPicker != null && smileyPicker.isVisible()) {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSmileyPicker(false);
                        mEmptyView.setVisibility(View.GONE);
                        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }, 400L);
            } else {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            // With no known keyboard height, a placeholder at the smiley picker's height is shown
            // and the window does not resize. The keyboard listener later corrects the placeholder
            // to the real height.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, getSmileyPickerHeight());
            mEmptyView.setLayoutParams(layoutParams);
            mEmptyView.setVisibility(View.VISIBLE);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        mInputPanelView.getTextEditor().requestFocus();
        InputMethodManager imManager = (InputMethodManager) AppEnv.getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED requests the keyboard even when the input method might otherwise decline an
        // implicit request.
        imManager.showSoftInput(mInputPanelView.getTextEditor(), InputMethodManager.SHOW_FORCED);

        mComposeLinearLayout.setSoftKeyboardOpened(true);

        // Scrolling waits for the keyboard to settle. It then re-enables the editor, scrolls to
        // the bottom, and nudges the list a further 1000 px 350 ms later for any remaining offset.
        if (needScrollBottom) {
            mComposeLinearLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    mInputPanelView.getTextEditor().setEnabled(true);
                    scrollToBottom(true, true);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.scrollBy(0, 1000);
                            hideDateHeader();
                        }
                    }, 350L);
                }
            }, keyboardShownOnce ? 220L : 380L);
        }

        keyboardShownOnce = true;
    }

    /**
     * Hides the keyboard. openSoftKeyboard true keeps the window from resizing (ADJUST_NOTHING),
     * so the smiley picker can take the keyboard's place without a jump.
     */
    public final void hideSoftKeyboard(boolean openSoftKeyboard, boolean requestFocus) {
        if (getActivity() == null || getActivity().isFinishing() || mInputPanelView == null) {
            return;
        }

        // The window mode is changed only when requestFocus is true or the placeholder is showing;
        // otherwise the current mode stays.
        if (requestFocus || mEmptyView.getVisibility() == View.VISIBLE) {
            if (keyboardHeight > 100) {
                if (openSoftKeyboard) {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                } else {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            } else {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        }

        InputMethodManager imManager = (InputMethodManager) AppEnv.getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imManager.hideSoftInputFromWindow(mInputPanelView.getTextEditor().getWindowToken(), 0);

        // The placeholder always goes, so no gap is left after the keyboard closes.
        mEmptyView.setVisibility(View.GONE);
    }

    public boolean isInputPanelExpanded() {
        // True when the keyboard, the smiley picker or the placeholder occupies the bottom. The
        // more menu gets this value when it opens.
        return (mComposeLinearLayout != null && mComposeLinearLayout.isSoftKeyboardOpened()) ||
                (smileyPicker != null && smileyPicker.getVisibility() == View.VISIBLE) ||
                (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE);
    }

    public boolean isKeyboardShown() {
        return (mComposeLinearLayout != null && mComposeLinearLayout.isSoftKeyboardOpened()) ||
                (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE);
    }

    public boolean isSmileyOrEmptyShown() {
        return (smileyPicker != null && smileyPicker.getVisibility() == View.VISIBLE) ||
                (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE);
    }

    public final void handleInputModeChange(boolean isVoice) {
        // Voice mode only scrolls to the bottom. Other modes collapse whichever of keyboard,
        // placeholder or smiley picker is open.
        if (isVoice) {
            scrollToBottom(true, true);
            return;
        }

        if ((mComposeLinearLayout != null && mComposeLinearLayout.isSoftKeyboardOpened()) ||
                mEmptyView.getVisibility() == View.VISIBLE) {
            hideSoftKeyboard(false, true);
        } else if (smileyPicker != null && smileyPicker.getVisibility() == View.VISIBLE) {
            hideSmileyPicker(false);
        }
    }

    private void toggleMoreMenu() {
        // The popup controller is created on first use and toggles between shown and dismissed. It
        // is told whether the input is expanded, whether buddyType is 1, and whether secret mode
        // is on.
        if (moreMenu == null) {
            moreMenu = new PopupWindowController();
        }
        if (moreMenu.isShowing()) {
            moreMenu.dismissPopup();
        } else {
            moreMenu.showPopup(getActivity(), this, isInputPanelExpanded(), buddyType == 1, replyCount > 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved for onResume: 2 when the keyboard or placeholder was up, otherwise 1.
        lastInputMode = isKeyboardShown() ? 2 : 1;

        // A zero resume time makes network-loss tips while paused use their shorter delays.
        lastResumeTime = 0L;

        // The buddy pair is marked inactive while paused, and onResume marks it active again.
        MeetChatManager.getInstance().setBuddyPair(buddyPair, false);

        // 收起软键盘
        KeyboardUtils.hideEditTextKeyboard(AppEnv.getAppContext(), mInputPanelView.getTextEditor());

        if (uiHandler != null) {
            // Pending network tips are dropped, and the subtitle is hidden 500 ms later.
            clearNetTipMessages();
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE_NET_TIP, 500L);
        }

        // A locked recording is reset when the screen pauses.
        if (inputHelper != null && inputHelper.locked) {
            inputHelper.resetRecordState();
        }

        AudioPlayHelper.getInstance().togglePlay();

        // A running fingerprint check is cancelled on pause. onResume retries it if the dialog is
        // still showing.
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.cancelAuthentication();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the 10 s window in which network-loss tips wait longer.
        lastResumeTime = System.currentTimeMillis();

        MeetChatManager.getInstance().setBuddyPair(buddyPair, true);
        AppEnv.initScreenSize(getContext());

        // The theme is applied on the first resume. Later resumes play an effect that arrived
        // while paused.
        if (firstResume) {
            firstResume = false;
            applyTheme();
        } else if (pendingHeartType > 0) {
            onPageChanged(pendingHeartType);
            pendingHeartType = 0;
        }

        // With nothing open at the bottom, focus or the keyboard is restored from lastInputMode,
        // or the keyboard is opened when pendingResume is set. If something is still open, the
        // placeholder is dropped and the keyboard collapsed.
        if (pendingResume || (!mComposeLinearLayout.isSoftKeyboardOpened() &&
                (mEmptyView == null || mEmptyView.getVisibility() != View.VISIBLE))) {
            if (pendingResume) {
                showSoftKeyboardDelayed();
            } else if (lastInputMode == 1) {
                mInputPanelView.getTextEditor().clearFocus();
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 300L);
            } else if (lastInputMode == 2) {
                showSoftKeyboardDelayed();
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
            hideSoftKeyboard(false, true);
        }

        pendingResume = false;

        // Any stale tip is hidden at once. If logged in, held-back read marks are flushed. If
        // online but not logged in, the connecting tip is scheduled after 10 s; with no network,
        // the unavailable tip is.
        if (uiHandler != null) {
            boolean loggedIn = MiLinkClientAdapter.getInstance().isLoggedIn();
            boolean online = HostResolver.isOnline();
            clearNetTipMessages();
            uiHandler.sendEmptyMessage(MSG_HIDE_NET_TIP);

            if (loggedIn) {
                flushPendingRead();
            } else if (online) {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTING_TIP, 10000L);
            } else {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_NET_UNAVAILABLE_TIP, 10000L);
            }
        }

        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.retryIfNotAuthenticated();
        }

        // A permission dialog left by the record helper is dismissed on return.
        if (inputHelper != null) {
            inputHelper.dismissPermissionDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // 保存草稿
        String content = chatAdapter.mentionMembers.size() > 0 && buddyType == 1 ? "" :
                mInputPanelView.getTextEditor().getText().toString().trim();
        // The draft is passed on when the editor has text or a draft was restored earlier, so
        // clearing a restored draft also reaches MeetChatManager. With pending mentions and
        // buddyType 1, an empty string is passed instead.
        if (hasSentMessage || !TextUtils.isEmpty(content)) {
            MeetChatManager.getInstance().sendTextMessage(content, buddyType, targetId, null, false);
        }

        // Teardown below assumes initData ran, because keyboardMonitor and inputHelper are used
        // without null checks.
        super.onDestroyView();

        // The keyboard monitor is dismissed and dropped; initData creates a new one if the view is
        // rebuilt.
        keyboardMonitor.dismiss()
;
        keyboardMonitor = null;
        mComposeLinearLayout = null;

        // The adapter is unbound from fragment and list before being dropped.
        if (chatAdapter != null) {
            chatAdapter.bindFragment((MessageChatFragment) null, (RecyclerView) null);
            chatAdapter = null;
        }

        // The shared confirm dialog (quit-secret or status) is closed if it is still showing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        // The loader and the record helper are released here.
        chatDataManager.dispose();
        inputHelper.release();
        if (tipPopup != null) {
            tipPopup.dismiss();
            tipPopup.release();
        }
        if (userTipDialog != null) {
            userTipDialog.dismiss();
        }
        // Removing every queued message and runnable stops the heart loops, the delayed tips and
        // all pending focus or scroll steps.
        uiHandler.removeCallbacksAndMessages(null);
        if (moreMenu != null) {
            moreMenu.onDismissed(0);
            moreMenu = null;
        }

        // The panel and title bar are nulled; the handler's tip cases and update already check for
        // null.
        mInputPanelView = null;
        titleBar = null;

        // 注销 EventBus
        EventBus.getDefault().unregister(this);

        // The loader and the buddy pair registered in initViews and initListeners are removed here.
        MeetChatManager.getInstance().removeChatPage(buddyType, targetId);
        MeetChatManager.getInstance().clearBuddyPair(buddyType, targetId);
        MiLinkStateObserver.getInstance().removeListener(this);
    }

    public boolean isInputPanelActive() {
        return mInputPanelView.isExtendedMode();
    }

    public void showQuitSecretDialog() {
        // OK dismisses the dialog and leaves secret mode through setSelected(false). Cancel just
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.quit_secret_mode_toast);
        builder.setPositiveButton(R.string.tip_OK_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != confirmDialog) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                    setSelected(false);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    public void showFingerprintDialog(int pageId) {
        // On first use the secret-mode tip screen opens instead of the check.
        if (showSecretTipIfNeeded(pageId)) {
            return;
        }
        // The fingerprint dialog is created once and reused. onPause and onResume cancel or retry
        // its check.
        if (tipPopup == null) {
            tipPopup = new FingerprintDialog(getActivity());
        }

        // Page 0 hides the keyboard first.
        if (pageId == 0) {
            hideSoftKeyboard(false, true);
        }

        tipPopup.startWithMode(pageId);
    }

    public boolean showSecretTipIfNeeded(int pageId) {
        boolean showed = false;
        // Reads the main preference show_secret_usertip and sets it on the first call. It returns
        // true only then, after opening SecretTipActivity with the page id.
        if (!PreferenceUtils.getMainBoolean("show_secret_usertip", false)) {
            showed = true;
            PreferenceUtils.setMainBoolean("show_secret_usertip", true);
            SecretTipActivity.start(getActivity(), pageId);
        }
        return showed;
    }

    public void showPasscodeDialog(int pageId) {
        if (showSecretTipIfNeeded(pageId)) {
            return;
        }
        // The passcode dialog is created once. Its dismiss listener restores ADJUST_RESIZE 250 ms
        // later, which undoes the ADJUST_NOTHING set just before it is shown.
        if (userTipDialog == null) {
            userTipDialog = new PasscodeVerifyDialog(getActivity());
            userTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }, 250L);
                }
            });
        }

        if (pageId == 0) {
            hideSoftKeyboard(false, true);
        }

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        userTipDialog.showWithMode(pageId);
    }

    @Override
    public void onClick(View view) {
        // All clicks are dropped while a voice recording is running.
        if (AudioRecordHelper.recording) {
            return;
        }
        // Clicks that AppUtils.isRapidClick flags are dropped, except the back arrow.
        if (AppUtils.isRapidClick() && view.getId() != R.id.back_image) {
            return;
        }
        // The entry to secret mode does nothing while secret mode is already on.
        if (view.getId() == R.id.back_item && replyCount > 0) {
            return;
        }

        // Attachment items, and the secret-mode entry, close the more menu and the keyboard. All
        // of them except the secret entry then need send quota.
        if (view.getId() == R.id.gallery_item
                || view.getId() == R.id.camera_item
                || view.getId() == R.id.namecard_item
                || view.getId() == R.id.location_item
                || view.getId() == R.id.file_item
                || view.getId() == R.id.back_item) {
            if (moreMenu != null && moreMenu.isShowing()) {
                moreMenu.onDismissed(0);
            }
            boolean vis = (mComposeLinearLayout != null && mComposeLinearLayout.isSoftKeyboardOpened()) ||
                    (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE);
            if (vis) {
                hideSoftKeyboard(false, false);
            }
            if (view.getId() != R.id.back_item && !checkPrivateMsgQuota()) {
                return;
            }
        }

        switch (view.getId()) {
            // The tag is the selection type set by updateSelectionBar: 1 copies text, 2 saves the
            // file, 4 adds to collection and 5 opens the image viewer. Every type except 4 leaves
            // selection mode.
            case R.id.action_img: { // 复制、收藏、保存
                hideSoftKeyboard(false, true);
                Object tag = mActionImg.getTag();
                if (tag != null && tag instanceof Integer) {
                    int type = (Integer) tag;
                    switch (type) {
                        case 1: { // 复制
                            String data = chatAdapter.getSelectedMessageText();
                            if (data != null && data.length() > 0) {
                                AppUtils.copyToClipboard(data, true);
                                ToastUtils.showShortToast(R.string.wall_copy_text_succeed);
                            }
                            exitSelectMode(true);
                            break;
                        }
                        case 2: { // 保存
                            ChatMessage selected = chatAdapter.getSingleSelectedMessage();
                            chatDataManager.saveFileToDownloads(findViewInRoot(R.id.snackbar_layout), selected);
                            exitSelectMode(true);
                            break;
                        }
                        case 4: // 收藏
                            chatDataManager.addCollect(chatAdapter.getSingleSelectedMessage());
                            break;
                        case 5: {
                            ChatMessage selected = chatAdapter.getSingleSelectedMessage();
                            if (selected != null) {
                                ViewImageActivity.startFromFragment(this, chatAdapter.getImageViewPoints(),
                                        selected.getConversationType(), selected.getTargetId(), selected.getSequence(),
                                        selected.getChatId(), true, true);
                            }
                            exitSelectMode(true);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case R.id.back_image:
                handleBack(true);
                break;
            case R.id.back_item:
                // Secret mode is guarded in this order: fingerprint if the device has one,
                // passcode if a user key exists (the string "null" counts as none), otherwise the
                // setup screen.
                if (replyCount == 0) {
                    if (AppEnv.hasFingerprint) {
                        showFingerprintDialog(1);
                        break;
                    }
                    String userKey = AppEnv.getUserKey();
                    if (userKey != null && !userKey.equals("null")) {
                        showPasscodeDialog(1);
                        break;
                    }
                    SetFingerPwActivity.start(getActivity(), 0, true, 1);
                }
                break;
            case R.id.camera_item:
            case R.id.carame_btn:
                if (!checkPrivateMsgQuota()) {
                    return;
                }

                // The camera opens only after the record permission and the mic and camera checks
                // both pass.
                if (VoipUtils.checkRecordPermission(getActivity()) && LiveUtils.checkMicCameraUsable(getActivity())) {
                    openCamera();
                }
                break;
            case R.id.close_img:
                exitSelectMode(true);
                break;
            case R.id.delete_img: { // 删除
                // A copy of the selection goes to the loader before exitSelectMode resets the
                // adapter's selection. Delete-for-me and delete-for-everyone both show the
                // progress dialog.
                final Collection<ChatMessage> selected = chatAdapter.getSelectedMessages();
                hideSoftKeyboard(false, true);
                if (selected == null) {
                    return;
                }

                DialogHelper.showDeleteMessageSheet(getActivity(), selected, new DialogHelper.DeleteListener() {
                    @Override
                    public void onDeleteForMe() {
                        loadingDialog.show();
                        chatDataManager.deleteMessages(buddyType, targetId, new ArrayList<ChatMessage>(selected));
                        exitSelectMode(true);
                    }

                    @Override
                    public void onDeleteForEveryone() {
                        loadingDialog.show();
                        chatDataManager.recallMessages(buddyType, targetId, new ArrayList<ChatMessage>(selected));
                        exitSelectMode(true);
                    }
                }, buddyType, targetId);
                break;
            }
            case R.id.file_item:
                // Request code 1007 returns the chosen path to onActivityResult.
                FileExplorerActivity.start(this, 1007);
                break;
            case R.id.forward_img: // 转发
                hideSoftKeyboard(false, true);
                // Request code 1016 returns the chosen recipients; onActivityResult forwards the
                // selected messages to them.
                ContactSelectActivity.startSelectForFragment(this, 3, 1016, 5);
                break;
            case R.id.gallery_item:
                openGallery();
                break;
            case R.id.jump_to_last_iv:
                // A pending range is scrolled to first. Otherwise the list jumps to the bottom
                // when the latest page is loaded, or the gap is loaded and onMessagesRefreshed scrolls.
                chatDataManager.showFootProgress(false);
                if (chatDataManager.hasRange()) {
                    chatDataManager.scrollToRange(chatDataManager.getRange(), mRecyclerView, chatAdapter);
                    break;
                }
                if (chatDataManager.isAtLatest()) {
                    scrollToBottom(true, true);
                    break;
                }
                chatDataManager.loadMessagesInRange(buddyType, targetId,
                        chatDataManager.getCurrentSeq(), chatDataManager.getMaxSeq());
                break;
            case R.id.location_item: { // 位置
                // The place picker is started only when a picker intent can be built. Its result
                // arrives as request code 1019.
                Intent placePickerIntent = ChatMessageUtils.buildPlacePickerIntent(getActivity());
                if (placePickerIntent != null) {
                    startActivityForResult(placePickerIntent, 1019);
                }
                break;
            }
            case R.id.more_button:
                toggleMoreMenu();
                break;
            case R.id.more_dot_img: { // 更多
                // The overflow menu needs exactly one selected message. Its second item depends on
                // whether that message is displayable.
                ChatMessage bean = chatAdapter.getSingleSelectedMessage();
                if (bean != null) {
                    showMoreMenu(true, bean.isDisplayable());
                }
                break;
            }
            case R.id.namecard_item: // 名片
                // Request code 1015 returns the chosen contact card.
                ContactSelectActivity.startSelectForFragment(this, 2, 1015, 1);
                break;
            case R.id.reply_img: { // 引用
                // The quote is built from the selected message and shown above the editor, and the
                // keyboard opens. If the list is not at the newest messages, the gap up to the
                // maximum is loaded so the reply lands at the end.
                boolean latestLoaded = chatDataManager.isAtLatest();
                ChatMessage bean = chatAdapter.getSingleSelectedMessage();
                if (bean != null) {
                    replyBean = ChatMessageUtils.buildMessageDigest(bean);
                    if (replyBean != null) {
                        mInputPanelView.getTextEditor().requestFocus();
                        mInputPanelView.setReferVisible(buddyType, targetId, replyBean, true);
                        showSoftKeyboard(true);
                        if (!latestLoaded) {
                            chatDataManager.loadMessagesInRange(buddyType, targetId,
                                    chatDataManager.getCurrentSeq(), chatDataManager.getMaxSeq());
                        }
                    }
                }
                exitSelectMode(true);
                break;
            }
            case R.id.text_input_send:
                if (inputHelper.locked) {
                    return;
                }
                if (!checkPrivateMsgQuota()) {
                    return;
                }
                if (!TextUtils.isEmpty(mInputPanelView.getTextEditor().getText().toString())) {
                    // The buddy pair is marked active again if MeetChatManager no longer has it
                    // before the text is sent.
                    if (!MeetChatManager.getInstance().isBuddyPairActive(buddyType, targetId)) {
                        MeetChatManager.getInstance().setBuddyPair(buddyPair, true);
                    }
                    sendInputText(false, false);
                }
                break;
            case R.id.text_input_smily:
                if (inputHelper.locked) {
                    return;
                }
                // If the smiley picker is open, the keyboard replaces it and the icon goes back to
                // emoji. Otherwise the keyboard closes without resizing the window and the picker
                // opens.
                if (smileyPicker != null && smileyPicker.isVisible()) {
                    showSoftKeyboard(false);
                    animateSmileyButton(true);
                    break;
                }
                hideSoftKeyboard(true, true);
                animateSmileyButton(false);
                // The picker scrolls the list to the bottom only when the keyboard was not already
                // open.
                showSmileyPicker(mComposeLinearLayout == null || !mComposeLinearLayout.isSoftKeyboardOpened());
                break;
            case R.id.zawunicode_img:
                // The selected message is highlighted in the list, then selection mode ends.
                chatAdapter.highlightSelectedMessage(mRecyclerView);
                exitSelectMode(true);
                break;
            default:
                break;
        }
    }

    private void animateSmileyButton(final boolean reset) {
        // Shrinks the smiley/keyboard button to 65 % in 160 ms. When the shrink completes, it
        // swaps the icon (emoji when reset is true, keyboard otherwise) and grows the button back
        // to full size in another 160 ms.
        mInputPanelView.getSmilyOrKeyboradBtn().clearAnimation();
        ObjectAnimator scalex = ObjectAnimator.ofFloat(mInputPanelView.getSmilyOrKeyboradBtn(), "scaleX", 1.0f, .65f);
        ObjectAnimator scaley = ObjectAnimator.ofFloat(mInputPanelView.getSmilyOrKeyboradBtn(), "scaleY", 1.0f, .65f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scalex, scaley);
        animatorSet.setDuration(160L);
        scalex.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedFraction() == 1.0F) {
                    if (reset) {
                        mInputPanelView.getSmilyOrKeyboradBtn().setImageDrawable(DrawableUtils.getDrawable(R.drawable.input_emoj));
                    } else {
                        mInputPanelView.getSmilyOrKeyboradBtn().setImageDrawable(DrawableUtils.getDrawable(R.drawable.input_keyboard));
                    }
                    ObjectAnimator scalex = ObjectAnimator.ofFloat(mInputPanelView.getSmilyOrKeyboradBtn(), "scaleX", 0.65f, 1.0f);
                    ObjectAnimator scaley = ObjectAnimator.ofFloat(mInputPanelView.getSmilyOrKeyboradBtn(), "scaleY", 0.65f, 1.0f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(scalex, scaley);
                    animatorSet.setDuration(160L);
                    animatorSet.start();
                }
            }
        });
        animatorSet.start();
    }

    @TargetApi(11)
    private final void openGallery() {
        // An unmounted or read-only storage only shows a hint.
        if (StorageUtils.isStorageUnmounted() || StorageUtils.isStorageReadOnly()) {
            ToastUtils.showShortText(getString(R.string.SDcard_tip_when_choose_pic));
        } else {
            // The picker's flag is true while quota remains. Otherwise it is true only with a
            // pending quote or secret mode. Results come back as request code 1001.
            if (remainingPrivateMsgs > 0) {
                PhotoPickerActivity.startPicker(this, 1001, true);
            } else {
                boolean showMoreImage = replyBean != null || replyCount > 0;
                PhotoPickerActivity.startPicker(this, 1001, showMoreImage);
            }
        }
    }

    final void openCamera() {
        // The path is kept for result code 1002.
        String path = ChatMessageUtils.openCamera(this);
        if (path != null) {
            cameraFilePath = path;
        }
    }

    protected void sendInputText(boolean allowEmpty, boolean unused) {
        String text = mInputPanelView.getTextEditor().getText().toString();
        // allowEmpty lets an empty editor through; the second parameter is not read.
        if (!allowEmpty && TextUtils.isEmpty(text)) {
            ToastUtils.showShortText(getString(R.string.sms_body_cannot_empty));
            return;
        }
        // With pending mentions and buddyType 1, annotation spans are rewritten in the editable
        // and the text goes out as rich text together with the mentioned members.
        if (chatAdapter.mentionMembers.size() > 0 && buddyType == 1) {
            Editable editable = mInputPanelView.getTextEditor().getEditableText();
            ChatMessageUtils.replaceAnnotationSpans(editable);
            String content = ChatMessageUtils.trimLeadingWhitespace(
                    StickerTextHelper.getInstance().filterText(editable.toString(), 1).toString());
            ArrayList members = new ArrayList<>(chatAdapter.mentionMembers.values());
            // Arguments are evaluated left to right. takeReplyBean clears the quote and
            // takeSecretFlag leaves secret mode, so both are used up by this one send.
            chatDataManager.sendRichText(buddyType, targetId, content, members, false, takeReplyBean(), takeSecretFlag());
            chatAdapter.clearMentionMembers();
        } else {
            String content = ChatMessageUtils.trimLeadingWhitespace(StickerTextHelper.getInstance().filterText(text, 1).toString());
            // Text that matches an effect plays the effect locally and attaches a BannerMsg of
            // type 2 carrying that effect type.
            int effectType = ChatMessageUtils.getEmojiType(content);
            BannerMsg extra = null;
            if (effectType > 0) {
                onPageChanged(effectType);
                extra = new BannerMsg();
                extra.type = 2;
                extra.data = new BannerMsg.BannerData(effectType);
            }
            chatDataManager.sendMessage(buddyType, targetId, 1, content, extra, false, takeReplyBean(), takeSecretFlag());
        }
        // The editor is cleared and the cursor put at 0 after every send.
        mInputPanelView.getTextEditor().setText("");
        mInputPanelView.getTextEditor().setSelection(0);
    }

    protected final void hideSmileyPicker(boolean keepIcon) {
        if (smileyPicker != null) {
            // keepIcon true leaves the button showing the keyboard icon, for callers that reopen
            // the keyboard themselves.
            if (mInputPanelView != null && !keepIcon) {
                mInputPanelView.getSmilyOrKeyboradBtn().setImageDrawable(DrawableUtils.getDrawable(R.drawable.input_emoj));
            }
            smileyPicker.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results, and results after the activity is gone, are ignored.
        if (getActivity() == null || resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 1019) { // 位置
            String placeName = data.getStringExtra("result_place_name");
            String placeAddress = data.getStringExtra("result_place_address");
            String title;
            // The title is the place name, or the address when the name is empty. A missing title,
            // or both coordinates at the 0.0 default, shows a failure toast instead of sending.
            if (TextUtils.isEmpty(placeName)) {
                title = placeAddress;
            } else {
                title = placeName;
            }

            double latitude = data.getDoubleExtra("result_place_latitude", 0.0);
            double longitude = data.getDoubleExtra("result_place_longitude", 0.0);
            LatLng center = new LatLng(latitude, longitude);

            if (TextUtils.isEmpty(title) || (center.latitude == 0.0 && center.longitude == 0.0)) {
                ToastUtils.showShortToast(R.string.location_failed);
                return;
            }

            chatDataManager.sendLocation(buddyType, targetId, center, title,
                    takeReplyBean(), placeName, placeAddress, takeSecretFlag());
        } else if (requestCode == 1002) { // 拍照
            int mediaType = data.getIntExtra("result_media_type", 0);
            // Media type 0 is a photo at the path kept by openCamera. It is sent only if that file
            // exists, compressed unless the result turns compression off. Type 1 is a video, with
            // size and duration taken from the result.
            if (mediaType == 0) {
                needCompress = data.getBooleanExtra("result_need_compress", true);
                if (!TextUtils.isEmpty(cameraFilePath) && new File(cameraFilePath).exists()) {
                    File file = new File(cameraFilePath);
                    chatDataManager.sendMediaUri(buddyType, targetId, needCompress, Uri.fromFile(file), 2, 0,
                            takeReplyBean(), takeSecretFlag());
                }
            } else if (mediaType == 1) {
                String sourcePath = data.getStringExtra("output_file_path");
                int duration = data.getIntExtra("video_duration", 0);
                int width = data.getIntExtra("result_video_widht", 0);
                int height = data.getIntExtra("result_video_height", 0);
                File file = new File(sourcePath);
                chatDataManager.sendVideoAsync(buddyType, targetId, Uri.fromFile(file),
                        duration, width, height, false, takeReplyBean(), takeSecretFlag());
            }
        } else if (1001 == requestCode) {
            // Gallery picks are compressed unless the user chose the high-quality original.
            ArrayList selectedPhotos = data.getParcelableArrayListExtra("selected_cursor_list");
            boolean isOriginal = data.getBooleanExtra("result_is_high_quality", false);
            chatDataManager.sendPhotos(selectedPhotos, !isOriginal, takeReplyBean(), takeSecretFlag());
        } else if (1007 == requestCode) {
            if (data != null) {
                String filePath = data.getStringExtra("category_result_file_path");
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    // Files judged too large by MediaFileUtils are refused, with a 1GB size in the
                    // message.
                    if (MediaFileUtils.isFileTooLarge(file)) {
                        ToastUtils.showShortText(String.format(
                                getString(R.string.offline_file_size_exceed_threshold), "1GB"));
                        return;
                    }
                    chatDataManager.sendFile(buddyType, targetId, filePath, file, takeReplyBean(), takeSecretFlag());
                }
            }
        } else if (requestCode == 1015) { // 名片
            if (data != null && data.hasExtra("select_user_cache")) {
                ContactCache userCache = (ContactCache) data.getParcelableExtra("select_user_cache");
                if (userCache != null) {
                    // A card whose uuid is 0 goes through sendContactCard. Any other card goes
                    // through sendContactUserCard.
                    if (userCache.getUuid()
 == 0L) {
                        chatDataManager.sendContactCard(buddyType, targetId, userCache, takeReplyBean(), takeSecretFlag());
                    } else {
                        chatDataManager.sendContactUserCard(buddyType, targetId, userCache, takeReplyBean(), takeSecretFlag());
                    }
                }
            }
        } else if (requestCode == 1016) { // 转发
            if (data != null && data.hasExtra("select_user_cache")) {
                // The currently selected messages are forwarded to the returned list, and
                // selection mode ends even when nothing was sent.
                List list = data.getParcelableArrayListExtra("select_user_cache");
                if (list != null && !list.isEmpty()) {
                    Collection<ChatMessage> selected = chatAdapter.getSelectedMessages();
                    if (selected != null && selected.size() > 0) {
                        chatDataManager.sendMessages(buddyType, targetId, new ArrayList<>(selected), list);
                    }
                }
            }

            exitSelectMode(true);
        } else if (requestCode == 1021) {
            if (data != null) {
                // A positive result_member_all mentions everyone. Otherwise the returned members
                // are inserted.
                if (data.hasExtra("result_member_all")) {
                    if (data.getLongExtra("result_member_all", 0L) > 0L) {
                        insertMentions(null, true);
                    }
                } else if (data.hasExtra("select_user_cache")) {
                    List list = data.getParcelableArrayListExtra("select_user_cache");
                    if (list != null && !list.isEmpty()) {
                        insertMentions(list, false);
                    }
                }
            }
        } else if (requestCode == 8808) {
            // Video changes from the viewer, or null when absent, are applied to the adapter's
            // video items.
            ArrayList modify = null;
            if (data != null && data.hasExtra("video_change")) {
                modify = data.getParcelableArrayListExtra("video_change");
            }
            chatAdapter.updateVideoMessages(modify, mRecyclerView);
        }
    }

    private void showSoftKeyboardDelayed() {
        // Opens the keyboard without the bottom scroll after 200 ms.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(false);
            }
        }, 200L);
    }

    private void insertMentions(List<GroupMember> mentionMembers, boolean addAll) {
        Editable str = mInputPanelView.getTextEditor().getEditableText();
        int selectionStart = mInputPanelView.getTextEditor().getSelectionStart();
        // The @ typed just before the cursor is removed before the mentions are added. For
        // example, text "hi @" with the cursor at 4: substring(3, 4) is "@", so it is deleted and
        // the cursor moves to 3.
        if (selectionStart >= 1) {
            String newStr = str.toString();
            int start = selectionStart - 1;
            // 去掉触发选择的 @ 符号
            if (ChatMessageUtils.isAtSymbol(newStr.substring(start, selectionStart))) {
                str.replace(start, selectionStart, "");
                mInputPanelView.getTextEditor().setSelection(start);
            }
        }
        // Named members are loaded into the adapter, or an all-members mention is added to the
        // editor text.
        if (!addAll) {
            chatAdapter.loadMentionMembers(mentionMembers, false);
        } else {
            chatAdapter.addAllMembersMention(mInputPanelView.getTextEditor().getText());
        }
    }

    public boolean onBackPressed() {
        // The hardware back passes false, so each press closes only one open layer.
        return handleBack(false);
    }

    public boolean handleBack(boolean onBack) {
        // Back is swallowed while recording is locked. Then the more menu, selection mode,
        // keyboard and smiley picker are closed in that order.
        if (inputHelper.locked) {
            return true;
        }

        if (moreMenu != null && moreMenu.isShowing()) {
            moreMenu.dismissPopup();
            return true;
        }

        if (mSelectGroup.getVisibility() == View.VISIBLE) {
            mSelectGroup.setVisibility(View.GONE);
            mActionImg.setVisibility(View.GONE);
            mForwardImg.setVisibility(View.GONE);
            exitSelectMode(true);
            return true;
        }

        // With onBack true (the title bar's back arrow), closing the keyboard or picker does not
        // stop the exit. With false, true is returned after closing one layer.
        if (mComposeLinearLayout.isSoftKeyboardOpened()) {
            hideSoftKeyboard(false, false);
            if (!onBack) {
                return true;
            }
        }

        if (smileyPicker != null && smileyPicker.isVisible()) {
            if (mSendMoreTimes != null && mSendMoreTimes.getVisibility() == View.VISIBLE) {
                mSendMoreTimes.setAlpha(1.0F);
            }
            hideSmileyPicker(false);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (!onBack) {
                return true;
            }
        }

        // Pending messages are saved before the activity finishes. false is returned only on this
        // path.
        MeetChatManager.getInstance().savePendingMessages();
        getActivity().finish();
        return false;
    }

    @Override
    public void update() {
        // Clears the quote both in the field and in the panel.
        replyBean = null;
        if (mInputPanelView != null) {
            mInputPanelView.setReferVisible(buddyType, targetId, null, false);
        }
    }

    @Override
    public void setSelected(boolean turnDown) {
        // true asks for confirmation first. The dialog's OK comes back here with false, which
        // resets secret mode and, when the more menu exists, restores the panel and the menu
        // background.
        if (turnDown) {
            showQuitSecretDialog();
            return;
        }
        replyCount = 0;
        if (mInputPanelView != null && moreMenu != null) {
            mInputPanelView.exitSecretMode();
            moreMenu.setSecretBackground(false);
        }
    }

    public int getReplyCount() {
        return replyCount;
    }

    /**
     * Returns a copy of the quoted message and clears the quote.
     */
    public MessageDto takeReplyBean() {
        // The copy is taken before update clears replyBean.
        MessageDto reply = replyBean == null ? null : replyBean.copy();
        update();
        return reply;
    }

    /**
     * Returns whether secret mode was on and turns it off.
     */
    public boolean takeSecretFlag() {
        // setSelected(false) also resets the panel and the more menu background.
        boolean secret = replyCount > 0;
        replyCount = 0;
        setSelected(false);
        return secret;
    }

    private void onChatContentChanged() {
        // Called from ChatContentObserver on the main thread; it only makes sure the smiley picker
        // exists and is wired.
        ensureSmileyPicker();
    }

    protected final void showSmileyPicker(boolean scrollToLast) {
        openSmileyPicker(-1L, scrollToLast);
    }

    public int getSmileyPickerHeight() {
        // Uses the keyboard height when it is at least the minimum dimension, otherwise the
        // default dimension. For example, a keyboardHeight of 0 (never measured) always gives the
        // default, and a height above the default is used as it is.
        float defaultHeight = AppEnv.getAppContext().getResources()
                .getDimension(R.dimen.smileypicker_default_height);
        if (keyboardHeight < defaultHeight) {
            int minHeight = (int) AppEnv.getAppContext().getResources()
                    .getDimension(R.dimen.smileypicker_min_height1);
            if (keyboardHeight >= minHeight) {
                return keyboardHeight;
            }
            return (int) defaultHeight;
        }
        return keyboardHeight;
    }

    protected final void openSmileyPicker(long packId, boolean scrollToLast) {
        // A packId of 0 or more opens the picker on that pack (mode 1). A negative id opens the
        // default view (mode 0).
        int height = getSmileyPickerHeight();
        if (smileyPicker == null) {
            ensureSmileyPicker();
        }
        if (packId >= 0L) {
            smileyPicker.show(getActivity(), 1, packId, height);
        } else {
            smileyPicker.show(getActivity(), 0, 0L, height);
        }
        if (mSendMoreTimes != null && mSendMoreTimes.getVisibility() == View.VISIBLE) {
            mSendMoreTimes.setAlpha(0.0F);
        }
        // The window stops resizing while the picker is up. With scrollToLast, the list scrolls to
        // the bottom 150 ms later.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (scrollToLast) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        scrollToBottom(true, true);
                    }
                }
            }, 150L);
        }
    }

    public void ensureSmileyPicker() {
        // The stub is inflated on first use. After that it is no longer in the view tree, so the
        // cached picker is reused.
        if (smileyPicker == null) {
            ViewStub stub = (ViewStub) findViewInRoot(R.id.smiley_picker_viewstub);
            if (stub != null) {
                smileyPicker = (FSmileyPicker) stub.inflate();
            }
        }
        // The editor and sticker listener are set again on every call. A sticker sends only while
        // quota allows, and it uses up the quote and secret mode.
        smileyPicker.setEditText(mInputPanelView.getTextEditor());
        smileyPicker.setOnStickerClickListener(new FSmileyPicker.OnStickerClickListener() {
            @Override
            public void onStickerClick(Animemoji animemoji) {
                if (!checkPrivateMsgQuota()) {
                    return;
                }
                chatDataManager.sendEmoji(buddyType, targetId, animemoji, takeReplyBean(), takeSecretFlag());
            }
        });
    }

    private void scrollToBottom(final boolean smooth, final boolean markRead) {
        // Runs after the pending layout: jumps to the last index, then, when smooth, scrolls the
        // rest in a second post. For example, range 5000, extent 1800, offset 3000 scroll a
        // further 200 px; a negative result scrolls 0.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (chatAdapter != null && chatAdapter.getItemCount() > 1 && mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                    if (smooth) {
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecyclerView != null && mRecyclerView.canScrollVertically(1)) {
                                    int offset = mRecyclerView.computeVerticalScrollRange()
                                            - (mRecyclerView.computeVerticalScrollExtent()
                                            + mRecyclerView.computeVerticalScrollOffset());
                                    mRecyclerView.scrollBy(0, offset < 0 ? 0 : offset);
                                    hideDateHeader();
                                }
                            }
                        });
                    }
                    // markRead lets the adapter update read marks for the now-visible rows.
                    if (markRead) {
                        chatAdapter.onMeetScrolled(mRecyclerView, MeetChatFragment.this);
                    }
                }
                // atBottom is set and the jump button hidden even when the list has one row or
                // none.
                atBottom = true;
                hideDateHeader();
                showJumpButton(false, -1, false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ItemPositionEvent event) {
        // Refreshes the holder of the given message id at the given position.
        chatAdapter.refreshHolderById(mRecyclerView, event.id, event.position);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TabSelectEvent event) {
        // A selected tab opens the passcode dialog, and an unselected one the fingerprint dialog,
        // each with the event position as its page.
        if (event.selected) {
            showPasscodeDialog(event.position);
        } else {
            showFingerprintDialog(event.position);
        }
    }

    /** A passed check: mode 1 turns secret mode on, mode 0 opens the locked message that was tapped. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.VerifyPrivacyModeEvent event) {
        if (event.status != 1 || chatAdapter == null) {
            return;
        }
        if (event.mode == 1) {
            // Mode 1 is handled as a SizeChangedEvent of width 1 and height 1, which turns secret
            // mode on.
            onEvent(new EventParams.SizeChangedEvent(1, 1));
            return;
        }
        chatAdapter.openHighlighted(mRecyclerView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.OffsetEvent event) {
        // The typing subtitle applies only to a buddyType 0 conversation whose target matches the
        // event. It hides 5 s after the last such event.
        if (event != null && buddyType == 0 && event.offset == targetId) {
            titleBar.showTyping();
            if (uiHandler != null) {
                uiHandler.removeCallbacks(hideTipRunnable);
                uiHandler.postDelayed(hideTipRunnable, 5000L);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.AnimeSelectEvent event) {
        if (event != null) {
            // The picker is switched to the event's pack only when it is already visible.
            ensureSmileyPicker();
            if (smileyPicker != null && smileyPicker.getVisibility() == View.VISIBLE) {
                openSmileyPicker(event.repeat, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.SizeChangedEvent event) {
        if (event != null && chatAdapter != null) {
            // The width is passed to the adapter as its tip state. With height 0, the list is
            // refreshed unless the width is -1. A nonzero height with width 1 turns secret mode on
            // and keeps the list at the bottom if it was there.
            chatAdapter.setTipState(event.width);
            if (event.height == 0) {
                if (event.width != -1) {
                    chatAdapter.notifyDataChangedSafely();
                }
            } else if (event.width == 1) {
                replyCount = 1;
                boolean oldBottom = atBottom;
                mInputPanelView.enterSecretMode();
                moreMenu.setSecretBackground(true);
                if (oldBottom) {
                    scrollToBottom(true, false);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageFlagEvent event) {
        if (!event.flag) {
            return;
        }

        // A message from anyone other than the user lifts the send quota.
        if (event.message != null && event.message.getSenderId() != AccountManager3.getInstance().getUuid()) {
            remainingPrivateMsgs = -1;
        }

        if (event.message != null && event.message.getConversationType() == buddyType
                && event.message.getTargetId() == targetId && chatAdapter != null) {
            // Status 2 only updates the loader's load state. If the loader accepts the sequence,
            // unseen messages are appended with any missing ones before them. Otherwise the
            // message is only counted on the jump button.
            if (event.message.getStatus() == 2) {
                chatDataManager.shouldLoadMore(event.message.getSequence(), false);
            } else if (chatDataManager.shouldLoadMore(event.message.getSequence(), false)) {
                if (!chatDataManager.checkAndMarkSeen(event.message.getChatId())) {
                    List<ChatMessage> messages = chatDataManager.loadMissingMessages(event.message.getSequence(), event.message);
                    chatAdapter.addMessages(messages, event.message, true);
                    unreadIds.add(event.message.getSequence());
                    afterMessageAdded(event.message, 1);
                    chatDataManager.handleNotice(event.message);
                }
            } else {
                Object tag = mJumpText.getTag();
                int count = tag == null ? 0 : (Integer) tag;
                unreadIds.add(event.message.getSequence());
                // The stored count goes up by one. For example, a tag of 2 becomes 3 with the
                // pulse.
                showJumpButton(true, count + 1, false);
                chatDataManager.resetLoadState();
                // While resumed, unread is cleared at once. Otherwise the highest sequence is kept
                // for flushPendingRead.
                if (resumed) {
                    chatDataManager.clearUnread(buddyType, targetId, event.message.getSequence(), event.message.getChatId(), true);
                } else {
                    latestPendingSeq = event.message.getSequence() > latestPendingSeq ? event.message.getSequence() : latestPendingSeq;
                }
                int gap = chatDataManager.getGap();
                // A gap of 2 to 20 messages triggers a load of newer messages when none is
                // running. Larger gaps wait for the jump button.
                if (gap > 1 && gap <= 20 && !chatDataManager.loading) {
                    chatDataManager.loadNewMessages(buddyType, targetId, 0L, 0L, chatAdapter.getItemCount());
                }
            }
        }
    }

    private void afterMessageAdded(ChatMessage message, int newCount) {
        // With fewer than 4 rows, the list counts as being at the bottom.
        if (chatAdapter.getItemCount() < 4) {
            atBottom = true;
        }

        // At the bottom and not locked, the list scrolls. Above the bottom, newCount is added to
        // the stored count: 3 new on a tag of 2 shows 5. At the bottom but locked, neither
        // happens.
        if (!chatAdapter.inputLocked && atBottom) {
            scrollToBottom(true, false);
        } else if (!atBottom) {
            Object tag = mJumpText.getTag();
            showJumpButton(true, newCount + (tag == null ? 0 : (Integer) tag), false);
        }

        // A type 2 message arriving at the bottom refreshes read marks right away.
        if (atBottom && message.getMessageType() == 2) {
            chatAdapter.onMeetScrolled(mRecyclerView, this);
        }

        if (resumed) {
            chatDataManager.clearUnread(buddyType, targetId, message.getSequence(), message.getChatId(), true);
        } else {
            latestPendingSeq = message.getSequence() > latestPendingSeq ? message.getSequence() : latestPendingSeq;
        }

        // The loader's sequence moves to the new message last, after the unread handling.
        chatDataManager.updateSeq(message.getSequence(), message.getChatId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageDeleteEvent event) {
        if (!event.confirmed) {
            return;
        }

        // The message is applied only if it belongs to this conversation and the list is visible.
        // It is handled as a sequence update plus a replacement of the row by chat id.
        if (event.message != null && event.message.getConversationType() == buddyType
                && event.message.getTargetId() == targetId && chatAdapter != null
                && mRecyclerView.getVisibility() == View.VISIBLE) {
            chatDataManager.updateSeq(event.message.getSequence(), event.message.getChatId());
            chatAdapter.addMessageReplacement(event.message.getChatId(), event.message.getSequence(), mRecyclerView);
            chatAdapter.onMeetScrolled(mRecyclerView, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageSelectEvent event) {
        if (!event.selected) {
            return;
        }

        if (event.message != null && event.message.getConversationType() == buddyType
                && event.message.getTargetId() == targetId && chatAdapter != null
                && mRecyclerView.getVisibility() == View.VISIBLE) {
            // updateSeq's result (a fetch was started) goes to the adapter. Without a fetch and at
            // the bottom, the list scrolls down.
            boolean fetching = chatDataManager.updateSeq(event.message.getSequence(), event.message.getChatId());
            chatAdapter.updateMessageStatus(event.message, fetching);
            if (!fetching && atBottom) {
                scrollToBottom(true, false);
            }
            uiHandler.removeCallbacks(markReadRunnable);
            uiHandler.postDelayed(markReadRunnable, 500L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.IntervalEvent event) {
        if (!event.active) {
            return;
        }

        // Updates the peer's read position for this conversation, with event.end as the new mark.
        if (chatAdapter != null && event.type == buddyType && event.start == targetId) {
            chatAdapter.setLastReadTime(event.end);
            chatAdapter.onMeetScrolled(mRecyclerView, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MultiSelectEvent event) {
        if (!event.multi) {
            return;
        }

        // Removed messages that were in the jump counter are taken off it. For example, a count of
        // 3 with two of the removed ids in unreadIds gives 1. flash true redraws the count without
        // the pulse.
        if (chatAdapter != null && event.position == buddyType && event.time == targetId) {
            chatAdapter.removeMessages(event.ids, null);
            if (mJumpText.getVisibility() == View.VISIBLE) {
                int count;
                if (mJumpText.getTag() == null) {
                    count = 0;
                } else {
                    count = (Integer) mJumpText.getTag();
                }

                if (count > 0 && event.ids != null && !event.ids.isEmpty()) {
                    for (Long id : event.ids) {
                        if (unreadIds.contains(id)) {
                            unreadIds.remove(id);
                            count--;
                        }
                    }
                }
                showJumpButton(true, count < 0 ? 0 : count, true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessagesLoadEvent event) {
        if (!event.hasMore) {
            return;
        }

        if (chatAdapter != null && event.count == buddyType && event.conversationId == targetId) {
            // Only messages the loader has not seen and the adapter can place are returned in
            // added. Any result lifts the send quota and is counted in unreadIds.
            List<ChatMessage> filtered = chatDataManager.filterNew(event.messages);
            List<ChatMessage> added = chatAdapter.removeAndCollectMessages(
                    event.messageIds, filtered, chatDataManager.getCurrentSeq());

            if (added != null && !added.isEmpty()) {
                remainingPrivateMsgs = -1;

                for (ChatMessage m : added) {
                    unreadIds.add(m.getSequence());
                }

                ChatMessage message = added.get(added.size() - 1);
                // When the first new sequence is within 2 of the loader's current one, the batch
                // counts as contiguous and is appended. For example, current 100 with first 102 is
                // appended, but 105 only raises the jump count.
                if (added.get(0).getSequence() - chatDataManager.getCurrentSeq() <= 2L) {
                    chatDataManager.updateSeq(message.getSequence(), message.getChatId());
                    chatDataManager.handleNoticesReverse(added);
                    afterMessageAdded(message, added.size());
                } else {
                    Object tag = mJumpText.getTag();
                    int count = tag == null ? 0 : (Integer) tag;
                    showJumpButton(true, added.size() + count, false);
                    chatDataManager.resetLoadState();
                    if (resumed) {
                        chatDataManager.clearUnread(buddyType, targetId, message.getSequence(), message.getChatId(), true);
                    } else {
                        latestPendingSeq = message.getSequence() > latestPendingSeq ? message.getSequence() : latestPendingSeq;
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageCountEvent event) {
        if (buddyType == event.count && targetId == event.time) {
            // A matching event switches the title bar's unmate icon on.
            titleBar.updateUnmateIcon(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.UserCacheEvent event) {
        // The title refreshes only for a buddyType 0 chat with this user. Avatars in the list and
        // the quote preview refresh for any user.
        if (buddyType == 0 && targetId == event.userCache.getUuid()) {
            titleBar.refreshTitleInfo(false, null);
        }
        chatAdapter.updateUserInfo(new EventParams.UserInfoEvent(event.userCache), mRecyclerView);
        mInputPanelView.refreshReferCache(event.userCache);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.BuddyEvent event) {
        if (event.buddy != null && event.buddy.getUid() == targetId) {
            // A read buddy disables input. An unread one restores mode 1 if input had been
            // disabled.
            setInputDisabled(event.buddy.isRead(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.KeywordEvent event) {
        chatAdapter.updateStickerSize(event, mRecyclerView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.StartEvent event) {
        // Finishes the activity on any StartEvent.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ActionResultEvent event) {
        if (event.success && event.type == buddyType && event.time == targetId) {
            // On a matching success, the adapter reloads the messages around the event's id.
            chatAdapter.loadMessagesAround(0L, event.id, true);
        }
    }

    @Override
    public void onMessagesRangeLoaded(List<ChatMessage> messages, long time, final int targetPosition) {
        if (messages != null && !messages.isEmpty()) {
            if (mRecyclerView != null) {
                // The list stays invisible until positioned. A valid target is scrolled to and
                // highlighted, and highlightPosition makes the list visible. Otherwise it goes to
                // the bottom with read marks updated.
                mRecyclerView.setVisibility(View.INVISIBLE);
                chatAdapter.setReplyTargetId(time);
                chatAdapter.setItems(messages);
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        if (targetPosition >= 0 && targetPosition < chatAdapter.getItemCount()) {
                            mRecyclerView.scrollToPosition(targetPosition);
                            highlightPosition(targetPosition);
                        } else {
                            if (chatAdapter != null && chatAdapter.getItemCount() > 1) {
                                mRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                                chatAdapter.onMeetScrolled(mRecyclerView, MeetChatFragment.this);
                                atBottom = true;
                            }
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMessagesPageLoaded(List<ChatMessage> messages, long loadTime, final int targetPosition, boolean isReload,
                                  long anchorTime, long lastSeq) {
        List<ChatMessage> list = messages;
        MeetChatActivity activity = (MeetChatActivity) getActivity();

        // The remaining private-message quota is recomputed from each loaded page. An empty page
        // shows the send-limit label.
        remainingPrivateMsgs = chatAdapter.getRemainingSendQuota(messages);
        if (messages == null || messages.size() == 0) {
            mSendMoreTimes.setVisibility(View.VISIBLE);
        }

        if (activity != null && activity.meetBean != null) {
            if (messages == null) {
                list = new ArrayList<>();
            }
            // With meetBean set on the activity and no messages, a synthetic meet message is
            // inserted so the list has a first row.
            if (list.size() == 0) {
                list.add(0, chatDataManager.createMeetMessage(buddyType, targetId, activity.meetBean));
            }
        }

        if (list != null && !list.isEmpty()) {
            // The list is hidden only on the first fill, so later reloads don't flicker.
            if (chatAdapter.getItemCount() == 0) {
                mRecyclerView.setVisibility(View.INVISIBLE);
            }
            chatAdapter.setReplyTargetId(loadTime);
            chatAdapter.setItems(list);
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (targetPosition >= 0 && targetPosition < chatAdapter.getItemCount()) {
                        mRecyclerView.scrollToPosition(targetPosition);
                        highlightPosition(targetPosition);
                    } else {
                        if (chatAdapter != null && chatAdapter.getItemCount() > 1) {
                            mRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                            chatAdapter.onMeetScrolled(mRecyclerView, MeetChatFragment.this);
                            // After the bottom jump, focus moves from the list to the editor.
                            mRecyclerView.clearFocus();
                            mInputPanelView.getTextEditor().requestFocus();
                            atBottom = true;
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Unread is cleared up to lastSeq with or without rows, flagged by whether there were
            // unread messages. The loader then gets showMessageAt and loadUser for this target.
            chatDataManager.clearUnread(buddyType, targetId, lastSeq, 0L, unreadCount > 0);
        } else {
            atBottom = true;
            chatDataManager.clearUnread(buddyType, targetId, lastSeq, 0L, unreadCount > 0);
        }

        chatDataManager.showMessageAt(buddyType, targetId);
        chatDataManager.loadUser(targetId);
    }

    @Override
    public void onUserBuddyLoaded(UserCache userCache, MUserBuddy buddy) {
        // A read buddy also disables the input, without the restore path.
        titleBar.setMeetBuddy(buddy);
        titleBar.refreshTitleInfo(false, null);
        if (buddy != null && buddy.isRead()) {
            setInputDisabled(true, false);
        }
    }

    /**
     * hasBottom (a reloaded window) replaces the list, otherwise the messages are appended. The
     * scroll to the bottom waits 250 ms for the layout.
     */
    @Override
    public void onMessagesRefreshed(List<ChatMessage> result, boolean hasBottom) {
        // hasBottom replaces the whole list (an existing comment covers this); an empty result
        // changes nothing.
        if (result == null || result.isEmpty()) {
            return;
        }

        if (hasBottom) {
            chatAdapter.setItems(result);
        } else {
            chatAdapter.addItems(result);
        }

        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                atBottom = true;

                if (chatAdapter != null && chatAdapter.getItemCount() > 1) {
                    scrollToBottom(true, true);
                }
            }
        }, 250L);
    }

    @Override
    public void onStatusChanged(boolean isDeleted, int code) {
        // Shares confirmDialog with the quit-secret dialog, so a new dialog replaces the reference
        // to the old one. OK clears it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(isDeleted ? R.string.this_msg_was_deleted : R.string.group_member_operation_failed);
        builder.setPositiveButton(R.string.tip_OK_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != confirmDialog) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
            }
        });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onMessagesLoaded(List<ChatMessage> messages, final int targetPosition, boolean hasNewer) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // hasNewer replaces the list. Otherwise the batch is placed before or after by comparing
        // its first sequence with the first row's; an empty adapter compares against 0.
        if (hasNewer) {
            chatAdapter.setItems(messages);
        } else {
            long oldestSeq = messages.get(0).getSequence();
            ChatMessage message = chatAdapter.getItem(0);
            // Messages older than the first item go through prependItems, the same call
            // onMessagesAdded uses. Newer ones are inserted.
            if (oldestSeq < (message == null ? 0L : message.getSequence())) {
                chatAdapter.prependItems(messages);
            } else {
                chatAdapter.addItems(messages);
            }
        }

        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The highlighted target may be far from the end, so atBottom is cleared before
                // scrolling to it.
                atBottom = false;

                if (chatAdapter != null && chatAdapter.getItemCount() > 1) {
                    chatAdapter.scrollToAndHighlight(null, targetPosition, mRecyclerView);
                }
            }
        });
    }

    @Override
    public void onMessagesInserted(List<ChatMessage> result, final int targetPosition) {
        if (result != null && result.size() > 0) {
            chatAdapter.setItems(result);
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    atBottom = false;

                    if (chatAdapter != null && chatAdapter.getItemCount() > 1) {
                        chatAdapter.scrollToAndHighlight(null, targetPosition, mRecyclerView);
                    }
                }
            });
        } else if (chatDataManager.isAtLatest()) {
            scrollToBottom(true, true);
        } else {
            chatDataManager.loadMessagesInRange(buddyType, targetId,
                    chatDataManager.getCurrentSeq(), chatDataManager.getMaxSeq());
        }
    }

    @Override
    public void onMessageExtraUpdated(ChatMessage message, AtMsg extra) {
        // Restores a draft into the editor. The watcher is detached while text is set, so no
        // composing signal or length callback fires, and reattached afterwards. hasSentMessage
        // makes onDestroyView pass the text on even if it is cleared.
        if (message != null && !TextUtils.isEmpty(message.getBody()) && !isDetached()) {
            hasSentMessage = true;
            inputWatcher.detachWatcher();
            // For buddyType other than 0 with an extra, atType 2 renders with the flag set and no
            // user list. Other types render with the listed users. Without an extra, stickers are
            // rendered into plain text.
            if (extra != null && buddyType != 0) {
                chatAdapter.setMentionMembers(extra.atType == 2, extra.atType == 2 ? null : extra.atUsers);
                inputWatcher.renderText(message.getBody(), extra.atType == 2, extra.atType != 2 ? extra.atUsers : null);
            } else {
                StickerTextHelper.setEditTextStickers(mInputPanelView.getTextEditor(), message.getBody());
            }
            inputWatcher.attachWatcher();
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInputPanelView.getTextEditor().requestFocus();
                    mInputPanelView.getTextEditor().setSelection(mInputPanelView.getTextEditor().getText().length());
                }
            }, 200L);
        }
    }

    @Override
    public void onStartLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onLoadFinished() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Brings pos into view and highlights it. If pos is the first visible row, it only updates;
     * above that, it jumps; within the visible rows, the row is scrolled to 10 px below the top.
     * Focus always moves to the editor and the list becomes visible.
     */
    private void highlightPosition(final int pos) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView == null) {
                    return;
                }

                LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
                if (pos == firstVisibleItemPosition) {
                    chatAdapter.updateMeetScrollState(mRecyclerView, MeetChatFragment.this, true);
                } else if (pos < firstVisibleItemPosition) {
                    mRecyclerView.scrollToPosition(pos);
                    chatAdapter.updateMeetScrollState(mRecyclerView, MeetChatFragment.this, true);
                } else if (pos <= lastVisibleItemPosition) {
                    int index = pos - firstVisibleItemPosition;
                    // Index 0 is the first-row case above. ignoreScroll stays set for 300 ms so
                    // the scroll does not flash the date label.
                    if (index > 0 && index < mRecyclerView.getChildCount()) {
                        View child = mRecyclerView.getChildAt(index);
                        if (child != null) {
                            ignoreScroll = true;
                            mRecyclerView.scrollBy(0, child.getTop() - 10);
                            mRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ignoreScroll = false;
                                }
                            }, 300L);
                            chatAdapter.updateMeetScrollState(mRecyclerView, MeetChatFragment.this, true);
                        }
                    }
                }

                mRecyclerView.clearFocus();
                mInputPanelView.getTextEditor().requestFocus();

                mRecyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onMessageAdded(final ChatMessage message) {
        // Chat ids already seen are skipped. A positive quota drops by one per new message: 3
        // becomes 2, and -1 (unlimited) stays.
        if (message != null && !chatDataManager.checkAndMarkSeen(message.getChatId())) {
            if (remainingPrivateMsgs > 0) {
                remainingPrivateMsgs--;
            }
            chatAdapter.addMessage(message, false);
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (mRecyclerView == null) {
                        return;
                    }
                    // The all-members mention is applied after layout, so the new row's holder
                    // exists.
                    chatAdapter.addAllMembersMention(message, mRecyclerView);
                }
            });

            // 滚动到底部
            scrollToBottom(true, false);
        }
    }

    /**
     * Returns false and shows a hint when no private message may be sent any more.
     */
    public boolean checkPrivateMsgQuota() {
        // -1 means unlimited. Positive values allow the send and are counted down in
        // onMessageAdded.
        if (remainingPrivateMsgs == -1) {
            return true;
        }

        // At 0, the keyboard closes and a hint shows in the snackbar container for 3000 ms. The
        // container is made invisible again 200 ms after the snackbar's duration.
        if (remainingPrivateMsgs == 0) {
            hideSoftKeyboard(false, false);

            final View snackbarView = findViewInRoot(R.id.snackbar_layout);
            snackbarView.setVisibility(View.VISIBLE);

            String msg = AppEnv.getAppContext().getResources().getString(R.string.you_can_send_3_private_msg_text);

            Snackbar.make(snackbarView, msg, 0).setDuration(3000).show();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (snackbarView != null) {
                        snackbarView.setVisibility(View.INVISIBLE);
                    }
                }
            }, 3200L);

            return false;
        }
        return true;
    }

    @Override
    public void onMessageSent(long sequence, boolean success, int code, long chatId) {
        if (success && sequence > 0L) {
            // At the newest messages, the loader's sequence advances to the sent message.
            // Otherwise its chat id is only marked seen, so the later fetch of the gap skips it.
            if (chatDataManager.isAtLatest()) {
                chatDataManager.updateSeq(sequence, chatId);
            } else {
                chatDataManager.markSeenId(chatId);
            }
            SyncState range = chatDataManager.getRange();
            // A pending range is stretched so its end covers the new sequence.
            if (range != null && range.lastTime < sequence) {
                range.lastTime = sequence;
            }

            // In a chat with the user's own uuid, the peer read mark follows the user's own sends.
            if (buddyType == 0 && targetId == AccountManager3.getInstance().getUuid()) {
                chatAdapter.raiseLastReadTime(sequence);
            }
            // If no row carries this chat id to replace, read marks are refreshed instead.
            if (!chatAdapter.addMessageReplacement(chatId, sequence, mRecyclerView)) {
                chatAdapter.onMeetScrolled(mRecyclerView, this);
            }
        }
    }

    @Override
    public void onConversationRemoved(long chatId) {
        // Input is disabled and the message removed, and a blocked-user toast follows.
        setInputDisabled(true, false);
        chatAdapter.removeMessageById(chatId);
        ToastUtils.showShortText(AppEnv.getAppContext().getResources()
                .getString(R.string.blocked_user_cannot_send_msg_toast));
    }

    @Override
    public void onMessageRead(long chatId) {
        chatAdapter.removeMessageById(chatId);
        // The toast shows the limit from sendMode, or 10 when sendMode is 0.
        ToastUtils.showShortText(String.format(AppEnv.getAppContext().getResources()
                        .getString(R.string.private_msg_limit_text),
                Integer.valueOf(MeetChatManager.getInstance().sendMode == 0 ? 10 : MeetChatManager.getInstance().sendMode)));
    }

    @Override
    public void onMessagesAdded(List<ChatMessage> items) {
        chatDataManager.showFootProgress(false);
        if (chatAdapter != null) {
            // Older messages go on top. Once the loader reports the start of history,
            // pull-to-refresh is switched off.
            chatAdapter.prependItems(items);
            if (chatDataManager.reachedStart) {
                mSwipeRefresh.setEnabled(false);
            }
        }
    }

    @Override
    public void onMessagesUpdated(List<ChatMessage> items) {
        if (chatAdapter != null) {
            chatAdapter.addItems(items);
        }
    }

    @Override
    public void onSelectionChanged(boolean success, ArrayList<Long> added, ArrayList<Long> removed, int capacity) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (success) {
            // On success the adapter applies both id lists. Either way the progress dialog is
            // dismissed.
            chatAdapter.removeMessages(added, removed);
        } else {
            ToastUtils.showShortText(AppEnv.getAppContext().getResources().getString(R.string.sync_failed));
        }
    }

    @Override
    public void onVisibilityChanged(boolean success) {
        if (titleBar != null) {
            titleBar.hideLoading();
        }

        if (success && chatAdapter != null) {
            // A successful clear empties the list and resets the loader. Failure shows a sync
            // error.
            chatAdapter.clearItems();
            chatDataManager.reset();
            ToastUtils.showShortToast(R.string.delete_sms_msg_succeeded);
            return;
        }
        ToastUtils.showShortText(AppEnv.getAppContext().getResources().getString(R.string.sync_failed));
    }

    @Override
    public void onRefreshStart() {
        // loadingDialog is assumed to exist here, since initViews creates it.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onTabSelected(int code) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Code 0 marks the action icon as loved; 1002 and 1003 show their toasts; anything else
        // shows a generic error. Selection mode always ends.
        if (code == 0) {
            mActionImg.setImageResource(R.drawable.detail_sticker_loved);
            ToastUtils.showShortToast(R.string.add_successfully_toast);
        } else if (code == 1002) {
            ToastUtils.showShortToast(R.string.fav_sticker_have_added);
        } else if (code == 1003) {
            ToastUtils.showShortToast(R.string.fav_sticker_fail);
        } else {
            ToastUtils.showShortToast(R.string.refresh_user_info_error);
        }
        exitSelectMode(true);
    }

    @Override
    public void onPageChanged(int type) {
        // Played later in onResume when the page is not in the foreground
        if (!resumed) {
            pendingHeartType = type;
            return;
        }

        // Types 1 to 6 map to the five effect methods below. Any other type does nothing.
        if (type == 1) { // 爆炸心
            showHeartAnimation(true, 0, true, 5);
        } else if (type == 2) { // 琉璃心
            showHeartAnimation(false, R.mipmap.heart3, true, 6);
        } else if (type == 3) {
            showFloatHearts();
        } else if (type == 4) { // 彩虹心
            showRainbow();
        } else if (type == 5) { // 生日蛋糕
            showHeartAnimation(false, R.drawable.birthday_cake, false, 7);
        } else if (type == 6) {
            showDropHearts();
        }
    }

    public void enterSelectMode() {
        // Pull-to-refresh is off while selecting, and exitSelectMode turns it back on.
        mSwipeRefresh.setEnabled(false);
        mSelectGroup.setVisibility(View.VISIBLE);
        mSelectGroup.requestLayout();
        mActionImg.setVisibility(View.VISIBLE);
        animateSelectBar();
    }

    public void animateSelectBar() {
        // The fade uses the animated fraction, not the 0.9 to 1.0 value, so the bar's alpha goes
        // from 0 to 1 in 200 ms.
        ValueAnimator va = ValueAnimator.ofFloat(0.9f, 1.0f);
        va.setDuration(200L);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                if (mSelectLayout != null) {
                    mSelectLayout.setAlpha(value);
                }
            }
        });
        va.start();
    }

    public void exitSelectMode(boolean turnDown) {
        // turnDown also clears the adapter's selection. Every action icon is hidden either way.
        if (turnDown) {
            chatAdapter.setMultiSelectMode(false, 0L, null);
        }

        mSwipeRefresh.setEnabled(true);
        mSelectGroup.setVisibility(View.GONE);
        mActionImg.setVisibility(View.GONE);
        mForwardImg.setVisibility(View.GONE);
        mReplyImg.setVisibility(View.GONE);
        mZuChangeImg.setVisibility(View.GONE);
        mDeleteImg.setVisibility(View.GONE);
        mMoreDotImg.setVisibility(View.GONE);
    }

    public void updateSelectionBar(ChatMessage message, Collection<ChatMessage> selected, int type, boolean multiple) {
        if (mSelectCount.getVisibility() != View.VISIBLE) {
            mSelectCount.setVisibility(View.VISIBLE);
        }
        // A null selection shows an empty count.
        mSelectCount.setText(String.valueOf(selected == null ? "" : selected.size()));
        if (getReplyCount() > 0) {
            mReplyImg.setVisibility(View.GONE);
        } else {
            if (selected == null || selected.size() > 1 || message == null
                    || message.getSequence() == 0L || message.getMsgLockType() > 0) {
                mReplyImg.setVisibility(View.GONE);
            } else {
                mReplyImg.setVisibility(View.VISIBLE);
            }
        }
        mReplyImg.setVisibility(View.GONE); // 引用图标一直隐藏

        if (message != null) {
            // Recallable messages show the zawunicode icon. A locked message, or no message, shows
            // delete instead of the overflow dots.
            if (message.isRecallable()) {
                mZuChangeImg.setVisibility(View.VISIBLE);
            } else {
                mZuChangeImg.setVisibility(View.GONE);
            }
            if (message.getMsgLockType() > 0) {
                mMoreDotImg.setVisibility(View.GONE);
                mDeleteImg.setVisibility(View.VISIBLE);
            } else {
                mMoreDotImg.setVisibility(View.VISIBLE);
                mDeleteImg.setVisibility(View.GONE);
            }
        } else {
            mMoreDotImg.setVisibility(View.GONE);
            mDeleteImg.setVisibility(View.VISIBLE);

            mZuChangeImg.setVisibility(View.GONE);
        }
        mForwardImg.setVisibility(View.GONE); // 转发图标一直隐藏

        // The type is stored on the action icon, and onClick reads it back to choose copy, save,
        // collect or view. Type 0 hides the icon.
        mActionImg.setTag(type);

        switch (type) {
            case 0:
                mActionImg.setVisibility(View.GONE);
                break;
            case 1:
                mActionImg.setVisibility(View.VISIBLE);
                mActionImg.setImageResource(R.drawable.detail_bar_copy);
                break;
            case 2:
                mActionImg.setVisibility(View.VISIBLE);
                mActionImg.setImageResource(R.drawable.detail_save_tolocal);
                break;
            case 4:
                mActionImg.setVisibility(View.VISIBLE);
                mActionImg.setImageResource(R.drawable.detail_sticker_notlove);
                break;
            case 5:
                mActionImg.setVisibility(View.VISIBLE);
                mActionImg.setImageResource(R.drawable.ic_play_silent);
                break;
            default:
                break;
        }
    }

    public void updateMessageState(boolean state, long first, long second, boolean flag) {
        // Hands the two values and the flag to the loader's locateMessage for this conversation.
        chatDataManager.locateMessage(state, first, second, buddyType, targetId, flag);
    }

    public void setInputDisabled(boolean disabled, boolean restore) {
        if (disabled) {
            // Disabling clears any quote and switches the panel to mode 4 once. Re-enabling with
            // restore goes back to mode 1 only from mode 4.
            if (mInputPanelView != null && mInputPanelView.getCurrentInputMode() != 4) {
                update();
                mInputPanelView.applyInputMode(4, null, 4);
            }
        } else if (restore) {
            if (mInputPanelView != null && mInputPanelView.getCurrentInputMode() == 4) {
                mInputPanelView.setInputMode(1);
            }
        }
    }

    private void applyTheme() {
        // The title bar and the select bar take theme colours for index 10.
        int themeColorRes = ThemeUtils.getThemeColorRes(10);
        titleBar.setBackgroundColor(
AppEnv.getAppContext().getResources().getColor(themeColorRes));
        mSelectLayout.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getThemeTextColorRes(10)));
    }

    @Override
    public void onLoggedIn() {
        // A login hides any tip and sends the read marks held back while disconnected.
        if (uiHandler != null) {
            clearNetTipMessages();
            uiHandler.sendEmptyMessage(MSG_HIDE_NET_TIP);
            flushPendingRead();
        }
    }

    private void flushPendingRead() {
        // Sends one clear up to the highest held-back sequence, then resets it.
        if (latestPendingSeq > 0L) {
            chatDataManager.clearUnread(buddyType, targetId, latestPendingSeq, 0L, true);
            latestPendingSeq = 0L;
        }
    }

    @Override
    public void onNoNetwork() {
        if (uiHandler != null) {
            clearNetTipMessages();
            // More than 10 s after resume, or while paused, the tip shows after 5 s. Just after a
            // resume it waits 10 s.
            if (System.currentTimeMillis() - lastResumeTime > 10000L) {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_NET_UNAVAILABLE_TIP, 5000L);
            } else {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_NET_UNAVAILABLE_TIP, 10000L);
            }
        }
    }

    @Override
    public void onDisconnected() {
        if (uiHandler != null) {
            clearNetTipMessages();
            // The connecting tip shows after 3 s normally, and after 10 s within 10 s of a resume.
            if (System.currentTimeMillis() - lastResumeTime > 10000L) {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTING_TIP, 3000L);
            } else {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTING_TIP, 10000L);
            }
        }
    }

    private void clearNetTipMessages() {
        // Every tip scheduler calls this first, so only the latest tip decision remains queued.
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_HIDE_NET_TIP);
            uiHandler.removeMessages(MSG_SHOW_CONNECTING_TIP);
            uiHandler.removeMessages(MSG_SHOW_NET_UNAVAILABLE_TIP);
        }
    }

    private void inflateHeartViews() {
        // The heart stub is inflated once. Its views are looked up and reused for all later
        // effects.
        if (dropHeartView == null || floatHeartView == null) {
            ViewStub stub = (ViewStub) findViewInRoot(R.id.heart_viewstub);
            if (stub != null) {
                heartRoot = stub.inflate();
                dropHeartView = (FloatHeartView1) heartRoot.findViewById(R.id.drop_heartv);
                floatHeartView = (FloatHeartView) heartRoot.findViewById(R.id.float_heartv);
                heartTagImage = (ImageView) heartRoot.findViewById(R.id.tagIv1);
            }
        }
    }

    private void showDropHearts() {
        inflateHeartViews();
        // An effect is skipped while a flower animation is still running or either heart view is
        // showing, so effects never overlap.
        if (flowerAnimation != null && flowerAnimation.getVisibility() == View.VISIBLE &&
                !flowerAnimation.isFinished() || dropHeartView.getVisibility() == View.VISIBLE
                || floatHeartView.getVisibility() == View.VISIBLE) {
            return;
        }

        heartRoot.setVisibility(View.VISIBLE);
        floatHeartView.setVisibility(View.GONE);
        dropHeartView.setVisibility(View.VISIBLE);
        // Both heart loops are cleared before the drop loop starts. After 10 s the loop stops and
        // the view is dismissed.
        uiHandler.removeMessages(MSG_SHOW_DROP_HEART);
        uiHandler.removeMessages(MSG_SHOW_FLOAT_HEART);
        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_DROP_HEART, 80L);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                uiHandler.removeMessages(MSG_SHOW_DROP_HEART);
                dropHeartView.dismiss(heartRoot);
            }
        }, 10000L);
    }

    private void showFloatHearts() {
        inflateHeartViews();
        if (flowerAnimation != null && flowerAnimation.getVisibility() == View.VISIBLE &&
                !flowerAnimation.isFinished() || dropHeartView.getVisibility() == View.VISIBLE
                || floatHeartView.getVisibility() == View.VISIBLE) {
            return;
        }

        heartRoot.setVisibility(View.VISIBLE);
        dropHeartView.setVisibility(View.GONE);
        floatHeartView.setVisibility(View.VISIBLE);
        // The float loop stops after 7 s, and the view is hidden with its own delay.
        uiHandler.removeMessages(MSG_SHOW_DROP_HEART);
        uiHandler.removeMessages(MSG_SHOW_FLOAT_HEART);
        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_FLOAT_HEART, 200L);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                uiHandler.removeMessages(MSG_SHOW_FLOAT_HEART);
                floatHeartView.hideAfterDelay(heartRoot);
            }
        }, 7000L);
    }

    public void showHeartAnimation(boolean first, int res, boolean sound, int type) {
        inflateHeartViews();
        if (flowerAnimation != null && flowerAnimation.getVisibility() == View.VISIBLE &&
                !flowerAnimation.isFinished() || dropHeartView.getVisibility() == View.VISIBLE
                || floatHeartView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Any old FllowerAnimation in the root's first slot is removed. A new one fills the root
        // 56 dp below the top and is removed again 1000 ms after its own duration.
        final FrameLayout root = (FrameLayout) findViewInRoot(R.id.main_tab_activity_root);

        if (root.getChildAt(0) instanceof FllowerAnimation) {
            root.removeViewAt(0);
        }

        flowerAnimation = new FllowerAnimation(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        layoutParams.topMargin = DisplayUtils.dpToPxDefault(56.0F);
        flowerAnimation.setLayoutParams(layoutParams);
        root.addView(flowerAnimation);

        flowerAnimation.setup(first, res, sound, type);
        flowerAnimation.start();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                try {
                    if (flowerAnimation != null) {
                        root.removeView(flowerAnimation);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, flowerAnimation.duration + 1000);
    }

    private void showRainbow() {
        // Plays the rainbow GIF once and hides it after 3 s. A call while it is visible is
        // ignored.
        if (getActivity() == null || mRainBow == null || mRainBow.getVisibility() == View.VISIBLE) {
            return;
        }

        GifDrawableBuilder builder = new GifDrawableBuilder().from(getResources(), R.drawable.rainbow2);
        try {
            mRainBow.setVisibility(View.VISIBLE);
            GifDrawable drawable = builder.build();
            mRainBow.setImageDrawable(drawable);
            drawable.setLoopCount(1);
            drawable.start();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        mRainBow.setVisibility(View.GONE);
                    }
                }
            }, 3000L);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void refreshActivityTheme() {
        // Asks the hosting activity to apply the theme for this pair; it is cast to
        // MeetChatActivity.
        MeetChatActivity activity = (MeetChatActivity) getActivity();
        if (activity != null) {
            activity.refreshTheme(buddyPair);
        }
    }

    public void showMoreMenu(boolean first, boolean second) {
        View anchor = titleBar.getTopLine();
        // Needs the title bar's top line as anchor and at least one visible item. first and second
        // toggle menu items 0 and 1.
        if (anchor == null || (!first && !second)) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.topbar_more_menu, popupMenu.getMenu());
        popupMenu.getMenu().getItem(0).setVisible(first);
        popupMenu.getMenu().getItem(1).setVisible(second);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.bubble_set) {
                    hideSoftKeyboard(false, true);
                    ChatMessage bean = chatAdapter.getSingleSelectedMessage();
                    // Applies the bubble style of the selected message if it has one. An unchanged
                    // style just leaves selection mode; a new one is saved and pushed to the
                    // server asynchronously.
                    if (bean != null && bean.getThemeStyle() != 0) {
                        final int style = bean.getThemeStyle();
                        DialogHelper.showBubbleSheet(getActivity(), new DialogHelper.BubbleListener() {
                            @Override
                            public void onUseBubble() {
                                exitSelectMode(true);
                                if (style == ThemeUtils.getBubbleStyle()) {
                                    return;
                                }
                                ToastUtils.showShortToast(R.string.setting_succeeded);
                                ThemeUtils.setBubbleStyle(style);
                                AccountLogin.updateServerLanguageAsync(true);
                            }

                            @Override
                            public void onMoreBubbles() {
                                ThemeBubbleActivity.start(getActivity());
                                exitSelectMode(true);
                            }
                        });
                    }
                } else if (itemId == R.id.delete_menu) {
                    // Delete from the menu goes through onClick, so the same recording and
                    // rapid-click guards apply.
                    onClick(mDeleteImg);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The MessageListener callbacks from here to the click bindings have empty bodies, so loader
     * events of these kinds change nothing on this screen.
     */
    @Override
    public void onRefreshFinished() {
    }

    @Override
    public void onClearAll() {
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onGroupInfoUpdated(GroupInfo info) {
    }

    @Override
    public void onGroupMemberChanged(GroupInfo info, int first, int second) {
    }

    @Override
    public void onGiftSent(Gift gift, int count) {
    }

    @Override
    public void onTargetChanged(boolean success, long id) {
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
    }

    @Override
    public void onMessageRemoved(ChatMessage message) {
    }

    @Override
    public void onMessagesRemoved(List<ChatMessage> items) {
    }

    @OnClick(2131297166)
    public void onClickVoip() {
    }

    @OnClick(2131296411)
    public void onClickVoipAudioCall() {
    }

    @OnClick(2131298164)
    public void onClickVoipVideoCall() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ChatPageEvent event) {
    }

    protected class ChatContentObserver extends ContentObserver {
        /**
         * The handler is held weakly, so a queued notification does not keep it alive.
         */
        private WeakReference<Handler> handlerRef;

        public ChatContentObserver(Handler handler) {
            // With no handler given to ContentObserver, onChange runs on the thread that delivers
            // the notification, hence the explicit post below.
            super(null);
            if (handler != null) {
                handlerRef = new WeakReference<>(handler);
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            if (handlerRef == null || handlerRef.get() == null) {
                return;
            }

            // Detach and removal are checked both before posting and again when the runnable runs,
            // since the fragment may leave in between.
            if (isDetached() || isRemoving()) {
                return;
            }

            handlerRef.get().post(new Runnable() {
                @Override
                public void run() {
                    if (handlerRef == null || handlerRef.get() == null) {
                        return;
                    }

                    if (isDetached() || isRemoving()) {
                        return;
                    }

                    onChatContentChanged();
                }
            });
        }
    }
}
