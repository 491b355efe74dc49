/*
 * Base holder for one chat message row. It caches views in initViews, applies theme colours, and
 * in bindMessage decides for each message whether to show the date header, the unread tip, the
 * sender header (group chats only), the spacer height, the send time, and a forwarded or
 * quoted-message block. Most of these choices compare the message with the previous adapter item.
 * Clicks, long presses and lock gestures go back to the shared MessageChatAdapter, whose
 * multiSelectMode, selectedMessages, chatId and lastReadTime fields this holder reads; while
 * multi-select is on, each click listener toggles selection instead of acting. Empty hooks such as
 * onBlurProgress, isWhiteBackground and refreshThumbnail let subclasses add media and lock
 * behaviour.
 */
package com.cyvabex.im.chat.holder;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.views.LockBlurView;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

public class MessageViewHolder extends BaseViewHolder<ChatMessage> {

    protected TextView timeTxt;
    protected TextView unreadTipTxt;
    protected MLDraweeView avatarImg;
    protected TextView nameTxt;
    protected Group userGroup;
    protected View guideView;
    /**
     * Not looked up in initViews; it only gets a value through setStatusImage, and until then
     * updateStatusIcon does nothing.
     */
    protected ImageView statusImg;

    /**
     * Present only in some layouts; setSendTime skips it when the layout lacks it.
     */
    protected TextView sendTimeTxt;

    // 引用消息
    protected View referenceLayout;
    protected View referenceBgLayout;
    protected TextView referenceNameTxt;
    protected TextView referenceTxt;
    protected TextView forwardTxt;
    protected TextView referenceDurationTxt;
    protected ImageView referencePlayIcon;
    protected MLDraweeView referenceImg;

    // 锁定消息
    protected FrameLayout lockContainer;
    protected ImageView lockIcon;
    /**
     * Never assigned here; the unlock and lock-toggle listeners return early while it or
     * lockContainer is null, so a subclass must assign both for them to act.
     */
    protected LockBlurView lockBlurView;

    protected MessageChatAdapter adapter;
    protected TextView messageTagView;

    /**
     * Pixel spacings from 14, 2 and 4 dp: the gap before a new run of messages, the gap under a
     * sender header, and the bottom padding of a quote block.
     */
    protected int spacingLarge;
    protected int spacingSmall;
    protected int spacingMedium;
    /**
     * Holds a colour resource id, not a colour value, so it is resolved through getColor before
     * use.
     */
    private int referenceColor;

    public MessageViewHolder(int layoutId, Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(layoutId, context, inflater, parent);
        this.adapter = adapter;
        // Spacings are computed before initStyles so both constructors end with the same fields
        // set.
        spacingLarge = (int) DisplayUtils.dpToPxDefault(14);
        spacingSmall = (int) DisplayUtils.dpToPxDefault(2);
        spacingMedium = (int) DisplayUtils.dpToPxDefault(4);
        initStyles();
    }

    /**
     * loadTheme 为 false 时不在构造时应用样式
     */
    public MessageViewHolder(int layoutId, Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter, boolean loadTheme) {
        super(layoutId, context, inflater, parent);
        this.adapter = adapter;

        spacingLarge = (int) DisplayUtils.dpToPxDefault(14);
        spacingSmall = (int) DisplayUtils.dpToPxDefault(2);
        spacingMedium = (int) DisplayUtils.dpToPxDefault(4);

        if (loadTheme) {
            initStyles();
        }
    }

    public void setStatusImage(ImageView statusImage){
        statusImg = statusImage;
    }

