/*
 * Draggable grid of categories built on BaseDynamicGridAdapter, which holds the item list and the
 * column count. setCategories replaces the whole list through set(). getView reuses each cell's
 * CategoryViewHolder, shows the category name and a color swatch, and tags the menu and swatch
 * views with their position so the fragment's shared menu listener can tell which cell was tapped.
 */
package com.ls.iris.apps.recorder.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.common.util.ViewUtils;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import java.util.Collections;
import java.util.List;

final class CategoriesGridAdapter extends BaseDynamicGridAdapter {

	final CategoriesFragment fragment;

	private final LayoutInflater inflater;

	public CategoriesGridAdapter(CategoriesFragment fragment) {
		// The adapter starts empty. The column count comes from the category_grid_columns integer
		// resource, so it can vary by configuration.
		super(fragment.getActivity(), Collections.<Category>emptyList(), 
				fragment.getResources().getInteger(R.integer.category_grid_columns));
		this.fragment = fragment;
		this.inflater = fragment.getActivity().getLayoutInflater();
	}

	public void setCategories(List<Category> categories) {
		set(categories);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder holder;
		// A new cell inflates its views once and caches them in a holder stored as the view's tag.
		// A recycled cell reads the holder back from that tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item_category, parent, false);
			holder = new CategoryViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.list_item_fragment_category_textview_title);
			holder.colorView = convertView.findViewById(R.id.list_item_fragment_category_view_color);
			holder.menuButton = (ImageView) convertView.findViewById(R.id.list_item_fragment_category_imageview_menu);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}

		Category category = (Category) getItem(position);
		holder.titleView.setText(category.getName());
		// The swatch background is a plain ColorDrawable built from the category's getOrder value.
		ViewUtils.setBackgroundCompat(ObjectUtils.requireNonNull(holder.colorView),
				new ColorDrawable(category.getOrder()));

		// The position is written on every bind because a recycled cell can now show a different
		// category.
		holder.menuButton.setTag(position);
		holder.menuButton.setOnClickListener(fragment.itemMenuClickListener);
		holder.colorView.setTag(position);

		return convertView;
	}

}
