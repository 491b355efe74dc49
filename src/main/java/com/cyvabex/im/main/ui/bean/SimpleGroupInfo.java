/*
 * Parcelable summary of a group (id, name, avatar URL and pending count), so it can travel inside
 * an Intent or Bundle between screens. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, so any new field must take the same position in both methods.
 */
package com.cyvabex.im.main.ui.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleGroupInfo implements Parcelable {

    /**
     * Required by Parcelable; the helper methods parse and newArrayOf only back the two framework
     * callbacks below.
     */
    public static final Creator<SimpleGroupInfo> CREATOR = new Creator<SimpleGroupInfo>() {
        public SimpleGroupInfo parse(Parcel parcel) {
            return new SimpleGroupInfo(parcel);
        }

        public SimpleGroupInfo[] newArrayOf(int size) {
            return new SimpleGroupInfo[size];
        }

        @Override
        public SimpleGroupInfo createFromParcel(Parcel in) {
            return this.parse(in);
        }

        @Override
        public SimpleGroupInfo[] newArray(int size) {
            return this.newArrayOf(size);
        }
    };

    public long groupId;
    public String name;
    public String avatarUrl;
    public int pendingCount;


    public SimpleGroupInfo(){

    }

    protected SimpleGroupInfo(Parcel in) {
        groupId = in.readLong();
        name = in.readString();
        avatarUrl = in.readString();
        pendingCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(groupId);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeInt(pendingCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Member is a plain data shape with no parceling of its own and is not part of what
     * writeToParcel writes.
     */
    public static class Member{
        public String name;
        public String remark;
        public String avatarUrl;
        public int role;
    }
}
