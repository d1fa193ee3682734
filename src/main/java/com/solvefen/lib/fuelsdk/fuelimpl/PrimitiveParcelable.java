/*
 * Wraps one value that Parcel.writeValue writes and readValue restores, so fueljsonhelper can put
 * JSON scalars into a Bundle's parcelable list and unwrap them again in toJSONValue.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one boxed primitive or String, so that it can sit in a Bundle's parcelable list.
 */
public class PrimitiveParcelable implements Parcelable {

    private final Object mValue;

    public PrimitiveParcelable(Object value) {
        mValue = value;
    }

    public Object value() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mValue);
    }

    public static final Parcelable.Creator<PrimitiveParcelable> CREATOR = new Parcelable.Creator<PrimitiveParcelable>() {
        @Override
        public PrimitiveParcelable createFromParcel(Parcel source) {
            // Mirrors writeToParcel: readValue restores whatever writeValue wrote.
            return new PrimitiveParcelable(source.readValue(PrimitiveParcelable.class.getClassLoader()));
        }

        @Override
        public PrimitiveParcelable[] newArray(int size) {
            return new PrimitiveParcelable[size];
        }
    };
}
