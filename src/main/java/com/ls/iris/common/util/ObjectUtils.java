/*
 * Small helpers: a null check that returns its argument, and a short toast saying a feature is not
 * implemented.
 */
package com.ls.iris.common.util;

import android.content.Context;
import android.widget.Toast;

public final class ObjectUtils {

  public static <T> T requireNonNull(T value) {
    if (value == null)
      throw new NullPointerException("The value must not be null");
    return value;
  }

  public static final void showNotImplemented(Context context) {
    Toast.makeText(context, "Sorry, not implemented yet", Toast.LENGTH_SHORT).show();
  }
}
