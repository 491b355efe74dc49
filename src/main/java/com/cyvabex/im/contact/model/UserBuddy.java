/*
 * Carries a user's full record, filled by Gson from JSON whose keys are fixed by the
 * SerializedName annotations, and passed between Android components as a Parcel. The Parcel
 * constructor reads fields in the same order writeToParcel writes them, and that order differs
 * from ContactBuddy's, so the two types' parcels are not interchangeable. getDisplayName builds
 * the name to show from the name parts, falling back to userName.
 */
package com.cyvabex.im.contact.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.util.AppUtils;

public class UserBuddy implements Parcelable {

    /**
     * Gson fills each field from the JSON key in its annotation, not from the field's own name;
     * here the key "_id" maps to id.
     */
    @SerializedName("_id")
    private long id;

    @SerializedName("uuid")
    private long uuid;

    @SerializedName("userName")
    private String userName;

    /**
     * The key is matched exactly as written in the annotation, so renaming the Java field alone
     * leaves the JSON mapping unchanged.
     */
    @SerializedName("firstMame")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    // 用户头像
    @SerializedName("avatar")
    private String avatar;

    @SerializedName("region")
    private String region;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("bio")
    private String bio;
    /**
     * Mapped from the JSON key "isMute"; when the key is missing, the field keeps its default of
     * false.
     */
    @SerializedName("isMute")
    private boolean mute;

    @SerializedName("ext")
    private String ext;

    @SerializedName("searchKey")
    private String searchKey;

    @SerializedName("userType")
    private int userType;//用户类型

    @SerializedName("contractId")
    private long contractId;

    public UserBuddy(long id, long uuid, String userName, String firstName, String lastName, String avatar,
                     String region, String phoneNumber, String bio, boolean mute, String ext, String searchKey, int userType, long contractId) {
        this.id = id;
        this.uuid = uuid;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatar = avatar;
        this.region = region;
        this.phoneNumber = phoneNumber;
        this.bio = bio;
        this.mute = mute;
        this.ext = ext;
        this.searchKey = searchKey;
        this.userType = userType;
        this.contractId = contractId;
    }

    public UserBuddy() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a new field must go in at the same
     * position on both sides, or every later value shifts.
     */
    protected UserBuddy(Parcel in) {
        id = in.readLong();
        uuid = in.readLong();
        userName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        avatar = in.readString();
        region = in.readString();
        phoneNumber = in.readString();
        bio = in.readString();
        // Mute is carried as a single byte, and any non-zero value reads back as true.
        mute = in.readByte() != 0;

        ext = in.readString();
        searchKey = in.readString();
        userType = in.readInt();
        contractId = in.readLong();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild UserBuddy objects and
     * arrays from a Parcel.
     */
    public static final Creator<UserBuddy> CREATOR = new Creator<UserBuddy>() {
        @Override
        public UserBuddy createFromParcel(Parcel in) {
            return new UserBuddy(in);
        }

        @Override
        public UserBuddy[] newArray(int size) {
            return new UserBuddy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(uuid);
        dest.writeString(userName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(avatar);
        dest.writeString(region);
        dest.writeString(phoneNumber);
        dest.writeString(bio);
        dest.writeByte((byte) (mute ? 1 : 0));
        dest.writeString(ext);
        dest.writeString(searchKey);
        dest.writeInt(userType);
        dest.writeLong(contractId);
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public long getContractId() {
        return contractId;
    }

    public void setContractId(long contractId) {
        this.contractId = contractId;
    }

    /**
     * Uses first and last name when at least one is non-empty, joining them through
     * AppUtils.joinNames; only when both are null or empty does it fall back to userName. For
     * example, firstName null, lastName "" and userName "amy" give "amy".
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            // Returns an empty string instead of null when userName is also null or empty, so
            // callers get a non-null value on this path.
            return TextUtils.isEmpty(userName) ? "" : userName;
        }
        return AppUtils.joinNames(firstName, lastName);
    }

}
