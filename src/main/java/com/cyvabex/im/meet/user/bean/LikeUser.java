/*
 * Holds one entry of a user list: identity, display fields, a selection flag, a timestamp and an
 * attached MeetBean. Its natural ordering puts the newest timestamp first.
 */
package com.cyvabex.im.meet.user.bean;

import com.cyvabex.im.meet.bean.MeetBean;

public class LikeUser implements Comparable {

    private long id;

    private long uid;

    private String name;

    private String avatar;

    private int age;

    private boolean selected;

    private long timestamp;

    private MeetBean meetBean;

    /**
     * Casts the argument to LikeUser, so comparing with any other type throws ClassCastException.
     * The order comes entirely from compareTimestamp.
     */
    @Override
    public int compareTo(Object o) {
        return compareTimestamp((LikeUser) o);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MeetBean getMeetBean() {
        return meetBean;
    }

    public void setMeetBean(MeetBean meetBean) {
        this.meetBean = meetBean;
    }


    /**
     * Orders by descending timestamp. For example, this=200 and other=100 returns -1, so a sort
     * places this entry first. Explicit comparisons avoid the overflow a long subtraction cast to
     * int could cause. A null argument throws NullPointerException.
     */
    public int compareTimestamp(LikeUser bean) {
        if (this.timestamp > bean.timestamp) {
            return -1;
        } else if (this.timestamp == bean.timestamp) {
            return 0;
        } else {
            return 1;
        }
    }
}
