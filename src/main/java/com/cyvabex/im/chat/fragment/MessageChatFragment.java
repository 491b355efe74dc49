/*
 * Runs one open chat. It turns the fragment arguments into a chat target and read positions,
 * builds the loader, list adapter, title bar and voice recorder around them, and registers the
 * loader with ChatManager and itself with EventBus. The loader reports pages and changes through
 * the MessageListener callbacks, which hand the lists to the adapter and decide where to scroll.
 * Sends from the input, pickers and stickers pass takeQuoteExtra and consumeQuoteMode, so a quote
 * and secret mode apply to one message each. initViews must run first because it creates the
 * loader and adapter; onDestroyView releases them.
 */
package com.cyvabex.im.chat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.camera.filechoose.FileExplorerActivity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.activity.SecretTipActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.audio.AudioRecordHelper;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.info.MediaStateListener;
import com.cyvabex.im.chat.listener.MessageCallbacks;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.views.ChatTitleBar;
import com.cyvabex.im.chat.views.ComposeLinearLayout;
import com.cyvabex.im.chat.views.FingerprintDialog;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.chat.views.PasscodeVerifyDialog;
import com.cyvabex.im.chat.views.PopupWindowController;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.pay.ui.gift.GiftPickerView;
import com.cyvabex.im.library.pay.ui.gift.RewardLayout;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.live.LiveBusinessManager;
import com.cyvabex.im.live.LiveCardView;
import com.cyvabex.im.live.LiveUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.SetFingerPwActivity;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.sticker.picker.FSmileyPicker;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import pl.droidsonroids.gif.GifImageView;

/**
 * The chat screen of MessageChatActivity, for 1:1 (buddyType 0) and group (1) chats: the message
 * list, the input panel and the selection bar. Messages come from its ChatMessageLoader, which it
 * registers with ChatManager as the open chat.
 */
