package com.ls.iris.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

/**
 * A drawing layer with no View of its own. The WaveformHost supplies context, redraw and the tree
 * observer. Subclasses implement state, layout and drawing.
 */
public abstract class WaveformLayer {

	private WaveformHost host;

	WaveformLayer(WaveformHost host) {
		this.host = host;
	}
	
	protected abstract Bundle saveState();

	protected abstract void onSizeChanged(int w, int h);

	protected abstract void onDraw(Canvas canvas);

	protected abstract void restoreState(Bundle savedState);

	protected abstract void readAttributes(AttributeSet attrs, int defStyleAttr);

	protected abstract void onLayout(boolean changed, int left, int top, int right, int bottom);

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	}

	protected Context getHostContext() {
		return host.getContext();
	}

	/**
	 * Redraws the whole host view, since the layer has no view of its own.
	 */
	public void invalidateHost() {
		host.invalidate();
	}

	public ViewTreeObserver getHostTreeObserver() {
		return host.getViewTreeObserver();
	}

}
