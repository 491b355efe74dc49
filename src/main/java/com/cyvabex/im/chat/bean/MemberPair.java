/*
 * Pairs two user IDs into a parcelable value that compares and hashes by both IDs, so it can serve
 * as a key in hash-based collections and travel between Android components.
 */
package com.cyvabex.im.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

public class MemberPair implements Parcelable {
    private long userId;

    private long peerId;

    public MemberPair(long userId, long peerId) {
        this.userId = userId;
        this.peerId = peerId;
    }

    /**
     * Reads userId and then peerId, the same order writeToParcel writes them.
     */
    protected MemberPair(Parcel in) {
        userId = in.readLong();
        peerId = in.readLong();
    }

    public static final Creator<MemberPair> CREATOR = new Creator<MemberPair>() {
        @Override
        public MemberPair createFromParcel(Parcel in) {
            return new MemberPair(in);
        }

        @Override
        public MemberPair[] newArray(int size) {
            return new MemberPair[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeLong(peerId);
    }

    public long getUserId() {
        return userId;
    }

    public long getPeerId() {
        return peerId;
    }

    /**
     * Equal only for the same concrete class with both IDs matching, so a subclass instance never
     * equals a MemberPair.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null || getClass() != obj.getClass()) return false; //不匹配就返回false
        if (this == obj) return true;
        MemberPair info = (MemberPair) obj;
        return userId == info.getUserId() && peerId == info.getPeerId();
    }

    @Override
    public int hashCode() {
        // Combines both IDs through HashCodeUtil, matching equals so that equal pairs hash alike.
        return com.facebook.common.util.HashCodeUtil.hashCode(userId, peerId);
    }
}
