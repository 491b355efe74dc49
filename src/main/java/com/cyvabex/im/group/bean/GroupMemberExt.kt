/*
 * Carries one private member id string through Android's Parcel. writeToParcel writes only that
 * string, and the Parcel constructor reads it back; CREATOR rebuilds instances and arrays for the
 * platform.
 */
package com.cyvabex.im.group.bean

import android.os.Parcel
import android.os.Parcelable

class GroupMemberExt() : Parcelable {

    private var memberId: String = ""

    constructor(parcel: Parcel) : this() {
        memberId = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(memberId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GroupMemberExt> {
        override fun createFromParcel(parcel: Parcel): GroupMemberExt {
            return GroupMemberExt(parcel)
        }

        override fun newArray(size: Int): Array<GroupMemberExt?> {
            return arrayOfNulls(size)
        }
    }
}
