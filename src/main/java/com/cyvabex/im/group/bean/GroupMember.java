/*
 * Holds one member of a chat group, built either from a database row, with ext given as JSON, or
 * from a Parcel. Display and sort names come from UserCacheManager when the user is cached and
 * otherwise fall back to nickName and alias. They are memoized in the cached fields, which also
 * travel in the Parcel. compareTo orders members by the pinyin of their sort key, with Collator
 * breaking ties.
 */
package com.cyvabex.im.group.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.GsonUtils;

import java.text.Collator;

public class GroupMember implements Parcelable, Comparable {
    private long rowId;
    private Long groupId;
    private Long userId;
    private String nickName;
    private String alias;
    private String avatarUrl;
    private Long joinTime;
    /**
     * 低5位表示角色类型，第6位(0x20)区分是否主播，值为 -1 时不做位运算<br/>
     * 取角色类型的时候需要先按位与，例如：int role = 0x001f & roleFlags<br/>
     * 取是否是主播的时候，也要先按位与：应写为：int anchor = 0x0020 & roleFlags<br/>
     * 赋值主播的时候，需要用按位与或：应写为：roleFlags | 0x0020<br/>
     * 取消主播的时候, 应写为 roleFlags & 0xFFDF<br/>
     */
    private int roleFlags;
    private boolean silenced;

    private String cachedSortName;
    private String cachedSearchKey;
    private String cachedName;

    private long updateTime;

    private GroupMemberExt ext;

    public GroupMember() {
    }

