/*
 * Base parcelable entry of the shared key-value store, carrying only a key string. The base type
 * always reports itself invalid, so only a subclass that overrides isValid, such as Token, can
 * count as a real entry.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Parcel;
import android.os.Parcelable;

public class Value implements Parcelable {

    public String key;

    public Value() {
        key = "value";
    }

    public void validateParcel(Parcel in, int positionOfParcelHeader) {
        final int endOfParcel = positionOfParcelHeader + in.marshall().length;
    }

    public boolean isValid() {

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key is written first and read first by the Parcel constructor. Subclasses must write
        // and read their own fields after it, in the same order.
        dest.writeString(key);
    }

    public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {
        public Value createFromParcel(Parcel in) {
            return new Value(in);
        }

        public Value[] newArray(int size) {
            return new Value[size];
        }
    };

    public Value(Parcel in) {
        validateParcel(in, in.dataPosition());
        this.key = in.readString();
    }
}
