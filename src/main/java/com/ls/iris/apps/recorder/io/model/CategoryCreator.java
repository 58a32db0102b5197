/*
 * Rebuilds Category objects from a Parcel and makes typed arrays, as Parcelable.Creator requires.
 */
package com.ls.iris.apps.recorder.io.model;

import android.os.Parcel;
import android.os.Parcelable;

final class CategoryCreator implements Parcelable.Creator<Category> {
	@Override
	public Category createFromParcel(Parcel in) {
		return new Category(in);
	}

	@Override
	public Category[] newArray(int i) {
		return new Category[i];
	}
}
