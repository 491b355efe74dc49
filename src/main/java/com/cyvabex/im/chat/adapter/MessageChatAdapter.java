/*
 * Backs the chat message list: each ChatMessage is mapped to one of twenty-one holder kinds by its
 * type and whether the current user sent it, and per-chat UI state is kept here for the holders
 * and the owning screen to read: the highlighted row, the multi-selection, the mention list, the
 * read marker, the wallpaper tint and the theme flags. The adapter talks to either a
 * MessageChatFragment or a MeetChatFragment through weak references, chosen by isMeetMode, so most
 * fragment-facing calls do nothing once that fragment is gone. Many operations act only on the
 * rows the LinearLayoutManager reports as visible, and some also rebind a couple of rows just
 * outside that range. Locating a message runs a database lookup on a serial background pool, then
 * on the main thread either scrolls to and flashes the row or hands the request back to the
 * fragment to load more history. bindFragment or bindMeetFragment has to run first, or those
 * fragment-facing methods find no target.
 */
package com.cyvabex.im.chat.adapter;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.camera.gallery.ViewPoint;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.audio.AudioPlayHandler;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.holder.AskFriendCardHolder;
import com.cyvabex.im.chat.holder.AudioMessageHolder;
import com.cyvabex.im.chat.holder.MessageViewHolder;
import com.cyvabex.im.chat.holder.GiftMessageHolder;
import com.cyvabex.im.chat.holder.ImageMessageHolder;
import com.cyvabex.im.chat.holder.LeftFileHolder;
import com.cyvabex.im.chat.holder.LeftGiftHolder;
import com.cyvabex.im.chat.holder.LeftImageHolder;
import com.cyvabex.im.chat.holder.LeftLocationHolder;
import com.cyvabex.im.chat.holder.LeftStickerHolder;
import com.cyvabex.im.chat.holder.LeftTextHolder;
import com.cyvabex.im.chat.holder.LeftUserCardHolder;
import com.cyvabex.im.chat.holder.LeftVideoHolder;
import com.cyvabex.im.chat.holder.LocationMessageHolder;
import com.cyvabex.im.chat.holder.MeetAudioCardHolder;
import com.cyvabex.im.chat.holder.MessageBubbleBinder;
import com.cyvabex.im.chat.holder.RightAudioHolder;
import com.cyvabex.im.chat.holder.RightFileHolder;
import com.cyvabex.im.chat.holder.RightTextHolder;
import com.cyvabex.im.chat.holder.StickerMessageHolder;
import com.cyvabex.im.chat.holder.SystemMsgHolder;
import com.cyvabex.im.chat.holder.UserCardHolder;
import com.cyvabex.im.chat.holder.VideoHolder;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.util.ChatUtil;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.SetFingerPwActivity;
import com.cyvabex.im.meet.activity.MeetChatFragment;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * 聊天消息列表适配器，按消息类型创建不同的ViewHolder
 */
public class MessageChatAdapter extends HeaderFooterAdapter<ChatMessage> {

    /**
     * Identifies the conversation for database lookups, wallpaper preferences and outgoing
     * messages; chatType and chatId travel together into ChatStore, ChatDataStore, PreferenceUtils
     * and sendMessage.
     */
    public long chatId;
    public boolean groupChat = false;
    public int chatType;
    /**
     * Only moves forward: raiseLastReadTime and setLastReadTime both ignore any value not greater
     * than the current one, and the starting 0 lets the first positive id through.
     */
    public long lastReadTime = 0;
    /**
     * Read once from AccountManager3.isWalletOpen in the constructor, and only for group chats;
     * together with hasMembers and groupChat it decides canMentionAll.
     */
    private boolean canManageGroup;
    private boolean hasMembers;
    /**
     * Keys are user ids, and the key -1 is reserved for the all-members entry. Insertion order is
     * kept, so getMentionMemberIds returns ids in the order they were added.
     */
    public LinkedHashMap<Long, AtMsg.AtUser> mentionMembers = new LinkedHashMap<>();    //当前群的提及成员列表, 最多20个
    public long replyTargetId = 0;

    /**
     * Replaced by whichever bind method ran last; binding with a null RecyclerView sets it to
     * null, and then the methods that read it return early.
     */
    public WeakReference<RecyclerView> recyclerViewRef;

    public int highlightPosition = -1;                     // 闪烁item和消息
    /**
     * Compared with ChatMessage.getChatId(), not with a sequence; -1 in both highlight fields
     * means no row is highlighted.
     */
    public long highlightMessageId = -1;
    private int tipState = 0;
    /**
     * Each change made in this class is copied into the static ChatUtil.multiSelectMode, so code
     * elsewhere can read the mode without holding the adapter.
     */
    public boolean multiSelectMode = false;
    /**
     * Keyed by message id, in insertion order. toggleSelectMessage caps it at 50 entries, and
     * getSingleSelectedMessage and getSelectedMessageText depend on it holding exactly one.
     */
    public LinkedHashMap<Long, ChatMessage> selectedMessages = new LinkedHashMap<>();
    public boolean inputLocked = false;
    /**
     * Not assigned in this class; updateBottomFlag copies it into showNewMessageTip after a delay.
     */
    public boolean isAtBottom = false;
    public boolean showNewMessageTip = false;
    /**
     * The reset is skipped when no fragment is bound at the moment the delay ends, and in that
     * case the flag stays true.
     */
    public boolean notifyPending = false;              // notifyDataSetChanged后200ms内为true
    /**
     * Only one of the two fragment references is used for a given call, picked by isMeetMode;
     * hasFragmentRef accepts either one being alive.
     */
    private WeakReference<MessageChatFragment> chatFragmentRef;
    private WeakReference<MeetChatFragment> meetFragmentRef;
    public boolean isDarkTheme = false;
    /**
     * Integer.MAX_VALUE means no tint. Any other value is a color resource already resolved by
     * updateWallPaperColor, and refreshWallPaperColor or resetWallPaperColor may replace it later.
     */
    public int wallPaperColor = Integer.MAX_VALUE;
    /**
     * Set to true only by bindMeetFragment, and nothing here sets it back to false.
     */
    public boolean isMeetMode = false;
    /**
     * The row that scrollToAndHighlight flashed last; clearHighlight resets its background before
     * the next flash starts.
     */
    private View highlightedView = null;
    /**
     * Holds the background color applied last during a flash, so the animator sets a new color
     * only when the band changes and not on every frame.
     */
    private int highlightColor;
    /**
     * Held strongly, unlike the fragments; addMessage and addMessages hide it in meet mode when it
     * is visible.
     */
    private TextView tipView;

    /**
     * Group state and wallpaper are read once here. For a group chat, a GroupInfo missing from the
     * cache or one with zero members leaves hasMembers false until setHasMembers changes it.
     */
    public MessageChatAdapter(Context context, boolean groupChat, int chatType, long chatId) {
        super(context);
        this.groupChat = groupChat;
        this.chatType = chatType;
        this.chatId = chatId;

        if (groupChat) {
            canManageGroup = AccountManager3.getInstance().isWalletOpen();

            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(chatId);
            if (groupInfo != null && groupInfo.getMemberCount() > 0) {
                hasMembers = true;
            }
        }

        // bindMeetFragment later overrides this value with false, whatever night mode says.
        isDarkTheme = ThemeUtils.isNightMode();

        // The stored tint is applied only for a group chat whose id is absent from
        // ChatManager.groupIds and whose stored value is not Integer.MAX_VALUE; otherwise
        // wallPaperColor keeps its default of no tint.
        if (!ChatManager.getInstance().groupIds.contains(chatId)) {
            int wallpaperColor = PreferenceUtils.getWallpaperColor(chatType, chatId);
            if (wallpaperColor != Integer.MAX_VALUE && groupChat) {
                updateWallPaperColor(wallpaperColor);
            }
        }
    }

    public void setReplyTargetId(long replyTargetId) {
        this.replyTargetId = replyTargetId;
    }

    /**
     * Position and id are stored together, so resetHighlight can find the row again by id if the
     * row has moved to an earlier position since.
     */
    public void setHighlight(int position, long messageId) {
        highlightPosition = position;
        highlightMessageId = messageId;
    }

    /** After a passed check, opens the locked message that was tapped (the highlighted one). */
    public void openHighlighted(RecyclerView list) {
        // When no holder is laid out at highlightPosition, for example after the row scrolled
        // away, nothing is found and only the highlight is cleared.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(highlightPosition);
        if (holder instanceof MessageViewHolder) {
            // A holder's onRecycled shows its message unlocked.
            ((MessageViewHolder) holder).onRecycled();
        }
        // Resetting both fields to -1 makes a later resetHighlight skip its search.
        setHighlight(-1, -1);
    }

    public void setTipState(int state) {
        tipState = state;
    }

    public int getTipState() {
        return tipState;
    }

    /**
     * Raises the marker without rebinding rows, unlike setLastReadTime. With lastReadTime 500 and
     * maxMessageId 480, the value stays 500.
     */
    public void raiseLastReadTime(long maxMessageId) {
        if (lastReadTime < maxMessageId) {
            lastReadTime = maxMessageId;
        }
    }

