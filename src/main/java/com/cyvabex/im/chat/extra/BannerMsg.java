/*
 * Banner push payload that Gson writes to JSON. It holds a type, display data for the banner, and
 * a category with an optional user card.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 轮播推送
 */
public class BannerMsg extends ExtMessage {
    @SerializedName("type")
    public int type;
    @SerializedName("data")
    public BannerData data;
    /** 3 marks a card message; card then holds the user it shows. */
    @SerializedName("category")
    public int category;
    @SerializedName("card")
    public ExtUserCardMsg card;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Presentation settings for one banner; colours are kept as plain strings and are not parsed
     * here.
     */
    public static class BannerData {
        @SerializedName("url")
        public String url;
        @SerializedName("color")
        public String color;
        @SerializedName("jumpType")
        public int jumpType;
        @SerializedName("animationType")
        public int animationType;
        @SerializedName("statusColor")
        public String statusColor;
        @SerializedName("activeId")
        public int activeId;

        public BannerData() {
        }

        /**
         * Sets only animationType; every other field keeps its Java default, null for strings and
         * 0 for ints.
         */
        public BannerData(int animationType) {
            this.animationType = animationType;
        }
    }
}
