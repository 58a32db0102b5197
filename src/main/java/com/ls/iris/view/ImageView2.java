/*
 * An ImageView that, after the superclass handles a size change, passes the new and old width and
 * height to one optional OnSizeChangedListener.
 */
package com.ls.iris.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageView2 extends ImageView {

	public ImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView2(Context context) {
		super(context);
	}
	
	/**
	 * Holds a single listener. Each set replaces the previous one, and null turns the callback
	 * off.
	 */
	private OnSizeChangedListener sizeChangedListener;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}
	
	public final void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.sizeChangedListener = listener;
	}
	
}
