/*
 * Thin wrappers over android.util.Log, plus a tag builder; debug and debugMessage log at the same
 * level.
 */
package com.ls.iris.common.util;

import android.util.Log;

public class LogUtils {

  /**
   * Tags are the class's simple name cut to 23 characters, so a 30-character name keeps only its
   * first 23.
   */
  public static String getTag(Class type) {
    final String simpleName = type.getSimpleName();
    return simpleName.length() > 23 ? simpleName.substring(0, 23) : type.getSimpleName();
  }

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void warn(String tag, String message, Throwable throwable) {
    Log.w(tag, message, throwable);
  }

  public static void debugMessage(String tag, String message) {
    Log.d(tag, message);
  }

  public static void logWtf(String tag, String message, Throwable throwable) {
    Log.wtf(tag, message, throwable);
  }

  public static void info(String tag, String message) {
    Log.i(tag, message);
  }

  public static void logWarning(String tag, String message) {
    Log.w(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }
}
