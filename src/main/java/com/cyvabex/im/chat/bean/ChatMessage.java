/*
 * Holds one chat message in three forms: Gson maps it to and from JSON keys, Android moves it
 * between components as a parcel, and lists sort it. Two pairs of fields mirror each other: the
 * ext string with its parsed ExtMessage, and the original_msg string with its parsed MessageDto.
 * Each getter builds the missing side on demand and caches it. setExt, setExtra,
 * setOriginalMessage and setParsedContent each clear the other side of their pair. Transient
 * fields hold local state only and are left out by Gson. Sorting goes through compareOrder, which
 * prefers the server sequence and falls back to the chat ID.
 */
package com.cyvabex.im.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.library.event.EventParams.FriendActionEvent;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.main.FriendiumApplication;

/**
 * 消息实体类
 */
public class ChatMessage implements Parcelable, Comparable {
    /**
     * Transient, so Gson neither writes nor reads it; only the constructors and setLocalTime fill
     * it.
     */
    private transient long localTime;
    //发送者id
    @SerializedName("senderId")
    private long senderId;
    //单聊:对方ID ，群聊:群ID
    @SerializedName("target")
    private long targetId;
    //消息类型，如文本消息，图片消息，语音消息等
    @SerializedName("msgType")
    private int messageType;
    //会话类型 ，私聊，群聊..
    @SerializedName("conversatType")
    private int conversationType;
    //消息ID
    @SerializedName("cid")
    private long chatId;
    //seq
    @SerializedName("sequence")
    private long sequence;
    //消息状态
    @SerializedName("status")
    private int status;
    @SerializedName("timeStamp")
    private long timestamp;
    /**
     * Public, and also reachable through getBody, which turns null into an empty string; direct
     * reads of the field can still see null.
     */
    @SerializedName("msgBody")
    public String body;
    /**
     * Raw ext JSON, paired with extraData; getExt rebuilds it from extraData when it is null or
     * empty.
     */
    @SerializedName("ext")
    private String extension;
    @SerializedName("keywords")
    private String keywords;
    @SerializedName("senderName")
    private String senderName;
    @SerializedName("senderIcon")
    private String senderIcon;
    @SerializedName("group_name")
    public String groupName;
    @SerializedName("themeStyle")
    private int themeStyle;
    /**
     * Raw original_msg JSON, paired with parsedContent; toJsonString always writes this key as an
     * empty string whatever is stored here.
     */
    @SerializedName("original_msg")
    private String originalMessage;
    @SerializedName("sysMsgType")
    private int sysMsgType;
    @SerializedName("subSystemType")
    private int subSystemType;
    @SerializedName("audioListened")
    private int audioListened;
    @SerializedName("msgLockType")
    private int msgLockType;
    /**
     * 是否是要转发的消息
     */
    @SerializedName("isForward")
    private int isForward;
    /**
     * 交易密码
     */
    @SerializedName("exchangeWord")
    private String exchangeWord;
    @SerializedName("comnExt")
    private String commonExt;
    @SerializedName("sceneType")
    private int sceneType;

    //是否在多选中选中
    public transient boolean selected;
    //消息是否已经查阅过
    public transient boolean hasRead;
    //消息索引
    public transient int localIndex = -1;


    //辅助字段
    private transient long localId;
    /**
     * Filled lazily by getExtra from extension, and cleared by setExt so the two cannot describe
     * different data.
     */
    private transient ExtMessage extraData; //消息的解析后数据
    /**
     * Filled lazily by getParsedContent from originalMessage, and cleared by setOriginalMessage.
     */
    private transient MessageDto parsedContent; //消息内容的解析参数

    /**
     * These transient fields are skipped by Gson, so they never appear in toJsonString output and
     * are never filled by Gson parsing.
     */
    public transient int readState;
    public transient int retryCount;
    public transient FriendActionEvent attachmentInfo;
    /**
     * Although transient, this flag is written to and read from the parcel as one byte, because
     * transient only affects Gson and Java serialization, not Parcel.
     */
    public transient boolean enabled;

    // 来自服务端的解析辅助字段，不入库
    private transient int encryptType;
    private transient int notShowNotification;
    private transient int statType;
    private transient long toId;
    public transient boolean mute;
    public transient boolean visitorMsg;
    // 文本方向的检测结果
    public transient boolean isRtl;
    public transient boolean rtlChecked;

