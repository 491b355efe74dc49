/*
 * Carries one shared item inside Intents and Bundles as a Parcelable. The Parcel constructor must
 * read the fields in exactly the order writeToParcel writes them, so a new field has to be added
 * at the same place in both.
 */
package com.cyvabex.im.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvabex.im.chat.extra.ExtContactCard;

/**
 * One item shared into the app from another app: a text (type 1), a file or media at path, or a
 * contact card (type 9). Passed between the share screens as a Parcelable list.
 */
public class SystemShareBean implements Parcelable {
    public String text;
    public int type;
    public String path;
    public boolean isRich;
    public ExtContactCard contactCard;

    /**
     * For items without a contact card.
     */
    public SystemShareBean(String text, int type, String path, boolean isRich) {
        this(text, type, path, isRich, null);
    }

    public SystemShareBean(String text, int type, String path, boolean isRich, ExtContactCard contactCard) {
        this.text = text;
        this.type = type;
        this.path = path;
        this.isRich = isRich;
        this.contactCard = contactCard;
    }

    protected SystemShareBean(Parcel in) {
        text = in.readString();
        type = in.readInt();
        path = in.readString();
        // The boolean travels as a byte, 1 for true.
        isRich = in.readByte() != 0;
        // ExtContactCard's class loader lets the nested Parcelable be found; a null card comes
        // back as null.
        contactCard = in.readParcelable(ExtContactCard.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeByte((byte) (isRich ? 1 : 0));
        dest.writeParcelable(contactCard, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<SystemShareBean> CREATOR = new Creator<SystemShareBean>() {
        @Override
        public SystemShareBean createFromParcel(Parcel in) {
            return new SystemShareBean(in);
        }

        @Override
        public SystemShareBean[] newArray(int size) {
            return new SystemShareBean[size];
        }
    };
}