    /**
     * A null argument clears the matching reference, so bindFragment(null, null) detaches the
     * adapter. It leaves isMeetMode, theme and wallpaper as they are.
     */
    public void bindFragment(MessageChatFragment fragment, RecyclerView recyclerView) {
        if (fragment == null) {
            chatFragmentRef = null;
        } else {
            chatFragmentRef = new WeakReference<>(fragment);
        }
        if (recyclerView == null) {
            recyclerViewRef = null;
        } else {
            recyclerViewRef = new WeakReference<>(recyclerView);
        }
    }

    /**
     * Puts the adapter into meet mode for the rest of its life and forces a light theme and no
     * wallpaper tint, whatever the constructor worked out.
     */
    public void bindMeetFragment(MeetChatFragment fragment, RecyclerView recyclerView, TextView tip_view) {
        if (fragment == null) {
            meetFragmentRef = null;
        } else {
            meetFragmentRef = new WeakReference<>(fragment);
        }
        if (recyclerView == null) {
            recyclerViewRef = null;
        } else {
            recyclerViewRef = new WeakReference<>(recyclerView);
        }
        isMeetMode = true;
        isDarkTheme = false;
        wallPaperColor = Integer.MAX_VALUE;

        tipView = tip_view;
    }

    /**
     * The full rebind runs only when the flag actually flips and there is data, so rows are
     * rebound and can pick up the new canMentionAll value.
     */
    public void setHasMembers(boolean hasMembers) {
        boolean hadMembers = this.hasMembers;
        this.hasMembers = hasMembers;

        //可以@和不可@状态无缝切换
        if (getDataCount() > 0 && hadMembers != hasMembers) {
            notifyDataChangedSafely();
        }
    }

    /**
     * True only in a group chat where members are known and canManageGroup is set; a one-to-one
     * chat always gets false.
     */
    public boolean canMentionAll() {
        return groupChat && hasMembers && canManageGroup;
    }


    /**
     * Separate from multiSelectMode: only its setter changes it, and the selection methods in this
     * class neither read nor write it.
     */
    private boolean inSelectMode;

    public boolean getInSelectMode() {
        return inSelectMode;
    }

    public void setInSelectMode(boolean inSelectMode) {
        this.inSelectMode = inSelectMode;
    }


    /**
     * Inserts nothing. After 300 ms, and only if a fragment is still bound and the message is a
     * GIF, it calls onVisible on the holders at the last two adapter positions.
     */
    public void addAllMembersMention(final ChatMessage message, final RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasFragmentRef()) {
                    return;
                }

