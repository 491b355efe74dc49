/*
 * Location message that holds the sender, coordinates, place name and detail, and a local file
 * path. Gson writes it to JSON, and it can also be passed as a Parcelable. Reading from a Parcel
 * and writing to it must use the same field order.
 */
package com.cyvabex.im.chat.extra;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ExtLocationMsg extends ExtMessage implements Parcelable {


    /**
     * Written to JSON under the key by, not sender, so other code that reads the JSON has to use
     * by.
     */
    @SerializedName("by")
    public String sender;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("locationName")
    public String locationName;
    @SerializedName("locationDetail")
    public String locationDetail;
    @SerializedName("localPath")
    public String localPath;

    /**
     * Reads the six fields in the order writeToParcel writes them; changing the order on either
     * side shifts every later value.
     */
    public ExtLocationMsg(Parcel in) {
        sender = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        locationName = in.readString();
        locationDetail = in.readString();
        localPath = in.readString();
    }

    public static final Creator<ExtLocationMsg> CREATOR = new Creator<ExtLocationMsg>() {
        @Override
        public ExtLocationMsg createFromParcel(Parcel in) {
            return new ExtLocationMsg(in);
        }

        @Override
        public ExtLocationMsg[] newArray(int size) {
            return new ExtLocationMsg[size];
        }
    };

    public ExtLocationMsg() {
    }


    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sender);
        // Doubles are written at full precision, so coordinates come back unchanged after a Parcel
        // round trip.
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(locationName);
        parcel.writeString(locationDetail);
        parcel.writeString(localPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
