/*
 * Tapping the empty-list placeholder switches the fragment's new-item view into text entry, so a
 * first category can be typed.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

class CategoriesEmptyViewClickListener implements android.view.View.OnClickListener {
    final CategoriesFragment fragment;

    CategoriesEmptyViewClickListener(CategoriesFragment categoriesfragment) {
        fragment = categoriesfragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setEditTextMode(true);
    }
}
