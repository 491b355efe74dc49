/*
 * Immutable value holding a buddy type and a uuid, with equality, ordering and Parcel form all
 * defined over both fields. Gson maps the fields by the names given in the annotations, and
 * sorting compares type before uuid.
 */
package com.cyvabex.im.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class BuddyPair implements Parcelable, Comparable {
    @SerializedName("buddyType")
    private int buddyType;
    @SerializedName("uuid")
    private long uuid;

    /**
     * Raw Comparable: any argument that is not a BuddyPair fails the cast with ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareWith((BuddyPair) o);
    }

    public BuddyPair(int buddyType, long buddyId) {
        this.buddyType = buddyType;
        this.uuid = buddyId;
    }

    /**
     * Reads in the same order writeToParcel writes: the int type, then the long uuid.
     */
    private BuddyPair(Parcel in) {
        buddyType = in.readInt();
        uuid = in.readLong();
    }

    public long getUuid() {
        return uuid;
    }

    public int getBuddyType() {
        return buddyType;
    }

    /**
     * Requires the same class and equal type and uuid; for example, (1, 5) and (2, 5) are not
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        BuddyPair data = (BuddyPair) obj;
        if (this.uuid != data.uuid || this.buddyType != data.buddyType) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int code = 17;
        code = 31 * code + (int) (uuid ^ (uuid >>> 32));
        code = 31 * code + (buddyType ^ (buddyType >>> 32));
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(buddyType);
        dest.writeLong(uuid);
    }

    public int compareWith(BuddyPair other) {
        // Orders by type, then by uuid; returns 0 for the same type and uuid.
        if (buddyType != other.buddyType) {
            // Example: (1, 900) sorts before (2, 3) because type decides before uuid is looked at.
            return buddyType < other.buddyType ? -1 : 1;
        }
        return uuid < other.uuid ? -1 : (uuid == other.uuid ? 0 : 1);
    }

    public static final Creator<BuddyPair> CREATOR = new Creator<BuddyPair>() {
        @Override
        public BuddyPair createFromParcel(Parcel in) {
            return new BuddyPair(in);
        }

        @Override
        public BuddyPair[] newArray(int size) {
            return new BuddyPair[size];
        }
    };

}
