package com.ls.iris.apps.recorder.ui;

import com.ls.iris.engines.soundprocessing.tags.Tag;

/**
 * Callback invoked with the Tag that was selected.
 */
public interface TagSelectionListener {

	void onTagSelected(Tag tag);

}
