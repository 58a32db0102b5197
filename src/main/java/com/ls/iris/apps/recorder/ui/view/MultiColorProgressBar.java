package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A thin busy bar shown while the player loads or connects: start() shows it running, stop() hides
 * it.
 */
public class MultiColorProgressBar extends ProgressBar {

    public MultiColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
        setVisibility(View.INVISIBLE);
    }

    public void start() {
        setVisibility(View.VISIBLE);
    }

    public void stop() {
        setVisibility(View.INVISIBLE);
    }
}
