/*
 * Image attachment that adds a needCompress flag and writes all inherited MediaMsg fields with
 * Gson.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ImageMsg extends MediaMsg {
    @SerializedName("needCompress")
    public boolean needCompress;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
