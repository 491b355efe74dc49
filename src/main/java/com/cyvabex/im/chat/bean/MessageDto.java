/*
 * Holds a message digest that Gson reads and writes through the annotated keys. toJson turns it
 * back into JSON, getDisplayText builds a short display string from its data, and copy duplicates
 * it one level deep.
 */
package com.cyvabex.im.chat.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.util.StringUtils;

public class MessageDto {

    @SerializedName("msgType")
    public int msgType;

    @SerializedName("sequence")
    public long sequence;

    @SerializedName("sender")
    public long sender;

    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    @SerializedName("data")
    public MessageData data;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * getDisplayText only reaches 9, 6, 7 and 10 of these, because 3 and 23 take its other branch.
     */
    public boolean isNotifyType() {
        return msgType == 3
                || msgType == 23
                || msgType == 9
                || msgType == 6
                || msgType == 7
                || msgType == 10;
    }

    /**
     * Reads the fields of data for any type other than 2, 5, 3 and 23, so data must be set for
     * those types; the four listed types return a fixed string without touching data.
     */
    public String getDisplayText(boolean isNotificationBar) {
        if (msgType != 2
                && msgType != 5
                && msgType != 3
                && msgType != 23
        ) {
            // Picks the first non-empty value among fileName, locationDesc and text, falling back
            // to an empty string. For example, an empty fileName and a locationDesc of "x" gives
            // "x", and type 6 adds the fixed prefix in front.
            String content = !TextUtils.isEmpty(data.fileName)
                    ? data.fileName
                    : !TextUtils.isEmpty(data.locationDesc)
                    ? data.locationDesc
                    : StringUtils.emptyIfNull(data.text);
            return isNotifyType() ? "00000" + content : content;
        } else {
            return "000000";
        }

    }

    public static class MessageData {
        //文件名
        @SerializedName("fileName")
        public String fileName;
        //位置描述
        @SerializedName("locationDesc")
        public String locationDesc;
        @SerializedName("imageUrl")
        public String imageUrl;
        //文字内容
        @SerializedName("text")
        public String text;
        @SerializedName("duration")
        public int duration;
    }

    /**
     * Copies every field into a new MessageData, so editing the copy's data leaves this object
     * unchanged; data must be non-null.
     */
    public MessageDto copy() {
        MessageDto copy = new MessageDto();
        copy.msgType = msgType;
        copy.sequence = sequence;
        copy.sender = sender;
        copy.firstName = firstName;
        copy.lastName = lastName;
        MessageData data = new MessageData();
        data.text = this.data.text;
        data.imageUrl = this.data.imageUrl;
        data.fileName = this.data.fileName;
        data.locationDesc = this.data.locationDesc;
        data.duration = this.data.duration;
        copy.data = data;
        return copy;
    }

}
