/*
 * A category with an id, a name, a count and a display order that can be passed through a Parcel.
 */
package com.ls.iris.apps.recorder.io.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Category implements Parcelable {
    /**
     * Count and order are not taken here and stay 0 until their setters are called.
     */
    public Category(long id, String name) {
        this.id = id;
        this.name = name;
    }

    private long id;
    private String name;
    private int count;
    private int order;

    public long getId() {
        return id;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getCount() {
        return count;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as long, String, int, int; the Parcel constructor must read them back
        // in exactly this order, or every value after the first mismatch is misread.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(order);
    }

    /**
     * Package-private so that CategoryCreator can build instances from a Parcel.
     */
    Category(Parcel in) {
        id = in.readLong();
        name = in.readString();
        count = in.readInt();
        order = in.readInt();
    }

    public static final Parcelable.Creator<Category> CREATOR = new CategoryCreator();
}
