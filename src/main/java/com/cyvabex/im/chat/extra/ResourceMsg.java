/*
 * Media attachment that adds a resid and an attachment value, written to JSON under the keys resid
 * and attachement.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ResourceMsg extends MediaMsg {
    @SerializedName("resid")
    public String resid;
    @SerializedName("attachement")
    public String attachment;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
