/*
 * Single-column projection that counts the recording_bookmark values of a query.
 */
package com.ls.iris.apps.recorder.ui;

interface BookmarkCountProjection {

	String[] projection = new String[] { 
			"count(recording_bookmark)" 
	};
}
