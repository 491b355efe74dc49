/*
 * Pairs an id (cid) with a screen Rect and makes the pair Parcelable so it can travel between
 * components; ViewPointEvaluator builds the in-between ViewPoints from two of these. The position
 * and size getters return 0 when the Rect is null.
 */
package com.cyvabex.im.camera.gallery;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ViewPoint implements Parcelable {

    private Rect rect;
    private long cid;

    public ViewPoint(long cid, Rect rect) {
        this.cid = cid;
        this.rect = rect;
    }

    /**
     * cid stays 0 here.
     */
    public ViewPoint(Rect rect) {
        this.rect = rect;
    }

    protected ViewPoint(Parcel in) {
        // Reads cid and then the Rect, matching writeToParcel's order; a null Rect written as a
        // Parcelable comes back as null.
        cid = in.readLong();
        rect = in.readParcelable(Rect.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cid);
        dest.writeParcelable(rect, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ViewPoint> CREATOR = new Creator<ViewPoint>() {
        @Override
        public ViewPoint createFromParcel(Parcel in) {
            return new ViewPoint(in);
        }

        @Override
        public ViewPoint[] newArray(int size) {
            return new ViewPoint[size];
        }
    };

    public Rect getRect() {
        // Returns the stored Rect itself, so edits made through it change this ViewPoint, which
        // ViewPointEvaluator relies on when filling a new point.
        return rect;
    }

    public int getLeft() {
        if (rect != null) {
            return rect.left;
        }
        return 0;
    }

    public int getTop() {
        if (rect != null) {
            return rect.top;
        }
        return 0;
    }

    public int getWidth() {
        if (rect != null) {
            // Rect.width() is right minus left, so an inverted rect gives a negative width.
            return rect.width();
        }
        return 0;
    }

    public int getHeight() {
        if (rect != null) {
            return rect.height();
        }
        return 0;
    }

    public long getCid() {
        return cid;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Position fields are printed only when a Rect is set; Object's toString is always
        // appended after them.
        if (rect != null) {
            builder.append(" cid:").append(cid)
                    .append(" x:").append(rect.left)
                    .append(" y:").append(rect.top)
                    .append(" width:").append(rect.width())
                    .append(" height:").append(rect.height())
                    .append(" ");
        }
        return builder.append(super.toString()).toString();
    }
}
