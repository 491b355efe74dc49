/*
 * Holds one chat group's record and carries it between Android components as a Parcelable. Values
 * arrive either from the database through the long constructor, which parses the ext JSON with
 * GsonUtils, or from a Parcel through the protected constructor that CREATOR calls. groupType
 * packs a 6-bit type and one flag bit into a single int. getGroupStatus, getMemberStatus and
 * getShownName work from the parsed ext rather than from plain fields. writeToParcel and the
 * Parcel constructor must stay in step field by field.
 */
package com.cyvabex.im.group.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.GsonUtils;
import com.cyvabex.im.util.StoragePaths;

import java.util.ArrayList;

public class GroupInfo implements Parcelable {
    private long recordId;
    private long ownerId;
    private long groupId;
    private int groupType;
    private String groupName;
    private String introduction;
    private String notice;
    private String avatarUrl;
    private String customName;

    private int memberLimit;
    private int joinMode;
    private int memberCount;
    private int status;
    private long createTime;
    private long updateTime;

    private long seq;

    private boolean mute;
    private long lastActiveTime;

    /**
     * memberIds and ext may be null; the database constructor never sets memberIds. members starts
     * empty.
     */
    private ArrayList<GroupMember> members = new ArrayList<>();
    private ArrayList<String> memberIds;
    private GroupInfoExt ext;

    public GroupInfo() {
    }

