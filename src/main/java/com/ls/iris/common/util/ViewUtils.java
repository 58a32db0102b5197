/*
 * Holds one static helper that picks the background setter by the running platform's API level,
 * and suppresses the deprecation warning for the older call.
 */
package com.ls.iris.common.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewUtils {

  /**
   * View.setBackground from API 16 on, setBackgroundDrawable before it.
   */
  @SuppressWarnings("deprecation")
  public static void setBackgroundCompat(View view, Drawable drawable) {
    if (Build.VERSION.SDK_INT >= 16) {
      view.setBackground(drawable);
    } else {
      view.setBackgroundDrawable(drawable);
    }
  }
}