    /**
     * Casts the argument, so comparing with anything other than a ChatMessage throws
     * ClassCastException; the ordering itself comes from compareOrder.
     */
    @Override
    public int compareTo(@NonNull Object sourceMsg) {
        return compareOrder((ChatMessage) sourceMsg);
    }

    /**
     * Every constructor sets these same four defaults first; localIndex -1 matches the field
     * initializer.
     */
    public ChatMessage() {
        this.audioListened = 0;
        this.selected = false;
        this.hasRead = false;
        this.localIndex = -1;
    }

    /**
     * Takes every persisted field except groupName, which stays null; audioListened is reset to 0
     * first and then overwritten by the argument.
     */
    public ChatMessage(long localTime, int conversationType, long targetId, int messageType, int sysMsgType,
                       long senderId, long chatId, long sequence, int status, long timestamp, String body,
                       String ext, String keywords, String senderName, String senderIcon,
                       String originalMessage, int themeStyle, int audioListened, int subSystemType, int isForward, int msgLockType
            , String exchangeWord, String commonExt, int sceneType) {
        this.audioListened = 0;
        this.selected = false;
        this.hasRead = false;
        this.localIndex = -1;

        this.localTime = localTime;
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.messageType = messageType;
        this.sysMsgType = sysMsgType;
        this.senderId = senderId;
        this.chatId = chatId;
        this.sequence = sequence;
        this.status = status;
        this.timestamp = timestamp;
        this.body = body;
        this.extension = ext;
        this.keywords = keywords;
        this.senderName = senderName;
        this.senderIcon = senderIcon;
        this.originalMessage = originalMessage;
        this.themeStyle = themeStyle;
        this.audioListened = audioListened;
        this.subSystemType = subSystemType;
        this.isForward = isForward;
        this.msgLockType = msgLockType;
        this.exchangeWord = exchangeWord;
        this.commonExt = commonExt;
        this.sceneType = sceneType;

    }

    /**
     * Same as the longer constructor but without audioListened, which therefore stays 0; groupName
     * again stays null.
     */
    public ChatMessage(long localTime, int conversationType, long targetId,
                       int messageType, int sysMsgType,
                       long senderId, long chatId, long sequence, int status, long timestamp,
                       String body,
                       String ext, String keywords, String senderName, String senderIcon,
                       String originalMessage, int themeStyle, int isForward, int msgLockType, String exchangeWord, String commonExt, int sceneType) {
        this.audioListened = 0;
        this.selected = false;
        this.hasRead = false;
        this.localIndex = -1;

        this.localTime = localTime;
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.messageType = messageType;
        this.sysMsgType = sysMsgType;
        this.senderId = senderId;
        this.chatId = chatId;
        this.sequence = sequence;
        this.status = status;
        this.timestamp = timestamp;
        this.body = body;
        this.extension = ext;
        this.keywords = keywords;
        this.senderName = senderName;
        this.senderIcon = senderIcon;
        this.originalMessage = originalMessage;
        this.themeStyle = themeStyle;
        this.isForward = isForward;
        this.msgLockType = msgLockType;
        this.exchangeWord = exchangeWord;
        this.commonExt = commonExt;
        this.sceneType = sceneType;

    }

    /**
     * Reads fields in exactly the order and types writeToParcel writes them; changing one side
     * without the other shifts every later value.
     */
    protected ChatMessage(Parcel in) {
        this.audioListened = 0;
        this.selected = false;
        this.hasRead = false;
        this.localIndex = -1;

        conversationType = in.readInt();
        targetId = in.readLong();
        messageType = in.readInt();
        sysMsgType = in.readInt();
        senderId = in.readLong();
        chatId = in.readLong();
        sequence = in.readLong();
        status = in.readInt();
        timestamp = in.readLong();
        body = in.readString();
        extension = in.readString();
        keywords = in.readString();
        senderName = in.readString();
        senderIcon = in.readString();
        groupName = in.readString();
        themeStyle = in.readInt();
        audioListened = in.readInt();
        subSystemType = in.readInt();
        originalMessage = in.readString();
        exchangeWord = in.readString();
        sceneType = in.readInt();
        // A stored byte of 1 means true; any other value reads as false.
        enabled = in.readByte() == 1;
    }