    @Override
    public void initViews() {
        timeTxt = itemView.findViewById(R.id.time_txt);
        unreadTipTxt = itemView.findViewById(R.id.unread_tip_txt);
        avatarImg = itemView.findViewById(R.id.avatar_img);
        nameTxt = itemView.findViewById(R.id.name_txt);
        userGroup = itemView.findViewById(R.id.user_group);
        guideView = itemView.findViewById(R.id.guide_view);

        sendTimeTxt = itemView.findViewById(R.id.send_time);

        if (nameTxt != null) {
            // The name can take at most 67% of the screen's short side; on a 1080 px short side
            // that is (int) 723.6 = 723 px, shown on a single line.
            nameTxt.setMaxWidth((int) ((double) AppEnv.getScreenShortSide() * 0.67));
            nameTxt.setLines(1);
        }

        // Made clickable so that the listeners attached in bindMessage for the group sender header
        // receive taps.
        avatarImg.setClickable(true);
        avatarImg.setFocusable(true);
        nameTxt.setClickable(true);

        // 引用消息
        referenceLayout = itemView.findViewById(R.id.include_refer);
        // The quote views are looked up only when the layout includes include_refer; otherwise
        // they stay null and bindMessage skips every quote step.
        if( referenceLayout != null ) {
            referenceBgLayout = itemView.findViewById(R.id.reference_bg_layout);
            referenceNameTxt = itemView.findViewById(R.id.reference_name);
            referenceTxt = itemView.findViewById(R.id.reference_txt);
            referenceImg = itemView.findViewById(R.id.reference_img);
            referencePlayIcon = itemView.findViewById(R.id.reference_play);
            forwardTxt = itemView.findViewById(R.id.forward_text);
            referenceDurationTxt = itemView.findViewById(R.id.reference_duration);

            View leftBar = itemView.findViewById(R.id.left_bar);
            // Reference colours and background are themed only when the layout has a left_bar
            // view.
            if( leftBar != null ) {
                referenceColor = ThemeUtils.getReferenceColor();
                referenceBgLayout.setBackgroundResource(ThemeUtils.getReferenceBackground());
                referenceNameTxt.setTextColor(AppEnv.getAppContext().getResources().getColor(referenceColor));
                leftBar.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(referenceColor));
            }
        }

