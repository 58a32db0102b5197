/*
 * Pairs recording_category_id with a row count aliased recordings_count.
 */
package com.ls.iris.apps.recorder.ui;

interface CategoryRecordingsCountProjection {

	String[] projection = new String[] { 
			"recording_category_id", 
			"count(recording_category_id) as recordings_count"
	};
}
