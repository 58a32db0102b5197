/*
 * In grid mode, a drop ends the grid's edit mode and rewrites every category's stored order from
 * position 0, because the drop reports no indices. The reorder is then logged.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.utils.Analytics;

import org.askerov.dynamicgrid.DynamicGridView;

class CategoriesGridDropListener implements DynamicGridView.OnDropListener {
    final CategoriesFragment fragment;
    final DynamicGridView gridView;

    CategoriesGridDropListener(CategoriesFragment categoriesfragment, DynamicGridView dynamicgridview) {
        fragment = categoriesfragment;
        gridView = dynamicgridview;
    }

    @Override
    public void onActionDrop() {
            gridView.stopEditMode();
            fragment.updateOrder(0);
            Analytics.logCategoriesReordered();
    }
}
