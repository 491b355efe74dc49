/*
 * Holds one chat-bubble theme entry, mapped to JSON keys through Gson annotations and filled
 * either by Gson or by one of the constructors. Sorting orders entries by their topTs value,
 * newest first, and breaks ties with the higher themeId first.
 */
package com.cyvabex.im.main.app;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Implements the raw Comparable type, so compareTo accepts any Object and throws
 * ClassCastException if it is given anything other than a ThemeItem.
 */
public class ThemeItem implements Comparable {
    @SerializedName("_id")
    public long rowId;
    @SerializedName("themeId")
    public int themeId;
    /**
     * The JSON key spelling differs from the field name, so renaming the key would break both
     * reading and writing of stored data.
     */
    @SerializedName("buddleResId")
    public int bubbleResId;
    @SerializedName("buddleTitleId")
    public String bubbleTitle;
    @SerializedName("extra")
    public String extra;
    @SerializedName("textColor")
    public String textColor;
    @SerializedName("order")
    public int order;
    @SerializedName("status")
    public int status;
    @SerializedName("top_ts")
    public long topTs;
    @Override
    public int compareTo(@NonNull Object o) {
        return this.compareByTopTs((ThemeItem) o);
    }

    public ThemeItem() {

    }

    /**
     * Leaves rowId, textColor, order, status, extra and topTs at their defaults of 0 or null.
     * Items built this way therefore all tie on topTs and sort by themeId alone.
     */
    public ThemeItem(int themeId, int bubbleResId, String bubbleTitle) {
        this.themeId = themeId;
        this.bubbleResId = bubbleResId;
        this.bubbleTitle = bubbleTitle;
    }

    public ThemeItem(long rowId, int themeId, int bubbleResId, String bubbleTitle, String textColor, int order, int status, String extra, long topTs) {
        this.rowId = rowId;
        this.themeId = themeId;
        this.bubbleResId = bubbleResId;
        this.bubbleTitle = bubbleTitle;
        this.textColor = textColor;
        this.order = order;
        this.status = status;
        this.extra = extra;
        this.topTs = topTs;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public int getBubbleResId() {
        return bubbleResId;
    }

    public void setBubbleResId(int bubbleResId) {
        this.bubbleResId = bubbleResId;
    }

    public String getBubbleTitle() {
        return bubbleTitle;
    }

    public void setBubbleTitle(String bubbleTitle) {
        this.bubbleTitle = bubbleTitle;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTopTs() {
        return topTs;
    }

    public void setTopTs(long topTs) {
        this.topTs = topTs;
    }

    /**
     * Returns a negative value when this item should come first. The larger topTs wins, and on
     * equal topTs the larger themeId wins. Equal values for both give 0. For example, topTs 5
     * against 3 returns -1, and topTs 0 against 0 with themeIds 7 and 2 also returns -1, placing 7
     * ahead of 2.
     */
    public int compareByTopTs(@NonNull ThemeItem anotherItem) {
        if (topTs == anotherItem.topTs) {
            if (themeId > anotherItem.themeId) {
                return -1;
            } else if(themeId < anotherItem.themeId) {
                return 1;
            } else {
                return 0;
            }
        } else {
            // Explicit comparisons are used instead of subtracting the two long values, which
            // could overflow and could not be returned as an int.
            if (topTs > anotherItem.topTs) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
