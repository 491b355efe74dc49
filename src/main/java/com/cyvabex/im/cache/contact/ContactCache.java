/*
 * Wraps a contact entry for list display, adding three sort strings, Parcelable support and an
 * ordering by display name. Instances come either from a ContactBuddy, which has its fields
 * copied, or from a UserBuddy. ContactCacheManager builds both kinds and fills the sort strings
 * from friend details. compareTo delegates to compareByName, which ranks entries first by the
 * character group of their sort key's first char and only then by locale collation.
 */
package com.cyvabex.im.cache.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.library.pinyin.PinyinUtils;

import java.text.Collator;

public class ContactCache extends ContactBuddy implements Parcelable {
    private String sortName;
    private String sortPhone;
    private String sortRemark;

    /**
     * Throws ClassCastException when given anything that is not a ContactBuddy.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareByName((ContactBuddy) o);
    }

    /**
     * Copies avatar, region, mute, both names, alias and user name; the uuid and the three sort
     * fields are left unset.
     */
    public ContactCache(ContactBuddy buddy) {
        this.setAvatar(buddy.getAvatar());
        this.setRegion(buddy.getRegion());
        this.setMute(buddy.isMute());
        this.setFirstName(buddy.getFirstName());
        this.setLastName(buddy.getLastName());
        this.setAlias(buddy.getAlias());
        this.setUserName(buddy.getUserName());
    }

    public ContactCache(UserBuddy buddy) {
        this.setAvatar(buddy.getFirstName());
        this.setRegion(buddy.getLastName());
        this.setFirstName(AppUtils.getDisplayName(buddy));
        this.setLastName(AppUtils.getDisplayName(buddy));
        this.setUuid(buddy.getUuid());
        this.setSortName(buddy.getAvatar());
    }

    /**
     * Reads the ContactBuddy fields, then the sort fields, in the order writeToParcel writes them.
     */
    protected ContactCache(Parcel in) {
        super(in);
        sortName = in.readString();
        sortPhone = in.readString();
        sortRemark = in.readString();
    }

    /**
     * Used by the Parcelable machinery to rebuild instances through the Parcel constructor.
     */
    public static final Creator<ContactCache> CREATOR = new Creator<ContactCache>() {
        @Override
        public ContactCache createFromParcel(Parcel in) {
            return new ContactCache(in);
        }

        @Override
        public ContactCache[] newArray(int size) {
            return new ContactCache[size];
        }
    };

    /**
     * A null sort string is written as null and read back as null, so unset sort fields survive
     * the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(sortName);
        dest.writeString(sortPhone);
        dest.writeString(sortRemark);
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getSortPhone() {
        return sortPhone;
    }

    public void setSortPhone(String sortPhone) {
        this.sortPhone = sortPhone;
    }

    public String getSortRemark() {
        return sortRemark;
    }

    public void setSortRemark(String sortRemark) {
        this.sortRemark = sortRemark;
    }

    @Override
    public int compareByName(@NonNull ContactBuddy buddy) {
        String sourceName = AppUtils.getDisplayName(this);
        String compareName = AppUtils.getDisplayName(buddy);
        if (buddy instanceof ContactCache) {
            compareName = AppUtils.getDisplayName((ContactCache) buddy);
        }

        // TextUtils.isEmpty also covers a null key from toSortKey, so the charAt(0) calls below
        // never see null or an empty string.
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

        // The group ranks form a chain, first before second before third. For example, a
        // first-group key against a third-group key returns -1 here without consulting the
        // collator.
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

        // Reached when both first chars share a group or at least one falls in none.
        // Collator.getInstance uses the default locale and is fetched on every comparison.
        return Collator.getInstance().compare(sourceKey, compareKey);
    }
}
