/*
 * Cached child views of one category cell, stored as the cell's tag.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class CategoryViewHolder {

	TextView titleView;
	View colorView;
	ImageView menuButton;
}
