/*
 * Callbacks fired when a recording entry is selected or the recordings are dismissed.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.utils.DrawerEntry;

public interface RecordingSelectionListener {

	void onRecordingSelected(DrawerEntry e);

	void onRecordingsDismissed();

}
