/*
 * Plain mutable holder for one participant of a call: user id, name, join time, role and avatar,
 * with getters and setters for each field.
 */
package com.cyvabex.im.call.bean;

/**
 * 具体的参与人
 */
public class CallParticipant {
    private long userId; // 用户id
    private String userName;
    private long joinTime; // 加入时间
    private int role; // 角色
    private String avatar; // 头像

    /**
     * Sets all five fields at once. The no-argument constructor instead leaves the numbers at 0
     * and the strings null, to be filled through the setters.
     */
    public CallParticipant(long userId, String userName, long joinTime, int role, String avatar) {
        this.userId = userId;
        this.userName = userName;
        this.joinTime = joinTime;
        this.role = role;
        this.avatar = avatar;
    }

    public CallParticipant() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
