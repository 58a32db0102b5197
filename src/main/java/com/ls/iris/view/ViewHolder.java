/*
 * Holds a ViewGroup, set by ViewHolderFrameLayout to itself.
 */
package com.ls.iris.view;

import android.view.ViewGroup;

public class ViewHolder {
	public ViewGroup view;
}
