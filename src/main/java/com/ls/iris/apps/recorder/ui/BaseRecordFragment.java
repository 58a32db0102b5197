/*
 * Base fragment holding two flags. The hidden flag lives only in memory, while the hide-actions
 * flag survives recreation through the saved instance state.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Fragment;
import android.os.Bundle;

public abstract class BaseRecordFragment extends Fragment {

    private boolean hidden;
    private boolean hideActions;

    public void setHiddenFlag(final boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHiddenFlag() {
        return hidden;
    }

    public void setHideActions(final boolean hide) {
        hideActions = hide;
    }

    public boolean isHideActions() {
        return hideActions;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Read back under the same key written in onSaveInstanceState; the hidden flag is not
            // restored and starts out false.
            hideActions = savedInstanceState.getBoolean("mHideActions", false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mHideActions", hideActions);
    }
}