    /**
     * Takes ext as a JSON string and keeps the parsed GroupInfoExt; getExtJson turns it back into
     * JSON. mute is not a parameter, so objects built here start unmuted. lastActiveTime comes
     * before seq in this parameter list.
     */
    public GroupInfo(long recordId, long ownerId, long groupId, int groupType, String groupName,
                     String introduction, String notice, String avatarUrl, String customName,
                     int memberLimit, int joinMode, int memberCount, int status, long createTime, long updateTime,
                     long lastActiveTime, long seq, String ext) {
        this.recordId = recordId;
        this.ownerId = ownerId;
        this.groupId = groupId;
        this.groupType = groupType;
        this.groupName = groupName;
        this.introduction = introduction;
        this.notice = notice;
        this.avatarUrl = avatarUrl;
        this.customName = customName;
        this.memberLimit = memberLimit;
        this.joinMode = joinMode;
        this.memberCount = memberCount;
        this.status = status;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.lastActiveTime = lastActiveTime;
        this.seq = seq;
        this.ext = GsonUtils.fromJson(ext, GroupInfoExt.class);
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getGroupType() {
        // Only bits 0 to 5 (mask 0x3F) are the type. For example, groupType 0x45 (69) gives type
        // 5, with flag bit 0x40 also set.
        return groupType & 0x003F;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public boolean isFlagSet() {
        // Reads bit 6 (0x40): 0x45 gives true and 0x05 gives false.
        return (((groupType & 0x0040) >> 6) == 1);
    }

    public void setFlagSet(boolean set) {
        // Rebuilds the value from the 6-bit type plus bit 6, so any bits above bit 6 are dropped.
        // For example, 0x05 with set true becomes 0x45, and 0x45 with set false becomes 0x05.
        groupType = (set ? (1 << 6) : 0) | getGroupType();
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDisplayGroupName() {
        // A null or empty groupName shows the localized group_chat string instead; the stored name
        // is not changed.
        return TextUtils.isEmpty(groupName) ?
                AppEnv.getAppContext().getResources().getString(R.string.group_chat) : groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCustomName() {

        return customName;
    }

    public String getShownName(){
        // ext must be non-null here, unlike in getGroupStatus. If ext has a non-empty group
        // notice, customName is returned as is. Otherwise a non-empty ext group name is joined to
        // the id, so "Team" and 42 give "Team42". With neither, StoragePaths.currentPath is joined
        // to the id.
        if(!TextUtils.isEmpty(ext.getGroupNotice())){
            return customName;
        }else if(!TextUtils.isEmpty(ext.getGroupName())){
            return ext.getGroupName()+groupId;
        }else {
            return StoragePaths.currentPath+groupId;
        }
    }
    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public int getMemberLimit() {
        return memberLimit;
    }

    public void setMemberLimit(int memberLimit) {
        this.memberLimit = memberLimit;
    }

    public int getJoinMode() {
        return joinMode;
    }

    public void setJoinMode(int joinMode) {
        this.joinMode = joinMode;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * My standing in a live-square group: my role there as memberLimit holds it (2 member,
     * 3 admin, 4 owner, -1 left); 0 in a group not in the live square, so its chat keeps the
     * chosen wallpaper.
     */
    public int getMemberStatus() {
        // For example, with the group shown in the live square (status 1) and memberLimit 3 the
        // result is 3; any other status gives 0, whatever memberLimit holds.
        return getGroupStatus() == 1 ? memberLimit : 0;
    }

    /**
     * The group's place in the live square as the server sends it (isLiveSquare, kept in ext): 1
     * while it shows there, else 0.
     */
    public int getGroupStatus() {
        // A group without ext counts as 0.
        return ext == null ? 0 : ext.getShowInLiveSquare();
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

    public boolean isMuted() {
        return mute;
    }

    public void setMuted(boolean muted) {
        this.mute = muted;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public ArrayList<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<GroupMember> members) {
        this.members = members;
    }

    public ArrayList<String> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(ArrayList<String> ids) {
        this.memberIds = ids;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public GroupInfoExt getExt() {
        return ext;
    }

    public String getExtJson() {
        // This JSON is the same form that the database constructor and setExtJson parse back.
        return GsonUtils.toJson(ext);
    }

    public void setExt(GroupInfoExt ext) {
        this.ext = ext;
    }

    public void setExtJson(String ext) {
        this.ext = GsonUtils.fromJson(ext, GroupInfoExt.class);
    }

    // toString
    @NonNull
    @Override
    public String toString() {
        // groupType is printed raw, flag bit included, so 0x45 shows as 69 rather than type 5.
        return "groupId:" + groupId +
                " groupType:" + groupType +
                " memberCnt:" + memberCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each long that may be zero is written as a marker byte: 0 alone for zero, or 1 followed
        // by the value. The Parcel constructor reads the same markers in the same order, so adding
        // or moving a field means changing both. For example, groupId 0 takes one byte and reads
        // back as 0.
        dest.writeLong(recordId);
        if (ownerId == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ownerId);
        }
        if (groupId == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(groupId);
        }
        dest.writeInt(groupType);
        dest.writeString(groupName);
        dest.writeString(introduction);
        dest.writeString(notice);
        dest.writeString(avatarUrl);
        dest.writeString(customName);
        dest.writeInt(memberLimit);
        dest.writeInt(joinMode);
        dest.writeInt(memberCount);
        dest.writeInt(status);
        if (createTime == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(createTime);
        }
        if (updateTime == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(updateTime);
        }
        if (lastActiveTime == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(lastActiveTime);
        }
        if (seq == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(seq);
        }
        dest.writeByte((byte) (mute ? 1 : 0));
        // members is read back with GroupMember.CREATOR. A null memberIds or ext is written as
        // null and comes back as null.
        dest.writeTypedList(members);
        dest.writeStringList(memberIds);
        dest.writeParcelable(ext, flags);
    }

    protected GroupInfo(Parcel in) {
        recordId = in.readLong();
        // A 0 marker means no long follows, so the field is set to zero and the next read belongs
        // to the following field.
        if (in.readByte() == 0) {
            ownerId = 0;
        } else {
            ownerId = in.readLong();
        }
        if (in.readByte() == 0) {
            groupId = 0;
        } else {
            groupId = in.readLong();
        }
        groupType = in.readInt();
        groupName = in.readString();
        introduction = in.readString();
        notice = in.readString();
        avatarUrl = in.readString();
        customName = in.readString();
        memberLimit = in.readInt();
        joinMode = in.readInt();
        memberCount = in.readInt();
        status = in.readInt();
        if (in.readByte() == 0) {
            createTime = 0;
        } else {
            createTime = in.readLong();
        }
        if (in.readByte() == 0) {
            updateTime = 0;
        } else {
            updateTime = in.readLong();
        }
        if (in.readByte() == 0) {
            lastActiveTime = 0;
        } else {
            lastActiveTime = in.readLong();
        }
        if (in.readByte() == 0) {
            seq = 0;
        } else {
            seq = in.readLong();
        }
        mute = in.readByte() != 0;
        members = in.createTypedArrayList(GroupMember.CREATOR);
        memberIds = in.createStringArrayList();
        // Uses GroupInfoExt's class loader so the nested Parcelable's class can be resolved while
        // unparceling.
        ext = in.readParcelable(GroupInfoExt.class.getClassLoader());
    }

    /**
     * Lets Parcel readers rebuild GroupInfo objects; newArray only allocates, leaving every slot
     * null.
     */
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
}
