package com.parse;

import android.content.Context;

/**
 * Stand-in for the Parse SDK's entry point. The hosted backend can't be reached here, so the
 * keys are not checked: initialize binds the SDK to the app, whose installation then talks to
 * {@link LocalParseServer}.
 */
public final class Parse {
    static Context applicationContext;

    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
        // A new process start: the current installation is read afresh.
        ParseInstallation.current = null;
    }
}
