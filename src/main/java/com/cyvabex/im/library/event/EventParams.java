/*
 * Holds the payload types for events passed between components. Each static nested class is a
 * plain holder of public, mutable fields that its constructor fills from its arguments, and none
 * has methods. Several classes have no fields and act only as signals, recognised by their type.
 * Only ActivityResultEvent computes anything: it pulls a token and the request and result codes
 * out of an Intent's extras. Lists and objects handed to constructors are stored by reference, so
 * the sender and the receiver share them.
 */
package com.cyvabex.im.library.event;

import android.content.Intent;

import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;

import java.util.List;

/**
 * Bus事件参数类
 */
public class EventParams {

    /**
     * Generic signal carrying a numeric kind, a long time value and a boolean; what each means is
     * left to the code that posts and handles it.
     */
    public static class TypedEvent {
        public int type;
        public long time;
        public boolean flag;

        public TypedEvent(int type, long time, boolean flag) {
            this.type = type;
            this.time = time;
            this.flag = flag;
        }
    }

    /**
     * The fieldless classes from here down to DismissEvent differ only in type. Any two instances
     * of one class carry the same information, so a handler can react only to which class arrived.
     */
    public static class ResumeEvent {}

    public static class PauseEvent {}

    public static class ClearEvent {}

    public static class StopEvent {}

    public static class StartEvent {}

    public static class ExitEvent {}

    public static class ShowEvent {}

    public static class HideEvent {}

    public static class ResetEvent {}

    public static class SyncEvent {}

    public static class ReloadEvent {}

    public static class LoginEvent {}

    public static class LogoutEvent {}

    public static class RefreshEvent {}

    public static class DismissEvent {}

    /**
     * A field keeps its default (null token, zero codes) for any extra the Intent lacks. A null
     * Intent throws NullPointerException at the first hasExtra call.
     */
    public static class ActivityResultEvent {
        public String token;
        public int requestCode;
        public int resultCode;
        public Intent intent;
        public ActivityResultEvent(Intent intent) {
            this.intent = intent;
            if (intent.hasExtra("activity_token")) {
                token = intent.getStringExtra("activity_token");
            }
            if (intent.hasExtra("activity_request_code")) {
                // The -1 fallback applies only when the key exists but does not hold an int. A
                // missing key is skipped by hasExtra and leaves requestCode at 0, so a handler
                // sees 0 for a missing key and -1 for a key of another type.
                requestCode = intent.getIntExtra("activity_request_code",-1);
            }
            if (intent.hasExtra("activity_result_code")) {
                // Same rule as requestCode: 0 when the extra is absent, and -1 when it is present
                // with a non-int value.
                resultCode = intent.getIntExtra("activity_result_code",-1);
            }

        }
    }

    /**
     * The dimensions are stored exactly as passed; nothing checks for zero or negative values.
     */
    public static class SizeChangedEvent {
        public int width;
        public int height;
        public SizeChangedEvent(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class MultiSelectEvent {
        public int position;
        public long time;
        public List<Long> ids;
        public boolean multi;
        public MultiSelectEvent(int position, long time, List<Long> ids, boolean multi) {
            // The ids list is kept as the same object, so later changes by the sender show through
            // to every handler.
            this.ids = ids;
            this.position = position;
            this.time = time;
            this.multi = multi;
        }
    }

    /**
     * Pairs one message with the conversations it is sent to, keeping both references as given.
     */
    public static class ForwardEvent {
        public ChatMessage message;
        public List<ChatConversation> conversations;

        public ForwardEvent(ChatMessage message, List<ChatConversation> conversations) {
            this.message = message;
            this.conversations = conversations;
        }
    }

    public static class ShareEvent {
        public String text;
        public List<ChatConversation> conversations;

        public ShareEvent(String text, List<ChatConversation> conversations) {
            this.text = text;
            this.conversations = conversations;
        }
    }

    /**
     * 通过基本数据类型作为参数
     */

    public static class IntervalEvent {
        /**
         * IntervalEvent and ScheduledEvent have identical fields and constructors, and only their
         * class tells the two cases apart. Nothing checks that start is not after end.
         */
        public int type;
        public long start;
        public long end;
        public boolean active;

        public IntervalEvent(int type, long start, long end, boolean active) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.active = active;
        }
    }

    /**
     * Holds the same start and end pair as IntervalEvent, without the type and the flag; the order
     * of the two values is not checked.
     */
    public static class RangeEvent {
        public long start;
        public long end;

