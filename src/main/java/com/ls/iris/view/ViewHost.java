package com.ls.iris.view;

import android.content.Context;
import android.view.ViewTreeObserver;

/**
 * The services an overlay needs from the view it draws on.
 */
public interface ViewHost {
	
	Context getContext();
	void invalidate();
	
	ViewTreeObserver getViewTreeObserver();
}
