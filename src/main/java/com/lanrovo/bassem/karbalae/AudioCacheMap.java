package com.lanrovo.bassem.karbalae;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: URI to CacheItem. The service's and its receivers' threads
 * share it.
 */
public class AudioCacheMap {

  /**
   * Told of a downloaded file that a merge deleted.
   */
  interface MapListener {
    void deleted(String uri, String path, boolean success);
  }

  /** Stands for no map. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  volatile MapListener listener;
  volatile AudioCacheApi.ServiceListener statusListener;

  AudioCacheMap(MapListener listener) {
    this.listener = listener;
  }

  private CacheItem item(String uri) {
    return items.computeIfAbsent(uri, k -> CacheItem.empty());
  }

  void setState(String uri, CacheItem.CacheItemState state) {
    final CacheItem item = item(uri);
    if (item.state != state) {
      item.state = state;
      final AudioCacheApi.ServiceListener l = statusListener;
      if (l != null) {
        l.stateChanged(uri, state);
      }
    }
  }

  void setFlag(String uri, boolean downloaded) {
    item(uri).downloaded = downloaded;
  }

  void setProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  void setPath(String uri, String path) {
    item(uri).path = path;
  }

  String getPath(String uri) {
    return getItem(uri).path;
  }

  boolean isCached(String uri) {
    return getItem(uri).downloaded;
  }

  boolean contains(String uri) {
    return uri != null && items.containsKey(uri);
  }

  CacheItem getItem(String uri) {
    final CacheItem item = uri == null ? null : items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * @return the folder of the downloaded files, under the shared music folder
   */
  String getDirectory() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
        "karbalae").getAbsolutePath();
  }

  String createPath(String uri) {
    return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
  }

  /**
   * Adds the entries of other that this map lacks. Where both hold a different downloaded file
   * for one URI, this map's entry stays and the other file is deleted.
   */
  void merge(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      final CacheItem mine = items.get(entry.getKey());
      final CacheItem theirs = entry.getValue();
      if (mine == null || (!mine.downloaded && theirs.downloaded)) {
        items.put(entry.getKey(), theirs);
      } else if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
        final boolean success = new File(theirs.path).delete();
        final MapListener l = listener;
        if (l != null) {
          l.deleted(entry.getKey(), theirs.path, success);
        }
      }
    }
  }

  /**
   * Reads a map from the app's private file.
   *
   * @throws java.io.FileNotFoundException when there is no such file
   */
  static AudioCacheMap read(Context context, String filename) throws IOException {
    final AudioCacheMap map = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(
        context.openFileInput(filename)))) {
      for (int n = in.readInt(); n > 0; n--) {
        final String uri = in.readUTF();
        map.setPath(uri, in.readUTF());
        map.setFlag(uri, in.readBoolean());
      }
    }
    return map;
  }

  /**
   * Writes the map to the app's private file.
   */
  void write(Context context, String filename) throws IOException {
    final Map<String, CacheItem> copy = new java.util.HashMap<>(items);
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      out.writeInt(copy.size());
      for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeUTF(entry.getValue().path);
        out.writeBoolean(entry.getValue().downloaded);
      }
    }
  }
}