        public RangeEvent(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class ScheduledEvent {
        public int type;
        public long start;
        public long end;
        public boolean active;

        public ScheduledEvent(int type, long start, long end, boolean active) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.active = active;
        }
    }

    public static class OffsetEvent {
        /**
         * The 0 initializer is always replaced, since the only constructor assigns offset from its
         * argument.
         */
        public long offset = 0;
        public int count;

        public OffsetEvent(long offset, int count) {
            this.offset = offset;
            this.count = count;
        }
    }

    public static class ChatFlagEvent {
        public boolean muted;
        public long conversationId;

        /**
         * The arguments come as (conversationId, muted), the reverse of the field order. Swapping
         * them fails to compile, because the types differ.
         */
        public ChatFlagEvent(long conversationId, boolean muted) {
            this.conversationId = conversationId;
            this.muted = muted;
        }
    }

    /**
     * 通常情况通过ID来传递参数
     */

    public static class ToggleStateEvent {
        /**
         * ToggleStateEvent and ToggleEvent have the same fields and constructor; handlers tell
         * them apart by class.
         */
        public long id;
        public boolean enabled;

        public ToggleStateEvent(long id, boolean enabled) {
            this.id = id;
            this.enabled = enabled;
        }
    }

    public static class NamedIdEvent {
        public long id;
        public String name;

