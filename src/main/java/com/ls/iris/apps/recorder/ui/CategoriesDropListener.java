/*
 * Reorders categories after a drag in the list view. The dropped Category is moved inside the
 * fragment's list adapter, the fragment rewrites stored order from the lower of the two positions,
 * and the reorder is logged.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.mobeta.android.dslv.DragSortListView;

class CategoriesDropListener implements DragSortListView.DropListener {
    final CategoriesFragment fragment;

    CategoriesDropListener(CategoriesFragment categoriesfragment) {
        fragment = categoriesfragment;
    }

    @Override
    public void drop(int from, int to) {
            final CategoriesListAdapter forecastListAdapter =
                    (CategoriesListAdapter) fragment.adapter;

            final Category cat = (Category) forecastListAdapter.getItem(from);
            forecastListAdapter.removeCategory(from);
            forecastListAdapter.insertCategory(to, cat);

            // Rows above the smaller index keep their place, so renumbering starts there. For
            // example, a move from 5 to 2 rewrites order from index 2 onward.
            int offset = Math.min(from, to);
            fragment.updateOrder(offset);
            Analytics.logCategoriesReordered();
    }
}
