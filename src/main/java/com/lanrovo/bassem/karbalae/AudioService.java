/*
 * Plays the cached file of one track of the current playlist with a MediaPlayer. The playlist is a
 * static field that the onPlaylist methods set, and each start intent names a track position and
 * the cache file whose map gives the local path. A new request releases the previous player first.
 */
package com.lanrovo.bassem.karbalae;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the cached file of a track of the current playlist.
 */
public class AudioService extends Service {
  /**
   * Volatile because it is set from outside the service and read in onStartCommand; it is null
   * until a playlist has been handed over.
   */
  static volatile Playlist playlist;

  MediaPlayer player;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  /**
   * Creates the intent that plays the track at the position, from the given cache file.
   */
  static Intent createPlayIntent(Context context, int position, String cacheFile) {
    return new Intent(context, AudioService.class)
        .putExtra("com.lanrovo.bassem.karbalae.extra.POSITION", position)
        .putExtra("com.lanrovo.bassem.karbalae.extra.AUDIO_CACHE_FILENAME", cacheFile);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The default of -1 fails the range check below, so an intent without a position plays
    // nothing.
    final int position = intent.getIntExtra("com.lanrovo.bassem.karbalae.extra.POSITION", -1);
    final AudioCacheMap map = AudioCacheService.getMap(
        intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.AUDIO_CACHE_FILENAME"));
    // Read once into a local so that the range check and the lookup use the same playlist, even if
    // the field changes in between.
    final Playlist current = playlist;
    if (map != null && current != null && position >= 0 && position < current.tracks.size()) {
      // Releasing the previous player first means at most one track plays.
      if (player != null) {
        player.release();
      }
      player = new MediaPlayer();
      try {
        player.setDataSource(map.getPath(current.tracks.get(position).file));
        player.prepare();
        player.start();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Not restarted after being killed, because a restart would bring no play intent to act on.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
