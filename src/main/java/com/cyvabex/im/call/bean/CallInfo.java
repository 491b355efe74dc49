/*
 * Holds one call-history record and passes it between Android components as a Parcelable.
 * Participants arrive as a JSON array string in usersJson. parseUsers turns that string into the
 * users list with Gson, either at once from setUsersJson or lazily on the first getUsers call.
 * getRoomName rebuilds the display name from that list when the list is present, so roomName
 * reflects the participants only after parsing has run. The parcel carries every field except the
 * users list, which the receiving side rebuilds from usersJson.
 */
package com.cyvabex.im.call.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.List;

/**
 * 总的通话记录
 */
public class CallInfo implements Parcelable {
    private long callId; // 唯一标记
    private String roomId; // 房间号
    private int callType; // 类型
    private long startTime;  // 房间创建时间
    private long endTime;  // 房间结束时间
    private String creator; // 发起人
    private String roomName; // 房间名称，是所有人的名字，会把一些人的名字拼起来
    private long duration; // 房间持续总时长
    private String usersJson; // 参与人json数组
    private long createTime; // 记录创建时间
    private long updateTime; // 记录更新时间
    private int status; // 状态
    private boolean connected; // 本人是否已经入会
    private boolean video; // 本人是否开启过视频
    private int callMode; // 通话模式

    /**
     * Parsed form of usersJson. It is null until parseUsers succeeds, and it is left out of the
     * parcel.
     */
    private List<CallUserInfo> users;

    private int state;// 自定义状态

    public CallInfo() {
    }

    /**
     * Neither constructor parses usersJson, so users stays null until getUsers or setUsersJson
     * triggers parseUsers. connected, video, callMode and state keep their defaults of false and
     * 0.
     */
    public CallInfo(long callId, String roomId, int callType, long startTime, String roomName, long duration, String usersJson, long createTime, long updateTime, int status , long endTime ,String creator) {
        this.callId = callId;
        this.roomId = roomId;
        this.callType = callType;
        this.startTime = startTime;
        this.roomName = roomName;
        this.duration = duration;
        this.usersJson = usersJson;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.status = status;
        this.endTime = endTime;
        this.creator = creator;
    }
    /**
     * Same as the twelve-argument constructor, but it also sets callMode.
     */
    public CallInfo(long callId, String roomId, int callType, long startTime, String roomName, long duration, String usersJson, long createTime, long updateTime, int status , long endTime ,String creator,int callMode) {
        this.callId = callId;
        this.roomId = roomId;
        this.callType = callType;
        this.startTime = startTime;
        this.roomName = roomName;
        this.duration = duration;
        this.usersJson = usersJson;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.status = status;
        this.endTime = endTime;
        this.creator = creator;
        this.callMode = callMode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one side must be
     * mirrored in the other, or values shift into the wrong fields. Each boolean travels as one
     * byte, and any nonzero byte means true.
     */
    protected CallInfo(Parcel in) {
        callId = in.readLong();
        roomId = in.readString();
        callType = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        creator = in.readString();
        roomName = in.readString();
        duration = in.readLong();
        usersJson = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        status = in.readInt();
        connected = in.readByte() != 0;
        video = in.readByte() != 0;
        callMode = in.readInt();
        state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(callId);
        dest.writeString(roomId);
        dest.writeInt(callType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(creator);
        dest.writeString(roomName);
        dest.writeLong(duration);
        dest.writeString(usersJson);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(status);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeByte((byte) (video ? 1 : 0));
        dest.writeInt(callMode);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written to the parcel is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this field. It rebuilds each instance through the Parcel constructor.
     */
    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>() {
        @Override
        public CallInfo createFromParcel(Parcel in) {
            return new CallInfo(in);
        }

        @Override
        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }
    };

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Reads the users field directly rather than calling getUsers, so before any parse it returns
     * the stored roomName. When users is non-empty, it joins every display name with ", " and
     * overwrites roomName. That joined value is also what gets parcelled afterwards.
     */
    public String getRoomName() {
        if (users != null && users.size() > 0) {
            FriendiumLog.verbose("[setRoomName] listSize:" +users.size());
            StringBuilder stringBuilder = new StringBuilder();
            for (CallUserInfo info : users) {
                stringBuilder.append(info.getDisplayName());
                stringBuilder.append(", ");
            }
            // Cuts at the last comma to drop the trailing separator. For names Ann and Bob the
            // builder holds "Ann, Bob, ", the last comma is at index 8, and substring(0, 8) yields
            // "Ann, Bob".
            roomName = stringBuilder.toString().substring(0, stringBuilder.toString().lastIndexOf(","));
        }
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getUsersJson() {
        return usersJson;
    }

    /**
     * Parses at once so users matches the new JSON. If the string is null or blank, parsing is
     * skipped and users keeps whatever it held before.
     */
    public void setUsersJson(String usersJson) {
        this.usersJson = usersJson;
        parseUsers();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCallMode() {
        return callMode;
    }

    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Parses lazily on first access. While usersJson is blank or fails to parse, users stays null,
     * so this returns null and retries the parse on every call.
     */
    public List<CallUserInfo> getUsers() {
        if (users != null) {
            return users;
        }
        parseUsers();
        return users;
    }

    private void parseUsers() {
        // Null, empty or whitespace-only JSON returns early and leaves users untouched.
        if (usersJson == null || TextUtils.isEmpty(usersJson.trim())) {
            return;
        }

        // The anonymous TypeToken subclass captures the generic List<CallUserInfo> type, so Gson
        // builds CallUserInfo elements rather than untyped maps.
        TypeToken<List<CallUserInfo>> typeToken = new TypeToken<List<CallUserInfo>>() {
        };
        try {
            users = new Gson().fromJson(usersJson, typeToken.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
