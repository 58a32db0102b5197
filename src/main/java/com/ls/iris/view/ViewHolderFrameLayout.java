/*
 * A FrameLayout linked both ways to a ViewHolder. setViewHolder stores the holder and points its
 * view back at this layout, and getViewHolder throws until that has happened.
 */
package com.ls.iris.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewHolderFrameLayout extends FrameLayout {
	
	private ViewHolder holder;

	public ViewHolderFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewHolder getViewHolder() {
		if (holder == null) {
			throw new IllegalStateException("Call setViewHolder() first");
		}
		return holder;
	}

	public void setViewHolder(ViewHolder holder) {
		this.holder = holder;
		holder.view = this;
	}

}
