package com.ls.iris.apps.recorder.ui.view;

import android.view.View;

/**
 * A banner bound to a view of the screen, following the screen's lifecycle.
 */
public interface BannerAdController {

    void bind(View view);

    void setVisibility(int visibility);

    void pause();

    void resume();

    void destroy();
}
