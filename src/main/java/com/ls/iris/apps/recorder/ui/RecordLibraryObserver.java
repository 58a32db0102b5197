/*
 * Turns content changes into a debounced library refresh through the fragment's syncMonitor, and
 * ignores them while the fragment is detached or has no record filter or monitor.
 */
package com.ls.iris.apps.recorder.ui;

import android.database.ContentObserver;
import android.os.Handler;

final class RecordLibraryObserver extends ContentObserver {

    final RecordLibraryFragment fragment;

    RecordLibraryObserver(final RecordLibraryFragment fragment, final Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    // Implements ContentObserver.onChange(boolean);
    @Override
    public void onChange(final boolean selfChange) {
        if (fragment.getActivity() != null && fragment.recordFilter != null && fragment.syncMonitor != null) {
            fragment.syncMonitor.scheduleRefresh();
        }
    }
}
