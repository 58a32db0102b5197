/*
 * Debounces library refreshes: each scheduleRefresh drops any queued refresh and posts a new one
 * 200 ms later, which restarts the fragment's loader if the fragment can still be reached.
 */
package com.ls.iris.apps.recorder.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class RecordLibraryHandler extends Handler {

    private static final int WHAT_REFRESH = 0x1;

    /**
     * Held weakly so a queued message doesn't keep the fragment from being collected.
     */
    private final WeakReference<RecordLibraryFragment> fragmentRef;

    RecordLibraryHandler(final RecordLibraryFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public void scheduleRefresh() {
        // E.g. calls at 0 ms and 150 ms give a single reload at 350 ms.
        cancelRefresh();
        sendEmptyMessageDelayed(WHAT_REFRESH, 200L);
    }

    public void cancelRefresh() {
        removeMessages(WHAT_REFRESH);
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case WHAT_REFRESH: {
                final RecordLibraryFragment f = fragmentRef.get();
                if (f != null) {
                    f.initOrRestartLoader();
                }
                break;
            }
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
