package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.utils.DrawerEntry;

/**
 * Implemented by the activity hosting the categories drawer.
 */
interface DrawerCallbacks {

    void onEntrySelected(DrawerEntry entry);

    void onAddCategory();
}
