package com.ls.iris.apps.recorder.ui.view;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * The easing of the ripple rings: fast at first, slowing as they grow.
 */
final class InterpolatorFactory {

    static Interpolator createInterpolator() {
        return new DecelerateInterpolator();
    }
}
