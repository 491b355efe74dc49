// Replaces the MiLink SDK's MiAccountManager: the signed-in user id and the push/channel
// settings the app hands to the SDK, kept in memory.
package com.mi.milink.sdk.account.manager;

/**
 * One shared instance keeps the user id, tokens and flags in plain fields, in memory only; unset
 * values read as null or false.
 */
public class MiAccountManager {
    private static final MiAccountManager instance = new MiAccountManager();
    private String userId;
    private String chinaToken;
    private String deviceToken;
    private boolean doubleChannel;
    private boolean forground;

    public static MiAccountManager getInstance() {
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChinaToken() {
        return chinaToken;
    }

    public void setChinaToken(String chinaToken) {
        this.chinaToken = chinaToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean getDoubleChannel() {
        return doubleChannel;
    }

    public void setDoubleChannel(boolean doubleChannel) {
        this.doubleChannel = doubleChannel;
    }

    public void setForground(boolean forground) {
        this.forground = forground;
    }
}
