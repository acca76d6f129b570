package com.lanrovo.bassem.karbalae;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. The app hands it its context once at start.
 */
public final class ConnectionUtils {
  private static ConnectivityManager connectivityManager;

  private ConnectionUtils() {
  }

  static void init(Context context) {
    connectivityManager =
        (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  static boolean isAvailable() {
    final NetworkInfo info =
        connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
