/*
 * Holds one discover-feed post, either an image or a video, with its author, group, read and like
 * counts, media file details and share link. fromMsgFlow builds it from a protobuf MsgFlow by
 * copying the common fields and then parsing the nested image or video payload chosen by msgType.
 * The object moves between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must keep exactly the same field order and types. Fields are public and set
 * directly.
 */
package com.cyvabex.im.live.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.proto.MsgFlowC2S;

public class DiscoverInfo implements Parcelable {
    /**
     * DiscoverAdapter uses this as the key for exposure tracking.
     */
    public long msgId;
    public String fileMd5;
    public String userName;
    public String userIcon;
    public String userBio;
    public String msgTitle;
    public String msgUrl;
    /**
     * Set only for video posts, together with the cover URL in msgUrl.
     */
    public String coverMd5;
    public int duration;
    public String videoUrl;
    public int width;
    public int height;
    public int fileSize;
    public String fileName;
    public String mimeType;
    public int msgType;
    public int readNum;
    public int likeNum;
    /**
     * The liked flag is stored as 1 or 0 rather than a boolean, matching the writeInt and readInt
     * used in the parcel.
     */
    public int bLike;
    public long timestamp;
    public String groupName;
    public int groupMems;
    public String groupIcon;
    public String shareLink;
    public long userId;
    public long groupId;

    /**
     * Used by fromMsgFlow, which fills the fields one by one.
     */
    public DiscoverInfo(){};

    /**
     * Reads the fields in the order writeToParcel writes them, which differs from the declaration
     * order. Adding or moving a field means changing both methods the same way; otherwise later
     * values are read from the wrong slots.
     */
    protected DiscoverInfo(Parcel in) {
        msgId = in.readLong();
        fileMd5 = in.readString();
        userName = in.readString();
        userIcon = in.readString();
        userBio = in.readString();
        msgTitle = in.readString();
        userId = in.readLong();
        groupId = in.readLong();
        msgUrl = in.readString();
        coverMd5 = in.readString();
        duration = in.readInt();
        videoUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        fileSize = in.readInt();
        fileName = in.readString();
        mimeType = in.readString();
        readNum = in.readInt();
        groupName = in.readString();
        groupMems = in.readInt();
        groupIcon = in.readString();
        likeNum = in.readInt();
        bLike = in.readInt();
        shareLink = in.readString();
        msgType = in.readInt();
        timestamp = in.readLong();
    }


    /**
     * Returns null for any msgType other than 1 or 2, so callers must skip null results. A failed
     * payload parse is logged, and the object is still returned with only the common fields
     * filled.
     */
    public static DiscoverInfo fromMsgFlow(MsgFlowC2S.MsgFlow msgFlow, String shareBaseUrl) {
        if (msgFlow.getMsgType() != 1
                && msgFlow.getMsgType() != 2) {
            return null;
        }
        DiscoverInfo ret = new DiscoverInfo();
        ret.msgId = msgFlow.getMsgId();
        ret.msgType = msgFlow.getMsgType();
        ret.userName = msgFlow.getUserName();
        ret.userIcon = msgFlow.getUserIcon();
        ret.userBio = msgFlow.getUserBio();
        ret.msgTitle = msgFlow.getMsgTitle();
        ret.readNum = msgFlow.getReadNum();
        ret.likeNum = msgFlow.getLikeNum();
        ret.bLike = msgFlow.getBLike() ? 1 : 0;
        // The base URL is joined directly to the share key with no separator added; for example,
        // base "B/" with key "k1" gives "B/k1".
        ret.shareLink = shareBaseUrl + msgFlow.getShareKey();
        ret.userId = msgFlow.getUserId();
        ret.groupId = msgFlow.getGroupId();
        ret.groupName = msgFlow.getGroupName();
        ret.groupIcon = msgFlow.getGroupIcon();
        ret.groupMems = msgFlow.getGroupMems();
        if (msgFlow.getMsgType() == 1) {
            try {
                // A type 1 payload is parsed as an image, and its URL goes into msgUrl.
                MsgFlowC2S.ImageMsgFlow imgMsg = MsgFlowC2S.ImageMsgFlow.parseFrom(msgFlow.getMsgInfo());
                if (imgMsg != null) {
                    ret.fileName = imgMsg.getFileName();
                    ret.msgUrl = imgMsg.getMsgUrl();
                    ret.fileSize = (int) imgMsg.getSize();
                    ret.fileMd5 = imgMsg.getMsgMd5();
                    ret.width = imgMsg.getWidth();
                    ret.height = imgMsg.getHeight();
                    ret.timestamp = imgMsg.getTimestamp();
                    ret.mimeType = imgMsg.getMimeType();
                }
            } catch (Exception e) {
                // 解析错误
                FriendiumLog.warn("---解析出错 id=" + msgFlow.getMsgId());
                e.printStackTrace();
            }
        } else if (msgFlow.getMsgType() == 2) {
            try {
                // A type 2 payload is parsed as a video: the video URL goes into videoUrl and the
                // cover URL into msgUrl, so msgUrl holds a displayable image URL for both types
                // when their payload parses.
                MsgFlowC2S.VideoMsgFlow videoMsg = MsgFlowC2S.VideoMsgFlow.parseFrom(msgFlow.getMsgInfo());
                if (videoMsg != null) {
                    ret.fileName = videoMsg.getFileName();
                    ret.videoUrl = videoMsg.getMsgUrl();
                    ret.fileSize = (int) videoMsg.getSize();
                    ret.fileMd5 = videoMsg.getMsgMd5();
                    ret.width = videoMsg.getWidth();
                    ret.height = videoMsg.getHeight();
                    ret.timestamp = videoMsg.getTimestamp();
                    ret.duration = videoMsg.getDuration();
                    ret.msgUrl = videoMsg.getCoverUrl();
                    ret.coverMd5 = videoMsg.getCoverMd5();
                }
            } catch (Exception e) {
                // 解析错误
                FriendiumLog.warn("---解析出错1 id=" + msgFlow.getMsgId());
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Rebuilds instances through the Parcel constructor when the object is unparcelled.
     */
    public static final Creator<DiscoverInfo> CREATOR = new Creator<DiscoverInfo>() {
        @Override
        public DiscoverInfo createFromParcel(Parcel in) {
            return new DiscoverInfo(in);
        }

        @Override
        public DiscoverInfo[] newArray(int size) {
            return new DiscoverInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flag is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order and types here must match the Parcel constructor field by field.
        parcel.writeLong(msgId);
        parcel.writeString(fileMd5);
        parcel.writeString(userName);
        parcel.writeString(userIcon);
        parcel.writeString(userBio);
        parcel.writeString(msgTitle);
        parcel.writeLong(userId);
        parcel.writeLong(groupId);
        parcel.writeString(msgUrl);
        parcel.writeString(coverMd5);
        parcel.writeInt(duration);
        parcel.writeString(videoUrl);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(fileSize);
        parcel.writeString(fileName);
        parcel.writeString(mimeType);
        parcel.writeInt(readNum);
        parcel.writeString(groupName);
        parcel.writeInt(groupMems);
        parcel.writeString(groupIcon);
        parcel.writeInt(likeNum);
        parcel.writeInt(bLike);
        parcel.writeString(shareLink);
        parcel.writeInt(msgType);
        parcel.writeLong(timestamp);
    }
}
