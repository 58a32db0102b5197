package com.ls.iris.apps.recorder.promo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stored proof of one unlocked feature: the key string its value is encrypted with, and the
 * value. Stored as JSON (Gson), handed to PromoKeyService as a Parcelable.
 */
public final class PromoKey implements Parcelable {
    private final String key;
    private final String value;

    public PromoKey(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Creator<PromoKey> CREATOR = new Creator<PromoKey>() {
        @Override
        public PromoKey createFromParcel(Parcel in) {
            return new PromoKey(in.readString(), in.readString());
        }

        @Override
        public PromoKey[] newArray(int size) {
            return new PromoKey[size];
        }
    };
}
