/*
 * User card message with the uid, names, icon, company, age, sex, phone and region code of one
 * user. Gson writes it to JSON, and it is passed between Android components as a Parcelable.
 * BannerMsg also embeds it as its card. The Parcel constructor reads the ten fields in the order
 * writeToParcel writes them.
 */
package com.cyvabex.im.chat.extra;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 个人名片消息
 */
public class ExtUserCardMsg extends ExtMessage implements Parcelable {

    @SerializedName("uid")
    public long uid;
    @SerializedName("name")
    public String name;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("icon")
    public String icon;
    @SerializedName("corp")
    public String corp;
    /**
     * age is an int, so a card with no age set is written to JSON as 0, not left out.
     */
    @SerializedName("age")
    public int age;
    @SerializedName("sex")
    public String sex;
    @SerializedName("phone")
    public String phone;
    @SerializedName("regionCode")
    public String regionCode;


    public ExtUserCardMsg() {
    }

    /**
     * Reading must match writing by position and by type: uid is a long and comes first, age is an
     * int and comes seventh, and the rest are strings.
     */
    protected ExtUserCardMsg(Parcel in) {
        uid = in.readLong();
        name = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        icon = in.readString();
        corp = in.readString();
        age = in.readInt();
        sex = in.readString();
        phone = in.readString();
        regionCode = in.readString();
    }

    public static final Creator<ExtUserCardMsg> CREATOR = new Creator<ExtUserCardMsg>() {
        @Override
        public ExtUserCardMsg createFromParcel(Parcel in) {
            return new ExtUserCardMsg(in);
        }

        @Override
        public ExtUserCardMsg[] newArray(int size) {
            return new ExtUserCardMsg[size];
        }
    };

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any of the strings may be null; Parcel.writeString records the null and readString returns
     * it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(uid);
        parcel.writeString(name);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(icon);
        parcel.writeString(corp);
        parcel.writeInt(age);
        parcel.writeString(sex);
        parcel.writeString(phone);
        parcel.writeString(regionCode);
    }
}