                // 如果是动图，就得强制刷新显示
                if (MessageBubbleBinder.isGifMessage(message)) {
                    // With 10 items the loop visits 9 and 8, then stops at 7 because 7 < 8, so at
                    // most two rows are touched.
                    int count = getItemCount();
                    for (int i = count - 1; i >= 0; i--) {
                        if (i < count - 2) {
                            break;
                        }

                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder != null && holder instanceof MessageViewHolder) {
                            ((MessageViewHolder) holder).onVisible();
                        }
                    }
                }
            }
        }, 300L);
    }

    /**
     * Turning the mode on while it is already on is ignored, so the existing selection survives.
     * Turning it on resets the selection to the given message alone and tells the active fragment;
     * turning it off clears the selection and refreshes the rows around the screen.
     */
    public void setMultiSelectMode(boolean enabled, long messageId, ChatMessage message) {
        if (multiSelectMode && enabled) {
            return;
        }

        multiSelectMode = enabled;
        ChatUtil.multiSelectMode = multiSelectMode;
        if (enabled) {
            //只保留当前选择Id
            selectedMessages.clear();
            selectedMessages.put(messageId, message);

            // The selection is stored even when the matching fragment is gone, but the bar and the
            // selection UI are updated only when that fragment is alive.
            if (!isMeetMode) {
                if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                    chatFragmentRef.get().showMultiSelectBar();
                    updateSelectionUi();
                }
            } else {
                if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                    meetFragmentRef.get().enterSelectMode();
                    updateSelectionUi();
                }
            }

        } else {
            //关闭多选模式
            selectedMessages.clear();

            // Without a RecyclerView the mode is off and the selection is empty, but no rows are
            // redrawn.
            RecyclerView rv = null;
            if (recyclerViewRef != null) {
                rv = recyclerViewRef.get();
            }
            if (rv == null) {
                return;
            }

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
            if (linearLayoutManager == null) {
                return;
            }

            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int totalItemIndex = linearLayoutManager.getItemCount();

            // findFirstVisibleItemPosition and findLastVisibleItemPosition return -1 on an empty
            // list, and the bounds check skips that value.
            for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
                if (index < 0 || index >= totalItemIndex) {
                    continue;
                }

                RecyclerView.ViewHolder itemHolder = rv.findViewHolderForAdapterPosition(index);
                if (itemHolder != null && itemHolder instanceof MessageViewHolder) {
                    ((MessageViewHolder) itemHolder).refreshSelectState();
                }
            }


            // The two rows on each side of the screen are rebound through notifyItemChanged
            // instead of holder calls. With visible rows 10 to 15 and one header, rows 9, 8, 16
            // and 17 are notified, the right-hand ones only while they are below the item count;
            // left-hand rows below the header count are never notified.
            for (int i = 1; i <= 2; i++) {
                int leftIndex = firstVisibleItemPosition - i;
                if (leftIndex >= getHeaderCount()) {
                    notifyItemChanged(leftIndex);
                }

                int rightIndex = lastVisibleItemPosition + i;
                if (rightIndex < totalItemIndex) {
                    notifyItemChanged(rightIndex);
                }
            }
        }

    }


    /**
     * With no messages the result is 3. Four or more messages, or any message from another sender,
     * gives -1. Otherwise the result is 3 minus the count: two of the user's own messages give 1,
     * three give 0.
     */
    public int getRemainingSendQuota(List<ChatMessage> messages) {
        int quota = 3;
        if (messages != null && messages.size() != 0) {
            if (messages.size() >= 4) {
                return -1;
            }

            int mineCount = 0;
            for (ChatMessage selectedMessage : messages) {
                if (selectedMessage.getSenderId() == AccountManager3.getInstance().getUuid()) {
                    mineCount++;
                    continue;
                }
                //包含别人
                return -1;
            }

            quota = 3 - mineCount;
        }

        return quota;
    }

    /**
     * Only hides the progress indicator, through the same mode switch as toggleFragmentProgress.
     */
    public void refreshFragment() {
        toggleFragmentProgress(false);
    }

    /**
     * The chat fragment takes the flag directly, while the meet fragment gets separate start and
     * finish calls.
     */
    public void toggleFragmentProgress(boolean visible) {
        if (!isMeetMode) {
            if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                chatFragmentRef.get().setProgressVisible(visible);
            }
        } else {
            if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                if (visible) {
                    meetFragmentRef.get().onStartLoading();
                } else {
                    meetFragmentRef.get().onLoadFinished();
                }
            }
        }

    }

    /**
     * Picks an unlock prompt. Fingerprint is used when AppEnv reports one and resultCode is not
     * -2. Otherwise the pattern or passcode prompt is used when a user key exists and is not the
     * literal text "null". If neither applies, the settings screen opens so one can be created.
     */
    public void openOrUnlock(int resultCode) {
        if (!isMeetMode) {
            if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                if (resultCode != -2 && AppEnv.hasFingerprint) {
                    chatFragmentRef.get().showFingerprintUnlock(0);
                } else {
                    String USER_KEY = AppEnv.getUserKey();
                    if (USER_KEY != null && !USER_KEY.equals("null")) {
                        chatFragmentRef.get().showPatternUnlock(0);
                    } else {
                        // 如果没有设置图案密码启动设置界面
                        SetFingerPwActivity.start(chatFragmentRef.get().getActivity()
                                , 0, true, 0);
                    }
                }
            }
        } else {
            if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                if (resultCode != -2 && AppEnv.hasFingerprint) {
                    meetFragmentRef.get().showFingerprintDialog(0);
                } else {
                    String USER_KEY = AppEnv.getUserKey();
                    if (USER_KEY != null && !USER_KEY.equals("null")) {
                        meetFragmentRef.get().showPasscodeDialog(0);
                    } else {
                        // 如果没有设置图案密码启动设置界面
                        SetFingerPwActivity.start(meetFragmentRef.get().getActivity()
                                , 0, true, 0);

                    }
                }
            }
        }
    }

    /**
     * Meet mode has no counterpart here, so the text is dropped there.
     */
    public void showTextInFragment(String text) {
        if (!isMeetMode) {
            if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                chatFragmentRef.get().insertText(text);
            }
        }
    }

    /**
     * With isContact the contact picker opens. Otherwise the current user's own card, built from
     * AccountManager3, is sent through the chat window together with any quote the fragment holds.
     * Nothing is sent in meet mode, without a chat window, or while the fragment reports sending
     * disabled; if the fragment is gone, the card goes out without a quote.
     */
    public void sendUserCard(boolean isContact) {
        if (isMeetMode) {
            return;
        }

        if (isContact) {
            if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                chatFragmentRef.get().openContactPicker();
            }
        } else {
            ChatMessageLoader chatWindow = ChatManager.getInstance().getChatWindow();
            if (chatWindow == null) {
                return;
            }

            MessageDto quoteMessage = null;
            boolean quoteAnonymous = false;
            if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                if (chatFragmentRef.get().isSendDisabled()) {
                    return;
                }
                quoteMessage = chatFragmentRef.get().getQuoteMessage();
                quoteAnonymous = chatFragmentRef.get().isQuoteAnonymous();
            }

            ExtUserCardMsg extUserCardMsg = new ExtUserCardMsg();
            extUserCardMsg.name = AccountManager3.getInstance().getDisplayName();
            extUserCardMsg.uid = AccountManager3.getInstance().getUuid();
            extUserCardMsg.icon = AccountManager3.getInstance().getAvatarUrl();
            extUserCardMsg.phone = AccountManager3.getInstance().getPhoneNumber();
            extUserCardMsg.regionCode = AccountManager3.getInstance().getRegion();
            extUserCardMsg.firstName = AccountManager3.getInstance().getFirstName();
            extUserCardMsg.lastName = AccountManager3.getInstance().getLastName();

            // Type 6 is one of the types getMessageViewType maps to the user-card holders, 16 for
            // the sender and 15 for others; the body is empty because the card travels in the
            // extra.
            chatWindow.sendMessage(chatType, chatId, 6, "", extUserCardMsg, false, quoteMessage, quoteAnonymous);
        }
    }

    /**
     * 加载指定消息周围的记录
     */
    @SuppressLint("StaticFieldLeak")
    public void loadMessagesAround(final long findId, final long seq, final boolean stayTuned) {
        // Runs queryMessage off the main thread and deliverMessage on it. A zero seq, a message
        // with status 2 and a message missing from the database each end with a fragment callback,
        // and a found message is located among the loaded rows or handed back to the fragment to
        // load.
        AsyncTask<Object, Void, ChatMessage> task = new AsyncTask<Object, Void, ChatMessage>() {
            @Override
            protected ChatMessage doInBackground(Object[] objects) {
                // The varargs are not read; seq, chatType and chatId come from the captured
                // fields.
                return queryMessage(objects);
            }

            @Override
            protected void onPostExecute(ChatMessage message) {
                deliverMessage(message);
            }

            /**
             * 在数据库中查询对应seq的消息
             * */
            protected ChatMessage queryMessage(Object... params) {
                // Normal chats search the ChatMessage DAO through ChatStore, and meet mode
                // searches the MChatMessage DAO through ChatDataStore, with the same chatType,
                // chatId and seq.
                ChatMessage found;
                if (!isMeetMode) {
                    found = ChatStore.getInstance().findMessage(DbManager.getInstance().getDaoSession().getChatMessageDao(), chatType, chatId, seq);
                } else {
                    found = ChatDataStore.getInstance().findDuplicateMessage(DbManager.getInstance().getDaoSession().getMChatMessageDao(), chatType, chatId, seq);
                }

                return found;
            }

            protected void deliverMessage(ChatMessage message) {
                super.onPostExecute(message);

                // A zero seq has nothing to locate: the chat fragment gets onLocateMessage(false,
                // 0) and the meet fragment is told loading finished.
                if (seq == 0) {
                    if (!isMeetMode) {
                        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                            chatFragmentRef.get().onLocateMessage(false, 0);
                        }
                    } else {
                        if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                            meetFragmentRef.get().onLoadFinished();
                        }
                    }

                    return;
                }

                // getMessageViewType returns -1 for status 2, so such a message has no row of its
                // own to flash; the fragment gets onLocateMessage(true, 0) instead.
                if (message != null && message.getStatus() == 2) {
                    if (!isMeetMode) {
                        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                            chatFragmentRef.get().onLocateMessage(true, 0);
                        }
                    } else {
                        if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                            meetFragmentRef.get().onLoadFinished();
                        }
                    }

                    return;
                }

                boolean found = message != null;
                // Not in the local database: the fragment is asked to load around the message,
                // with found false.
                if (!found) {
                    if (!isMeetMode) {
                        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                            chatFragmentRef.get().loadAroundMessage(found, findId, seq, stayTuned);
                        }
                    } else {
                        if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                            meetFragmentRef.get().updateMessageState(found, findId, seq, stayTuned);
                        }
                    }
                    return;
                }


                // From here the message exists locally, and the RecyclerView is needed to find its
                // row.
                if (recyclerViewRef == null || recyclerViewRef.get() == null) {
                    return;
                }

                RecyclerView recyclerView = recyclerViewRef.get();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager == null) {
                    return;
                }

                // minSeq starts as the sequence of the last visible row. When that row is missing
                // or has sequence 0, the scan walks back from the end of the list and takes the
                // first row with a positive sequence.
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                ChatMessage lastVisibleItemMessage = getItem(lastVisibleItem);
                long minSeq = lastVisibleItemMessage == null ? 0 : lastVisibleItemMessage.getSequence();
                if (minSeq == 0) {
                    for (int i = getItemCount() - 1; i > 0; i--) {
                        ChatMessage chatMessage = getItem(i);
                        long messageSeq = chatMessage != null ? chatMessage.getSequence() : 0;
                        if (messageSeq > 0) {
                            minSeq = messageSeq;
                            break;
                        }
                    }
                }

                ChatMessage firstItem = getItem(0);
                long firstVisibleItemId = firstItem == null ? 0 : firstItem.getSequence();
                // The first loaded row is newer than the target, so the target lies before
                // everything loaded: with a first sequence of 1200 and seq 1100, loading goes back
                // to the fragment.
                if (firstVisibleItemId > seq) {
                    if (!isMeetMode) {
                        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                            chatFragmentRef.get().loadAroundMessage(found, findId, seq, stayTuned);
                        }
                    } else {
                        if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                            meetFragmentRef.get().updateMessageState(found, findId, seq, stayTuned);
                        }
                    }

                    return;
                }

                // seq与最后可见消息相同时，直接定位到该位置
                int i = lastVisibleItem;
                if (seq != minSeq) {
                    i = -1;
                    if (seq < minSeq) {
                        for (int j = lastVisibleItem - 1; j >= 0; j--) {
                            ChatMessage chatMessage = getItem(j);
                            if (chatMessage != null && seq == chatMessage.getSequence()) {
                                i = j;
                                break;
                            }
                        }
                    } else {
                        if (stayTuned) {
                            for (int j = lastVisibleItem + 1; j < getDataCount(); j++) {
                                ChatMessage chatMessage = getItem(j);
                                if (chatMessage != null && seq == chatMessage.getSequence()) {
                                    i = j;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Found among the loaded rows: the active chat window gets the message id through
                // updateRange before the scroll and flash.
                if (i > -1) {
                    ChatMessageLoader chatWindow = null;
                    if (!isMeetMode) {
                        chatWindow = ChatManager.getInstance().getChatWindow();
                    } else {
                        chatWindow = MeetChatManager.getInstance().getChatPage();
                    }
                    if (chatWindow != null) {
                        chatWindow.updateRange(findId);
                    }

                    // 闪烁这个item
                    scrollToAndHighlight(linearLayoutManager, i, recyclerView);

                } else {
                    if (!isMeetMode) {
                        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                            chatFragmentRef.get().loadAroundMessage(found, findId, seq, stayTuned);
                        }
                    } else {
                        if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                            meetFragmentRef.get().updateMessageState(found, findId, seq, stayTuned);
                        }
                    }
                }
            }
        };
        // The serial pool makes successive locate requests run one after another, in the order
        // they were made.
        AsyncExecutor.executeOnSerialPool(task);
    }

    /**
     * Nothing happens before the first flash. Afterwards it stops any view animation on the
     * previous row and sets its background to transparent.
     */
    private void clearHighlight() {
        if (highlightedView != null) {
            highlightedView.clearAnimation();
            highlightedView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.transparent));
        }
    }


    /**
     * 滚动到item，重置上一个，高亮当前的
     */
    public void scrollToAndHighlight(LinearLayoutManager linearLayoutManager, int position,
                                     final RecyclerView recyclerView) {
        // Position -1 scrolls to the last item without a flash. Any other position is scrolled to,
        // then after layout centred and flashed. The fragment callbacks at the end run in both
        // cases, even when the row's view is not found.
        if (linearLayoutManager == null) {
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }

        if (linearLayoutManager == null) {
            return;
        }

        if (position == -1) {
            linearLayoutManager.scrollToPosition(linearLayoutManager.getItemCount() - 1);
        } else {
            linearLayoutManager.scrollToPosition(position);
        }

        // The flash starts from transparent, so the first frames, with values at or above 0.8,
        // leave the background unchanged.
        highlightColor = AppEnv.getAppContext().getResources().getColor(R.color.transparent); // 透明色

        final LinearLayoutManager lm = linearLayoutManager;
        final int fposition = position;
        // Posting waits until the scroll has been laid out, so getChildAt sees the row that was
        // just scrolled to.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (fposition > -1) {
                    // The child index is the position relative to the first visible row, made
                    // positive, and is used only when it falls inside the attached children.
                    int index = fposition - lm.findFirstVisibleItemPosition();
                    index = index < 0 ? -index : index;
                    if (index >= 0 && index < recyclerView.getChildCount()) {
                        final View child = recyclerView.getChildAt(index);
                        if (child != null) {
                            if (fposition > 0) { // 第一条不调整位移

                                // The offset is half the spare height, so the row ends up centred:
                                // with a 1000 px list and a 200 px row the offset is 400, and
                                // scrollBy(top - 400) moves the row's top to 400.
                                int offset = (recyclerView.getHeight() - child.getHeight()) / 2;
                                // When the row is almost as tall as the list, 10 px or less of
                                // spare height, the offset works out to -10, and scrollBy(top -
                                // 10) leaves the row's top 10 px below the list's top.
                                if ((recyclerView.getHeight() - child.getHeight()) <= 10) {
                                    offset = (recyclerView.getHeight() - 10) - recyclerView.getHeight();
                                    recyclerView.scrollBy(0, child.getTop() + offset);
                                } else {
                                    recyclerView.scrollBy(0, child.getTop() - offset);
                                }

                            }

                            // The value runs 1, 0, 1, 0, 1 over one second. Values at or below 0.2
                            // set msg_selected_bg and values at or above 0.8 set transparent, so
                            // the row flashes twice and ends transparent.
                            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0, 1, 0, 1);
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float val = (float) animation.getAnimatedValue();
                                    if (val >= 0.8f) {
                                        if (highlightColor != AppEnv.getAppContext().getResources().getColor(R.color.transparent)) {
                                            highlightColor = AppEnv.getAppContext().getResources().getColor(R.color.transparent);
                                            child.setBackgroundColor(highlightColor); // 恢复为透明
                                        }
                                    } else if (val <= 0.2f) {
                                        if (highlightColor != AppEnv.getAppContext().getResources().getColor(R.color.msg_selected_bg)) {
                                            highlightColor = AppEnv.getAppContext().getResources().getColor(R.color.msg_selected_bg);
                                            child.setBackgroundColor(highlightColor);
                                        }
                                    }
                                }
                            });
                            // The previous row is reset before this one starts, and
                            // highlightedView then takes the new row for the next call.
                            clearHighlight();

                            valueAnimator.setRepeatCount(0);
                            valueAnimator.setDuration(1000);
                            valueAnimator.start();

                            highlightedView = child;
                        }
                    }

                }


                // After locating, the fragment is told and its scroll state is refreshed with
                // stickyFloat true, which 400 ms later updates the bottom flag and the new-message
                // tip or jump button.
                if (!isMeetMode) {
                    MessageChatFragment chatFragment = chatFragmentRef != null ? chatFragmentRef.get() : null;
                    if (chatFragment != null) {
                        chatFragment.onMessageLocated();
                        updateScrollState(recyclerView, chatFragment, true);
                    }
                } else {
                    MeetChatFragment meetFragment = meetFragmentRef != null ? meetFragmentRef.get() : null;
                    if (meetFragment != null) {
                        meetFragment.onLoadFinished();
                        updateMeetScrollState(recyclerView, meetFragment, true);
                    }
                }
            }
        });
    }


    /**
     * Returns the on-screen rectangle of each visible image or video row's pic_img view, paired
     * with that message's getChatId(), top to bottom. The result is null without a RecyclerView or
     * layout manager, and an empty list when no such rows are visible.
     */
    public ArrayList<ViewPoint> getImageViewPoints() {
        if (recyclerViewRef == null || recyclerViewRef.get() == null) {
            return null;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewRef.get().getLayoutManager();
        if (linearLayoutManager == null) {
            return null;
        }

        final ArrayList<ViewPoint> mViewPoints = new ArrayList<>();
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int totalItemIndex = linearLayoutManager.getItemCount();

        for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
            if (index < 0 || index >= totalItemIndex) {
                continue;
            }

            RecyclerView.ViewHolder itemHolder = recyclerViewRef.get().findViewHolderForAdapterPosition(index);
            if (itemHolder instanceof LeftImageHolder || itemHolder instanceof ImageMessageHolder
                    || itemHolder instanceof LeftVideoHolder || itemHolder instanceof VideoHolder) {

                View imgView = itemHolder.itemView.findViewById(R.id.pic_img);
                if (imgView == null) {
                    continue;
                }

                ChatMessage message = getItem(index);
                FriendiumLog.verbose("[MessageChatAdapter] ");
                int[] location = new int[2];
                // getLocationOnScreen gives absolute screen coordinates, and the rectangle adds
                // the view's width and height to them.
                imgView.getLocationOnScreen(location);
                FriendiumLog.verbose("[MessageChatAdapter] [getLocationImageVideo] x:" + location[0] + "  y:" + location[1]);

                Rect rect = new Rect(location[0], location[1], location[0] + imgView.getWidth(), location[1] + imgView.getHeight());

                mViewPoints.add(new ViewPoint(message.getChatId(), rect));
            }
        }
        return mViewPoints;
    }

    /**
     * After 200 ms, and only while a fragment is still bound, showNewMessageTip is set equal to
     * isAtBottom.
     */
    public void updateBottomFlag() {
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasFragmentRef()) {
                    return;
                }

                if (isAtBottom) {
                    showNewMessageTip = true;
                } else {
                    showNewMessageTip = false;
                }
            }
        }, 200L);
    }

    /**
     * With stickyFloat false, only the visibility callbacks of the holders run, and the tip is
     * left alone.
     */
    public void onFragmentScrolled(final RecyclerView rv, final MessageChatFragment fragment) {
        updateScrollState(rv, fragment, false);
    }

    /**
     * Runs 400 ms later, once the scroll has settled, and only while the chat fragment is bound.
     * With stickyFloat, isAtBottom is true when the last fully visible row is the last item. With
     * 50 items and row 47 last visible, the tip is shown.
     */
    public void updateScrollState(final RecyclerView rv, final MessageChatFragment fragment, final boolean stickyFloat) {
        if (rv == null) {
            return;
        }

        rv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    int lastVisibleCompletedItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    updateVisibleHolders(firstVisibleItemPosition, lastVisibleItemPosition, rv, linearLayoutManager.getItemCount());

                    if (!stickyFloat) {
                        return;
                    }

                    fragment.isAtBottom = (lastVisibleCompletedItemPosition == linearLayoutManager.getItemCount() - 1);
                    if (lastVisibleItemPosition < linearLayoutManager.getItemCount() - 1) {
                        fragment.updateNewMessageTip(true, -1, false);
                    } else {
                        fragment.updateNewMessageTip(false, -1, false);
                    }
                }
            }
        }, 400L);
    }

    /**
     * The meet-mode counterpart of onFragmentScrolled, also passing stickyFloat false.
     */
    public void onMeetScrolled(final RecyclerView rv, final MeetChatFragment fragment) {
        updateMeetScrollState(rv, fragment, false);
    }

    /**
     * Works like updateScrollState, but it requires the meet fragment and sets atBottom and the
     * jump button.
     */
    public void updateMeetScrollState(final RecyclerView rv, final MeetChatFragment fragment, final boolean stickyFloat) {
        if (rv == null) {
            return;
        }

        rv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    int lastVisibleCompletedItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    updateVisibleHolders(firstVisibleItemPosition, lastVisibleItemPosition, rv, linearLayoutManager.getItemCount());

                    if (!stickyFloat) {
                        return;
                    }

                    fragment.atBottom = (lastVisibleCompletedItemPosition == linearLayoutManager.getItemCount() - 1);
                    if (lastVisibleItemPosition < linearLayoutManager.getItemCount() - 1) {
                        fragment.showJumpButton(true, -1, false);
                    } else {
                        fragment.showJumpButton(false, -1, false);
                    }
                }
            }
        }, 400L);
    }

    public void updateVisibleHolders(int firstVisibleItemPosition, int lastVisibleItemPosition, RecyclerView rv, int totalItemIndex) {
        // Every row in the visible range that is an MessageViewHolder is told it became
        // visible.
        for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
            if (index < 0 || index >= totalItemIndex) {
                continue;
            }

            RecyclerView.ViewHolder itemHolder = rv.findViewHolderForAdapterPosition(index);
            if (itemHolder instanceof MessageViewHolder) {
                ((MessageViewHolder) itemHolder).onVisible();
            }
        }

        // Only the one row just above the screen is marked invisible: with the first visible row
        // at 10, row 9 is handled and the loop stops at 8.
        for (int index = firstVisibleItemPosition - 1; index >= 0; index--) {
            if (index <= firstVisibleItemPosition - 2) {
                break;
            }

            RecyclerView.ViewHolder itemHolder = rv.findViewHolderForAdapterPosition(index);
            if (itemHolder == null || !(itemHolder instanceof MessageViewHolder)) {
                continue;
            }
            ((MessageViewHolder) itemHolder).onInvisible();
        }

        // Likewise only the one row below: with the last visible row at 15, row 16 is marked
        // invisible if it exists.
        for (int index = lastVisibleItemPosition + 1; index < totalItemIndex; index++) {
            if (index >= lastVisibleItemPosition + 2) {
                break;
            }

            RecyclerView.ViewHolder itemHolder = rv.findViewHolderForAdapterPosition(index);
            if (itemHolder == null || !(itemHolder instanceof MessageViewHolder)) {
                continue;
            }
            ((MessageViewHolder) itemHolder).onInvisible();
        }
    }


    /**
     * Finds the highlighted message at its stored position if the id still matches, otherwise only
     * at earlier positions, and resets that holder's background. With highlightPosition 30 and the
     * message now at 27, the row at 27 is reset. The highlight fields are cleared in every case.
     */
    public void resetHighlight(RecyclerView recyclerView) {
        int pos = -1;
        if (highlightPosition > -1 && highlightMessageId > -1) {
            ChatMessage message = getItem(highlightPosition);
            if (message != null && highlightMessageId == message.getChatId()) {
                pos = highlightPosition;
            } else {
                for (int j = highlightPosition - 1; j >= 0; j--) {
                    ChatMessage chatMessage = getItem(j);
                    if (chatMessage != null && chatMessage.getChatId() == highlightMessageId) {
                        pos = j;
                        break;
                    }
                }
            }

            if (pos > -1) {
                RecyclerView.ViewHolder itemHolder = recyclerView.findViewHolderForAdapterPosition(pos);
                if (itemHolder != null && itemHolder instanceof MessageViewHolder) {
                    ((MessageViewHolder) itemHolder).resetBackground();
                }
            }
        }

        setHighlight(-1, -1);
    }

    /**
     * Searches for the message at index, then before it, then after it. An audio holder resets its
     * playback and the method returns. A missing holder gets notifyItemChanged, so the row is
     * rebound when it is laid out again, while a bound holder of another kind is left as it is.
     */
    public void refreshHolderById(RecyclerView recyclerView, final long messageId, final int index) {
        if (!hasFragmentRef()) {
            return;
        }

        ChatMessage message = getItem(index);
        int pos = -1;
        if (message != null && messageId == message.getChatId()) {
            pos = index;
        } else {
            for (int j = index - 1; j >= 0; j--) {
                ChatMessage chatMessage = getItem(j);
                if (chatMessage != null && chatMessage.getChatId() == messageId) {
                    pos = j;
                    break;
                }
            }

            if (pos == -1) {
                for (int j = index + 1; j < getItemCount(); j++) {
                    ChatMessage chatMessage = getItem(j);
                    if (chatMessage != null && chatMessage.getChatId() == messageId) {
                        pos = j;
                        break;
                    }
                }
            }
        }

        if (pos != -1) {
            RecyclerView.ViewHolder itemHolder = recyclerView.findViewHolderForAdapterPosition(pos);
            if (itemHolder != null && itemHolder instanceof AudioMessageHolder) {
                ((AudioMessageHolder) itemHolder).resetPlayback(messageId);
                return;
            } else if (itemHolder == null) {
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * True when either fragment reference is still alive, whatever the mode.
     */
    private boolean hasFragmentRef() {
        if ((chatFragmentRef != null && chatFragmentRef.get() != null)
                || (meetFragmentRef != null && meetFragmentRef.get() != null)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the fragment for the current mode, or null once it has been collected or was never
     * bound.
     */
    public BaseFragment getCurrentFragment() {
        if (!isMeetMode) {
            return chatFragmentRef != null ? chatFragmentRef.get() : null;
        } else {
            return meetFragmentRef != null ? meetFragmentRef.get() : null;
        }
    }

    public void setMultiSelectModeSafe() {
        // placeholder removed
    }

    /**
     * Acts only in a group chat with a bound RecyclerView. The stored preference is read again,
     * and Integer.MAX_VALUE removes the tint. Visible holders re-run initStyles, and up to two
     * rows on each side are rebound, as in setMultiSelectMode.
     */
    public void refreshWallPaperColor() {
        RecyclerView rv = null;
        if (recyclerViewRef != null) {
            rv = recyclerViewRef.get();
        }

        if (rv != null && groupChat) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
            if (linearLayoutManager == null) {
                return;
            }

            int color = PreferenceUtils.getWallpaperColor(chatType, chatId);
            if (color != Integer.MAX_VALUE) {
                updateWallPaperColor(color);
                FriendiumLog.debug("--- wallPaperColor =" + wallPaperColor);
            } else {
                wallPaperColor = Integer.MAX_VALUE;
            }

            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int totalItemIndex = linearLayoutManager.getItemCount();

            for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
                if (index < 0 || index >= totalItemIndex) {
                    continue;
                }

                RecyclerView.ViewHolder itemHolder = rv.findViewHolderForAdapterPosition(index);
                if (itemHolder != null && itemHolder instanceof MessageViewHolder) {
                    ((MessageViewHolder) itemHolder).initStyles();
                }
            }

            for (int i = 1; i <= 2; i++) {
                int leftIndex = firstVisibleItemPosition - i;
                if (leftIndex >= getHeaderCount()) {
                    notifyItemChanged(leftIndex);
                }

                int rightIndex = lastVisibleItemPosition + i;
                if (rightIndex < totalItemIndex) {
                    notifyItemChanged(rightIndex);
                }
            }
        }
    }

    /**
     * notifyPending goes up before the full rebind and comes down 200 ms later, but only if a
     * fragment is still bound. setLastReadTime and removeAndCollectMessages call
     * notifyDataSetChanged directly and leave the flag alone.
     */
    public void notifyDataChangedSafely() {
        notifyPending = true;
        notifyDataSetChanged();
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasFragmentRef()) {
                    notifyPending = false;
                }
            }
        }, 200L);
    }

    /**
     * 谨慎调用，因为list是所有元素数据源
     */
    public void addAllMembersMention(final Editable editable) {
        // Key -1 holds the all-members entry, so repeated calls do nothing while it is present.
        // The entry counts toward the 20 slots reported by getRemainingMentionSlots and is passed
        // to the chat fragment together with the editable.
        Long key = -1L;
        if (mentionMembers.containsKey(key)) {
            return;
        }

        mentionMembers.put(key, new AtMsg.AtUser(-1L, AppEnv.getAppContext().getResources().getString(R.string.all_members)));

        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
            chatFragmentRef.get().sendExtraItem(mentionMembers.get(key), true, editable, false);
        }
    }

    /**
     * 谨慎调用，因为list是所有元素数据源
     */
    public void loadMentionMembers(final List<GroupMember> members, boolean autodown) {
        // Does nothing when autodown is set or the list is empty. On the serial pool it adds
        // members until the map holds 20, skipping ids already present: with 18 entries and five
        // new members, only the first two are added. The new entries then go to the chat fragment
        // on the main thread.
        if (autodown) {
            return;
        }

        if (members == null || members.isEmpty()) {
            return;
        }
        final List<AtMsg.AtUser> atUsers = new ArrayList<AtMsg.AtUser>();
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                for (GroupMember member : members) {
                    if (mentionMembers.size() >= 20) {
                        break;  // 最多20个
                    }
                    if (mentionMembers.containsKey(member.getUserId())) {
                        continue; // 不重复添加
                    }

                    UserCache user = UserCacheManager.getCached(member.getUserId());
                    // The cached user's first and last names come first, then the member's
                    // nickname, and an empty name becomes "".
                    String mentionDisplayName = user != null ? AppUtils.joinNames(user.getFirstName(), user.getLastName()) : member.getNickName();
                    if (TextUtils.isEmpty(mentionDisplayName)) {
                        mentionDisplayName = "";
                    }

                    AtMsg.AtUser atUser = new AtMsg.AtUser();
                    atUser.userId = member.getUserId();
                    atUser.userName = mentionDisplayName;
                    atUsers.add(atUser);
                    mentionMembers.put(atUser.userId, atUser);
                }

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                            chatFragmentRef.get().sendExtraList(atUsers, false, null, false);
                        }
                    }
                });

            }
        });


    }

    /**
     * A new list, so later map changes do not touch it; ids keep their insertion order, and -1 is
     * included while the all-members entry exists.
     */
    public ArrayList<Long> getMentionMemberIds() {
        Set<Long> uids = mentionMembers.keySet();
        return new ArrayList<>(uids);
    }

    /**
     * Clamped at zero, since setMentionMembers can put more than 20 entries in the map: with 25
     * entries the result is 0, not -5.
     */
    public int getRemainingMentionSlots() {
        int leftSize = 20 - mentionMembers.size();
        return leftSize < 0 ? 0 : leftSize;
    }

    public void clearMentionMembers() {
        mentionMembers.clear();
    }

    /**
     * Removing an id that is not present does nothing.
     */
    public void removeMentionMember(long uid) {
        if (mentionMembers.size() <= 0 || !mentionMembers.containsKey(uid)) {
            return;
        }

        mentionMembers.remove(uid);
    }

    /**
     * Replaces the whole map with the given list, in list order; when an id appears twice, the
     * later entry wins. No 20-entry limit is applied here.
     */
    public void setMentionMembers(boolean future, List<AtMsg.AtUser> atUsers) {
        mentionMembers.clear();

        for (AtMsg.AtUser user : atUsers) {
            mentionMembers.put(user.userId, user);
        }
    }

    /*
    * 单个@标记
    * */
    public void addMentionMember(long userId, ChatMessage message) {
        // Rejects the mention when 20 are already held, showing a toast with the limit, or when
        // the id is already present, or when the cached group member has role -1. The name comes
        // from cached user names, then the group nickname, then the message's sender name, then
        // "". The result goes to the chat fragment as a single item.
        if (mentionMembers.size() >= 20) {
            String limit = String.format(context.getString(R.string.select_muc_member_none_left), String.valueOf(20));
            ToastUtils.showShortText(limit);
            return;
        }

        if (mentionMembers.containsKey(userId)) {
            return;
        }

        GroupMember groupMember = GroupCacheManager.INSTANCE.getCachedMember(message.getChatId(), userId);
        if (groupMember != null && groupMember.getRole() == -1) {
            return;
        }

        AtMsg.AtUser atUser = new AtMsg.AtUser();
        atUser.userId = userId;

        UserCache user = UserCacheManager.getCached(userId);

        String mentionDisplayName = null;
        if (user != null) { //优先用户名
            mentionDisplayName = AppUtils.joinNames(user.getFirstName(), user.getLastName());
        } else if (groupMember != null) { //次用群名片
            mentionDisplayName = groupMember.getNickName();
        }
        if (TextUtils.isEmpty(mentionDisplayName) && !TextUtils.isEmpty(message.getSenderName())) {
            //最后用发送者名字
            mentionDisplayName = message.getSenderName();
        }

        if (TextUtils.isEmpty(mentionDisplayName)) {
            mentionDisplayName = "";
        }

        atUser.userName = mentionDisplayName;

        mentionMembers.put(userId, atUser);

        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
            chatFragmentRef.get().sendExtraItem(atUser, false, null, true);
        }
    }

    /**
     * Publishes a new list of the type 2 and type 5 messages, the types getMessageViewType maps to
     * the image and video holders, in adapter order, to the static ChatMessageUtils.messageList.
     * Any previous list is replaced, and it becomes empty when there are no items.
     */
    public void updateMediaMessages() {
        List<ChatMessage> items = getItems();
        List<ChatMessage> mediaMessages = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            for (ChatMessage message : items) {
                if (message.getMessageType() == 2 || message.getMessageType() == 5) {
                    mediaMessages.add(message);
                }
            }
        }

        ChatMessageUtils.messageList = mediaMessages;
    }

    /**
     * position is used as an index into items. Only BaseViewHolder instances are bound, so the
     * blank fallback holder made in createDataViewHolder gets no data.
     */
    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).bindData(items.get(position), position);
        }
    }

    /**
     * viewType is the value from getMessageViewType, and each holder receives this adapter to call
     * back into. -1 and any unlisted value fall to default and get an empty TextView, so hidden
     * messages still occupy a blank row.
     */
    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new SystemMsgHolder(context, inflater, parent, this);
                break;
            case 1:
                holder = new LeftTextHolder(context, inflater, parent, this);
                break;
            case 2:
                holder = new RightTextHolder(context, inflater, parent, this);
                break;
            case 3:
                holder = new LeftImageHolder(context, inflater, parent, this);
                break;
            case 4:
                holder = new ImageMessageHolder(context, inflater, parent, this);
                break;
            case 5:
                holder = new LeftVideoHolder(context, inflater, parent, this);
                break;
            case 6:
                holder = new VideoHolder(context, inflater, parent, this);
                break;
            case 7:
                holder = new LeftFileHolder(context, inflater, parent, this);
                break;
            case 8:
                holder = new RightFileHolder(context, inflater, parent, this);
                break;
            case 9:
                holder = new AudioMessageHolder(context, inflater, parent, this);
                break;
            case 10:
                holder = new RightAudioHolder(context, inflater, parent, this);
                break;
            case 11:
                holder = new LeftStickerHolder(context, inflater, parent, this);
                break;
            case 12:
                holder = new StickerMessageHolder(context, inflater, parent, this);
                break;
            case 13:
                holder = new LeftLocationHolder(context, inflater, parent, this);
                break;
            case 14:
                holder = new LocationMessageHolder(context, inflater, parent, this);
                break;
            case 15:
                holder = new LeftUserCardHolder(context, inflater, parent, this);
                break;
            case 16:
                holder = new UserCardHolder(context, inflater, parent, this);
                break;
            case 17:
                holder = new AskFriendCardHolder(context, inflater, parent, this);
                break;
            case 18:
                holder = new MeetAudioCardHolder(context, inflater, parent, this);
                break;
            case 19:
                holder = new LeftGiftHolder(context, inflater, parent, this);
                break;
            case 20:
                holder = new GiftMessageHolder(context, inflater, parent, this);
                break;
            default:
                TextView textView = new TextView(context);
                holder = new RecyclerView.ViewHolder(textView) {
                };
                break;
        }
        return holder;
    }

    /**
     * The data position goes straight to getItem, and the row type comes only from the message.
     */
    @Override
    public int getDataViewType(int position) {
        final ChatMessage message = getItem(position);
        return getMessageViewType(message);
    }

    /**
     * Status 2 gives -1 before the type is checked. For most types the current user's messages get
     * the even holder and others the odd one: an own type 2 gives 4, an image holder, and another
     * user's type 3 gives 9, an audio holder. Types 26 and 24 use one holder whoever sent them.
     */
    public int getMessageViewType(ChatMessage message) {
        boolean isMine = message.getSenderId() == AccountManager3.getInstance().getUuid();

        if (message.getStatus() == 2) {
            return -1;
        }

        switch (message.getMessageType()) {
            case -1:
            case 1:
            case 11:
                return isMine ? 2 : 1;
            case 2:
                return isMine ? 4 : 3;
            case 5:
                return isMine ? 6 : 5;
            case 10:
                return isMine ? 8 : 7;
            case 3:
            case 23:
                return isMine ? 10 : 9;
            case 61:
                return isMine ? 12 : 11;
            case 7:
                return isMine ? 14 : 13;
            case 70:
                return isMine ? 20 : 19;
            case 6:
            case 9:
                return isMine ? 16 : 15;
            case 26:
                return 18;
            case 24:
                return 17;
            case 99:
                // A type 99 message becomes a system row only when it has a body, and an empty one
                // falls back to the blank row.
                if (message.body == null || message.body.length() == 0) {
                    return -1;
                }
                return 0;
            default:
                return -1;
        }
    }


    /**
     * A null message is ignored. With resetPlayFlag and a message from another user, a non-voice
     * message sets AudioPlayHandler's block flag, while a type 3 or 23 voice message is queued
     * with the handler when the handler has a last message. The message is then appended.
     */
    public void addMessage(ChatMessage message, boolean resetPlayFlag) {
        if (message == null) {
            return;
        }

        if (resetPlayFlag && message.getSenderId() != AccountManager3.getInstance().getUuid()) {
            if (message.getMessageType() != 23 && message.getMessageType() != 3) {
                AudioPlayHandler.getInstance().setBlockAddNewOne(true);
            } else {
                ChatMessage messageVoice = AudioPlayHandler.getInstance().getLastMessage();
                if (messageVoice != null) {
                    // last is the item count taken before addItem, and it is the position passed
                    // with the new voice message to AudioPlayHandler.addMessage.
                    int last = getItemCount();
                    boolean find = false;
                    for (int index = last - 1; index >= 0; --index) {
                        ChatMessage hitMessage = getItem(index);
                        if (hitMessage == null || hitMessage.getChatId() == messageVoice.getChatId()) {
                            break;
                        }

                        if (hitMessage.getSenderId() != AccountManager3.getInstance().getUuid()
                                && message.getMessageType() != 23 && message.getMessageType() != 3) {
                            find = true;
                            break;
                        }
                    }

                    if (!find) {
                        AudioPlayHandler.getInstance().addMessage(message, last);
                    } else {
                        AudioPlayHandler.getInstance().setBlockAddNewOne(true);
                    }
                }
            }
        }

        addItem(message);
        // 有历史消息提示时隐藏掉
        if (isMeetMode && (tipView != null && tipView.getVisibility() == View.VISIBLE)) {
            tipView.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty list is appended as a block without the voice-queue handling of addMessage;
     * otherwise the single message goes through addMessage.
     */
    public void addMessages(List<ChatMessage> messages, ChatMessage message, boolean resetPlayFlag) {
        if (messages != null && !messages.isEmpty()) {
            addItems(messages);
            if (isMeetMode && (tipView != null && tipView.getVisibility() == View.VISIBLE)) {
                tipView.setVisibility(View.GONE);
            }
        } else {
            addMessage(message, resetPlayFlag);
        }

    }

    /**
     * Walks from the newest row and updates only the first of the user's own messages with the
     * client id, setting status 0 and the server sequence. A bound holder refreshes itself, and
     * otherwise the row is rebound. The returned flag stays false in every path.
     */
    public boolean addMessageReplacement(long clientMsgId, long svrMsgId, RecyclerView rv) {
        boolean highlight = false;
        int total = getDataCount();
        long uid = AccountManager3.getInstance().getUuid();
        for (int i = total - 1; i >= 0; i--) {
            if (getItem(i).getChatId() == clientMsgId && uid == getItem(i).getSenderId()) {
                getItem(i).setStatus(0);

                getItem(i).setSequence(svrMsgId);

                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                if (layoutManager != null) {
                    View view = layoutManager.getChildAt(toAdapterPosition(i));
                    RecyclerView.ViewHolder viewHolder = view == null ? null : rv.getChildViewHolder(view);
                    if (viewHolder != null && viewHolder instanceof MessageViewHolder) {
                        ((MessageViewHolder) viewHolder).refreshStatus();
                    } else {
                        notifyItemChanged(toAdapterPosition(i));
                    }
                }

                break;
            }
        }
        return highlight;
    }

    /**
     * A message that is not the client's own is appended as new. For a client message, the newest
     * own row with the same id is marked status 0 with the new sequence, but only when that
     * sequence is positive.
     */
    public void updateMessageStatus(ChatMessage message, boolean clientMsg) {
        if (!clientMsg) {
            addItem(message);
            return;
        }

        int total = getDataCount();
        long uid = AccountManager3.getInstance().getUuid();
        for (int i = total - 1; i >= 0; i--) {
            if (getItem(i).getChatId() == message.getChatId() && uid == getItem(i).getSenderId()) {
                if (message.getSequence() > 0) {
                    getItem(i).setStatus(0);

                    getItem(i).setSequence(message.getSequence());
                    notifyItemChanged(toAdapterPosition(i));
                }
                break;
            }
        }
    }

    /**
     * Rows with sequence 0 are matched by id against clientMessageIds, and the others by sequence
     * against found, which must not be null. The walk stops once the removals reach the number of
     * ids given: with found [900, 901] and client ids [55], it stops at the third match. A single
     * full rebind follows.
     */
    public void removeMessages(List<Long> found, List<Long> clientMessageIds) {
        int total = getDataCount();
        if (total == 0) {
            return;
        }

        int removeSize = 0;
        if (clientMessageIds == null) {
            clientMessageIds = new ArrayList<Long>();
        }

        int needDeleteSize = found.size() + clientMessageIds.size();
        ListIterator<ChatMessage> itemIterator = items.listIterator();
        while (itemIterator.hasNext()) {
            ChatMessage next = itemIterator.next();
            if (next.getSequence() == 0) {
                if (clientMessageIds.size() > 0 && clientMessageIds.contains(next.getChatId())) {
                    if (needDeleteSize > 0) {
                        itemIterator.remove();
                    }
                    removeSize++;
                }
            } else {
                if (found.size() > 0 && found.contains(next.getSequence())) {
                    if (needDeleteSize > 0) {
                        itemIterator.remove();
                    }
                    removeSize++;
                }
            }

            if (removeSize >= needDeleteSize) {
                break;
            }
        }

        if (removeSize > 0 && needDeleteSize > 0) {
            notifyDataChangedSafely();
        }
    }

    /**
     * Searches from the newest row and removes only the first match.
     */
    public void removeMessageById(long messageId) {
        int total = getDataCount();
        if (total == 0) {
            return;
        }
        for (int i = total - 1; i >= 0; i--) {
            if (getItem(i).getChatId() == messageId) {
                removeItem(i);
                break;
            }
        }

    }

    /**
     * Returns null when the adapter is empty, even if newMessages were given, and also when there
     * are no new messages. The ids to remove are matched by sequence, and the positions are
     * deleted highest first so earlier indices stay valid: [3, 10, 7] becomes [10, 7, 3].
     */
    public List<ChatMessage> removeAndCollectMessages(List<Long> removeSvrIds, List<ChatMessage> newMessages, long lastReceivedMsgId) {
        int total = getDataCount();
        if (total == 0) {
            return null;
        }

        if (removeSvrIds != null && !removeSvrIds.isEmpty()) {
            List<Integer> delPos = new ArrayList<>();
            for (long find : removeSvrIds) {
                for (int i = total - 1; i >= 0; i--) {
                    if (getItem(i).getSequence() == find) {
                        delPos.add(i);
                        break;
                    }
                }
            }

            if (!delPos.isEmpty()) {
                Collections.sort(delPos);
                Collections.reverse(delPos);

                for (int index : delPos) {
                    items.remove(index);
                }
                notifyDataSetChanged();
            }
        }

        // 补操作
        if (newMessages != null && !newMessages.isEmpty()) {
            //参数不能直接修改
            List<ChatMessage> copy = new ArrayList<>(newMessages);
            if (!copy.isEmpty()) {
                // The copy is sorted with ChatMessage's compareTo, and the first element decides
                // the append. With a first sequence of 105 and lastReceivedMsgId 102, 102 ≤ 102,
                // so the copy is appended; with 106 it is not. The sorted copy is returned either
                // way.
                Collections.sort(copy);
                boolean fetch = false;
                if (copy.get(0).getSequence() - 3 <= lastReceivedMsgId) {
                    fetch = true;
                }

                if (fetch) {
                    addItems(copy);
                }

                boolean notified = false;
                boolean removed = false;
                // The walk runs newest to oldest, so only the newest systemEvent is posted and
                // only the newest subSystemType 1 message raises the chat flag event. The loop stops
                // once both have been seen.
                for (int i = copy.size() - 1; i >= 0; i--) {
                    ChatMessage message = copy.get(i);
                    if (!notified && message.attachmentInfo != null) {
                        EventBus.getDefault().post(message.attachmentInfo);
                        notified = true;
                    }

                    if (!removed && message.getSubSystemType() == 1) {
                        // The flag event is posted only when a type-1 chat with this id is open,
                        // but group info is refreshed whenever such a message was seen.
                        if (ChatManager.getInstance().isChatOpen(1, message.getChatId())) {
                            FriendiumLog.error("---断网重连，踢除我");
                            EventBus.getDefault().post(new EventParams.ChatFlagEvent(message.getChatId(), false));
                        }
                        removed = true;
                    }

                    //可以提前跳出
                    if (notified && removed) {
                        break;
                    }
                }

                if (removed) {
                    GroupManager.INSTANCE.getGroupInfoFromServer(chatId, null);
                }
                return copy;
            }
        }
        return null;
    }

    /**
     * The full rebind happens only when the marker actually rises, so a stale or repeated value
     * costs nothing.
     */
    public void setLastReadTime(long lastReadTime) {
        if (lastReadTime > this.lastReadTime) {
            this.lastReadTime = lastReadTime;
            notifyDataSetChanged();
        }
    }

    /**
     * For type 5 messages, the stored VideoMsg extra is replaced by sequence. Then every visible
     * video row refreshes its thumbnail. rv must be non-null even when the list is empty.
     */
    public void updateVideoMessages(List<ChatMessage> messages, RecyclerView rv) {
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getMessageType() == 5) {
                    ExtMessage extra = message.getExtra();
                    if (extra != null && extra instanceof VideoMsg) {
                        VideoMsg videoMsg = (VideoMsg) extra;
                        updateVideoExtra(message.getSequence(), videoMsg);
                    }
                }
            }
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        if (linearLayoutManager == null) {
            return;
        }

        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int totalItemIndex = linearLayoutManager.getItemCount();
        for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
            if (index < 0 || index >= totalItemIndex) {
                continue;
            }

            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(index);
            if (viewHolder instanceof LeftVideoHolder || viewHolder instanceof VideoHolder) {
                ((MessageViewHolder) viewHolder).refreshThumbnail();
            }
        }
    }

    /**
     * Sequence 0 is refused because every unsent row carries 0 and would match the first of them.
     * The search stops at the first matching sequence, and the extra is replaced only when that
     * row already holds a VideoMsg.
     */
    public void updateVideoExtra(long seq, VideoMsg videoMsg) {
        if (seq == 0) {
            return;
        }

        int total = getDataCount();
        for (int i = 0; i < total; i++) {
            ChatMessage message = getItem(i);
            if (message.getSequence() == seq) {
                ExtMessage extra = message.getExtra();
                if (extra != null && extra instanceof VideoMsg) {
                    message.setExtra(videoMsg);
                }
                return;
            }
        }
    }

    /**
     * Builds a UserCache from the event and gives it to every visible MessageViewHolder. Reference
     * names are refreshed only in group chats; a null user in the event does nothing.
     */
    public void updateUserInfo(EventParams.UserInfoEvent event, RecyclerView rv) {
        if (event.user == null) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        if (linearLayoutManager == null) {
            return;
        }

        UserCache userCache = new UserCache();
        userCache.setFirstName(event.user.getFirstName());
        userCache.setLastName(event.user.getLastName());
        userCache.setUuid(event.user.getUuid());
        userCache.setAvatar(event.user.getAvatar());
        userCache.setUserName(event.user.getUserName());
        userCache.setBio(event.user.getBio());

        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(index);
            if (viewHolder instanceof MessageViewHolder) {
                // 群聊中才刷新发送者名字
                if (groupChat) {
                    ((MessageViewHolder) viewHolder).refreshReferenceName(userCache);
                }
                ((MessageViewHolder) viewHolder).refreshUser(userCache);
            }
        }
    }

    /*
    * 动态表情保存尺寸
    * */
    public void updateStickerSize(EventParams.KeywordEvent event, RecyclerView rv) {
        // The size is parsed from the keyword: "240_180.zip" gives 240 by 180, and "128.9.png"
        // gives 128 by 128. A parse failure is printed and leaves the values read so far, zeros
        // for the rest. The resulting width and height are passed to each visible
        // MessageViewHolder.
        if (!hasFragmentRef()) {
            return;
        }

        if (TextUtils.isEmpty(event.keyword)) {
            return;
        }

        int width = 0;
        int height = 0;
        //解析表情尺寸
        try {
            if (event.keyword.endsWith(".zip")) {
                String[] sizeStr = event.keyword.replace(".zip", "").split("_");
                if (sizeStr.length == 2) {
                    width = Integer.parseInt(sizeStr[0]);
                    height = Integer.parseInt(sizeStr[1]);
                }
            } else {
                width = Integer.parseInt(event.keyword.replace(".9.png", ""));
                height = width;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //找到当前可见区域的View,进行尺寸更改
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(index);
            if (viewHolder instanceof MessageViewHolder) {
                ((MessageViewHolder) viewHolder).onScrollOffset(width, height);
            }
        }
    }

    /**
     * Returns true only when a message is added. Removing the last selected one ends multi-select
     * and tells the fragment. With 50 already selected, a new tap shows a toast and returns false,
     * while tapping an already selected message still removes it.
     */
    public boolean toggleSelectMessage(long messageId, ChatMessage message) {
        if (selectedMessages.containsKey(messageId)) {
            selectedMessages.remove(messageId);
            if (selectedMessages.size() == 0) {
                //关闭多选模式
                multiSelectMode = false;
                ChatUtil.multiSelectMode = multiSelectMode;

                if (!isMeetMode) {
                    if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                        chatFragmentRef.get().toggleMultiSelect(false);
                    }

                } else {
                    if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                        meetFragmentRef.get().exitSelectMode(false);
                    }

                }
            } else {
                //UI刷新
                updateSelectionUi();
            }

            return false;
        }

        //添加之前判断上限
        if (selectedMessages.size() >= 50) {
            ToastUtils.showShortText(String.format(AppEnv.getAppContext().getResources()
                            .getString(R.string.chats_select_limit), 50));
            return false;
        }

        selectedMessages.put(messageId, message);
        //UI同步刷新
        updateSelectionUi();
        return true;
    }

    /**
     * hasUnsend is true when any selected message has sequence 0 or a status above 0. The single
     * selected message, or null, goes to the bar along with its status code.
     */
    public void updateSelectionUi() {
        if (!hasFragmentRef()) {
            return;
        }

        Collection<ChatMessage> messages = selectedMessages.values();
        ChatMessage message = getSingleSelectedMessage();

        boolean hasUnsend = false;
        for (ChatMessage msg : messages) {
            if (msg.getSequence() == 0 || msg.getStatus() > 0) {
                hasUnsend = true;
                break;
            }
        }

        if (!isMeetMode) {
            chatFragmentRef.get().updateSelectionBar(message, messages, getMessageStatusCode(message), hasUnsend);
        } else {
            meetFragmentRef.get().updateSelectionBar(message, messages, getMessageStatusCode(message), hasUnsend);
        }
    }

    /**
     * A null message, which means not exactly one selection, gives 0. Types 1 and 11 give 1 only
     * with status 0. A type 10 file gives 2 when its extra is not a ResourceMsg, or when the file
     * at fileDir plus id plus extension exists, is non-empty, and has no download task or one at
     * 100 or more, and gives 0 otherwise. Type 61 gives 4 for a sticker not collected, and type 5
     * gives 5 with status 0.
     */
    public int getMessageStatusCode(ChatMessage message) {
        if (message != null) {
            int msgType = message.getMessageType();
            if (msgType == 1 || msgType == 11) {
                if (message.getStatus() == 0) {
                    return 1;
                }
            } else {
                if (msgType == 10) {
                    ExtMessage resource = message.getExtra();
                    if (resource != null && resource instanceof ResourceMsg) {
                        ResourceMsg fileMessage = (ResourceMsg) resource;
                        String path = StoragePaths.fileDir + message.getChatId() + "." + ChatMessageUtils.getFileExtension(fileMessage);
                        File file = new File(path);
                        if (file.exists() && file.length() != 0) {
                            DownloadTask task = AppEnv.getCacheManager().getListener(String.valueOf(message.getChatId()));
                            if (task == null) {
                                return 2;
                            }
                            if (task.progress >= 100) {
                                return 2;
                            }
                        }

                        return 0;
                    }

                    return 2;
                }

                if (msgType == 61) {
                    ExtMessage sticker = message.getExtra();
                    if (sticker != null && sticker instanceof ExtStickeyMsg) {
                        long id = ((ExtStickeyMsg) sticker).stickerId;
                        if (!AnimeItemRepository.getInstance().isCollected(id)) {
                            return 4;
                        }
                    }
                }

                if (msgType == 5) {
                    if (message.getStatus() == 0) {
                        return 5;
                    }
                    return 0;
                }

                if (msgType == 2 || msgType == 3 || msgType == 23) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Returns null for zero or several selections, so callers treat only an exact single selection
     * as one message.
     */
    public ChatMessage getSingleSelectedMessage() {
        if (selectedMessages.size() == 1) {
            return selectedMessages.values().iterator().next();
        }

        return null;
    }

    /**
     * The returned values are a live view of the map, so later selection changes show through;
     * null is returned instead of an empty collection.
     */
    public Collection<ChatMessage> getSelectedMessages() {
        if (selectedMessages.size() > 0) {
            return selectedMessages.values();
        }

        return null;
    }

    /**
     * 编辑一条消息使用
     */
    public String getSelectedMessageText() {
        // Returns text only for a single selected message of type 1 or 11, and null otherwise.
        if (selectedMessages.size() == 1) {
            ChatMessage message = selectedMessages.values().iterator().next();
            if (message.getMessageType() == 1 || message.getMessageType() == 11) {
                return message.getBody();
            }
        }

        return null;
    }


    /**
     * With exactly one selection, the visible rows are searched for its id, and text holders show
     * their text selection. A matching row of another kind ends the search without showing
     * anything.
     */
    public void highlightSelectedMessage(RecyclerView recyclerView) {
        if (selectedMessages.size() == 1) {
            long messageId = selectedMessages.keySet().iterator().next();
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            boolean found = false;
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            for (int index = firstVisibleItemPosition; index <= lastVisibleItemPosition; ++index) {
                if (messageId != getItem(toAdapterPosition(index)).getChatId()) {
                    continue;
                }

                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                if (viewHolder instanceof LeftTextHolder) {
                    ((LeftTextHolder) viewHolder).showTextSelection();
                } else if (viewHolder instanceof RightTextHolder) {
                    ((RightTextHolder) viewHolder).showTextSelection();
                }
                found = true;
                break;
            }


            if (!found) {
                int total = getDataCount();
                for (int i = total - 1; i >= 0; i--) {
                    ChatMessage message = getItem(total);
                    if (message != null && messageId == message.getChatId()) {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Maps a stored value from 0 to 255 to one of three colors: 100 gives white, 130 gives
     * color_8f8f8f, 200 gives color_212121. Any value outside 0 to 255, including
     * Integer.MAX_VALUE, means no tint.
     */
    public void updateWallPaperColor(int color) {
        if (color >= 0 && color <= 118) {
            wallPaperColor = AppEnv.getAppContext().getResources().getColor(R.color.white);

        } else if (color > 118 && color <= 138) {
            wallPaperColor = AppEnv.getAppContext().getResources().getColor(R.color.color_8f8f8f);
        } else if (color > 138 && color <= 255) {
            wallPaperColor = AppEnv.getAppContext().getResources().getColor(R.color.color_212121);
        } else {
            wallPaperColor = Integer.MAX_VALUE;
        }
    }

    /**
     * The full rebind runs only when a tint was actually set, so repeated calls do nothing.
     */
    public void resetWallPaperColor() {
        if (wallPaperColor != Integer.MAX_VALUE) {
            wallPaperColor = Integer.MAX_VALUE;
            notifyDataChangedSafely();
        }
    }

    /**
     * Only the chat fragment is asked, so meet mode or a collected fragment gives false.
     */
    public boolean isKeyboardShown() {
        return chatFragmentRef != null && chatFragmentRef.get() != null && chatFragmentRef.get().isKeyboardShown();
    }

    public void hideKeyboard() {
        if (chatFragmentRef != null && chatFragmentRef.get() != null) {
            chatFragmentRef.get().hideKeyboard();
        }
    }

    /** Closes the keyboard and the panels of the input before another screen opens. */
    public void dismissMenu() {
        // Delegates to hideKeyboard, which acts only through the chat fragment, so nothing happens
        // in meet mode without one.
        hideKeyboard();
    }

    /** Stays in the open chat, scrolled to its newest message. */
    public void backToChat(boolean scrollToBottom) {
        // Does nothing when scrollToBottom is false or the chat fragment is gone.
        if (chatFragmentRef != null && chatFragmentRef.get() != null && scrollToBottom) {
            chatFragmentRef.get().scrollToBottom();
        }
    }
}