    public GroupMember(long rowId, Long groupId, Long userId, String nickName, String alias, String avatarUrl, Long joinTime,
                       int roleFlags, boolean silenced, long updateTime, String ext) {
        this.rowId = rowId;
        this.groupId = groupId;
        this.userId = userId;
        this.nickName = nickName;
        this.alias = alias;
        this.avatarUrl = avatarUrl;
        this.joinTime = joinTime;
        this.roleFlags = roleFlags;
        this.silenced = silenced;
        this.updateTime = updateTime;
        // ext is parsed from JSON with GsonUtils; getExtJson turns it back into JSON.
        this.ext = GsonUtils.fromJson(ext, GroupMemberExt.class);
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAvatarUrlFromCache(){
        UserCache cache = UserCacheManager.getCached(userId);
        // Any cache hit overwrites the stored avatarUrl with the cached avatar, even a null one,
        // so this getter also updates the field. On a miss the last stored value is returned.
        if(cache != null) avatarUrl = cache.getAvatar();
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(Long joinTime) {
        this.joinTime = joinTime;
    }

    public int getRole() {
        // For example, roleFlags 0x23 (35) gives role 3.
        return roleFlags == 0xFFFFFFFF ? roleFlags : 0x001f & roleFlags;
    }

    public void setRole(int role) {
        // Shift binds tighter than OR, so this is role | (anchor << 5), which keeps the current
        // anchor bit: role 2 on an anchor gives 0x22. The role is not masked, so -1 sets every
        // bit.
        roleFlags = role | (isAnchor() ? 1 : 0) << 5;
    }

    public int getRoleFlags() {
        return roleFlags;
    }

    public boolean isAnchor() {
        return (((roleFlags & 0x0020) >> 5) == 1);
    }

    public void setAnchor(boolean anchor) {
        // -1 is left alone, because every bit is already set.
        if(roleFlags == 0xFFFFFFFF)
            return;

        // Rebuilt from the 5-bit role, so bits above bit 5 are dropped. For example, roleFlags 3
        // with anchor true becomes 0x23.
        roleFlags = (anchor ? (1 << 5) : 0) | getRole();
        FriendiumLog.verbose("[robin] [setAnchor] role:"+roleFlags);
    }

    public boolean isSilenced() {
        return silenced;
    }

    public boolean hasSilence() {
        return silenced;
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    public String getCachedName() {
        // Computed on first use and kept; only an empty value triggers a new lookup. Cached user
        // data wins over the stored nickName and alias.
        if(TextUtils.isEmpty(cachedName)) {
            UserCache cache = UserCacheManager.getCached(userId);
            if (cache == null) {
                cachedName = AppUtils.buildSearchKey(nickName, alias);
            }else
                cachedName = AppUtils.getSearchKey(cache);
        }
        return cachedName;
    }

    public void clearCachedNames() {
        // cachedName is not reset here, so getCachedName keeps returning its old value.
        cachedSortName = null;
        cachedSearchKey = null;
    }

    public String getSortKey() {
        // A cache hit stores the display name for later calls. On a miss the AppUtils.joinNames
        // result is returned without being stored, so the next call asks the cache again. A member
        // with neither name gets "".
        if (TextUtils.isEmpty(cachedSortName)) {
            UserCache cache = UserCacheManager.getCached(userId);
            if(cache == null) {
                if(TextUtils.isEmpty(nickName) && TextUtils.isEmpty(alias)) return "";
                else return AppUtils.joinNames(nickName,alias);
            }
            cachedSortName = cache.getDisplayName();
            return cachedSortName;
        } else{
            return cachedSortName;
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getExtJson() {
        return GsonUtils.toJson(ext);
    }

    public void setExtJson(String extJson) {
        ext = GsonUtils.fromJson(extJson, GroupMemberExt.class);
    }

    public int compareBySortKey(@NonNull GroupMember other){
        String thisSortKey = getSortKey();
        String otherSortKey = other.getSortKey();
        String thisPinyinSort = PinyinUtils.toPinyin(thisSortKey);
        String otherPinyinSort = PinyinUtils.toPinyin(otherSortKey);
        
        // Empty pinyin is replaced by "#", so a member with no usable name sorts among keys
        // containing "#".
        if (TextUtils.isEmpty(thisPinyinSort)) {
            thisPinyinSort = "#";
        }
        if (TextUtils.isEmpty(otherPinyinSort)) {
            otherPinyinSort = "#";
        }
        // Keys containing "#" go after all others, so "#" against "li" returns 1. When both keys
        // or neither contain "#", the default-locale Collator decides.
        if (thisPinyinSort.contains("#") && !otherPinyinSort.contains("#")) {
            return 1;
        } else if (!thisPinyinSort.contains("#") && otherPinyinSort.contains("#")) {
            return -1;
        } else {
            Collator instance = Collator.getInstance();
            return instance.compare(thisPinyinSort, otherPinyinSort);
        }
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // o must be a GroupMember; any other type fails the cast with ClassCastException.
        return compareBySortKey((GroupMember) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable Long gets a marker byte, 0 for null or 1 followed by the value, so null
        // and 0 stay distinct. The cached names are sent as well, so the receiver need not
        // recompute them. The Parcel constructor must read in this same order.
        dest.writeLong(rowId);
        if (groupId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(groupId);
        }
        if (userId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(userId);
        }
        dest.writeString(nickName);
        dest.writeString(alias);
        dest.writeString(cachedName);
        dest.writeString(avatarUrl);
        if (joinTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(joinTime);
        }
        dest.writeInt(roleFlags);
        dest.writeByte((byte) (silenced ? 1 : 0));
        dest.writeString(cachedSortName);
        dest.writeString(cachedSearchKey);
        dest.writeLong(updateTime);
        dest.writeParcelable(ext, flags);
    }

    protected GroupMember(Parcel in) {
        rowId = in.readLong();
        if (in.readByte() == 0) {
            groupId = null;
        } else {
            groupId = in.readLong();
        }
        if (in.readByte() == 0) {
            userId = null;
        } else {
            userId = in.readLong();
        }
        nickName = in.readString();
        alias = in.readString();
        cachedName = in.readString();
        avatarUrl = in.readString();
        if (in.readByte() == 0) {
            joinTime = null;
        } else {
            joinTime = in.readLong();
        }
        roleFlags = in.readInt();
        silenced = in.readByte() != 0;
        cachedSortName = in.readString();
        cachedSearchKey = in.readString();
        updateTime = in.readLong();
        ext = in.readParcelable(GroupMemberExt.class.getClassLoader());
    }

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };
}
