/*
 * Spinner adapter over a category cursor that shows each category's name, with a small square
 * tinted in the category's color to its left.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;

class CategorySpinnerAdapter extends SimpleCursorAdapter {
    /**
     * The observer flag lets the adapter react when the cursor's content changes.
     */
    CategorySpinnerAdapter(Context context, Cursor c, String[] from, int[] to) {
        super(context, R.layout.list_item_spinner_category, c, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // A new drawable is loaded for each bind and given explicit bounds, because
        // setCompoundDrawables draws nothing without them.
        Drawable img = context.getResources().getDrawable(R.drawable.square_white);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        int colorIndex = cursor.getColumnIndex("category_color");
        int color = cursor.getInt(colorIndex);
        if (color != 0) {
            // MULTIPLY over a white square yields the category color itself. A color of 0 clears
            // the icon, so a recycled view does not keep a previous row's square.
            img.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ((TextView) view).setCompoundDrawables(img, null, null, null);
        } else {
            ((TextView) view).setCompoundDrawables(null, null, null, null);
        }
    }
}
