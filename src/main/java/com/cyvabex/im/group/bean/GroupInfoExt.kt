/*
 * Holds extra group settings and text (open and close times, history visibility, live-square flag,
 * name, notice and QR code) and lets them travel through Android's Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order and with the same types, because the
 * values are read back by position. CREATOR is the entry point the platform uses to rebuild
 * instances.
 */
package com.cyvabex.im.group.bean

import android.os.Parcel
import android.os.Parcelable

class GroupInfoExt() : Parcelable {
    var updateTime: Long = 0
    var closeTime: Long = 0
    var historyMsgUnVisible: Boolean = false
    var showInLiveSquare: Int = 0
    var groupName: String = ""
    var groupNotice: String = ""
    var groupQrCode: String = ""

    /**
     * Returns an empty string when updateTime equals closeTime and text otherwise; with both at
     * the default 0, the result is empty.
     */
    fun textIfOpen(text: String) = if(updateTime == closeTime){
        ""
    }else{
        text
    }

    constructor(parcel: Parcel) : this() {
        updateTime = parcel.readLong()
        closeTime = parcel.readLong()
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        historyMsgUnVisible = parcel.readByte() != 0.toByte()
        showInLiveSquare = parcel.readInt()
        // Strings are always written from non-null fields, so reading them back is expected to
        // give non-null values.
        groupName = parcel.readString()!!
        groupNotice = parcel.readString()!!
        groupQrCode = parcel.readString()!!
    }

    override fun toString(): String {
        return "[update=$updateTime close=$closeTime] historyMsgUnVisible:$historyMsgUnVisible  showInLiveSquare:$showInLiveSquare  groupQrCode:$groupQrCode"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(updateTime)
        parcel.writeLong(closeTime)
        parcel.writeByte(if (historyMsgUnVisible) 1 else 0)
        parcel.writeInt(showInLiveSquare)
        parcel.writeString(groupName)
        parcel.writeString(groupNotice)
        parcel.writeString(groupQrCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GroupInfoExt> {
        override fun createFromParcel(parcel: Parcel): GroupInfoExt {
            return GroupInfoExt(parcel)
        }

        override fun newArray(size: Int): Array<GroupInfoExt?> {
            return arrayOfNulls(size)
        }
    }
}
