/*
 * Holds one live session's gift income: the host's name and avatar, the session's start value
 * (open) and the profit it made. Fields are filled through setters, and only some have getters.
 * compareTo orders sessions by open in descending order, so sorting a list puts the latest first.
 */
package com.cyvabex.im.library.pay.ui.wallet.bean;

/**
 * One live of a room with the gift income it made, newest first in natural order.
 */
public class LiveIncome implements Comparable<LiveIncome> {
    private long profit;
    private long open;
    private int seq;
    private long anchorId;
    private String anchorName;
    private String anchorIcon;
    private long roomId;

    public void setProfit(long profit) {
        this.profit = profit;
    }

    public void setOpen(long open) {
        this.open = open;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setAnchorId(long anchorId) {
        this.anchorId = anchorId;
    }

    public void setAnchorName(String anchorName) {
        this.anchorName = anchorName;
    }

    public void setAnchorIcon(String anchorIcon) {
        this.anchorIcon = anchorIcon;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    /**
     * The income shown is the profit field.
     */
    public long getAmount() {
        return profit;
    }

    public String getAvatar() {
        return anchorIcon;
    }

    public String getName() {
        return anchorName;
    }

    /**
     * The time shown is the session's open value.
     */
    public long getTime() {
        return open;
    }

    @Override
    public int compareTo(LiveIncome other) {
        // The arguments are reversed to sort in descending order. For example, opens 100 and 200
        // put 200 first. Long.compare avoids the overflow that subtracting the values could cause.
        return Long.compare(other.open, open);
    }
}
