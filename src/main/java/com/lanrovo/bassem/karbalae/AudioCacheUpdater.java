/*
 * Records a finished download in a cache file that may not be the current one. It uses the map
 * AudioCacheService already holds for that name, or else reads the file, or starts empty when the
 * file does not exist. It then sets the key's path and downloaded flag, writes the file, and
 * broadcasts SAVED (echoing autoplay) or ERROR.
 */
package com.lanrovo.bassem.karbalae;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the map of another cache file than the current one, saves that file and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Only SET_DOWNLOADED is handled; a null intent or any other action does nothing and does not
    // enter the foreground.
    if (intent == null
        || !"com.lanrovo.bassem.karbalae.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra(EXTRA + "KEY");
    final String path = intent.getStringExtra(EXTRA + "PATH");
    // The action starts as SAVED and only the catch switches it to ERROR, so the path and autoplay
    // extras are added only on success.
    final Intent broadcast = new Intent("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.SAVED");
    try {
      // The registered map comes first, so a map the service holds in memory also gets the new
      // entry, not just the file.
      AudioCacheMap map = AudioCacheService.getMap(filename);
      if (map == null) {
        try {
          map = AudioCacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
          // A missing file is not an error here: the entry goes into a new map that the write then
          // creates.
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, path);
      map.setFlag(key, true);
      map.write(this, filename);
      final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
      broadcast.putExtra(EXTRA + "PATH", path)
          .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
          .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
    } catch (IOException e) {
      e.printStackTrace();
      broadcast.setAction("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.ERROR");
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}
