/*
 * Feeds the categories navigation drawer from the fragment's drawerItems list, which the fragment
 * owns and which is read live on every call. Items marked header render as plain, non-clickable
 * section titles. All other items render as rows with a title, an optional icon and a count badge.
 * Ids come from each item's id field.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;

final class CategoriesDrawerAdapter extends BaseAdapter {

	final CategoriesDrawerFragment fragment;

	private final LayoutInflater inflater;
	private final Resources resources;

	public CategoriesDrawerAdapter(CategoriesDrawerFragment fragment, Activity activity) {
		this.fragment = fragment;
		this.inflater = activity.getLayoutInflater();
		this.resources = activity.getResources();

	}

	public int getCount() {
		return fragment.drawerItems.size();
	}

	public Object getItem(int position) {
		return fragment.drawerItems.get(position);
	}

	public long getItemId(int position) {
		return fragment.drawerItems.get(position).id;
	}

	/**
	 * Headers report view type 1 and rows report view type 0, matching the two types declared by
	 * getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		DrawerItem item = fragment.drawerItems.get(position);
		return item.header ? 1 : 0;
	}

	/**
	 * convertView is never reused; every call inflates a fresh layout, so a header and a row can
	 * never be handed the wrong recycled view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerItem item = fragment.drawerItems.get(position);
		if (item.header) {
			convertView = inflater.inflate(R.layout.view_listview_item_category, parent, false);
			((TextView) convertView).setText(item.title);
		} else {
			convertView = inflater.inflate(R.layout.list_item_drawer_category, parent, false);
			TextView titleView = (TextView) convertView.findViewById(R.id.view_categories_drawer_item_textview_title);
			titleView.setText(item.title);
			// Only a positive iconRes loads an icon. setBounds is needed because
			// setCompoundDrawables draws with the drawable's bounds, which are empty on a freshly
			// loaded drawable.
			if (item.iconRes > 0) {
				Drawable d = resources.getDrawable(item.iconRes);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				titleView.setCompoundDrawables(d, null, null, null);
			}
			TextView countView = (TextView) convertView.findViewById(R.id.view_categories_drawer_item_textview_count);
			// Rows at position 4 and later get a bold white count on the item's color. Rows at
			// positions 0 to 3 keep the layout's default count style.
			if (position >= 4) {
				countView.setBackgroundColor(item.color);
				countView.setTypeface(Typeface.DEFAULT_BOLD);
				countView.setTextColor(Color.WHITE);
			}
			countView.setText(String.valueOf(item.count));
		}
		return convertView;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Header rows are disabled, so they cannot be selected or clicked.
	 */
	public boolean isEnabled(int position) {
		return !fragment.drawerItems.get(position).header;
	}

}
