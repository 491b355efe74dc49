/*
 * User profile extra with a uid, names, phone number, region and avatar, which Gson writes to JSON
 * under the SerializedName keys.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Not Parcelable, so it can only travel as JSON via toJson.
 */
public class UserInfo extends ExtMessage {

    @SerializedName("uid")
    public long uid;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("phoneNum")
    public String phoneNum;
    @SerializedName("region")
    public String region;
    @SerializedName("avatar")
    public String avatar;


    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
