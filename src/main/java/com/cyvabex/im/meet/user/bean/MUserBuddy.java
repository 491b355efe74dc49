/*
 * Carries one buddy profile record and two home counters, and passes between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor form one wire format: they must write and
 * read the same fields in the same order and types. CREATOR is the entry point Android uses to
 * rebuild an instance. The checked flag is not parcelled, so a rebuilt copy always has it false.
 */
package com.cyvabex.im.meet.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MUserBuddy implements Parcelable {

    /**
     * Selection state only; it is neither written to nor read from a Parcel.
     */
    private boolean checked;


    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private long uid;
    private long buddyUid;
    private String remark;
    private String nickname;
    private String avatar;

    private int gender;
    private long birthday;
    private long createTime;
    private long updateTime;
    private boolean read;
    private String note;
    // counters of the user's home (anonymous.bottle.userHome), not stored
    private int likeCount;
    /**
     * Although the counters are described as not stored, both are still written to and read back
     * from the Parcel, after note.
     */
    private int listenerCount;


    /**
     * Leaves every field at its default (0, false or null), so callers fill the record through
     * setters.
     */
    public MUserBuddy() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering or adding a field on
     * one side only misaligns every field read after it.
     */
    protected MUserBuddy(Parcel in) {
        uid = in.readLong();
        buddyUid = in.readLong();
        remark = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        gender = in.readInt();
        birthday = in.readLong();
        createTime = in.readLong();
        updateTime = in.readLong();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        read = in.readByte() != 0;
        note = in.readString();
        likeCount = in.readInt();
        listenerCount = in.readInt();
    }

    /**
     * Sets the eleven stored fields; checked, likeCount and listenerCount keep their defaults.
     */
    public MUserBuddy(long uid, long buddyUid, String remark, String nickname, String avatar, int gender, long birthday, long createTime, long updateTime, boolean read, String note) {
        this.uid = uid;
        this.buddyUid = buddyUid;
        this.remark = remark;
        this.nickname = nickname;
        this.avatar = avatar;
        this.gender = gender;
        this.birthday = birthday;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.read = read;
        this.note = note;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getBuddyUid() {
        return buddyUid;
    }

    public void setBuddyUid(long buddyUid) {
        this.buddyUid = buddyUid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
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

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getListenerCount() {
        return listenerCount;
    }

    public void setListenerCount(int listenerCount) {
        this.listenerCount = listenerCount;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the flattened form contains no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored. A new field must be appended here and in the Parcel
        // constructor at the same position.
        dest.writeLong(uid);
        dest.writeLong(buddyUid);
        dest.writeString(remark);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeInt(gender);
        dest.writeLong(birthday);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(note);
        dest.writeInt(likeCount);
        dest.writeInt(listenerCount);
    }

    /**
     * createFromParcel delegates to the protected Parcel constructor. newArray returns an array of
     * the requested size whose slots are all null.
     */
    public static final Creator<MUserBuddy> CREATOR = new Creator<MUserBuddy>() {
        @Override
        public MUserBuddy createFromParcel(Parcel in) {
            return new MUserBuddy(in);
        }

        @Override
        public MUserBuddy[] newArray(int size) {
            return new MUserBuddy[size];
        }
    };
}
