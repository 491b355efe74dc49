/*
 * Holds the current account's identity, profile text, credentials, state flags and time values in
 * one mutable object. It is built either in one step through the full constructor, or empty and
 * then filled through setters. In this document the profile sync reads an existing instance,
 * overwrites its profile fields and writes it through the account DAO. The history code copies the
 * uin, names, avatar, region, number, serviceToken, securityKey and expireTime out of it. Three of
 * the flags can each be reached through two pairs of accessors.
 */
package com.cyvabex.im.account;

public class AccountInfo {
    private long userId;
    private long uin;
    private String nickname;
    private String firstName;
    private String lastName;
    private String avatar;
    private String deviceId;
    private String region;
    private String number;
    private String serviceToken;
    /**
     * Travels with serviceToken: both are copied into history records and passed together to the
     * link client init at login.
     */
    private String securityKey;

    /**
     * The profile sync does not take these three flags or tag from the server; it writes back the
     * values it already holds.
     */
    private boolean loggedIn;
    private boolean muted;
    private boolean hidden;

    private String tag;
    private long syncTime;

    // service token 的过期时间 单位:毫秒
    private long expireTime;

    private int loginType;

    private int status;

    private int level;

    /**
     * Set by the profile sync from the server response; history records do not copy it and stamp
     * their own login time instead.
     */
    private long loginTime;

    /**
     * Separate from expireTime, which is the value the token refresh check and the history expiry
     * filter read.
     */
    private long tokenExpireTime;

    /**
     * Arguments follow the field declaration order across all 22 fields. Many neighbours share a
     * type, such as syncTime and expireTime or loginTime and tokenExpireTime, so a swapped
     * argument still compiles.
     */
    public AccountInfo(long userId, long uin, String nickname, String firstName,
            String lastName, String avatar, String deviceId, String region, String number,
            String serviceToken, String securityKey, boolean loggedIn, boolean muted, boolean hidden,
            String tag, long syncTime, long expireTime, int loginType, int status, int level,
            long loginTime, long tokenExpireTime) {
        this.userId = userId;
        this.uin = uin;
        this.nickname = nickname;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatar = avatar;
        this.deviceId = deviceId;
        this.region = region;
        this.number = number;
        this.serviceToken = serviceToken;
        this.securityKey = securityKey;
        this.loggedIn = loggedIn;
        this.muted = muted;
        this.hidden = hidden;
        this.tag = tag;
        this.syncTime = syncTime;
        this.expireTime = expireTime;
        this.loginType = loginType;
        this.status = status;
        this.level = level;
        this.loginTime = loginTime;
        this.tokenExpireTime = tokenExpireTime;
    }

    /**
     * Leaves numbers at 0, flags false and strings null. An expireTime of 0 makes the login-time
     * refresh check skip the token update, because that check requires a value above 0.
     */
    public AccountInfo() {
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUin() {
        return this.uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getServiceToken() {
        return this.serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public String getSecurityKey() {
        return this.securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Second name for loggedIn: isSignedIn/setSignedIn and isLoggedIn/setLoggedIn read and write
     * the same field, so either pair sees the other's changes.
     */
    public boolean isSignedIn() {
        return loggedIn;
    }

    public void setSignedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Same field as isMuted and setMuted.
     */
    public boolean isSilenced() {
        return muted;
    }

    public void setSilenced(boolean muted) {
        this.muted = muted;
    }

    /**
     * Same field as isHidden and setHidden.
     */
    public boolean isConcealed() {
        return hidden;
    }

    public void setConcealed(boolean hidden) {
        this.hidden = hidden;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public long getTokenExpireTime() {
        return tokenExpireTime;
    }

    public void setTokenExpireTime(long tokenExpireTime) {
        this.tokenExpireTime = tokenExpireTime;
    }
}
