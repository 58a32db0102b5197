package com.ls.iris.view;

import android.content.Context;
import android.view.ViewTreeObserver;

/**
 * The services a layer needs from the view it draws on.
 */
public interface WaveformHost {
	
	Context getContext();
	void invalidate();
	
	ViewTreeObserver getViewTreeObserver();
}
