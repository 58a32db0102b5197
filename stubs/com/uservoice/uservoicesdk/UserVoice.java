package com.uservoice.uservoicesdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the UserVoice SDK, a hosted feedback service these machines can't reach: it has
 * only the two screens the About screen opens, and each only logs that it was asked for.
 */
public final class UserVoice {

    private UserVoice() {
    }

    public static void launchContactUs(Context context) {
        Log.i("UserVoice", "contact form asked for (no feedback service here)");
    }

    public static void launchPostIdea(Context context) {
        Log.i("UserVoice", "idea form asked for (no feedback service here)");
    }
}
