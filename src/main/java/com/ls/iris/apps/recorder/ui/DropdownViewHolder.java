/*
 * Cached title and subtitle views of one dropdown row, stored as its tag.
 */
package com.ls.iris.apps.recorder.ui;

import android.widget.TextView;

final class DropdownViewHolder {

	TextView titleView;
	TextView subtitleView;
}
