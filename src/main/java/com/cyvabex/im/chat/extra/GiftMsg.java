/*
 * Gift message that says who sent which gift to whom and how many. Gson writes it to JSON.
 * Transient fields are left out of the JSON, instances sort by sortKey, and clone makes a shallow
 * copy.
 */
package com.cyvabex.im.chat.extra;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;

/**
 * 礼物消息
 */
public class GiftMsg extends ExtMessage implements Cloneable, Comparable {

    //送礼人信息
    @SerializedName("uid")
    public long senderId;
    @SerializedName("sendIcon")
    public String senderIcon;
    @SerializedName("sendName")
    public String senderName;
    @SerializedName("anchor_id")
    public long anchorId;
    //礼物信息
    @SerializedName("giftId")
    public long giftId;
    @SerializedName("type")
    public int type;
    @SerializedName("imgUrl")
    public String imgUrl;
    @SerializedName("giftName")
    public String giftName;

    @SerializedName("senderCount")
    public int senderCount = 1;

    public String displayText;

    public transient Gift gift;

    public long sortKey;

    public transient int comboCount = 1;
    // 1 = 直播间礼物
    public transient int source;

    @Override
    public int compareTo(@NonNull Object o) {
        return compareBySortKey((GiftMsg) o);
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }


    public int compareBySortKey(@NonNull GiftMsg giftMsg) {
        // Long.compare avoids the overflow that subtracting two longs could cause; the smaller
        // sortKey sorts first.
        return Long.compare(this.sortKey, giftMsg.sortKey);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
