/*
 * Plain holder for a contact's profile as shown in detail: ids, name, avatar, region and bio, with
 * a getter and setter for each and no parceling or ordering logic.
 */
package com.cyvabex.im.contact.model;

public class ContactDetail {
    private long id;
    private long uuid;
    private String name;
    private String avatar;
    private String region;
    private String bio;

    /**
     * Leaves id and uuid at 0 and every string null until setters fill them.
     */
    public ContactDetail() {
    }

    /**
     * Stores the arguments as given, with no null or empty checks.
     */
    public ContactDetail(long id, long uuid, String name, String avatar, String region, String bio) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.region = region;
        this.bio = bio;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getRegion() {
        return region;
    }

    public String getBio() {
        return bio;
    }
}
