/*
 * Holds one user's profile for in-memory caching and for screens, extending UserBuddy with friend
 * remarks, friend and block flags and an original phone number. Instances are built from a stored
 * UserBuddy, from the signed-in AccountInfo or from a Parcel. They are later patched by
 * updateFromBuddy and updateFromContact. getDisplayName and getSortKey choose in the same order:
 * remarks, then profile names, then the user name. compareSortKeys orders entries by the character
 * group of their key's first char, then by collation.
 */
package com.cyvabex.im.cache.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.util.AppUtils;

import java.text.Collator;

public class UserCache extends UserBuddy implements Parcelable, Comparable {

    /**
     * SerializedName fixes the Gson JSON keys, so the two flags are read and written as isFriend
     * and isBlock, whatever the field names are.
     */
    @SerializedName("firstRemark")
    private String firstRemark = "";

    @SerializedName("lastRemark")
    private String lastRemark = "";

    @SerializedName("isFriend")
    private boolean friend = false;

    @SerializedName("isBlock")
    private boolean blocked = false;

    @SerializedName("originalPhone")
    private String originalPhone;

    public UserCache() {
        super();
    }

    /**
     * The Parcel constructor reads in exactly this order: own fields first, then the inherited
     * UserBuddy fields. A field added to one must go at the same position in the other. Booleans
     * travel as single bytes, with 1 for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstRemark);
        dest.writeString(this.lastRemark);
        dest.writeByte((byte) (friend ? 1 : 0));
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeString(this.originalPhone);

        dest.writeLong(this.getUuid());
        dest.writeByte((byte) (this.isMute() ? 1 : 0));
        dest.writeString(this.getFirstName());
        dest.writeString(this.getLastName());
        dest.writeString(this.getRegion());
        dest.writeString(this.getPhoneNumber());
        dest.writeString(this.getUserName());
        dest.writeString(this.getBio());
        dest.writeString(this.getAvatar());
        dest.writeLong(this.getId());
        dest.writeString(this.getExt());
        dest.writeInt(this.getUserType());
    }

    /**
     * Non-zero bytes read back as true, matching the 1/0 encoding used when writing.
     */
    protected UserCache(Parcel in) {
        this.firstRemark = in.readString();
        this.lastRemark = in.readString();
        this.friend = in.readByte() != 0;
        this.blocked = in.readByte() != 0;
        this.originalPhone = in.readString();

        setUuid(in.readLong());
        setMute(in.readByte() != 0);
        setFirstName(in.readString());
        setLastName(in.readString());
        setRegion(in.readString());
        setPhoneNumber(in.readString());
        setUserName(in.readString());
        setBio(in.readString());
        setAvatar(in.readString());
        setId(in.readLong());
        setExt(in.readString());
        setUserType(in.readInt());
    }

    /**
     * A null account leaves every field at its default. Otherwise the result is marked as a friend
     * and not blocked, so the signed-in user passes isFriend filters such as
     * UserCacheManager.getFriends.
     */
    public UserCache(AccountInfo ui) {
        if (ui == null) return;

        setUuid(ui.getUin());
        setAvatar(ui.getAvatar());
        setBio(ui.getDeviceId());
        setFirstName(ui.getFirstName());
        setLastName(ui.getLastName());
        setUserName(ui.getNickname());
        setMute(false);

        setRegion(ui.getRegion());
        setPhoneNumber(ui.getNumber());
        setFriend(true);
        setBlocked(false);
    }

    /**
     * Copies the profile fields and mute state only. The remarks stay empty and both flags stay
     * false until the caller applies friend and block data.
     */
    public UserCache(UserBuddy userBuddy) {
        if (userBuddy == null) return;

        setUuid(userBuddy.getUuid());
        setAvatar(userBuddy.getAvatar());
        setBio(userBuddy.getBio());
        setFirstName(userBuddy.getFirstName());
        setLastName(userBuddy.getLastName());
        setUserName(userBuddy.getUserName());
        setMute(userBuddy.isMute());

        setRegion(userBuddy.getRegion());
        setPhoneNumber(userBuddy.getPhoneNumber());
        setExt(userBuddy.getExt());
        setUserType(userBuddy.getUserType());
    }

    public String getFirstRemark() {
        return firstRemark;
    }

    public void setFirstRemark(String firstRemark) {
        this.firstRemark = firstRemark;
    }

    public String getLastRemark() {
        return lastRemark;
    }

