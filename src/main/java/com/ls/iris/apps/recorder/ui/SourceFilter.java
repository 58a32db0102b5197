/*
 * Four filter choices, each carrying the string resource id used to show its title.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.light.R;

public enum SourceFilter {
    ALL(R.string.All),
    LOCAL(R.string.Local),
    REMOTE(R.string.Remote),
    REMOTE_ONLY(R.string.Remote_only);
    
    public final int titleRes;

    private SourceFilter(int titleRes) {
        this.titleRes = titleRes;
    }
}
