/*
 * Spinner adapter that offers every SourceFilter constant as a choice. The drop-down list shows
 * each filter's title. The collapsed view shows either just the selected filter's title or, once a
 * header text is set, the header as its title and the filter as its subtitle. indexOfItem and
 * getItemAt convert between positions and filters.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;

final class HomeDropdownAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	/**
	 * Positions follow the enum declaration order from values().
	 */
	private final SourceFilter[] items = SourceFilter.values();
	private CharSequence headerText;

	HomeDropdownAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * Linear search by identity; returns -1 when the item is absent or null.
	 */
	public int indexOfItem(SourceFilter item) {
		int pos = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == item) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	public SourceFilter getItemAt(int position) {
		return items[position];
	}

	/**
	 * A null text is ignored, so a header cannot be cleared once set. Equal text skips the redraw.
	 */
	public void setHeaderText(CharSequence text) {
		if (text != null && !text.equals(headerText)) {
			headerText = text;
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return items.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) inflater.inflate(
					android.R.layout.simple_spinner_dropdown_item, parent,
					false);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(items[position].titleRes);
		return textView;
	}

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DropdownViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_home_dropdown_item, parent, false);
			holder = new DropdownViewHolder();
			holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (DropdownViewHolder) convertView.getTag();
		}
		// With a header set, the header is the title and the filter is the subtitle; otherwise the
		// filter is the title and the subtitle is cleared.
		if (headerText != null) {
			holder.titleView.setText(headerText);
			holder.subtitleView.setText(items[position].titleRes);
		} else {
			holder.titleView.setText(items[position].titleRes);
			holder.subtitleView.setText(null);
		}
		return convertView;
	}

}
