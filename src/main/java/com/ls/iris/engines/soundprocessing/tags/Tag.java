/*
 * Represents a time-stamped tag with an optional label. It can be passed between Android
 * components as a Parcel, stored with Java serialization, or mapped to JSON by Gson under the keys
 * time and label. Identity, ordering and hashing all rest on time alone, so changing a label never
 * affects sorting or set membership.
 */
package com.ls.iris.engines.soundprocessing.tags;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class Tag implements Parcelable, Serializable, Comparable {
	
	private static final long serialVersionUID = -1667244625436325942L;

	@SerializedName("time")
	private long time;
	
	@SerializedName("label")
	private String label;
	
	public Tag(long time) {
		this.time = time;
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them, time first and then label.
	 */
	Tag(Parcel in) {
		this.time = in.readLong();
		this.label = in.readString();
	}
	
	public int compareTime(Tag another) {
		if (time == another.time) return 0;
		return time > another.time ? 1 : -1;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public long getTime() {
		return this.time;
	}

	@Override
	public int compareTo(Object another) {
		return compareTime((Tag)another);
	}
	
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Tag other = (Tag) obj;
		// Two tags with the same time but different labels are equal, so a sorted set keeps only
		// one of them.
		return this.time == other.time;
	}
	
	@Override
	public int hashCode() {
		return 31 + (int)(time ^ (time >>> 32));
	}
	
	public static final Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		
        public Tag createFromParcel(Parcel in) {
        	return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
        
    };
	
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(time);
    	dest.writeString(label);
    }
    
}
