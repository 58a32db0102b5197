package com.ls.iris.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks of the active network, as ConnectivityManager reports it.
 */
public final class NetworkUtils {

  /**
   * An active network that reports itself available, connected or not yet.
   */
  public static boolean isNetworkAvailable(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return info != null && info.isAvailable();
  }

  /**
   * An active network that is connected, so data can be sent now.
   */
  public static boolean isOnline(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return info != null && info.isConnected();
  }

  public static boolean isWifiConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
  }

  private static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm == null ? null : cm.getActiveNetworkInfo();
  }
}
