/*
 * List adapter for categories that keeps its own list reference and supports removing and
 * inserting single rows in place, redrawing after each change. Each row shows the category name, a
 * color swatch built from a layered resource whose color layer is recolored, and a menu button.
 * Both the swatch and the menu button carry their row position as a tag and share the fragment's
 * itemMenuClickListener.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.common.util.ViewUtils;

import java.util.Collections;
import java.util.List;

final class CategoriesListAdapter extends BaseAdapter {

	final CategoriesFragment fragment;

	/**
	 * The default list is immutable, so removeCategory and insertCategory only work after
	 * setCategories has supplied a mutable list; otherwise they throw
	 * UnsupportedOperationException.
	 */
	private List<Category> categories = Collections.emptyList();

	private final LayoutInflater inflater;
	private final Resources resources;

	public CategoriesListAdapter(CategoriesFragment fragment) {
		this.fragment = fragment;
		this.inflater = fragment.getActivity().getLayoutInflater();
		this.resources = fragment.getResources();
	}
	
	/**
	 * Loads the category_color_chooser layer drawable and recolors its layer_color layer, which
	 * must be a ColorDrawable for the cast to succeed. mutate() gives that layer its own state, so
	 * setColor does not change the color of other drawables loaded from the same resource. The
	 * whole layered drawable is returned, not only the recolored layer.
	 */
	private Drawable createColorDrawable(int color) {
		LayerDrawable d = (LayerDrawable) resources.getDrawable(R.drawable.categoty_color_chooser);
		Drawable drawable = ((ColorDrawable)d.findDrawableByLayerId(R.id.layer_color));
		ColorDrawable sqcolor = (ColorDrawable) drawable.mutate();
		sqcolor.setColor(color);
		return d;
	}

	/**
	 * An out-of-range position throws IndexOutOfBoundsException. notifyDataSetChanged makes the
	 * list redraw the shifted rows.
	 */
	public void removeCategory(int position) {
		categories.remove(position);
		notifyDataSetChanged();
	}

	public void insertCategory(int position, Category c) {
		categories.add(position, c);
		notifyDataSetChanged();
	}

	/**
	 * The list is kept by reference, so later changes the caller makes to it show up here after
	 * the next redraw.
	 */
	public void setCategories(List<Category> categories) {
		this.categories = categories;
		notifyDataSetChanged();
	}

	public int getCount() {
		return categories.size();
	}

	public Object getItem(int position) {
		return categories.get(position);
	}

	public long getItemId(int position) {
		return categories.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_fragment_category, parent, false);
			holder = new CategoryViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.list_item_fragment_category_textview_title);
			holder.colorView = convertView.findViewById(R.id.list_item_fragment_category_view_color);
			holder.menuButton = (ImageView) convertView.findViewById(R.id.list_item_fragment_category_imageview_menu);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}

		// The swatch color passed in is the category's getOrder value.
		Category category = categories.get(position);
		holder.titleView.setText(category.getName());
		ViewUtils.setBackgroundCompat(ObjectUtils.requireNonNull(holder.colorView),
				createColorDrawable(category.getOrder()));

		// Both tagged views use the same listener, which reads the row position from the tag of
		// the view that was clicked.
		holder.menuButton.setTag(position);
		holder.menuButton.setOnClickListener(fragment.itemMenuClickListener);
		holder.colorView.setTag(position);
		holder.colorView.setOnClickListener(fragment.itemMenuClickListener);

		return convertView;
	}
}
