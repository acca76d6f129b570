package com.lanrovo.bassem.karbalae;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of an audio file: the last 128 bytes, starting with "TAG".
 */
final class TrackInfoLoader {

  interface MediaCallback {
    /**
     * @param code -1 when the file is missing, -3 when it cannot be read
     */
    void onError(String message, int code);

    void onTrackInfoLoaded(TrackInfo trackInfo);
  }

  private TrackInfoLoader() {
  }

  /**
   * Reads the file at path and reports to the callback, on the calling thread.
   */
  static void load(String path, MediaCallback callback) {
    final File file = new File(path);
    if (!file.exists()) {
      callback.onError("Missing file " + path, -1);
      return;
    }
    final byte[] tag = new byte[128];
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      if (in.length() < tag.length) {
        callback.onTrackInfoLoaded(new TrackInfo(null));
        return;
      }
      in.seek(in.length() - tag.length);
      in.readFully(tag);
    } catch (IOException e) {
      callback.onError(e.getMessage(), -3);
      return;
    }
    if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
      callback.onTrackInfoLoaded(new TrackInfo(null));
      return;
    }
    callback.onTrackInfoLoaded(new TrackInfo(new TrackMetadata(
        field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4))));
  }

  private static String field(byte[] tag, int offset, int length) {
    return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
  }
}