    public void setLastRemark(String lastRemark) {
        this.lastRemark = lastRemark;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getOriginalPhone() {
        return originalPhone;
    }

    public void setOriginalPhone(String originPhone) {
        this.originalPhone = originPhone;
    }

    /**
     * Does nothing for null or for a different uuid. Mute is not copied, so a mute flag set on the
     * cache survives a profile refresh. Returns this for chaining.
     */
    public UserCache updateFromBuddy(UserBuddy buddy) {
        if (buddy == null) return this;
        if (buddy.getUuid() != getUuid()) return this;

        setAvatar(buddy.getAvatar());
        setBio(buddy.getBio());
        setFirstName(buddy.getFirstName());
        setLastName(buddy.getLastName());
        setUserName(buddy.getUserName());

        setRegion(buddy.getRegion());
        setPhoneNumber(buddy.getPhoneNumber());
        setExt(buddy.getExt());
        setUserType(buddy.getUserType());
        return this;
    }

    /**
     * Maps the detail's name and avatar to the two remarks and its bio to the original phone, and
     * marks the user as a friend. A null detail, or one with another uuid, leaves the cache
     * unchanged.
     */
    public UserCache updateFromContact(ContactDetail detail) {
        if (detail == null) return this;
        if (detail.getUuid() != getUuid()) return this;

        setFirstRemark(detail.getName());
        setLastRemark(detail.getAvatar());
        setFriend(true);
        setOriginalPhone(detail.getBio());
        return this;
    }

    /**
     * Uses the remarks when either is non-empty and the user is not the signed-in account.
     * Otherwise it uses the profile names when either is non-empty, then the user name, and
     * finally an empty string. For example, the signed-in user with a remark set still shows the
     * profile names.
     */
    @Override
    public String getDisplayName() {
        String name = "";
        if ((!TextUtils.isEmpty(getFirstRemark()) || !TextUtils.isEmpty(getLastRemark())) && getUuid() != AccountManager3.getInstance().getUuid()) {
            name = AppUtils.joinNames(getFirstRemark(), getLastRemark());
        } else if (TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName())) {
            if (!TextUtils.isEmpty(getUserName())) {
                name = getUserName();
            }
        } else {
            name = AppUtils.joinNames(getFirstName(), getLastName());
        }
        return name;
    }

    /**
     * Follows the same branch order as getDisplayName but returns the pinyin form, so the key is
     * built from the same fields as the shown name.
     */
    public String getSortKey() {
        String sortKey = "";
        if ((!TextUtils.isEmpty(getFirstRemark()) || !TextUtils.isEmpty(getLastRemark())) && getUuid() != AccountManager3.getInstance().getUuid()) {
            sortKey = AppUtils.getPinyinJoined(getFirstRemark(), getLastRemark());
        } else if (TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName())) {
            if (!TextUtils.isEmpty(getUserName())) {
                sortKey = PinyinUtils.getPinyin(getUserName());
            }
        } else {
            sortKey = AppUtils.getPinyinJoined(getFirstName(), getLastName());
        }
        return sortKey;
    }

    /**
     * Throws ClassCastException for anything other than a UserCache.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareSortKeys((UserCache) o);
    }

    /**
     * Ranks by AppUtils.getDisplayName rather than getSortKey. Empty or null keys become "#", so
     * charAt(0) is always valid.
     */
    public int compareSortKeys(@NonNull UserCache buddy) {
        String sourceName = AppUtils.getDisplayName(this);
        String compareName = AppUtils.getDisplayName(buddy);
        String sourceKey = PinyinUtils.toSortKey(sourceName);
        String compareKey = PinyinUtils.toSortKey(compareName);

        if (TextUtils.isEmpty(sourceKey)) {
            sourceKey = "#";
        }

        if (TextUtils.isEmpty(compareKey)) {
            compareKey = "#";
        }

        char sourceC = sourceKey.charAt(0);
        char compareC = compareKey.charAt(0);

        // order by the character group of the first key char, then by collation
        if (PinyinUtils.isFirstGroup(sourceC) && PinyinUtils.isSecondGroup(compareC)) {
            return -1;
        } else if (PinyinUtils.isSecondGroup(sourceC) && PinyinUtils.isFirstGroup(compareC)) {
            return 1;
        }

        // The groups rank first before second before third; for example, a second-group key before
        // a third-group one gives -1. Keys in the same group, or keys in no group, fall through to
        // the default-locale collator.
        if (PinyinUtils.isFirstGroup(sourceC) && PinyinUtils.isThirdGroup(compareC)) {
            return -1;
        } else if (PinyinUtils.isThirdGroup(sourceC) && PinyinUtils.isFirstGroup(compareC)) {
            return 1;
        }

        if (PinyinUtils.isSecondGroup(sourceC) && PinyinUtils.isThirdGroup(compareC)) {
            return -1;
        } else if (PinyinUtils.isThirdGroup(sourceC) && PinyinUtils.isSecondGroup(compareC)) {
            return 1;
        }

        return Collator.getInstance().compare(sourceKey, compareKey);
    }

    /**
     * Zero, since no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserCache> CREATOR = new Creator<UserCache>() {
        @Override
        public UserCache createFromParcel(Parcel source) {
            return new UserCache(source);
        }

        @Override
        public UserCache[] newArray(int size) {
            return new UserCache[size];
        }
    };
}