    /**
     * Any field added here must be read at the same position, with the same type, in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(conversationType);
        dest.writeLong(targetId);
        dest.writeInt(messageType);
        dest.writeInt(sysMsgType);
        dest.writeLong(senderId);
        dest.writeLong(chatId);
        dest.writeLong(sequence);
        dest.writeInt(status);
        dest.writeLong(timestamp);
        dest.writeString(body);
        dest.writeString(extension);
        dest.writeString(keywords);
        dest.writeString(senderName);
        dest.writeString(senderIcon);
        dest.writeString(groupName);
        dest.writeInt(themeStyle);
        dest.writeInt(audioListened);
        dest.writeInt(subSystemType);
        dest.writeString(originalMessage);
        dest.writeString(exchangeWord);
        dest.writeInt(sceneType);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    /**
     * Android uses this to rebuild single messages and arrays from a Parcel; it delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * Serializes non-transient fields with a fresh Gson, then overrides ext with getExt. A message
     * holding only a parsed ExtMessage still sends its JSON: after setExtra(e), extension is null
     * and Gson would omit the key by default, but the added property carries e.toJson().
     * original_msg is always sent as an empty string.
     */
    public String toJsonString() {
        JsonObject jsonObject = new Gson().toJsonTree(this).getAsJsonObject();
        jsonObject.addProperty("ext", getExt());
        jsonObject.addProperty("original_msg", "");
        return jsonObject.toString();
    }

    /**
     * Regenerates extension from extraData only when extension is null or empty and a parsed
     * object exists, caching the result; it returns an empty string instead of null.
     */
    public String getExt() {
        if (TextUtils.isEmpty(extension) && extraData != null) {
            extension = extraData.toJson();
        }
        return extension != null ? extension : "";
    }

    /**
     * Parses getExt according to the current messageType on first use and caches the result. A
     * later change to messageType does not trigger a re-parse until setExt clears the cache.
     */
    public ExtMessage getExtra() {
        if (extraData == null) {
            extraData = ChatMessageUtils.parseExtra(getExt(), messageType);
        }
        return extraData;
    }

    /**
     * Clears extension so the next getExt serializes this new object instead of returning the old
     * JSON.
     */
    public void setExtra(ExtMessage extraData) {
        this.extraData = extraData;
        this.extension = null;
    }

    /**
     * Parses getOriginalMessage on first use and caches the result; because parsedContent is null
     * here, that call returns the stored string or an empty one.
     */
    public MessageDto getParsedContent() {
        if (parsedContent == null) {
            parsedContent = ChatMessageUtils.parseMessageDigest(getOriginalMessage());
        }
        return parsedContent;
    }

    /**
     * Clears originalMessage so getOriginalMessage re-serializes from the new object.
     */
    public void setParsedContent(MessageDto parsedContent) {
        this.parsedContent = parsedContent;
        this.originalMessage = null;
    }

    /**
     * Same lazy rule as getExt: rebuilds from parsedContent only when the string is null or empty,
     * and returns an empty string instead of null.
     */
    public String getOriginalMessage() {
        if (TextUtils.isEmpty(originalMessage) && parsedContent != null) {
            originalMessage = parsedContent.toJson();
        }
        return originalMessage != null ? originalMessage : "";
    }

