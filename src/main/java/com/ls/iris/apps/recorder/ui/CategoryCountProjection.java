/*
 * Projection that counts rows through their _ID column, returning one number.
 */
package com.ls.iris.apps.recorder.ui;

import android.provider.BaseColumns;

interface CategoryCountProjection {

	String[] projection = new String[] { "count(" + BaseColumns._ID +")" };
}
