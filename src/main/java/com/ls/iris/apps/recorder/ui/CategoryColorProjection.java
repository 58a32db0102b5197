/*
 * Single-column projection that reads only a category's color.
 */
package com.ls.iris.apps.recorder.ui;

interface CategoryColorProjection {

	String[] projection = new String[] { "category_color" };
}
