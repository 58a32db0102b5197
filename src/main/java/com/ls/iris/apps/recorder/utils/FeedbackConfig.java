/*
 * Reads a boolean resource that picks the feedback channel, so the choice can differ per build or
 * resource qualifier.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;

import com.ls.iris.apps.recorder.light.R;

public final class FeedbackConfig {

    public static final boolean isFeedbackViaUservoice(Context context) {
        return context.getResources().getBoolean(R.bool.feedback_via_uservoice);
    }

}
