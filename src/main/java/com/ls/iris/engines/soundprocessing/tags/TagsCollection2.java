package com.ls.iris.engines.soundprocessing.tags;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tags of one recording, in time order; at most one tag per time.
 */
public class TagsCollection2 extends TagsCollection {

	public TagsCollection2() {
	}

	TagsCollection2(Parcel in) {
		super(in);
	}

	/**
	 * Returns false when a tag at the same time is already there.
	 */
	public boolean addTag(Tag tag) {
		return tags.add(tag);
	}

	public void remove(Tag tag) {
		removeTag(tag);
	}

	public static final Creator<TagsCollection2> CREATOR = new Parcelable.Creator<TagsCollection2>() {

		public TagsCollection2 createFromParcel(Parcel in) {
			return new TagsCollection2(in);
		}

		public TagsCollection2[] newArray(int size) {
			return new TagsCollection2[size];
		}

	};
}
