/*
 * Carries one voice bottle and its owner's profile between screens. Each field is written to and
 * read from a Parcel in the same fixed order, so any new field must go at the same place in both
 * the Parcel constructor and writeToParcel. getAudioPath maps the bottle to its local voice file.
 */
package com.cyvabex.im.meet.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvabex.im.util.StoragePaths;

/**
 * One voice bottle (anonymous.bottle.* Bottle) with its owner's anonymous profile. status is local:
 * 0 published, 1 failed, 2 retrying. The natural order puts the newest bottle first.
 */
public class MeetBean implements Parcelable, Comparable<MeetBean> {

    public long userId;
    public long bottleId;
    public String avatar;
    public String username;
    public int gender;
    public long birthday;
    public int constellation;
    public int msgType;
    public String msgBody;
    public String mimeType;
    public String url;
    public int duration;
    public String md5;
    public int size;
    public String fileName;
    public int likeCount;
    public int reportCount;
    public long time;
    public int liked;
    public int status;

    public MeetBean() {
    }

    /**
     * Read order must match writeToParcel exactly; a mismatch shifts every later field.
     */
    protected MeetBean(Parcel in) {
        userId = in.readLong();
        bottleId = in.readLong();
        avatar = in.readString();
        username = in.readString();
        gender = in.readInt();
        birthday = in.readLong();
        constellation = in.readInt();
        msgType = in.readInt();
        msgBody = in.readString();
        mimeType = in.readString();
        url = in.readString();
        duration = in.readInt();
        md5 = in.readString();
        size = in.readInt();
        fileName = in.readString();
        likeCount = in.readInt();
        reportCount = in.readInt();
        time = in.readLong();
        liked = in.readInt();
        status = in.readInt();
    }

    /**
     * Local file of the voice: named by md5 once uploaded, else by the recorded file name.
     */
    public String getAudioPath() {
        // md5 wins over fileName: md5 "ab12" gives meetAudioDir + "ab12.opus". fileName is used as
        // it stands only when md5 is empty, and the result is null when both are empty.
        if (!TextUtils.isEmpty(md5)) {
            return StoragePaths.meetAudioDir + md5 + ".opus";
        }
        if (!TextUtils.isEmpty(fileName)) {
            return StoragePaths.meetAudioDir + fileName;
        }
        return null;
    }

    @Override
    public int compareTo(MeetBean o) {
        // The arguments are reversed, so the larger time sorts first: times 200 and 100 order as
        // 200, then 100. Long.compare avoids the overflow that subtraction could hit.
        return Long.compare(o.time, time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeLong(userId);
        dest.writeLong(bottleId);
        dest.writeString(avatar);
        dest.writeString(username);
        dest.writeInt(gender);
        dest.writeLong(birthday);
        dest.writeInt(constellation);
        dest.writeInt(msgType);
        dest.writeString(msgBody);
        dest.writeString(mimeType);
        dest.writeString(url);
        dest.writeInt(duration);
        dest.writeString(md5);
        dest.writeInt(size);
        dest.writeString(fileName);
        dest.writeInt(likeCount);
        dest.writeInt(reportCount);
        dest.writeLong(time);
        dest.writeInt(liked);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeetBean> CREATOR = new Creator<MeetBean>() {
        @Override
        public MeetBean createFromParcel(Parcel in) {
            return new MeetBean(in);
        }

        @Override
        public MeetBean[] newArray(int size) {
            return new MeetBean[size];
        }
    };
}
