/*
 * Saves the map that AudioCacheService holds for a file name back to that file, on the
 * IntentService worker thread. During the write it runs in the foreground with a notification
 * shared with AudioCacheUpdater. It then broadcasts SAVED or ERROR with the file name.
 */
package com.lanrovo.bassem.karbalae;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for FILENAME to that file, in the foreground,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.extra.";

  /**
   * AudioCacheUpdater uses the same id and notification, so both writers show a single ongoing
   * notification.
   */
  static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * @return the notification of a cache file being written, on AudioCacheService's channel
   */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .build();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The service enters the foreground before the write, so it is treated as foreground work
    // while the file is written.
    startForeground(NOTIFICATION_ID, notification(this));
    final String filename = intent.getStringExtra(EXTRA + "FILENAME");
    final AudioCacheMap map = AudioCacheService.getMap(filename);
    // Starts as ERROR, so both a missing map for the name and a failed write are reported as
    // ERROR.
    String result = "ERROR";
    if (map != null) {
      try {
        map.write(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    final Intent broadcast = new Intent("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    // Passing true also removes the notification once the broadcast is sent.
    stopForeground(true);
  }
}
