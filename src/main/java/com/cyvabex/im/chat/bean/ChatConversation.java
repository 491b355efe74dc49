/*
 * Holds the state of one chat conversation: identity, read and sequence counters, unread count,
 * topping, notification settings, display strings and a draft. It is passed between components as
 * a Parcelable, sorts topped entries first and then by lastReadTime, and is equal to another on
 * type and target alone. The draft is kept both as a string and as a parsed ChatMessage. The two
 * setters clear each other, and the two getters rebuild whichever side is missing.
 */
package com.cyvabex.im.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.util.StringUtils;

public class ChatConversation implements Parcelable, Cloneable, Comparable {
    private long conversationId;
    // Conversation type
    private int conversationType;
    // Conversation target id
    private long targetId;
    private int sendState;
    private long lastReadTime;
    private int draftState;
    private long maxMsgSeq;
    private long myReadMsgSeq;
    private long topTime;
    private int unreadCount;
    // Topping level
    private int topLevel;
    private long atTime;

    private int notifyMode;
    private int visibility;
    private String draft;
    private String sourceName;
    private String headImage;
    private String extra;
    private int stateFlag;
    /**
     * prefix and pinned are public and mutable. prefix is parceled but pinned is not, so a copy
     * read from a parcel has pinned false.
     */
    public String prefix = "";
    private long msgTimestamp;
    private long lastActive;
    public boolean pinned = false;
    private String remark;
    private String alias;
    private int pushMode;
    /**
     * Neither dirty nor the cached message below is written to the parcel. After unparceling,
     * getMessage rebuilds the message from the draft string.
     */
    public transient boolean dirty = false;
    // Message parsed from the draft, cached
    private transient ChatMessage message;

