/*
 * A plain mutable holder that groups per-bubble display state with login session values and status
 * flags. Most fields have only setters, and the single derived value, getWarnFlag, comes from
 * phoneValid.
 */
package com.cyvabex.im.main.app;

/**
 * 气泡和缩略图的状态值
 */

public class BubbleState {

    /**
     * Stored as a long, while BubbleManager keys its caches and file names by int ids.
     */
    private long bubbleId; // 气泡的id

    private String bubbleName; // 气泡的名字
    private boolean isOffline; // 是否离线
    private int ts;
    private boolean isTop; // 表示该气泡是否被置顶

    private boolean hidden = false; // 是否隐藏过，默认是false
    private int clientId;
    private int sortOrder;

    /**
     * 缩略图包名字
     */
    private String zipName;

    private long uid;
    private String serviceToken;
    private String securityKey;
    private boolean initSuccess;
    private boolean configLoaded;
    /**
     * Defaults to false, so a new instance reports a warn flag of 1 until setPhoneValid(true) is
     * called.
     */
    private boolean phoneValid;

    public void setBubbleId(long bubbleId) {
        this.bubbleId = bubbleId;
    }

    public void setBubbleName(String bubbleName) {
        this.bubbleName = bubbleName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public void setInitSuccess(boolean initSuccess) {
        this.initSuccess = initSuccess;
    }

    public void setConfigLoaded(boolean configLoaded) {
        this.configLoaded = configLoaded;
    }

    public void setPhoneValid(boolean phoneValid) {
        this.phoneValid = phoneValid;
    }

    /**
     * 1 when the server did not find the phone number valid, so the login page warns it may be
     * wrong.
     */
    public int getWarnFlag() {
        return phoneValid ? 0 : 1;
    }
}
