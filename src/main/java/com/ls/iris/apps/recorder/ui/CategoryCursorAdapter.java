/*
 * Binds categories into a chooser list of checked text views, with an extra "add new category" row
 * placed ahead of the real categories. The constructor and swapCursor both pass the incoming
 * cursor through addAddNewRow, so that row sits at position 0 of every non-null cursor the adapter
 * holds. bindView tells it apart by its id and shows a plus icon. Every other row gets a white
 * square tinted with the category color. getItemViewType gives position 0 its own view type.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.ls.iris.apps.recorder.light.R;

final class CategoryCursorAdapter extends SimpleCursorAdapter {

    private static final int TYPE_COUNT = 2;

    private static final int[] viewIds = new int[] {
        R.id.list_item_dialog_choose_category_checkedtextview_name
    };

    /**
     * Paired by index with viewIds, so the base class only writes category_name into the checked
     * text view; the icon is set in bindView.
     */
    private static final String[] projection = new String[] {
        "category_name"
    };

    private final Context context;

    CategoryCursorAdapter(final Context context, final Cursor cursor) {
        super(context, R.layout.list_item_dialog_choose_category, addAddNewRow(context, cursor), projection, viewIds,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
    }

    // Prepends an "Add new category" row with the id -100.
    private static Cursor addAddNewRow(final Context context, final Cursor cursor) {
        Cursor result;
        // A null cursor stays null, so the list shows nothing, not even the add row.
        if (cursor == null) {
            result = null;
        } else {
            // Built on CategoryProjection so that reads by index in bindView (0 for the id, 2 for
            // the color) work for the extra row; they hold for the real rows only if that cursor
            // uses the same column order.
            MatrixCursor matrixCursor = new MatrixCursor(CategoryProjection.CATEGORY_PROJECTION);
            matrixCursor.addRow(new Object[] {
                    -100L,
                    context.getString(R.string.Add_new_category),
                    context.getResources().getColor(R.color.bg_record_uncategorized)
            });
            result = new MergeCursor(new Cursor[] {
                    matrixCursor,
                    cursor
            });
        }
        return result;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);
        CheckedTextView checkedTextView = (CheckedTextView)view;
        long colorId = cursor.getLong(0);
        // Matches the id given to the extra row in addAddNewRow.
        if (colorId == -100L) {
            // The add row shows no check mark.
            checkedTextView.setCheckMarkDrawable(null);
            Drawable drawable = context.getResources().getDrawable(R.drawable.categories_ic_plus_big);
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.square_white);
            // setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws with the bounds
            // already set on the drawable, so they are set here.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            int colorValue = cursor.getInt(2);
            // mutate gives this drawable its own state, so the tint does not spread to other rows
            // that load the same resource.
            drawable.mutate().setColorFilter(colorValue, PorterDuff.Mode.MULTIPLY);
            checkedTextView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // While a cursor is present, position 0 is the add row, so its view is never reused for a
        // category row or the reverse.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Wrapping each new cursor keeps the add row in place across swaps; a null cursor passes
        // through as null.
        return super.swapCursor(addAddNewRow(context, cursor));
    }
}
