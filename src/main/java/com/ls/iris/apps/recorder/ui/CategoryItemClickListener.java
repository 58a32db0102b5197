/*
 * Handles taps on a category row's colour swatch and overflow icon, taking the row position from
 * the view's tag. The swatch opens the colour dialog. The overflow icon first leaves text entry,
 * then shows a popup whose choices go to CategoryMenuItemClickListener with the same position. Any
 * other view id only logs a warning.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.LogUtils;

class CategoryItemClickListener implements android.view.View.OnClickListener {
    final CategoriesFragment fragment;

    CategoryItemClickListener(CategoriesFragment categoriesfragment) {
        fragment = categoriesfragment;
    }

    @Override
    public void onClick(View view) {
            // The tag must be an Integer set on the row's view before clicks arrive, since
            // unboxing a null tag throws NullPointerException.
            final int position = (Integer) view.getTag();
            switch (view.getId()) {
            case R.id.list_item_fragment_category_view_color:
                Analytics.logClick("Change color icon");
                fragment.showColorDialog(position);
                break;

            case R.id.list_item_fragment_category_imageview_menu:
                fragment.setEditTextMode(false);

                final PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.list_item_fragment_category_overflow, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new CategoryMenuItemClickListener(this, position));

                popupMenu.show();
                break;

            default:
                LogUtils.logWarning("CategoriesFragment$CategoriesAdapter", "Unhandled item click");
                break;
            }
    }
}
