/*
 * Holds tags in a TreeSet ordered by time, so iteration, positional lookup and toString all run
 * from earliest to latest. Gson maps the set to the JSON key tags. Parcelling writes the whole set
 * as one Serializable, which the Parcel constructor reads back.
 */
package com.ls.iris.engines.soundprocessing.tags;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

@Deprecated
public class TagsCollection implements Parcelable, Iterable<Tag> {

	@SerializedName("tags")
	public final TreeSet<Tag> tags;

	public TagsCollection() {
		tags = new TreeSet<Tag>();
	}

	TagsCollection(Parcel in) {
		Serializable in2 = in.readSerializable();
		@SuppressWarnings("unchecked")
		TreeSet<Tag> treeSet = (TreeSet<Tag>) in2;
		// A null set from the Parcel is rejected here, so every instance keeps a non-null tags
		// field.
		if (treeSet == null) throw new RuntimeException("Tags TreeSet read from Parcel is null");
		this.tags = treeSet;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Tag getTag(int position) {
		int setSize = tags.size();
		if (position < 0 || position >= setSize) {
			throw new IndexOutOfBoundsException("Size must be in range [0:" + (setSize-1) + "]");
		}
		// TreeSet has no index, so the tag is found by walking the sorted order; position 0 is the
		// earliest time.
		int c = 0;
		for (Tag tag : tags) {
			if (c == position) {
				if (tag == null) throw new RuntimeException("Tag is null at position " + c);
				return tag;
			}
			c++;
		}
		throw new RuntimeException("Couldn't find Tag at location: " + position + ". This should never happen.");
	}

	public void removeTag(Tag tag) {
		tags.remove(tag);
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public void clear() {
		tags.clear();
	}

	@Override
	public Iterator<Tag> iterator() {
		return tags.iterator();
	}

	public int size() {
		return tags.size();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (Tag tag : tags) {
			sb.append('[').append(tag.getTime()).append(',').append(tag.getLabel()).append(']').append(',');
		}
		// Drops the trailing comma. With tags at 100 labelled a and at 200 with no label, the
		// result is [100,a],[200,null]; an empty set gives an empty string.
		if (sb.length() > 1) sb.setLength(sb.length()-1);
		return sb.toString();
	}

	public static final Creator<TagsCollection> CREATOR = new Parcelable.Creator<TagsCollection>() {

		public TagsCollection createFromParcel(Parcel in) {
			return new TagsCollection(in);
		}

		public TagsCollection[] newArray(int size) {
			return new TagsCollection[size];
		}

	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(tags);
	}
}
