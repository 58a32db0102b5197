/*
 * Supplies colour swatches from an integer array resource, one square image view per colour. Each
 * swatch is painted by tinting a white circle drawable with its colour.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.view.SquareImageView;
import com.ls.iris.common.util.ViewUtils;

final class ColorAdapter extends BaseAdapter {
    private final Context context;
    private final int[] colors;

    public ColorAdapter(Context context) {
        this.context = context;
        // Read once at construction, so the adapter's size and items never change afterwards.
        this.colors = context.getResources().getIntArray(R.array.color_categories);
    }

    public int getColor(int position) {
        return this.colors[position];
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.colors.length;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        // Items are boxed colour ints, which onItemClick in the colour dialog casts back to
        // Integer.
        return Integer.valueOf(this.colors[position]);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return (long) position;
    }

    @Override // android.widget.Adapter
    public boolean hasStableIds() {
        return false;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already has its selector image, so only new views set it. The background
        // is replaced on every call because a recycled view may still show another colour.
        if (convertView == null) {
            SquareImageView indicatorView = new SquareImageView(this.context);
            indicatorView.setImageResource(R.drawable.selector_activated_category_color_indicator);
            convertView = indicatorView;
        }
        Drawable drawable = this.context.getResources().getDrawable(R.drawable.circle_white);
        // MULTIPLY keeps the circle shape: white pixels take on the colour, and transparent ones
        // stay transparent.
        drawable.setColorFilter(this.colors[position], PorterDuff.Mode.MULTIPLY);
        ViewUtils.setBackgroundCompat(convertView, drawable);
        return convertView;
    }

    @Override // android.widget.Adapter
    public boolean isEmpty() {
        return this.colors.length == 0;
    }
}
