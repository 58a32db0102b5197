/*
 * The callback that ImageView2 calls after its size changes.
 */
package com.ls.iris.view;

public interface OnSizeChangedListener {
	void onSizeChanged(ImageView2 v, int w, int h, int oldw, int oldh);
}
