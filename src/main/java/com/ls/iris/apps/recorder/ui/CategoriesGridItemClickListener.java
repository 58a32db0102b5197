/*
 * In grid mode, tapping a cell opens the colour dialog for the category at that position. The
 * fragment indexes its category list with the same position.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;
import android.widget.AdapterView;

class CategoriesGridItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final CategoriesFragment fragment;

    CategoriesGridItemClickListener(CategoriesFragment categoriesfragment) {
        fragment = categoriesfragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
                fragment.showColorDialog(position);
    }
}
