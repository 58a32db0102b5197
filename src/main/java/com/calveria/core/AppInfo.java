/*
 * Uses the app's package name as its identifier.
 */
package com.calveria.core;

import android.content.Context;

final class AppInfo {
    private AppInfo() {
    }

    static String getAppIdentifier(Context context) {
        return context.getPackageName();
    }
}