        public NamedIdEvent(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class ItemPositionEvent {
        public long id;
        public int position;

        /**
         * Because an int widens to long, a call with two ints compiles whichever way round the
         * arguments are written, so their order must be checked by eye.
         */
        public ItemPositionEvent(long id, int position) {
            this.id = id;
            this.position = position;
        }
    }

    public static class ItemIdEvent {
        public long itemId;

        public ItemIdEvent(long itemId){
            this.itemId = itemId;
        }
    }

    /**
     * 下面是通过内部类对象来传递参数
     */

    public static class KeywordEvent {
        public String keyword;

        public KeywordEvent(String keyword) {
            this.keyword = keyword;
        }
    }

    public static class MessageFlagEvent {
        public ChatMessage message;
        public boolean flag;

        public MessageFlagEvent(ChatMessage message, boolean flag) {
            this.message = message;
            this.flag = flag;
        }
    }

    public static class UserIdEvent {
        public long userId;

        public UserIdEvent(long userId) {
            this.userId = userId;
        }
    }

    /**
     * UserCacheEvent and UserInfoEvent both wrap a UserCache under different field names; handlers
     * pick one by class.
     */
    public static class UserCacheEvent {
        public UserCache userCache;
        public UserCacheEvent(UserCache userCache) {
            this.userCache = userCache;
        }
    }

    public static class NicknameEvent {
        public long userId;
        public String nickname;

        public NicknameEvent(long userId, String nickname) {
            this.userId = userId;
            this.nickname = nickname;
        }
    }

    public static class AccountIdEvent {
        public long accountId;
        public AccountIdEvent(long accountId) {
            this.accountId = accountId;
        }
    }

    public static class ConversationIdEvent {
        public long conversationId;

        public ConversationIdEvent(long conversationId) {
            this.conversationId = conversationId;
        }
    }

    public static class CountEvent {
        public int count;

        public CountEvent(int count) {
            this.count = count;
        }
    }

    public static class TypeEvent {
        public int type;

        public TypeEvent(int type) {
            this.type = type;
        }
    }

    public static class VisibilityEvent {
        public boolean visible;

        public VisibilityEvent(boolean visible) {
            this.visible = visible;
        }
    }

    public static class ReadStateEvent {
        public long chatId;
        public long messageId;
        public int state;
        public boolean isRead;

        /**
         * All four values are stored unchanged. The int state and the boolean isRead are set
         * separately, and nothing keeps them consistent.
         */
        public ReadStateEvent(long chatId, long messageId, int state, boolean isRead) {
            this.chatId = chatId;
            this.messageId = messageId;
            this.state = state;
            this.isRead = isRead;
        }
    }

    public static class ToggleEvent {
        public long id;
        public boolean enabled;

        public ToggleEvent(long id, boolean enabled) {
            this.id = id;
            this.enabled = enabled;
        }
    }

    public static class FriendActionEvent {
        public long fromId;
        public long toId;
        public boolean accepted;

        /**
         * fromId and toId are both long, so swapped arguments still compile; keep the (from, to)
         * order.
         */
        public FriendActionEvent(long fromId, long toId, boolean accepted) {
            this.fromId = fromId;
            this.toId = toId;
            this.accepted = accepted;
        }
    }

    public static class TransferProgressEvent {
        public long taskId;
        public int progress;
        public int total;
        public long timestamp;

        /**
         * The constructor takes (taskId, progress, timestamp, total), with timestamp before total,
         * unlike the field order. Because int widens to long, swapping timestamp and total can
         * compile silently. The ratio is left to the handler: for example, progress 30 of total
         * 120 is a quarter, and nothing here guards against a total of zero.
         */
        public TransferProgressEvent(long taskId, int progress, long timestamp, int total) {
            this.taskId = taskId;
            this.progress = progress;
            this.total = total;
            this.timestamp = timestamp;
        }
    }

    public static class ActionResultEvent {
        public long id;
        public int type;
        public long time;
        public boolean success;

        public ActionResultEvent(long id, int type, long time, boolean success) {
            this.id = id;
            this.type = type;
            this.time = time;
            this.success = success;
        }
    }

    public static class PresenceEvent {
        public long id;
        public boolean online;

        /**
         * The one-argument form leaves online false, so it reads the same as passing false
         * explicitly.
         */
        public PresenceEvent(long id) {
            this.id = id;
        }

        public PresenceEvent(long id, boolean online) {
            this.id = id;
            this.online = online;
        }
    }

    public static class RelationEvent {
        public long userId;
        public long targetId;
        public boolean blocked;

        public RelationEvent(long userId, long targetId, boolean blocked) {
            this.userId = userId;
            this.targetId = targetId;
            this.blocked = blocked;
        }
    }

    public static class MessageIdEvent {
        public long messageId;

        public MessageIdEvent(long messageId) {
            this.messageId = messageId;
        }
    }

    public static class MessagesLoadEvent {
        public List<Long> messageIds;
        public List<ChatMessage> messages;
        public int count;
        public long conversationId;
        public boolean hasMore;

        /**
         * count and hasMore are taken as given. Nothing ties count to the sizes of the two lists,
         * and either list is null if the caller passes null.
         */
        public MessagesLoadEvent(List<Long> messageIds, List<ChatMessage> messages, int count,
                long conversationId, boolean hasMore) {
            this.messageIds = messageIds;
            this.messages = messages;
            this.count = count;
            this.conversationId = conversationId;
            this.hasMore = hasMore;
        }
    }

    public static class IndexEvent {
        public int index;

        public IndexEvent(int index) {
            this.index = index;
        }
    }

    public static class TextEvent {
        public String text;

        public TextEvent(String text) {
            this.text = text;
        }
    }

    public static class TabSelectEvent {
        public int position;
        public boolean selected;

        public TabSelectEvent(int position, boolean selected) {
            this.position = position;
            this.selected = selected;
        }
    }

    public static class AnimeSelectEvent {
        /**
         * The constructor sets only frameIndex and repeat. animeInfo stays null until a caller
         * assigns it directly after construction.
         */
        public int frameIndex = 0;
        public int repeat;
        public AnimeInfo animeInfo;

        public AnimeSelectEvent (int frameIndex, int repeat) {
            this.frameIndex = frameIndex;
            this.repeat = repeat;
        }
    }

    public static class ConversationListEvent {
        public List<ChatConversation> conversations;
        public int unreadCount;

        /**
         * unreadCount is passed in, not computed from the list, so it can disagree with the
         * conversations it comes with.
         */
        public ConversationListEvent(List<ChatConversation> conversations, int unreadCount) {
            this.conversations = conversations;
            this.unreadCount = unreadCount;
        }
    }

    public static class ConversationSelectEvent {
        public ChatConversation conversation;
        public boolean selected;

        public ConversationSelectEvent(ChatConversation conversation, boolean selected) {
            this.conversation = conversation;
            this.selected = selected;
        }
    }

    public static class MessageSelectEvent {
        public ChatMessage message;
        public boolean selected;

        public MessageSelectEvent(ChatMessage message, boolean selected) {
            this.message = message;
            this.selected = selected;
        }
    }

    public static class MessageDeleteEvent {
        public ChatMessage message;
        public boolean confirmed;

        public MessageDeleteEvent(ChatMessage message, boolean confirmed) {
            this.message = message;
            this.confirmed = confirmed;
        }
    }

    public static class ReplyEvent {
        public ChatMessage message;

        public ReplyEvent(ChatMessage message) {
            this.message = message;
        }
    }

    public static class ConversationOptionEvent {
        public ChatConversation conversation;
        public boolean pinned;
        public boolean silent;

        /**
         * The three-argument form sets both flags. The two-argument form below sets only silent
         * and leaves pinned false.
         */
        public ConversationOptionEvent(ChatConversation conversation, boolean pinned, boolean silent) {
            this.conversation = conversation;
            this.pinned = pinned;
            this.silent = silent;
        }

        public ConversationOptionEvent(ChatConversation conversation, boolean silent) {
            this.conversation = conversation;
            this.silent = silent;
        }
    }

    public static class ConversationFlagEvent {
        public ChatConversation conversation;
        public boolean flag;

        public ConversationFlagEvent(ChatConversation conversation, boolean flag) {
            this.conversation = conversation;
            this.flag = flag;
        }
    }

    public static class TypedItemEvent {
        public int type;
        public long id;
        public int count;

        public TypedItemEvent(int type, long id, int count) {
            this.type = type;
            this.id = id;
            this.count = count;
        }
    }

    /**
     * Has no constructor: id and type start at 0 and path at null, so the sender fills in each
     * field after calling new FileInfoEvent().
     */
    public static class FileInfoEvent {
        public long id;
        public String path;
        public int type;
    }


    public static class GroupIdEvent {
        public long groupId;

        public GroupIdEvent(long groupId) {
            this.groupId = groupId;
        }
    }

    public static class IdEvent {
        public long id;

        public IdEvent(long id) {
            this.id = id;
        }
    }

    public static class LongValueEvent {
        public long value;

        public LongValueEvent(long value) {
            this.value = value;
        }
    }

    public static class NotifyEvent {
        public boolean enabled;
        public long timestamp;

        public NotifyEvent(boolean enabled, long timestamp) {
            this.enabled = enabled;
            this.timestamp = timestamp;
        }
    }

    /**
     * BuddyEvent and BuddyUpdateEvent wrap the same type in the same way; only the class says
     * which one was posted.
     */
    public static class BuddyEvent {
        public MUserBuddy buddy;

        public BuddyEvent(MUserBuddy  buddy) {
            this.buddy = buddy;
        }
    }

    public static class BuddyUpdateEvent {
        public MUserBuddy  buddy;

        public BuddyUpdateEvent(MUserBuddy  buddy) {
            this.buddy = buddy;
        }
    }

    /**
     * 瓶子点赞通知
     */
    public static class LikeNotifyEvent {
        /**
         * Keeps the notification object as received, without unpacking its fields.
         */
        public AnonymousBottle.GiveLikeNotify notify;
        public LikeNotifyEvent(AnonymousBottle.GiveLikeNotify notify) {
            this.notify = notify;
        }
    }

    public static class CidEvent {
        public long chatId;

        public CidEvent(long chatId) {
            this.chatId = chatId;
        }
    }

    /**
     * A conversation's mute state changed: count is the chat type, time the target id and
     * position the mute status.
     */
    public static class MessageCountEvent {
        public int count;
        public long time;
        public int position;

        public MessageCountEvent(int count, long time, int position) {
            this.count = count;
            this.time = time;
            this.position = position;
        }
    }

    /**
     * Same shape as IdEvent, a single long named id; only the class tells the two apart.
     */
    public static class TimestampEvent {
        public long id;

        public TimestampEvent(long id) {
            this.id = id;
        }
    }

    public static class UserInfoEvent {
        public UserCache user;

        public UserInfoEvent(UserCache user) {
            this.user = user;
        }
    }

    public static class VerifyPrivacyModeEvent {
        public int status;
        public int mode;

        /**
         * status and mode are both int, so swapped arguments still compile; the order is (status,
         * mode).
         */
        public VerifyPrivacyModeEvent(int status, int mode) {
            this.status = status;
            this.mode = mode;
        }
    }

    /**
     * These four fieldless classes, like those near the top, act as signals carried only by their
     * type.
     */
    public static class AvatarCropEvent {}

    public static class ChatPageEvent {}

    public static class ExitGroupByAdmin {}

    public static class UserCacheChangeEvent {}

    /**
     * Carries only an account id; no group id is part of this payload.
     */
    public static class GroupAdminChange {
        public long accountId;

        public GroupAdminChange(long accountId) {
            this.accountId = accountId;
        }
    }

    public static class ChangeGroupMember {
        public long groupId;

        public ChangeGroupMember(long groupId) {
            this.groupId = groupId;
        }
    }
}
