/*
 * Holds a gift's id, count and expiry, mapped by Gson from the giftId, count and expire keys. Only
 * setters exist, so code here can fill the fields but cannot read them.
 */
package com.cyvabex.im.library.pay.ui.gift.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 礼物数量实体
 */
public class GiftItem {

    @SerializedName("giftId")
    private long giftId;

    @SerializedName("count")
    private long count;

    @SerializedName("expire")
    private long expireTime;

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
