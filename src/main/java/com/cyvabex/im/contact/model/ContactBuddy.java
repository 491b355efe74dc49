/*
 * Holds one contact's ids, name parts, avatar, region, mute flag and extension string, and lets it
 * travel between Android components as a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because values are read back by position. Sorting goes
 * through compareTo, which hands off to compareByName to order contacts by the pinyin of their
 * display name.
 */
package com.cyvabex.im.contact.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.util.AppUtils;

import java.text.Collator;

public class ContactBuddy implements Parcelable, Comparable{
    private long id;
    private String alias;
    private String userName;
    private String firstName;
    private String lastName;
    // 用户头像
    private String avatar;
    private String region;
    private boolean mute;

    private long uuid;

    private String ext;

    public ContactBuddy(long id,  String alias, String userName,  String firstName, String lastName, String avatar,
                     String region, boolean mute, long uuid,String ext) {
        this.id = id;
        this.alias = alias;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatar = avatar;
        this.region = region;
        this.mute = mute;
        this.uuid = uuid;
        this.ext = ext;
    }

    public ContactBuddy() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding a field on one
     * side only shifts every later value into the wrong field.
     */
    protected ContactBuddy(Parcel in) {
        id = in.readLong();
        alias = in.readString();
        userName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        avatar = in.readString();
        region = in.readString();
        // The mute flag travels as one byte, and any non-zero byte reads back as true.
        mute = in.readByte() != 0;
        uuid = in.readLong();
        ext = in.readString();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances and typed
     * arrays from a Parcel.
     */
    public static final Creator<ContactBuddy> CREATOR = new Creator<ContactBuddy>() {
        @Override
        public ContactBuddy createFromParcel(Parcel in) {
            return new ContactBuddy(in);
        }

        @Override
        public ContactBuddy[] newArray(int size) {
            return new ContactBuddy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(alias);
        dest.writeString(userName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(avatar);
        dest.writeString(region);
        dest.writeByte((byte) (mute ? 1 : 0));
        dest.writeLong(uuid);
        dest.writeString(ext);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Gets each side's display name from AppUtils, turns it into pinyin, and compares by the group
     * of its first character before falling back to locale collation. Null or empty pinyin is
     * replaced by "#", so charAt(0) always has a character to read.
     */
    public int compareByName(@NonNull ContactBuddy contactBuddy) {
        String nickName1 = AppUtils.getDisplayName(this);
        String nickName2 = AppUtils.getDisplayName(contactBuddy);

        String name1 = PinyinUtils.toPinyin(nickName1);
        String name2 = PinyinUtils.toPinyin(nickName2);

        if (TextUtils.isEmpty(name1)) {
            name1 = "#";
        }

        if (TextUtils.isEmpty(name2)) {
            name2 = "#";
        }

        char c1 = name1.charAt(0);
        char c2 = name2.charAt(0);

        boolean b1 = false;
        boolean b2 = false;

        //按首字符分组排序：字母在前，其次数字，最后其他字符
        if (PinyinUtils.isLetter(c1) && PinyinUtils.isDigit(c2)) {
            b1 = true;
        } else if (PinyinUtils.isDigit(c1) && PinyinUtils.isLetter(c2)) {
            b2 = true;
        } else if (PinyinUtils.isLetter(c1) && PinyinUtils.isSpecialChar(c2)) {
            b1 = true;
        } else if (PinyinUtils.isSpecialChar(c1) && PinyinUtils.isLetter(c2)) {
            b2 = true;
        } else if (PinyinUtils.isDigit(c1) && PinyinUtils.isSpecialChar(c2)) {
            b1 = true;
        } else if (PinyinUtils.isSpecialChar(c1) && PinyinUtils.isDigit(c2)) {
            b2 = true;
        } else {
            //同组时按 Collator 比较
            Collator collator = Collator.getInstance();
            return collator.compare(name1, name2);
        }

        if (b1) {
            return -1;
        }
        if (b2) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast throws ClassCastException if given anything other than a ContactBuddy.
        ContactBuddy contactBuddy = (ContactBuddy) o;
        return compareByName(contactBuddy);
    }
}
