/*
 * Carries an image id and a source position and size across a Parcel as four longs. The Parcel
 * constructor reads them in the exact order writeToParcel writes them (imageId, sourceX, sourceY,
 * sourceSize), so adding a field means changing both in step.
 */
package com.cyvabex.im.camera.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageViewData implements Parcelable {
    /**
     * The default 0 is overwritten by the Parcel constructor.
     */
    private long imageId = 0;
    private long sourceX;
    private long sourceY;
    private long sourceSize;

    protected ImageViewData(Parcel in) {
        imageId = in.readLong();
        sourceX = in.readLong();
        sourceY = in.readLong();
        sourceSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(imageId);
        dest.writeLong(sourceX);
        dest.writeLong(sourceY);
        dest.writeLong(sourceSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this so the framework can rebuild single instances and arrays.
     */
    public static final Parcelable.Creator<ImageViewData> CREATOR = new Parcelable.Creator<ImageViewData>() {
        @Override
        public ImageViewData createFromParcel(Parcel in) {
            return new ImageViewData(in);
        }

        @Override
        public ImageViewData[] newArray(int size) {
            return new ImageViewData[size];
        }
    };

}
