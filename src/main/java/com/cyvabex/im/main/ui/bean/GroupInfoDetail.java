/*
 * Plain mutable holder for one group's details: numeric id, update time, title, notice and owner.
 * Values go in through the all-fields constructor or through setters and come back unchanged
 * through getters. Nothing is validated, so the String fields may be null, and the no-argument
 * constructor leaves the numbers at 0 and the strings null.
 */
package com.cyvabex.im.main.ui.bean;

public class GroupInfoDetail {
    private long groupId;
    private long updateTime;
    private String title;
    private String notice;
    private String owner;

    public GroupInfoDetail(long groupId, long updateTime, String title, String notice, String owner) {
        this.groupId = groupId;
        this.updateTime = updateTime;
        this.title = title;
        this.notice = notice;
        this.owner = owner;
    }

    public GroupInfoDetail() {
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
