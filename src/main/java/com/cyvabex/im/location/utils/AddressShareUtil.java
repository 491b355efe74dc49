/*
 * Carries a latitude/longitude pair as a Parcelable, so it can be put into an Intent or Bundle.
 * The Parcel constructor must read fields in the same order that writeToParcel writes them.
 */
package com.cyvabex.im.location.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressShareUtil {


    public static class Point implements Parcelable {
        public final double latitude;
        public final double longitude;

        /**
         * Used through CREATOR. It reads latitude first and then longitude, matching
         * writeToParcel.
         */
        protected Point(Parcel in) {
            latitude = in.readDouble();
            longitude = in.readDouble();
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
        }

        @Override
        public int describeContents() {
            // 0 means the parcel holds no special objects such as file descriptors.
            return 0;
        }

        public static final Creator<Point> CREATOR = new Creator<Point>() {
            @Override
            public Point createFromParcel(Parcel in) {
                return new Point(in);
            }

            @Override
            public Point[] newArray(int size) {
                return new Point[size];
            }
        };
    }
}
