package com.cyvabex.im.main.ui.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;

import java.util.List;

/**
 * One row of a search result. matchUserType tells the kind of row: 0 to 3 a user (matched by
 * remark phone, name, user name or display name), 4 and 5 a group (by name or by link), 7 a group
 * member, 10 chat messages, 11 a phone-book contact. It is handed back to the picking screen in
 * an Intent, so every field is parcelled.
 */
public class SearchBuddy implements Parcelable {

    public int matchUserType;
    public int matchType;
    /**
     * Set on a user or group found on the server by a full search; such a row gets an "add"
     * header.
     */
    public boolean canAdd;
    public String keyword;
    public String header;
    public String displayName;
    public String highlightText;
    public String avatar;
    public UserCache userCache;
    public GroupInfo groupInfo;
    public GroupMember groupMember;
    public ContactBuddy contactBuddy;
    public List<ChatMessage> messages;

    public SearchBuddy() {
    }

    protected SearchBuddy(Parcel in) {
        matchUserType = in.readInt();
        matchType = in.readInt();
        canAdd = in.readByte() != 0;
        keyword = in.readString();
        header = in.readString();
        displayName = in.readString();
        highlightText = in.readString();
        avatar = in.readString();
        userCache = in.readParcelable(UserCache.class.getClassLoader());
        groupInfo = in.readParcelable(GroupInfo.class.getClassLoader());
        groupMember = in.readParcelable(GroupMember.class.getClassLoader());
        contactBuddy = in.readParcelable(ContactBuddy.class.getClassLoader());
        messages = in.createTypedArrayList(ChatMessage.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(matchUserType);
        dest.writeInt(matchType);
        dest.writeByte((byte) (canAdd ? 1 : 0));
        dest.writeString(keyword);
        dest.writeString(header);
        dest.writeString(displayName);
        dest.writeString(highlightText);
        dest.writeString(avatar);
        dest.writeParcelable(userCache, flags);
        dest.writeParcelable(groupInfo, flags);
        dest.writeParcelable(groupMember, flags);
        dest.writeParcelable(contactBuddy, flags);
        dest.writeTypedList(messages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchBuddy> CREATOR = new Creator<SearchBuddy>() {
        @Override
        public SearchBuddy createFromParcel(Parcel in) {
            return new SearchBuddy(in);
        }

        @Override
        public SearchBuddy[] newArray(int size) {
            return new SearchBuddy[size];
        }
    };
}
