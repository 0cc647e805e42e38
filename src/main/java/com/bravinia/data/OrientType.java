/*
 * An enum that is written to a Parcel as its constant name and read back with valueOf.
 */
package com.bravinia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screen orientation asked of the scan screen; passed as a Parcelable extra under TAG.
 */
public enum OrientType implements Parcelable {
    Portrait, LandScape;

    public static final String TAG = "OrientType";

    public static final Creator<OrientType> CREATOR = new Creator<OrientType>() {
        @Override
        public OrientType createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, so the
            // writing and reading sides must use the same constant names.
            return valueOf(in.readString());
        }

        @Override
        public OrientType[] newArray(int size) {
            return new OrientType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