    /**
     * Raw Comparable: the argument must be a ChatConversation, or the cast throws.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareOrder((ChatConversation) o);
    }

    public ChatConversation() {
    }

    /**
     * Takes every parceled field except prefix, which keeps its empty default.
     */
    public ChatConversation(long conversationId, int conversationType, long targetId, int sendState, long lastReadTime,
                            int draftState, long maxMsgSeq, long myReadMsgSeq, long topTime, int unreadCount,
                            int topLevel, long atTime, int notifyMode, int visibility, String draft,
                            String sourceName, String headImage, String extra, int stateFlag,
                            int sortWeight, long msgTimestamp, long lastActive, String remark, String alias,
                            int pushMode) {
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.sendState = sendState;
        this.lastReadTime = lastReadTime;
        this.draftState = draftState;
        this.maxMsgSeq = maxMsgSeq;
        this.myReadMsgSeq = myReadMsgSeq;
        this.topTime = topTime;
        this.unreadCount = unreadCount;
        this.topLevel = topLevel;
        this.atTime = atTime;
        this.notifyMode = notifyMode;
        this.visibility = visibility;
        this.draft = draft;
        this.sourceName = sourceName;
        this.headImage = headImage;
        this.extra = extra;
        this.stateFlag = stateFlag;
        this.sortWeight = sortWeight;
        this.msgTimestamp = msgTimestamp;
        this.lastActive = lastActive;
        this.remark = remark;
        this.alias = alias;
        this.pushMode = pushMode;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. From prefix on, that order
     * differs from the constructor's parameter order. message, pinned and dirty are not carried.
     */
    protected ChatConversation(Parcel in) {
        conversationId = in.readLong();
        conversationType = in.readInt();
        targetId = in.readLong();
        sendState = in.readInt();
        lastReadTime = in.readLong();
        draftState = in.readInt();
        maxMsgSeq = in.readLong();
        myReadMsgSeq = in.readLong();
        topTime = in.readLong();
        unreadCount = in.readInt();
        topLevel = in.readInt();
        atTime = in.readLong();
        notifyMode = in.readInt();
        visibility = in.readInt();
        draft = in.readString();
        sourceName = in.readString();
        headImage = in.readString();
        extra = in.readString();
        stateFlag = in.readInt();
        prefix = in.readString();
        msgTimestamp = in.readLong();
        remark = in.readString();
        pushMode = in.readInt();
        sortWeight = in.readInt();
        lastActive = in.readLong();
        alias = in.readString();
    }

    /**
     * Declared after the constructors, but still set by the full constructor and carried in the
     * parcel right after pushMode.
     */
    private int sortWeight;
    public int getSortWeight() {
        return sortWeight;
    }

    public void setSortWeight(int sortWeight) {
        this.sortWeight = sortWeight;
    }

    /**
     * A field added here must be read at the same position in the Parcel constructor, or every
     * later field shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(conversationId);
        dest.writeInt(conversationType);
        dest.writeLong(targetId);
        dest.writeInt(sendState);
        dest.writeLong(lastReadTime);
        dest.writeInt(draftState);
        dest.writeLong(maxMsgSeq);
        dest.writeLong(myReadMsgSeq);
        dest.writeLong(topTime);
        dest.writeInt(unreadCount);
        dest.writeInt(topLevel);
        dest.writeLong(atTime);
        dest.writeInt(notifyMode);
        dest.writeInt(visibility);
        dest.writeString(draft);
        dest.writeString(sourceName);
        dest.writeString(headImage);
        dest.writeString(extra);
        dest.writeInt(stateFlag);
        dest.writeString(prefix);
        dest.writeLong(msgTimestamp);
        dest.writeString(remark);
        dest.writeInt(pushMode);
        dest.writeInt(sortWeight);
        dest.writeLong(lastActive);
        dest.writeString(alias);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChatConversation> CREATOR = new Creator<ChatConversation>() {
        @Override
        public ChatConversation createFromParcel(Parcel in) {
            return new ChatConversation(in);
        }

        @Override
        public ChatConversation[] newArray(int size) {
            return new ChatConversation[size];
        }
    };

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public int getDraftState() {
        return draftState;
    }

    public void setDraftState(int draftState) {
        this.draftState = draftState;
    }

    public long getMaxMsgSeq() {
        return maxMsgSeq;
    }

    public void setMaxMsgSeq(long maxMsgSeq) {
        this.maxMsgSeq = maxMsgSeq;
    }

    public long getMyReadMsgSeq() {
        return myReadMsgSeq;
    }

    public void setMyReadMsgSeq(long myReadMsgSeq) {
        this.myReadMsgSeq = myReadMsgSeq;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getTopLevel() {
        return topLevel;
    }

    public void setTopLevel(int topLevel) {
        this.topLevel = topLevel;
    }

    public long getAtTime() {
        return atTime;
    }

    public void setAtTime(long atTime) {
        this.atTime = atTime;
    }

    public int getNotifyMode() {
        return notifyMode;
    }

    public void setNotifyMode(int notifyMode) {
        this.notifyMode = notifyMode;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * When the stored draft is empty but a parsed message exists, the draft is rebuilt from it as
     * JSON and cached. A null draft comes back as an empty string.
     */
    public String getDraft() {
        if (TextUtils.isEmpty(draft) && message != null) {
            draft = message.toJsonString();
        }
        if (draft == null) {
            return "";
        }
        return draft;
    }

    /**
     * Drops the cached message so that getMessage parses the new draft.
     */
    public void setDraft(String draft) {
        this.draft = draft;
        this.message = null;
    }

    public String getSourceName() {
        return StringUtils.emptyIfNull(sourceName);
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getHeadImage() {
        return StringUtils.emptyIfNull(headImage);
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getExtra() {
        return StringUtils.emptyIfNull(extra);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getMsgTimestamp() {
        return msgTimestamp;
    }

    public void setMsgTimestamp(long msgTimestamp) {
        this.msgTimestamp = msgTimestamp;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    /**
     * Parses the draft lazily and caches the result. If parsing yields null, nothing is cached and
     * the next call parses again.
     */
    public ChatMessage getMessage() {
        if (message == null) {
            message = ChatMessageUtils.parseChatMessage(getDraft());
        }
        return message;
    }

    /**
     * Clears the draft string so getDraft serializes this message on its next call. Example:
     * setMessage(m) followed by getDraft() stores and returns m.toJsonString().
     */
    public void setMessage(ChatMessage message) {
        this.message = message;
        this.draft = null;
    }

    public int getStateFlag() {
        return stateFlag;
    }

    public void setStateFlag(int stateFlag) {
        this.stateFlag = stateFlag;
    }

    public String getRemark() {
        return StringUtils.emptyIfNull(remark);
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAlias() {
        return StringUtils.emptyIfNull(alias);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getPushMode() {
        return pushMode;
    }

    public void setPushMode(int pushMode) {
        this.pushMode = pushMode;
    }

    /**
     * Calls getMessage, so printing may parse the draft and fill the message cache.
     */
    @Override
    public String toString() {
        return "[,conversatType=" + conversationType + ",target=" + targetId + ",prefix="
                + prefix + ",maxMsgSeq=" + maxMsgSeq + ",myReadMsgSeq="
                + myReadMsgSeq + ",message="
                + getMessage() + "]";
    }

    /**
     * Returns a negative value when this conversation sorts first. Only topLevel 1 against 0
     * counts as topped; any other pairing, such as 1 with 1 or 2 with 0, falls back to
     * lastReadTime, larger first. Example: this topped at time 10 and other untopped at time 50
     * gives -1. With both untopped, the same times give 1 and put the other first.
     */
    public int compareOrder(@NonNull ChatConversation other) {
        if (getTopLevel() == 1 || other.getTopLevel() == 1) { // At least one of them is on top
            if (getTopLevel() == 1 && other.getTopLevel() == 0) { // Only this one is on top
                return -1;
            } else if (getTopLevel() == 0 && other.getTopLevel() == 1) { // Only the other one is on top
                return 1;
            } else { // Otherwise order by time, newest first
                if (getLastReadTime() > other.getLastReadTime()) {
                    return -1;
                } else if (getLastReadTime() < other.getLastReadTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else { // Neither is on top: order by time, newest first
            if (getLastReadTime() > other.getLastReadTime()) {
                return -1;
            } else if (getLastReadTime() < other.getLastReadTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Shallow copy through Object.clone, so the cached message and all strings are shared with the
     * original. The class implements Cloneable, so null is returned only if clone throws.
     */
    public ChatConversation copy() {
        try {
            return (ChatConversation) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Equality ignores conversationId and every other field, so two objects with the same type and
     * target are equal. Because instanceof is used, subclasses can compare equal too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ChatConversation)) {
            return false;
        }
        ChatConversation data = (ChatConversation) obj;
        if (data.conversationType != this.conversationType
                || data.getTargetId() != this.targetId) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same two fields as equals and folds the long target into an int by xoring its
     * halves, so equal objects share a hash.
     */
    @Override
    public int hashCode() {
        return 31 * conversationType + (int) (targetId ^ (targetId >>> 32));
    }
}
