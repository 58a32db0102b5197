/*
 * A preference row that puts a ProgressBar into the standard widget frame when its view is built,
 * and shows or hides that frame from a stored flag. setVisible may be called before or after the
 * view exists: it always stores the flag, and applies it at once only if a frame is already held,
 * while onCreateView applies the stored flag to each new frame.
 */
package com.ls.iris.common.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Preference that shows a progress bar in its widget frame while visible.
 */
public final class ProgressPreference extends Preference {

    /**
     * Frame of the most recently created view; null until onCreateView has run, so setVisible only
     * records the flag before then.
     */
    private ViewGroup widgetFrame;
    private boolean visible = true;

    public ProgressPreference(final Context context) {
        super(context);
    }

    public ProgressPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
        if (widgetFrame != null) {
            widgetFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        final View view = super.onCreateView(parent);

        widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);

        // Each onCreateView call adds a new progress bar to the frame it has just looked up.
        final ProgressBar progressBar = new ProgressBar(getContext());
        widgetFrame.addView(progressBar);
        // Applying the stored flag here carries over a setVisible call made before the view
        // existed.
        widgetFrame.setVisibility(visible ? View.VISIBLE : View.GONE);

        return view;
    }
}
