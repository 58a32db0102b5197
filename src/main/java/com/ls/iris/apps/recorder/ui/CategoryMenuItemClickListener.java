/*
 * Routes a popup choice for one category row to the fragment's delete, rename or colour dialog,
 * after logging the menu click. The position is captured when the popup is built, so it names the
 * row as it stood then. Those three choices return the dialog method's result, which is true. Any
 * other item falls through and returns false, so the menu treats it as unhandled.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.ObjectUtils;

class CategoryMenuItemClickListener implements android.widget.PopupMenu.OnMenuItemClickListener {
    /**
     * The fragment is reached through this item listener rather than being held directly.
     */
    final CategoryItemClickListener outer;
    final int position;

    CategoryMenuItemClickListener(CategoryItemClickListener listener, int position) {
        this.outer = listener;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                        case R.id.action_delete:
                            // Delete
                            Analytics.logMenuClick("Delete");
                            return outer.fragment.showDeleteDialog(item, position);
                        case R.id.action_rename:
                            // Rename
                            Analytics.logMenuClick("Rename");
                            return outer.fragment.showRenameDialog(item, position);
                        case R.id.action_change_color:
                            Analytics.logMenuClick("Change color");
                            return outer.fragment.showColorDialog(position);
                        default:
                            ObjectUtils.requireNonNull(outer.fragment.getActivity());
                            break;
                        }
                        return false;
                    }
}