    /**
     * Drops parsedContent so the next getParsedContent parses this new string.
     */
    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage;
        this.parsedContent = null;
    }

    public int getSubSystemType() {
        return subSystemType;
    }

    public void setSubSystemType(int subSystemType) {
        this.subSystemType = subSystemType;
    }

    public int getThemeStyle() {
        return themeStyle;
    }

    public void setThemeStyle(int themeStyle) {
        this.themeStyle = themeStyle;
    }

    public long getLocalTime() {
        return localTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The string getters below all map a null field to an empty string through
     * StringUtils.emptyIfNull.
     */
    public String getBody() {
        return StringUtils.emptyIfNull(body);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Drops extraData so the next getExtra parses this string rather than returning the old
     * object.
     */
    public void setExt(String extension) {
        this.extension = extension;
        this.extraData = null;
    }

    /**
     * Stores both sides as given without checking that they match. The caller must pass a string
     * and an object that describe the same data, since getExt returns this string even if it
     * differs from extraData.
     */
    public void setExtWithExtra(String extension, ExtMessage extraData) {
        this.extension = extension;
        this.extraData = extraData;
    }

    public String getKeywords() {
        return StringUtils.emptyIfNull(keywords);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getSenderName() {
        return StringUtils.emptyIfNull(senderName);
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderIcon() {
        return StringUtils.emptyIfNull(senderIcon);
    }

    public void setSenderIcon(String senderIcon) {
        this.senderIcon = senderIcon;
    }

    public int getSysMsgType() {
        return sysMsgType;
    }

    public void setSysMsgType(int sysMsgType) {
        this.sysMsgType = sysMsgType;
    }

    public String getGroupName() {
        return StringUtils.emptyIfNull(groupName);
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getIsForward() {
        return isForward;
    }

    public void setIsForward(int isForward) {
        this.isForward = isForward;
    }

    public int getAudioListened() {
        return audioListened;
    }

    public void setAudioListened(int audioListened) {
        this.audioListened = audioListened;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public int getMsgLockType() {
        return msgLockType;
    }

    public void setMsgLockType(int msgLockType) {
        this.msgLockType = msgLockType;
    }

    public String getExchangeWord() {
        return StringUtils.emptyIfNull(exchangeWord);
    }

    public void setExchangeWord(String exchangeWord) {
        this.exchangeWord = exchangeWord;
    }

    public String getCommonExt() {
        return StringUtils.emptyIfNull(commonExt);
    }

    public void setCommonExt(String commonExt) {
        this.commonExt = commonExt;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    // 根据msg的seq判断顺序，都没有seq时按消息ID
    public int compareOrder(@NonNull ChatMessage sourceMsg) {
        // Worked cases: seq 5 vs 0 gives -1, so sequenced messages sort before unsequenced ones.
        // Seq 0 and -1 both count as unsequenced and fall back to chatId. Seq -1 vs 5 gives 1,
        // because every non-positive seq is pushed after positives. Equal values give 0.
        if (getSequence() <= 0 && sourceMsg.getSequence() <= 0) {
            // Both sequences are non-positive here, so order falls to chatId; equal chatIds fall
            // through to 0.
            if (this.getChatId() > sourceMsg.getChatId()) {
                return 1;
            }
            if (this.getChatId() < sourceMsg.getChatId()) {
                return -1;
            }
        } else {
            if (getSequence() > 0 && sourceMsg.getSequence() <= 0) {
                return -1;
            }
            if (getSequence() <= 0 && sourceMsg.getSequence() > 0) {
                return 1;
            }
            // Both sequences are positive here, so plain ascending sequence order applies.
            if (getSequence() > sourceMsg.getSequence()) {
                return 1;
            }
            if (getSequence() < sourceMsg.getSequence()) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * All three checks must pass; for example themeStyle 1, messageType 61 and msgLockType 0 gives
     * false.
     */
    public boolean isDisplayable() {
        return getThemeStyle() != 0 && getMessageType() != 61 && getMsgLockType() == 0;
    }

    /**
     * Needs a message type of 1 or 11 and the application-wide static
     * FriendiumApplication.myanmarMode above 0. The same message can therefore give a different
     * answer when that static value changes.
     */
    public boolean isRecallable() {
        return (getMessageType() == 1
                || getMessageType() == 11)
                && FriendiumApplication.myanmarMode > 0;
    }

    /**
     * Prints only the sequence and body, for example "[,seq=5,body=hi]", with the comma right
     * after the opening bracket.
     */
    @Override
    public String toString() {
        return "[" + ',' +
                "seq=" + getSequence() + ',' +
                "body=" + body + ']';
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * encryptType and notShowNotification are transient and absent from the parcel, so they live
     * only on this instance.
     */
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public int getNotShowNotification() {
        return notShowNotification;
    }

    public void setNotShowNotification(int notShowNotification) {
        this.notShowNotification = notShowNotification;
    }

    public void setStatType(int statType) {
        this.statType = statType;
    }

    public void setToId(long toId) {
        this.toId = toId;
    }
}
