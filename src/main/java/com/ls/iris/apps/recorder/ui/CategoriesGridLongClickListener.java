/*
 * In grid mode, a long press puts the grid into edit mode so cells can be dragged. Returning false
 * reports the long press as not consumed, so other handling of the same press can still run.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;
import android.widget.AdapterView;

import org.askerov.dynamicgrid.DynamicGridView;

class CategoriesGridLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    final CategoriesFragment fragment;
    final DynamicGridView gridView;

    CategoriesGridLongClickListener(CategoriesFragment categoriesfragment, DynamicGridView dynamicgridview) {
        fragment = categoriesfragment;

        gridView = dynamicgridview;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterview, View view, int position, long id) {
        gridView.startEditMode();
        return false;
    }
}
