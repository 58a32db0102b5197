/*
 * Forwards a click to the owning recorder fragment's addTag with the clicked view, then logs an
 * "Add tag" click for analytics.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.utils.Analytics;

final class AddTagClickListener implements View.OnClickListener {

    final RecorderFragment owner;

    AddTagClickListener(final RecorderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View view) {
        owner.addTag(view);
        Analytics.logClick("Add tag");
    }
}
