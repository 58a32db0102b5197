/*
 * Columns for listing categories: row id, name and color.
 */
package com.ls.iris.apps.recorder.ui;

import android.provider.BaseColumns;

interface CategoriesProjection {

	String[] projection = new String[] { 
		BaseColumns._ID, "category_name", "category_color"
	};
}