public class MessageChatFragment extends BaseFragment implements View.OnClickListener,
        MessageCallbacks.MessageListener, MediaStateListener {

    public View mSelectLayout;
    public SwipeRefreshLayout mSwipeRefresh;
    public RecyclerView mRecyclerView;
    public InputPanelViewV6 mInputPanelView;
    public View mEmptyView;
    public TextView mDateTxt;
    public ComposeLinearLayout mComposeLinearLayout;
    public View mJumpAnimation;
    public View mJumpImage;
    public TextView mJumpText;
    public View mSelectGroup;
    public TextView mSelectCount;
    public View mCloseImg;
    public ImageView mActionImg;
    public View mForwardImg;
    public View mDeleteImg;
    public View mReplyImg;
    public View mZuChangeImg;
    public View mMoreDotImg;
    public View mAudioRecordLayout;
    public View mMainTabActRoot;
    public View mVoipLayout;
    public TextView mVoipingTitleView;
    public ImageView mVoipingIconView;
    public GifImageView mRainBow;
    public View mTopUserTip;
    public View mBlockLayout;
    public View mAnnounceLayout;
    public RewardLayout mRewardLayout;
    public View mLiveLayout;
    public FootProgress mFootProgress;
    public LiveCardView mLiveCard;
    /** Shown and hidden by the live card's gift button (VisibilityEvent). */
    private GiftPickerView giftPicker;

    /** Whether the list shows its last item; set by MessageChatAdapter while scrolling. */
    public boolean isAtBottom = true;

    /**
     * Chat kind from the arguments; passed with targetId to almost every loader call.
     */
    private int buddyType;
    private long targetId;
    /**
     * The peer's read position, handed to the adapter at start.
     */
    private long peerMaxRead;
    /**
     * Together with serverMaxSeq, decides in initData where the unread boundary starts.
     */
    private long myMaxRead;
    private long serverMaxSeq;
    /**
     * Non-zero when the chat opens at a searched message; the loader is anchored there and no
     * unread count is taken.
     */
    private long searchSequence;
    private boolean isOffline;
    /**
     * Unread messages at opening, from ChatManager's counts; only tested for being above 0.
     */
    private int unreadCount;
    /**
     * Messages that arrived while the list was scrolled up; shown on the jump tip and cleared at
     * the bottom.
     */
    private int newMessageCount;

    private ChatMessageLoader loader;
    private MessageChatAdapter chatAdapter;
    private LinearLayoutManager layoutManager;
    private ChatTitleBar titleBar;
    private AudioRecordHelper inputHelper;
    private FSmileyPicker smileyPicker;
    /** The add button's menu: gallery, camera, name card, location and file. */
    private PopupWindowController moreMenu;
    /** Where the camera saves the photo; read for request code 1002. */
    private String cameraFilePath;

    /** The message quoted by the next send; taken by that send. */
    private MessageDto quoteMessage;
    /** Above 0 while secret mode is on; set by a passed check (VerifyPrivacyModeEvent mode 1). */
    private int quoteMode;
    /**
     * On while the selection bar replaces the input panel; back leaves this mode first.
     */
    private boolean multiSelect;
    private FingerprintDialog fingerprintDialog;
    private PasscodeVerifyDialog passcodeDialog;

    @Override
    public void initViews() {
        inflateLayout(R.layout.chat_message_fragment_activity);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments every value stays 0, so the chat is buddyType 0 with target 0.
            buddyType = arguments.getInt("extra_buddy_type");
            targetId = arguments.getLong("extra_target");
            peerMaxRead = arguments.getLong("peer_max_read", 0L);
            myMaxRead = arguments.getLong("my_max_read", 0L);
            serverMaxSeq = arguments.getLong("server_max_seq", 0L);
            searchSequence = arguments.getLong("extra_search_sequence", 0L);
            isOffline = arguments.getBoolean("extra_is_offline", false);
        }
        loader = new ChatMessageLoader(this);
        loader.setChatTarget(buddyType, targetId);

        chatAdapter = new MessageChatAdapter(getContext(), buddyType == 1, buddyType, targetId);
        layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short history next to the input panel.
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(chatAdapter);
        // Gives the adapter this fragment for its callbacks, such as the isAtBottom updates.
        chatAdapter.bindFragment(this, mRecyclerView);
        // Seeds the adapter with the peer's read position; onMessageRead raises it later.
        chatAdapter.raiseLastReadTime(peerMaxRead);
        loader.bindViews(mSwipeRefresh, mFootProgress);

        titleBar = new ChatTitleBar(getContext());
        titleBar.bindChat(buddyType, targetId, getActivity(), this, loader);
        titleBar.initViews(rootView);
        titleBar.setupClicks();
        titleBar.setBackClickListener(this);

        // The recorder gets the application context and the shared handler, not the activity, and
        // is released in onDestroyView.
        inputHelper = new AudioRecordHelper(AppEnv.getAppContext(), AppEnv.getHandler(), new BuddyPair(buddyType, targetId));
        inputHelper.bindChat(getActivity(), this, mAudioRecordLayout, mMainTabActRoot, mComposeLinearLayout,
                mInputPanelView, mRecyclerView, loader, buddyType, targetId);
        giftPicker = rootView.findViewById(R.id.gift_picker);
        giftPicker.setMsgPresenter(loader);
        // The live card and live session are set up only for group chats; the session is keyed by
        // the activity's hash code.
        if (buddyType == 1) {
            mLiveCard.init(getActivity(), targetId);
            LiveBusinessManager.INSTANCE.initLive(targetId, getActivity().hashCode());
        }
    }

    @Override
    public void initData() {
        BuddyPair pair = new BuddyPair(buddyType, targetId);
        ChatConversation conversation = ChatManager.getInstance().conversations.get(pair);
        // With a search anchor the count stays 0, so no unread boundary is set either.
        if (conversation != null && searchSequence == 0) {
            // Chats in notify mode 1 read lastUnreadCounts, the others unreadCounts; a missing
            // entry counts as 0.
            Integer count = conversation.getNotifyMode() == 1 ? ChatManager.getInstance().lastUnreadCounts.get(pair)
                    : ChatManager.getInstance().unreadCounts.get(pair);
            unreadCount = count == null ? 0 : count;
        }
        // Makes the loader the open chat in ChatManager; onResume repeats this.
        ChatManager.getInstance().setChatWindow(loader, buddyType, targetId);
        EventBus.getDefault().register(this);

        loader.shouldLoadMore(serverMaxSeq, true);
        loader.setAnchorSeq(searchSequence);
        // The boundary is the first unread sequence, set only with unread messages, a known read
        // position and newer messages on the server: myMaxRead 40, serverMaxSeq 45 and 5 unread
        // give 41, while myMaxRead 0 gives 0, no boundary.
        loader.setBoundary(unreadCount > 0 && myMaxRead < serverMaxSeq && myMaxRead > 0L ? myMaxRead + 1L : 0L);
        loader.loadFirstPage(buddyType, targetId, isOffline);
        loader.loadUser(targetId);
    }

    @Override
    public void initListeners() {
        mInputPanelView.getSendBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInputText();
            }
        });
        mInputPanelView.getSmilyOrKeyboradBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSmileyPicker();
            }
        });
        mInputPanelView.getAddBtn().setOnClickListener(this);
        mInputPanelView.getCameraBtn().setOnClickListener(this);
        mInputPanelView.setQuoteCloseListener(this);
        mDeleteImg.setOnClickListener(this);
        mReplyImg.setOnClickListener(this);
        mForwardImg.setOnClickListener(this);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down asks for the messages older than the oldest loaded sequence.
                loader.pullOldMessages(buddyType, targetId, loader.getOldestSeq(), 0);
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Lets the adapter update isAtBottom as the list moves.
                chatAdapter.onFragmentScrolled(recyclerView, MessageChatFragment.this);
            }
        });
        // The arrow and the count of the jump tip both scroll to the newest message and clear the
        // count.
        View.OnClickListener jumpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        };
        mJumpImage.setOnClickListener(jumpListener);
        mJumpText.setOnClickListener(jumpListener);
        mCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMultiSelect(false);
            }
        });
    }

    /** The title bar's back, the add button, its menu's items, the camera button and the selection bar's delete. */
    @Override
    public void onClick(View view) {
        // Every tap is ignored while a voice message is being recorded.
        if (AudioRecordHelper.recording) {
            return;
        }
        // Back is handled before the send block, so it works in a blocked chat.
        if (view.getId() == R.id.back_image) {
            handleBack();
            return;
        }
        // Any other tap closes an open add menu first, so picking one of its items also dismisses
        // it.
        if (view.getId() != R.id.more_button && moreMenu != null && moreMenu.isShowing()) {
            moreMenu.onDismissed(0);
        }
        if (view.getId() == R.id.delete_img) {
            // The selection is copied into a new list for the loader, and the selection mode ends
            // after either choice.
            final Collection<ChatMessage> selected = chatAdapter.getSelectedMessages();
            hideKeyboard();
            // With no selection nothing is deleted; the keyboard is still hidden.
            if (selected == null) {
                return;
            }
            DialogHelper.showDeleteMessageSheet(getActivity(), selected, new DialogHelper.DeleteListener() {
                @Override
                public void onDeleteForMe() {
                    loader.deleteMessages(buddyType, targetId, new ArrayList<ChatMessage>(selected));
                    toggleMultiSelect(false);
                }

                @Override
                public void onDeleteForEveryone() {
                    loader.recallMessages(buddyType, targetId, new ArrayList<ChatMessage>(selected));
                    toggleMultiSelect(false);
                }
            }, buddyType, targetId);
            return;
        }
        if (view.getId() == R.id.reply_img) {
            ChatMessage bean = chatAdapter.getSingleSelectedMessage();
            // Reply quotes only a single selected message, as a digest; the selection mode ends
            // whether or not a quote was made.
            quoteMessage = bean == null ? null : ChatMessageUtils.buildMessageDigest(bean);
            if (quoteMessage != null) {
                mInputPanelView.getTextEditor().requestFocus();
                mInputPanelView.setReferVisible(buddyType, targetId, quoteMessage, true);
            }
            toggleMultiSelect(false);
            return;
        }
        if (view.getId() == R.id.forward_img) {
            hideKeyboard();
            // The selection mode stays on here, because the 1016 result reads the adapter's
            // selected messages and then ends it.
            ContactSelectActivity.startSelectForFragment(this, 3, 1016, 5);
            return;
        }
        // In a blocked chat only the add button still responds; the camera and menu items stop
        // here.
        if (view.getId() != R.id.more_button && isSendBlocked()) {
            return;
        }
        switch (view.getId()) {
            case R.id.more_button:
                if (moreMenu == null) {
                    moreMenu = new PopupWindowController();
                }
                if (moreMenu.isShowing()) {
                    moreMenu.dismissPopup();
                } else {
                    // The menu is told whether the keyboard or a bottom panel is up, whether this
                    // is a group, and whether secret mode is on.
                    moreMenu.showPopup(getActivity(), this, mComposeLinearLayout.isSoftKeyboardOpened() || isSmileyOrEmptyShowing(),
                            buddyType == 1, quoteMode > 0);
                }
                break;
            case R.id.camera_item:
            case R.id.carame_btn:
                // The camera opens only when both permission checks pass.
                if (VoipUtils.checkRecordPermission(getActivity()) && LiveUtils.checkMicCameraUsable(getActivity())) {
                    openCamera();
                }
                break;
            case R.id.gallery_item:
                if (StorageUtils.isStorageUnmounted() || StorageUtils.isStorageReadOnly()) {
                    ToastUtils.showShortText(getString(R.string.SDcard_tip_when_choose_pic));
                } else {
                    PhotoPickerActivity.startPicker(this, 1001, false);
                }
                break;
            case R.id.file_item:
                FileExplorerActivity.start(this, 1007);
                break;
            case R.id.location_item:
                startActivityForResult(ChatMessageUtils.buildPlacePickerIntent(getActivity()), 1019);
                break;
            case R.id.back_item:
                // Secret mode needs the fingerprint, else the passcode; with neither set, the
                // passcode setup opens.
                if (quoteMode == 0) {
                    String userKey = AppEnv.getUserKey();
                    if (AppEnv.hasFingerprint) {
                        showFingerprintUnlock(1);
                    } else if (userKey != null && !userKey.equals("null")) {
                        showPatternUnlock(1);
                    } else {
                        SetFingerPwActivity.start(getActivity(), 0, true, 1);
                    }
                }
                break;
            case R.id.namecard_item:
                ContactSelectActivity.startSelectForFragment(this, 2, 1015, 1);
                break;
        }
    }

    private void openCamera() {
        // The path is kept only when the camera started; result 1002 reads the photo from it.
        String path = ChatMessageUtils.openCamera(this);
        if (path != null) {
            cameraFilePath = path;
        }
    }

    /**
     * Request codes: 1001 gallery, 1002 camera, 1007 file, 1015 name card, 1016 forward, 1019
     * location, 8808 video changes from the image viewer. Only RESULT_OK results are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and a fragment no longer attached are ignored.
        if (getActivity() == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1019) {
            String placeName = data.getStringExtra("result_place_name");
            String placeAddress = data.getStringExtra("result_place_address");
            // The place name is preferred, with the address as the fallback.
            String title = TextUtils.isEmpty(placeName) ? placeAddress : placeName;
            LatLng center = new LatLng(data.getDoubleExtra("result_place_latitude", 0.0),
                    data.getDoubleExtra("result_place_longitude", 0.0));
            // 0,0 is the extras' default, so it counts as a failed pick, as does a missing name
            // and address.
            if (TextUtils.isEmpty(title) || (center.latitude == 0.0 && center.longitude == 0.0)) {
                ToastUtils.showShortToast(R.string.location_failed);
                return;
            }
            // Arguments are evaluated left to right: the quote is taken, then secret mode is read
            // and turned off, so both apply to this message only.
            loader.sendLocation(buddyType, targetId, center, title, takeQuoteExtra(), placeName, placeAddress,
                    consumeQuoteMode());
        } else if (requestCode == 1002) {
            int mediaType = data.getIntExtra("result_media_type", 0);
            // Type 0 is a photo at cameraFilePath, sent only if that file exists; type 1 is a
            // recorded video whose path comes in the result.
            if (mediaType == 0) {
                if (!TextUtils.isEmpty(cameraFilePath) && new File(cameraFilePath).exists()) {
                    loader.sendMediaUri(buddyType, targetId, data.getBooleanExtra("result_need_compress", true),
                            Uri.fromFile(new File(cameraFilePath)), 2, 0, takeQuoteExtra(), consumeQuoteMode());
                }
            } else if (mediaType == 1) {
                loader.sendVideoAsync(buddyType, targetId, Uri.fromFile(new File(data.getStringExtra("output_file_path"))),
                        data.getIntExtra("video_duration", 0), data.getIntExtra("result_video_widht", 0),
                        data.getIntExtra("result_video_height", 0), false, takeQuoteExtra(), consumeQuoteMode());
            }
        } else if (requestCode == 1001) {
            ArrayList selectedPhotos = data.getParcelableArrayListExtra("selected_cursor_list");
            boolean isOriginal = data.getBooleanExtra("result_is_high_quality", false);
            // Photos are compressed unless original quality was chosen in the picker.
            loader.sendPhotos(selectedPhotos, !isOriginal, takeQuoteExtra(), consumeQuoteMode());
        } else if (requestCode == 1007) {
            String filePath = data.getStringExtra("category_result_file_path");
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                // A file over the size limit is refused with a toast before anything is sent.
                if (MediaFileUtils.isFileTooLarge(file)) {
                    ToastUtils.showShortText(String.format(getString(R.string.offline_file_size_exceed_threshold), "1GB"));
                    return;
                }
                loader.sendFile(buddyType, targetId, filePath, file, takeQuoteExtra(), consumeQuoteMode());
            }
        } else if (requestCode == 1015) {
            ContactCache userCache = data.getParcelableExtra("select_user_cache");
            if (userCache != null) {
                // A uid of 0 is a phone contact without an account, sent as a contact card.
                if (userCache.getUuid() == 0L) {
                    loader.sendContactCard(buddyType, targetId, userCache, takeQuoteExtra(), consumeQuoteMode());
                } else {
                    loader.sendContactUserCard(buddyType, targetId, userCache, takeQuoteExtra(), consumeQuoteMode());
                }
            }
        } else if (requestCode == 1016) {
            List<ChatConversation> targets = data.getParcelableArrayListExtra("select_user_cache");
            Collection<ChatMessage> selected = chatAdapter.getSelectedMessages();
            // Forwarding needs both targets and a selection; it takes neither the quote nor secret
            // mode, and the selection mode ends in every case.
            if (targets != null && !targets.isEmpty() && selected != null && !selected.isEmpty()) {
                loader.sendMessages(buddyType, targetId, new ArrayList<>(selected), targets);
            }
            toggleMultiSelect(false);
        } else if (requestCode == 8808) {
            // Passes the changed video messages, or null when the result has no data.
            chatAdapter.updateVideoMessages(data == null ? null : data.<ChatMessage>getParcelableArrayListExtra("video_change"),
                    mRecyclerView);
        }
    }

    /** Sends the typed text; an empty text is not sent. */
    private void sendInputText() {
        String text = mInputPanelView.getTextEditor().getText().toString();
        // Text made only of whitespace counts as empty.
        if (TextUtils.isEmpty(text.trim())) {
            ToastUtils.showShortToast(R.string.sms_body_cannot_empty);
            return;
        }
        // The block is checked after the empty test, so an empty text in a blocked chat still gets
        // the toast.
        if (isSendBlocked()) {
            return;
        }
        loader.sendMessage(buddyType, targetId, 1, text, null, false, takeQuoteExtra(), consumeQuoteMode());
        // The editor is cleared only after the text has been handed to the loader.
        mInputPanelView.getTextEditor().setText("");
    }

    /** The smiley/sticker panel takes the keyboard's place; a sticker is sent at once. */
    private void toggleSmileyPicker() {
        // Inflated from its stub on the first tap and then shown by falling through; later taps
        // hide it when visible and show it otherwise.
        if (smileyPicker == null) {
            smileyPicker = (FSmileyPicker) ((ViewStub) rootView.findViewById(R.id.smiley_picker_viewstub)).inflate();
            smileyPicker.setEditText(mInputPanelView.getTextEditor());
            smileyPicker.setOnStickerClickListener(new FSmileyPicker.OnStickerClickListener() {
                @Override
                public void onStickerClick(Animemoji animemoji) {
                    if (!isSendBlocked()) {
                        // A sticker goes out at once with the pending quote and secret mode,
                        // unless the chat is blocked.
                        loader.sendEmoji(buddyType, targetId, animemoji, takeQuoteExtra(), consumeQuoteMode());
                    }
                }
            });
        } else if (smileyPicker.isVisible()) {
            smileyPicker.hide();
            return;
        }
        smileyPicker.show(getActivity(), FSmileyPicker.PICKER_TYPE_EMOJI, 0L, 0);
    }

    public void scrollToBottom() {
        if (chatAdapter != null && chatAdapter.getItemCount() > 0) {
            mRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
        // The count is cleared and the tip hidden even when the list is empty.
        newMessageCount = 0;
        updateNewMessageTip(false, -1, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, so a wallpaper chosen meanwhile (Settings or this chat's menu) shows.
        ((MessageChatActivity) getActivity()).applyWallpaper(new BuddyPair(buddyType, targetId));
        // Each resume makes this chat the open one again and resets its unread count.
        ChatManager.getInstance().setChatWindow(loader, buddyType, targetId);
        ChatManager.getInstance().resetUnread(buddyType, targetId, false);
    }

    @Override
    public void onDestroyView() {
        // EventBus is unregistered first, so no event reaches the views the next lines release.
        EventBus.getDefault().unregister(this);
        if (moreMenu != null) {
            moreMenu.onDismissed(0);
        }
        mLiveCard.destroy();
        giftPicker.release();
        inputHelper.release();
        // The loader leaves ChatManager before it is disposed.
        ChatManager.getInstance().removeChatWindow(loader);
        loader.dispose();
        super.onDestroyView();
    }

    //------------------------------------ called by MessageChatActivity ------------------------

    public void handleBack() {
        // Back closes the add menu, then the selection mode, and only then returns to the main
        // screen.
        if (moreMenu != null && moreMenu.isShowing()) {
            moreMenu.dismissPopup();
            return;
        }
        if (multiSelect) {
            toggleMultiSelect(false);
            return;
        }
        if (getActivity() instanceof MessageChatActivity) {
            ((MessageChatActivity) getActivity()).backToMain();
        }
    }

    public void onClickVoip() {
        VoipUtils.showVoip();
    }

    public void onClickVoipAudioCall() {
        // A call from the current user to targetId; the video call below differs only in its first
        // flag.
        VoipUtils.startCallP2p(getActivity(), true, true, AccountManager3.getInstance().getUuid(), targetId);
    }

    public void onClickVoipVideoCall() {
        VoipUtils.startCallP2p(getActivity(), false, true, AccountManager3.getInstance().getUuid(), targetId);
    }

    //------------------------------------ called by the adapter, title bar and recorder --------

    /** Shows or hides the "new messages" jump tip; count -1 keeps the counted messages. */
    public void updateNewMessageTip(boolean atBottom, int count, boolean animate) {
        // A count of -1 keeps the current number and being at the bottom clears it: with 3
        // counted, (false, -1) shows 3 and (true, 5) hides the tip with 0.
        if (count >= 0) {
            newMessageCount = count;
        }
        if (atBottom) {
            newMessageCount = 0;
        }
        boolean show = !atBottom && newMessageCount > 0;
        mJumpImage.setVisibility(show ? View.VISIBLE : View.GONE);
        mJumpText.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mJumpText.setText(String.valueOf(newMessageCount));
        }
    }

    public boolean isKeyboardShown() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // True when the input method is serving the text editor; false without an input method
        // service.
        return imm != null && imm.isActive(mInputPanelView.getTextEditor());
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mInputPanelView.getTextEditor().getWindowToken(), 0);
        }
    }

    public void showMultiSelectBar() {
        toggleMultiSelect(true);
    }

    public void toggleMultiSelect(boolean enabled) {
        multiSelect = enabled;
        // The selection bar and the input panel swap places.
        mSelectLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mInputPanelView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (!enabled) {
            // Leaving also takes the adapter out of selection mode; entering leaves the adapter as
            // it is.
            chatAdapter.setMultiSelectMode(false, 0, null);
        }
    }

    public void updateSelectionBar(ChatMessage message, Collection<ChatMessage> messages, int statusCode, boolean hasUnsend) {
        // Shows the size of messages, or 0 when it is null.
        mSelectCount.setText(String.valueOf(messages == null ? 0 : messages.size()));
        boolean single = message != null;
        // Reply needs a single selected message and nothing unsent in the selection; forward is
        // hidden as soon as anything is unsent.
        mReplyImg.setVisibility(single && !hasUnsend ? View.VISIBLE : View.GONE);
        mForwardImg.setVisibility(hasUnsend ? View.GONE : View.VISIBLE);
    }

    public void setProgressVisible(boolean visible) {
        mFootProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Mode 0 opens a locked message, 1 turns secret mode on; the result is a VerifyPrivacyModeEvent. */
    public void showFingerprintUnlock(int mode) {
        if (showSecretTipIfNeeded(mode)) {
            return;
        }
        // Created once and reused for both modes.
        if (fingerprintDialog == null) {
            fingerprintDialog = new FingerprintDialog(getActivity());
        }
        // Opening a locked message hides the keyboard first; turning on secret mode leaves it
        // open.
        if (mode == 0) {
            hideKeyboard();
        }
        fingerprintDialog.startWithMode(mode);
    }

    public void showPatternUnlock(int mode) {
        if (showSecretTipIfNeeded(mode)) {
            return;
        }
        // Same flow as showFingerprintUnlock, with the passcode dialog.
        if (passcodeDialog == null) {
            passcodeDialog = new PasscodeVerifyDialog(getActivity());
        }
        if (mode == 0) {
            hideKeyboard();
        }
        passcodeDialog.showWithMode(mode);
    }

    /** The tip shows once per install, before the first check; its close asks for the check again (TabSelectEvent). */
    private boolean showSecretTipIfNeeded(int mode) {
        if (PreferenceUtils.getMainBoolean("show_secret_usertip", false)) {
            return false;
        }
        // The flag is stored before the tip starts, so the tip appears once and later calls go
        // straight to the check.
        PreferenceUtils.setMainBoolean("show_secret_usertip", true);
        SecretTipActivity.start(getActivity(), mode);
        return true;
    }

    public void insertText(String text) {
        Editable editable = mInputPanelView.getTextEditor().getEditableText();
        // Inserts at the cursor, or at the start of a selection.
        editable.insert(mInputPanelView.getTextEditor().getSelectionStart(), text);
    }

    public void openContactPicker() {
        if (chatAdapter != null) {
            chatAdapter.sendUserCard(true);
        }
    }

    public boolean isSendDisabled() {
        // A chat counts as blocked exactly while its block bar is visible.
        return mBlockLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isSendBlocked() {
        return isSendDisabled();
    }

    public MessageDto getQuoteMessage() {
        // Like takeQuoteExtra, each call clears the quote, so only the first caller gets it.
        return takeQuoteExtra();
    }

    public MessageDto getQuotedMessage() {
        return takeQuoteExtra();
    }

    public boolean isQuoteAnonymous() {
        // Each call turns secret mode off, as consumeQuoteMode does.
        return consumeQuoteMode();
    }

    public boolean isQuoteToSend() {
        return consumeQuoteMode();
    }

    public int getQuoteMode() {
        return quoteMode;
    }

    /** Hands out a copy of the quoted message once and hides the quote above the input. */
    public MessageDto takeQuoteExtra() {
        MessageDto quote = quoteMessage == null ? null : quoteMessage.copy();
        // update() clears the quote, so a second call returns null.
        update();
        return quote;
    }

    /** Whether secret mode was on; it is turned off, so one message goes out as secret. */
    public boolean consumeQuoteMode() {
        boolean secret = quoteMode > 0;
        // setSelected(false) sets quoteMode to 0 and takes the input panel out of its secret look.
        setSelected(false);
        return secret;
    }

    /** The quote's close button. */
    @Override
    public void update() {
        quoteMessage = null;
        mInputPanelView.setReferVisible(buddyType, targetId, null, false);
    }

    /** true: the secret bar's close button asks first; false: secret mode ends. */
    @Override
    public void setSelected(boolean ask) {
        if (ask) {
            // Confirming the dialog runs the false branch below.
            new AlertDialog.Builder(getActivity()).setMessage(R.string.quit_secret_mode_toast)
                    .setPositiveButton(R.string.tip_OK_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSelected(false);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            return;
        }
        quoteMode = 0;
        // The input panel and menu background are reset only when the add menu has been created.
        if (moreMenu != null) {
            mInputPanelView.exitSecretMode();
            moreMenu.setSecretBackground(false);
        }
    }

    public boolean isSmileyOrEmptyShowing() {
        // && binds tighter than ||: true when the smiley picker is visible, or when the empty
        // panel view is visible.
        return smileyPicker != null && smileyPicker.isVisible() || mEmptyView.getVisibility() == View.VISIBLE;
    }

    public int getSmileyPickerHeight() {
        // Falls back to the empty panel's height when the picker is absent or hidden.
        return smileyPicker != null && smileyPicker.isVisible() ? smileyPicker.getHeight() : mEmptyView.getHeight();
    }

    public void onLocateMessage(boolean found, int position) {
        // A miss or a negative position leaves the list where it is.
        if (found && position >= 0) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    public void loadAroundMessage(boolean found, long findId, long seq, boolean stayTuned) {
        // The loader is given the id first, then asked for the messages around seq.
        loader.updateRange(findId);
        loader.locateMessage(found, findId, seq, 20, 0, stayTuned);
    }

    public void onMessageLocated() {
        setProgressVisible(false);
    }

    public void sendExtraItem(AtMsg.AtUser atUser, boolean all, Editable editable, boolean insert) {
        // Only the mention text is inserted, "@" plus the name and a space, so a user named Ann
        // adds "@Ann ".
        if (atUser != null && insert) {
            insertText("@" + atUser.userName + " ");
        }
    }

    public void sendExtraList(List<AtMsg.AtUser> atUsers, boolean all, Editable editable, boolean insert) {
        if (atUsers != null) {
            // Users are inserted in list order; a null list adds nothing.
            for (AtMsg.AtUser user : atUsers) {
                sendExtraItem(user, all, editable, insert);
            }
        }
    }

    //------------------------------------ events -----------------------------------------------

    /** A message received while this chat is open. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageFlagEvent event) {
        // Only flagged events carrying a message for this chat pass, and only once the adapter
        // exists.
        if (!event.flag || event.message == null || event.message.getConversationType() != buddyType
                || event.message.getTargetId() != targetId || chatAdapter == null) {
            return;
        }
        // The message is added to the list only when loader.updateSeq returns false for its
        // sequence and id.
        if (!loader.updateSeq(event.message.getSequence(), event.message.getChatId())) {
            onMessageAdded(event.message);
        }
    }

    /** The secret tip was closed: the check it stood before. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TabSelectEvent event) {
        // selected picks the passcode, otherwise the fingerprint; position carries the mode.
        if (event.selected) {
            showPatternUnlock(event.position);
        } else {
            showFingerprintUnlock(event.position);
        }
    }

    /** A passed check: mode 1 turns secret mode on, mode 0 opens the locked message that was tapped. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.VerifyPrivacyModeEvent event) {
        // Only status 1 counts as a passed check.
        if (event.status != 1 || chatAdapter == null) {
            return;
        }
        if (event.mode == 1) {
            quoteMode = 1;
            mInputPanelView.enterSecretMode();
            if (moreMenu != null) {
                moreMenu.setSecretBackground(true);
            }
            return;
        }
        // Mode 0 opens the highlighted locked message.
        chatAdapter.openHighlighted(mRecyclerView);
    }

    /** The live card's gift button. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.VisibilityEvent event) {
        if (event.visible) {
            giftPicker.show();
        } else {
            giftPicker.hide();
        }
    }

    /** The result of a send. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.MessageSelectEvent event) {
        // Matched by target id alone.
        if (event.message != null && event.message.getTargetId() == targetId && chatAdapter != null) {
            chatAdapter.updateMessageStatus(event.message, true);
        }
    }

    //------------------------------------ MessageCallbacks.MessageListener ---------------------

    @Override
    public void onStartLoading() {
        setProgressVisible(true);
    }

    @Override
    public void onLoadFinished() {
        setProgressVisible(false);
    }

    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onRefreshFinished() {
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClearAll() {
        chatAdapter.clearItems();
    }

    @Override
    public void onDataChanged() {
        chatAdapter.notifyDataChangedSafely();
    }

    @Override
    public void onConversationRemoved(long target) {
        // The screen closes when its own conversation is removed.
        if (target == targetId && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onMessageSent(long messageId, boolean successed, int state, long targetId) {
        // The whole list is redrawn, whatever the result.
        chatAdapter.notifyDataChangedSafely();
    }

    @Override
    public void onUserBuddyLoaded(UserCache userCache, MUserBuddy userBuddy) {
        // User, group and member updates all refresh the title the same way.
        titleBar.refreshTitleInfo(false, null);
    }

    @Override
    public void onMessageAdded(ChatMessage message) {
        // Captured before addMessage, so the decision uses where the user was when the message
        // arrived.
        boolean wasAtBottom = isAtBottom;
        chatAdapter.addMessage(message, false);
        // Own messages always scroll down; other messages do so only when the list was at the
        // bottom, and otherwise the tip count rises by one.
        if (wasAtBottom || message.getSenderId() == AccountManager3.getInstance().getUuid()) {
            scrollToBottom();
        } else {
            updateNewMessageTip(false, newMessageCount + 1, true);
        }
    }

    @Override
    public void onMessageExtraUpdated(ChatMessage message, AtMsg atMsg) {
        chatAdapter.updateMessageStatus(message, false);
    }

    @Override
    public void onGroupInfoUpdated(GroupInfo groupInfo) {
        titleBar.refreshTitleInfo(false, null);
    }

    @Override
    public void onGroupMemberChanged(GroupInfo groupInfo, int count, int limit) {
        titleBar.refreshTitleInfo(false, null);
    }

    @Override
    public void onGiftSent(Gift gift, int giftCount) {
    }

    @Override
    /** An older page pulled by the refresh at the top. */
    public void onMessagesAdded(List<ChatMessage> messages) {
        // Older messages go in front of the loaded ones.
        chatAdapter.prependItems(messages);
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onMessagesInserted(List<ChatMessage> messages, int conversationType) {
        chatAdapter.addMessages(messages, null, false);
    }

    @Override
    /** The messages around a located one; lastFetchedCount is its position. */
    public void onMessagesLoaded(List<ChatMessage> messages, int lastFetchedCount, boolean hasMore) {
        chatAdapter.setItems(messages);
        showPosition(lastFetchedCount);
    }

    @Override
    /** The stored messages shown before the first page arrives; conversationType is the first to show. */
    public void onMessagesRangeLoaded(List<ChatMessage> messages, long messageIndex, int conversationType) {
        chatAdapter.setItems(messages);
        showPosition(conversationType);
    }

    @Override
    public void onMessagesPageLoaded(List<ChatMessage> messages, long pageColumn, int lastFetchedCount, boolean hasMore,
                                     long conversationType, long add) {
        // The first page; lastFetchedCount is the first unread message to show, or -1.
        if (messages != null) {
            // A null page changes no items but still stops the refresh spinner.
            chatAdapter.setItems(messages);
            showPosition(lastFetchedCount);
        }
        mSwipeRefresh.setRefreshing(false);
    }

    /** Scrolls to position, or to the newest message when position is -1. */
    private void showPosition(int position) {
        // position is a message index mapped through toAdapterPosition; -1 or any index outside
        // the list scrolls to the newest message, so 5 with 3 items goes to the bottom.
        if (position >= 0 && position < chatAdapter.getItemCount()) {
            mRecyclerView.scrollToPosition(chatAdapter.toAdapterPosition(position));
        } else {
            scrollToBottom();
        }
    }

    @Override
    public void onMessagesRefreshed(List<ChatMessage> refreshMessages, boolean unread) {
        chatAdapter.addMessages(refreshMessages, null, false);
    }

    @Override
    public void onStatusChanged(boolean multiSelectionMode, int selectedCount) {
        // The bar shows the count reported by the loader.
        mSelectCount.setText(String.valueOf(selectedCount));
    }

    @Override
    public void onTargetChanged(boolean allSelected, long targetId) {
    }

    @Override
    public void onSelectionChanged(boolean addOrDel, ArrayList<Long> selected, ArrayList<Long> removed, int targetId) {
        // Only the removed ids are acted on, and their messages leave the list.
        if (removed != null && !removed.isEmpty()) {
            chatAdapter.removeMessages(removed, new ArrayList<Long>());
        }
    }

    @Override
    public void onMessageRead(long messageId) {
        // Raises the adapter's read mark to this message id.
        chatAdapter.raiseLastReadTime(messageId);
    }

    @Override
    public void onMessageRemoved(ChatMessage message) {
        chatAdapter.removeMessageById(message.getChatId());
    }

    @Override
    public void onMessagesRemoved(List<ChatMessage> messages) {
        // Removed one by one by chat id.
        for (ChatMessage message : messages) {
            chatAdapter.removeMessageById(message.getChatId());
        }
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
        chatAdapter.updateMessageStatus(message, false);
    }

    @Override
    public void onMessagesUpdated(List<ChatMessage> messages) {
        // Each message is updated in place, not redrawn as a whole list.
        for (ChatMessage message : messages) {
            chatAdapter.updateMessageStatus(message, false);
        }
    }

    @Override
    public void onTabSelected(int position) {
    }

    @Override
    public void onPageChanged(int position) {
    }

    /** The end of clearMessages: the title bar's spinner stops either way. */
    @Override
    public void onVisibilityChanged(boolean finished) {
        titleBar.hideLoading();
        if (finished) {
            chatAdapter.clearItems();
        } else {
            ToastUtils.showShortText(getString(R.string.sync_failed));
        }
    }
}
