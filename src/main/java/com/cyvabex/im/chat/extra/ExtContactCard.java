/*
 * Contact card message that travels as JSON through Gson and also between Android components as a
 * Parcelable. The Parcel constructor reads the eleven fields in exactly the order writeToParcel
 * writes them, so a new field must be added at the same position in both. Fields without
 * SerializedName use their Java field names as JSON keys.
 */
package com.cyvabex.im.chat.extra;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ExtContactCard extends ExtMessage implements Parcelable {
    @SerializedName("name")
    public String name;
    @SerializedName("phones")
    public String[] phones;
    @SerializedName("emails")
    public String[] emails;

    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;

    public String organization;
    public boolean starred = false;
    public long timestamp;
    // 联系人已注册时的账号信息
    public boolean isRegistered;
    public long uid;
    public String avatar;

    public ExtContactCard() {
    }

    /**
     * Returns the first phone number, or an empty string when the array is null or has no entries,
     * so a missing array does not cause an exception.
     */
    public String getFirstPhone() {
        if (phones == null || phones.length == 0) {
            return "";
        }
        return phones[0];
    }

    protected ExtContactCard(Parcel in) {
        name = in.readString();
        phones = in.createStringArray();
        emails = in.createStringArray();
        firstName = in.readString();
        lastName = in.readString();
        organization = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        starred = in.readByte() != 0;
        timestamp = in.readLong();
        isRegistered = in.readByte() != 0;
        uid = in.readLong();
        avatar = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild ExtContactCard objects and arrays from
     * a Parcel.
     */
    public static final Creator<ExtContactCard> CREATOR = new Creator<ExtContactCard>() {
        @Override
        public ExtContactCard createFromParcel(Parcel in) {
            return new ExtContactCard(in);
        }

        @Override
        public ExtContactCard[] newArray(int size) {
            return new ExtContactCard[size];
        }
    };

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeStringArray(phones);
        parcel.writeStringArray(emails);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(organization);
        parcel.writeByte((byte) (starred ? 1 : 0));
        parcel.writeLong(timestamp);
        parcel.writeByte((byte) (isRegistered ? 1 : 0));
        parcel.writeLong(uid);
        parcel.writeString(avatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