        // 锁定消息
        lockIcon = itemView.findViewById(R.id.lock_icon);
    }

    public void initStyles(){
        if (nameTxt != null) {
            applyNameColor();
        }

        if (unreadTipTxt != null) {
            // The dark and light themes differ only in the tip's background; the text colour is
            // the same in both.
            if (adapter.isDarkTheme) {
                unreadTipTxt.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.tip_black_color));
                unreadTipTxt.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue_fab));
            } else {
                unreadTipTxt.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.white));
                unreadTipTxt.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue_fab));
            }
        }
    }

    public void applyNameColor() {
        if (adapter.groupChat && nameTxt != null) {
            // Integer.MAX_VALUE serves as the "no wallpaper colour" value; any other value is used
            // as the name colour directly.
            if ((adapter.wallPaperColor != Integer.MAX_VALUE)) {
                nameTxt.setTextColor(adapter.wallPaperColor);
            } else {
                if (adapter.isDarkTheme) {
                    nameTxt.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.white));
                } else {
                    nameTxt.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_212121));
                }
            }
        }
    }


    public void bindItem(Object item, int adapterPosition) {
        // The cast throws ClassCastException for anything that is not a ChatMessage.
        ChatMessage chatMessage = (ChatMessage) item;
        bindMessage(chatMessage, adapterPosition);
    }

    @Override
    public void bindData(ChatMessage message, int position) {
        bindMessage(message, position);
    }

    @Override
    public void onItemClick(ChatMessage item, int position) {
        handleItemClick(item, position);
    }

    public boolean handleLongPress(Object item, int index) {
        ChatMessage chatMessage = (ChatMessage) item;
        return handleItemLongClick(chatMessage, index);
    }

    public void bindMessage(ChatMessage message, int adapterPosition) {
        bindClickable(message, adapterPosition);

        bindLongClickable(message, adapterPosition);

        // Applied on every bind, so a recycled row picks up the adapter's current colour settings.
        applyNameColor();

        if (lockIcon != null) {
            // Any positive lock type shows the lock icon; zero or negative hides it.
            if (message.getMsgLockType() > 0) {
                lockIcon.setVisibility(View.VISIBLE);
            } else {
                lockIcon.setVisibility(View.GONE);
            }
        }

        // When getItem returns null, previousTimeStamp stays 0, which setTimeText treats as having
        // no earlier message and so shows the time.
        ChatMessage previousMessage = adapter.getItem(adapterPosition - 1);
        long previousTimeStamp = 0;
        if (previousMessage != null) {
            previousTimeStamp = previousMessage.getTimestamp();
        }
        setTimeText(message, adapterPosition, previousTimeStamp);

        // The tip marks the message whose sequence equals adapter.replyTargetId; both must be
        // non-zero, and the message must not be from the current account.
        if( adapter.replyTargetId != 0 && message.getSequence() != 0 && message.getSequence() == adapter.replyTargetId
                && message.getSenderId() != AccountManager3.getInstance().getUuid()) {
            unreadTipTxt.setVisibility(View.VISIBLE);
        } else {
            unreadTipTxt.setVisibility(View.GONE);
        }

        if (adapter.groupChat) {
            boolean sameSender = isSameSender(message, previousMessage);
            // The header is hidden only for a repeat sender with no unread tip, so a tip forces
            // the name and avatar to show again inside a run.
            if( unreadTipTxt.getVisibility() == View.GONE && sameSender ) {
                userGroup.setVisibility(View.GONE);
            } else {
                userGroup.setVisibility(View.VISIBLE);

                // Name and avatar come from the user cache first, then the group member cache,
                // whose sort key is preferred over the sender name, and last from the name and
                // icon carried on the message.
                UserCache userCache = UserCacheManager.getCached(message.getSenderId());
                if (userCache != null) {
                    StickerTextHelper.setStickerText(nameTxt, AppUtils.getDisplayName(userCache));
                    FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(userCache.getAvatar(), 0), R.drawable.all_avatar_user_default, avatarImg);
                } else {
                    GroupMember groupMember = GroupCacheManager.INSTANCE.getCachedMember(message.getTargetId(), message.getSenderId());
                    if (groupMember != null) {
                        if (TextUtils.isEmpty(groupMember.getSortKey())) {
                            StickerTextHelper.setStickerText(nameTxt, StringUtils.emptyIfNull(message.getSenderName()));
                        } else {
                            StickerTextHelper.setStickerText(nameTxt, StringUtils.emptyIfNull(groupMember.getSortKey()));
                        }

                        if (TextUtils.isEmpty(groupMember.getAvatarUrlFromCache())) {
                            FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(message.getSenderIcon(), 0), R.drawable.all_avatar_user_default, avatarImg);
                        } else {
                            FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(groupMember.getAvatarUrlFromCache(), 0), R.drawable.all_avatar_user_default, avatarImg);
                        }
                    } else {
                        StickerTextHelper.setStickerText(nameTxt, StringUtils.emptyIfNull(message.getSenderName()));
                        FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(message.getSenderIcon(), 0), R.drawable.all_avatar_user_default, avatarImg);
                    }
                }

                // Listeners are reattached each time the header is shown, replacing those from the
                // row's previous binding.
                avatarImg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onAvatarLongPress();
                        return true;
                    }
                });
                avatarImg.setOnClickListener(contentClickListener);
                nameTxt.setOnClickListener(contentClickListener);
            }
        } else {
            userGroup.setVisibility(View.GONE);
        }

        // Worked spacer cases: header hidden, same side as before, and no time or tip shown means
        // no gap; a visible time or tip, or a change of side, gives 14 dp; a visible sender header
        // gives 2 dp.
        if( userGroup.getVisibility() == View.GONE ) {
            if (isSameSide(message, previousMessage)) {
                if (timeTxt.getVisibility() == View.VISIBLE || unreadTipTxt.getVisibility() == View.VISIBLE) {
                    setGuideView(true, spacingLarge);
                } else {
                    setGuideView(false, 0);
                }
            } else {
                setGuideView(true, spacingLarge);
            }
        } else {
            setGuideView(true, spacingSmall);
        }

        setSendTime(message);

        // 消息引用
        if( message.getIsForward() == 1 && referenceLayout != null ){
            referenceLayout.setVisibility(View.VISIBLE);
            forwardTxt.setVisibility(View.VISIBLE);
            referenceNameTxt.setVisibility(View.GONE);
            referenceTxt.setVisibility(View.GONE);
            referenceImg.setVisibility(View.GONE);
            referencePlayIcon.setVisibility(View.GONE);
            referenceBgLayout.setVisibility(View.GONE);
            if( message.getMessageType() == 2 ||
                    message.getMessageType() == 5 ||
                    message.getMessageType() == 7 ) {
                referenceLayout.setPadding(0, 0, 0, spacingMedium);
            } else {
                referenceLayout.setPadding(0, 0, 0, 0);
            }
        } else if( referenceLayout != null ){
            forwardTxt.setVisibility(View.GONE);
            // The quote block is built only for message types other than 1 and 11, and only when
            // the message carries parsed content.
            if( message.getMessageType() != 1 && message.getMessageType() != 11 ) {
                if( message.getParsedContent() != null ) {
                    referenceLayout.setVisibility(View.VISIBLE);
                    referenceBgLayout.setVisibility(View.VISIBLE);
                    if( message.getMessageType() == 2 || message.getMessageType() == 5 ||
                            message.getMessageType() == 6 ||
                            message.getMessageType() == 9 ||
                            message.getMessageType() == 7 ) {
                        referenceLayout.setPadding(0, 0, 0, spacingMedium);
                    } else {
                        referenceLayout.setPadding(0, 0, 0, 0);
                    }

                    // The quoted message's sequence is stored on the view so the click handler in
                    // setupReferenceListeners can read it back as a Long and jump to it.
                    referenceBgLayout.setTag(message.getParsedContent().sequence);
                    setupReferenceListeners();
                    MessageBubbleBinder.bindReferenceView(adapter.chatType, adapter.chatId, message.getParsedContent(),
                            referenceNameTxt, referenceTxt, referenceImg, referencePlayIcon, referenceDurationTxt);
                } else {
                    referenceLayout.setVisibility(View.GONE);
                    referenceBgLayout.setVisibility(View.GONE);
                }
            } else if( message.getParsedContent() == null ) {
                referenceLayout.setVisibility(View.GONE);
                referenceBgLayout.setVisibility(View.GONE);
            }
        }

        // Runs last so the selection background replaces any background set earlier in the bind.
        refreshSelectState();
    }

    public void refreshSelectState() {
        // Until data is set there is no chat id to look up, so the background is left unchanged.
        if (data == null) {
            return;
        }
        if( !adapter.multiSelectMode ) {
            itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.transparent));
        } else {
            // 如果消息多选状态为true,则根据消息的选中状态加载背景颜色
            if (adapter.selectedMessages.containsKey(data.getChatId())) {
                itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.msg_selected_bg));
            } else {
                itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.transparent));
            }
        }
    }

    public void resetBackground(){
        itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.transparent));
    }

    protected void setupReferenceListeners() {

        referenceBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In multi-select a tap on the quote toggles this message's selection instead of
                // jumping.
                if (adapter.multiSelectMode) {
                    handleItemClick(data, position);
                    return;
                }

                if (AppUtils.isRapidClick()) {
                    return;
                }

                Object targetMsgId = referenceBgLayout.getTag();
                if( targetMsgId != null && targetMsgId instanceof Long){
                    long targetMessageId = (long) targetMsgId;
                    // A message with readState 1 does not jump to the quoted message.
                    if( data.readState == 1 ){
                        return;
                    }
                    // Asks the adapter to load messages around the quoted sequence, passing this
                    // message's own sequence as well.
                    adapter.loadMessagesAround(data.getSequence(), targetMessageId, false);
                }
            }
        });

        referenceBgLayout.setFocusable(true);
        referenceBgLayout.setLongClickable(true);
        referenceBgLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleItemLongClick(data, position);
            }
        });
    }

    protected void setGuideView(boolean show, int height) {
        if (show) {
            guideView.setVisibility(View.VISIBLE);
            // The height is written only when shown; a hidden spacer keeps whatever height it last
            // had.
            guideView.getLayoutParams().height = height;
        } else {
            guideView.setVisibility(View.GONE);
        }
    }

    private void setSendTime(ChatMessage message) {
        if(sendTimeTxt != null) {
            sendTimeTxt.setText(DateFormatUtils.formatTime(message.getTimestamp()));
        }
    }

    protected void updateStatusIcon(ChatMessage message) {
        // 判断是否是自己发送的消息
        if (message.getSenderId() != AccountManager3.getInstance().getUuid()) {
            return;
        }

        // 判断是否有ImageView对象
        if (statusImg == null)
            return;

        // 获取消息状态
        int msgStatus = message.getStatus();
        boolean isWhiteBg = isWhiteBackground();

        // Order matters: statuses 101 or 102, or a sequence of 0, show waiting; otherwise the
        // message shows as read when lastReadTime has reached its sequence (sequence 50 with
        // lastReadTime 60), and as sent when it has not (lastReadTime 40).
        if (msgStatus == 101 ||
                msgStatus == 102) {
            statusImg.setImageResource(isWhiteBg ? R.drawable.chat_waiting_white : R.drawable.chat_waiting);
        } else if (message.getSequence() == 0) {
            statusImg.setImageResource(isWhiteBg ? R.drawable.chat_waiting_white : R.drawable.chat_waiting);
        } else if (message.getSequence() > 0 && adapter.lastReadTime >= message.getSequence()) {
            // 只有sequence大于0的消息才做已读判断
            statusImg.setImageResource(isWhiteBg ? R.drawable.chat_read_white : R.drawable.chat_read_vcd);
        } else {
            statusImg.setImageResource(isWhiteBg ? R.drawable.chat_send_white : R.drawable.chat_send);
        }
    }

    public void refreshStatus(){
        if( data != null ) {
            updateStatusIcon(data);
        }
    }


    public boolean isSameSender(ChatMessage message, ChatMessage previousMessage) {
        // With no previous message, the caller shows the sender header.
        if (previousMessage == null)
            return false;

        return message.getSenderId() == previousMessage.getSenderId();
    }

    public boolean isSameSide(ChatMessage message, ChatMessage previousMessage) {
        if (previousMessage == null)
            return false;

        // A type-99 message next to a non-99 message always starts a new side, whoever sent it.
        if( previousMessage.getMessageType() == 99 &&
                message.getMessageType() != 99) {
            return false;
        }

        if( message.getMessageType() == 99 &&
                previousMessage.getMessageType() != 99) {
            return false;
        }

        // Otherwise only the direction counts: two incoming messages from different group members
        // are on the same side.
        boolean fromMe = message.getSenderId() == AccountManager3.getInstance().getUuid();
        boolean previousFromMe = previousMessage.getSenderId() == AccountManager3.getInstance().getUuid();

        return fromMe == previousFromMe;
    }

    /**
     * 设置时间戳文字
     * @param position 位置信息，当postion>0时增加其前一条与本条时间戳的判断
     * @param previousTime 上一条消息的时间戳
     */
    public void setTimeText(ChatMessage data, int position, long previousTime){
        if(timeTxt != null) {
            // The first row always shows its time.
            if (position == 0) {
                timeTxt.setText(DateFormatUtils.formatChatTime(AppEnv.getAppContext(), data.getTimestamp()));
                timeTxt.setVisibility(View.VISIBLE);
            } else {
                // A zero previous time always shows the header; otherwise it is hidden only when
                // both messages fall on the same day, so 23:50 followed by 00:10 the next day
                // shows it.
                if( previousTime>0 && isSameTimeSlot(data.getTimestamp(), previousTime) ){
                    timeTxt.setVisibility(View.GONE);
                } else {
                    timeTxt.setText(DateFormatUtils.formatChatTime(AppEnv.getAppContext(), data.getTimestamp()));
                    timeTxt.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 是否属于同一时间段（同一天）
     */
    public static boolean isSameTimeSlot(long time1, long time2){
        if( DateFormatUtils.isSameDay(time1, time2) ) {
            // 同一天
            return true;
        }
        return false;
    }

    /**
     * Called when a user record changes; only rows that currently show a sender header for that
     * user are redrawn.
     */
    public void refreshUser(UserCache userCache) {
        if (userCache == null)
            return;

        if( userGroup != null && userGroup.getVisibility() == View.VISIBLE ) {
            // userGroup可见——代表有显示头像
            if( data == null ){
                return;
            }

            if (data.getSenderId() == userCache.getUuid()) {

                StickerTextHelper.setStickerText(nameTxt, AppUtils.getDisplayName(userCache));
                FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(userCache.getAvatar(), 0), R.drawable.all_avatar_user_default, avatarImg);
            }
        }
    }

    /**
     * 刷新消息引用内的昵称
     */
    public void refreshReferenceName(UserCache userCache ){
        if( userCache == null ){
            return;
        }
        if( referenceNameTxt != null && referenceNameTxt.getVisibility() == View.VISIBLE ){
            // 刷新引用senderId的对应的displayName
            if( data == null ){
                return;
            }
            if( data.getParsedContent() != null) {
                String displayName;
                // The quote's name is rebuilt from the parsed content with an "@" prefix, not from
                // the userCache passed in.
                displayName = "@" + MessageBubbleBinder.getSenderName(adapter.chatType, adapter.chatId, data.getParsedContent());
                StickerTextHelper.setStickerText(referenceNameTxt, displayName);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    ////////////////// 用户交互事件
    /////////////////////////////////////////////////////////////////////

    public void handleItemClick(ChatMessage chatMessage, int adapterPosition) {
        // Outside multi-select a tap only asks the adapter to refresh its fragment.
        if (!adapter.multiSelectMode) {
            adapter.refreshFragment();
        } else {
            // 点击事件切换消息的选中状态，根据返回的选中状态进行背景颜色设置
            boolean selected = adapter.toggleSelectMessage(chatMessage.getChatId(), chatMessage);
            if (selected) {
                itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.msg_selected_bg));
            } else {
                itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.transparent));
            }
        }
    }

    public boolean handleItemLongClick(ChatMessage chatMessage, int adapterPosition) {
        // readState为1且处于选择模式时直接消费长按
        if( data != null && data.readState == 1 && adapter.getInSelectMode()){
            return true;
        }

        // 消息长按，进入多选模式，并且把当前消息设置为已选中，背景颜色使用多选时选中状态下的背景颜色
        if (!adapter.multiSelectMode) {
            // The first long press turns on multi-select with this message already selected.
            adapter.setMultiSelectMode(true, chatMessage.getChatId(), chatMessage);
            itemView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.msg_selected_bg));
            return true;
        }

        // Returning false when multi-select is already on leaves the long press unconsumed.
        return false;
    }

    protected void onAvatarLongPress() {

        if( data == null ){
            return;
        }
        // Long-pressing your own avatar, or a readState 1 message in select mode, does nothing.
        if( data.readState == 1 && adapter.getInSelectMode()){
            return;
        }

        if( data.getSenderId() == AccountManager3.getInstance().getUuid()) {
            return;
        }

        GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(adapter.chatId);
        // Without cached group info, or when the member limit is neither 3 nor 4, the long press
        // adds an @ mention directly; only limits 3 and 4 open the member sheet.
        if (groupInfo == null || (groupInfo.getMemberLimit() != 4 && groupInfo.getMemberLimit() != 3)) {
            // @
            adapter.addMentionMember(data.getSenderId(), data);
            return;
        }

        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }

        adapter.refreshFragment();

        DialogHelper.showGroupMemberSheet((Activity) context, data.getTargetId(), data.getSenderId(), new DialogHelper.GroupMemberListener() {

            @Override
            public void onMention() {
                // The mention is added 200 ms after the sheet's callback, and only if the adapter
                // is still set.
                AppEnv.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // @
                        if( adapter != null) {
                            adapter.addMentionMember(data.getSenderId(), data);
                        }
                    }
                }, 200L);

            }

            @Override
            public void onRemove() {

            }

            @Override
            public void onBan() {

            }
        });
    }

    /**
     * Attached to both the avatar and the name of the sender header; in multi-select it toggles
     * selection, otherwise it opens the sender's profile.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( adapter.multiSelectMode ){
                // 单击与交互事件处理
                handleItemClick(data, position);
                return;
            }

            if (AppUtils.isRapidClick()) {
                return;
            }

            // 跳转个人Detail
            if( data == null ){
                return;
            }
            // A sender id of 0 has no profile to open.
            if( data.getSenderId() == 0 ){
                return;
            }

            ActivityUserInfo.start(context, data.getSenderId());
        }
    };

    /**
     * —————————
     * 消息锁定
     * —————————
     */
    protected LockBlurView.SpreadListener lockListener = new LockBlurView.SpreadListener() {
        @Override
        public void onSpreadStart() {
            // Highlights this row by its stored position and chat id when the blur starts
            // spreading.
            adapter.setHighlight(position, data.getChatId());
        }

        @Override
        public void onAlphaChanged(float alpha) {
            // Fade and drag both report progress through the same onBlurProgress hook.
            onBlurProgress(alpha);
        }

        @Override
        public void onDragProgress(float progress) {
            onBlurProgress(progress);
        }
    };

    protected void onBlurProgress(float progress) {
        // 由子类实现
    }

    protected View.OnClickListener unlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if( adapter.multiSelectMode ){
                // 单击与交互事件处理
                handleItemClick(data, position);
                return;
            }
            if( lockBlurView == null || lockContainer == null){
                return;
            }
            if( lockBlurView.animating ){
                return;
            }
            // Uses getAdapterPosition here, where the other listeners use the stored position.
            adapter.setHighlight(getAdapterPosition(), data.getChatId());
            // The check's result (VerifyPrivacyModeEvent) opens the highlighted message.
            adapter.openOrUnlock(0);
        }
    };

    protected View.OnClickListener lockToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( adapter.multiSelectMode ){
                // 单击与交互事件处理
                handleItemClick(data, position);
                return;
            }

            if( lockBlurView == null || lockContainer == null){
                return;
            }

            if( lockBlurView.animating ){
                return;
            }

            // A hidden lock cover is shown again and faded in; when the cover is already showing,
            // the tap only highlights the row.
            if( lockContainer.getVisibility() == View.GONE ) {
                lockContainer.setVisibility(View.VISIBLE);
                lockIcon.setImageResource(R.drawable.lock_msg_icon);
                lockBlurView.reset();
                lockBlurView.fadeIn();
            } else {
                adapter.setHighlight(getAdapterPosition(), data.getChatId());
            }
        }
    };

    // 为true时状态图标使用白色样式，由子类覆盖
    protected boolean isWhiteBackground() {
        // Subclasses override this to pick the white status icons.
        return false;
    }

    /**
     * Empty hooks for subclasses; the base row does nothing on scroll, recycling or visibility
     * changes.
     */
    public void onScrollOffset(int offsetX, int offsetY){

    }

    public void onRecycled(){

    }

    // 媒体消息子类覆盖的钩子
    public void hideBadges() {
    }

    public void hideTopStatus() {
    }

    public void refreshThumbnail() {
    }

    public void refreshBinding() {
    }

    public void clearPicture() {
    }

    public void onRecycle() {
    }

    public void onVisible() {
    }

    public void onInvisible() {
    }
}
