/*
 * Category columns with ordering: row id, name, color and order.
 */
package com.ls.iris.apps.recorder.ui;

import android.provider.BaseColumns;

interface CategoryOrderProjection {

	String[] projection = new String[] { 
			BaseColumns._ID, "category_name", "category_color",
			"category_order"
	};
}
