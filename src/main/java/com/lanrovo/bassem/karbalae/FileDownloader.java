/*
 * Downloads FROM_URI over HTTP into TO_PATH on the IntentService worker thread, one request at a
 * time. Each stage goes out as a local broadcast that echoes the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. An error status, a listed MIME type or an IOException gives ERROR. If the
 * service is destroyed mid-download, the loop stops and CANCELLED is sent. Both ERROR and
 * CANCELLED delete the partial file.
 */
package com.lanrovo.bassem.karbalae;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, and broadcasts DOWNLOADING, PROGRESS and DOWNLOADED,
 * or ERROR or CANCELLED with no file left.
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.extra.";

  /**
   * Set by onDestroy on the main thread and checked by the copy loop on the worker thread;
   * volatile so the loop sees the change.
   */
  private volatile boolean destroyed;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    // Sent before connecting, so listeners learn of the download even when the connection then
    // fails.
    send(intent, "DOWNLOADING", new Intent());
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      // Only 2xx passes: for example, 206 / 100 is 2 and is accepted, while 304 / 100 is 3 and
      // becomes an ERROR broadcast.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + ": " + fromUri);
      }
      final String type = connection.getContentType();
      final ArrayList<String> unacceptable =
          intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
        throw new IOException("Unacceptable type " + type + ": " + fromUri);
      }
      // This is -1 when the server sends no length, and that value is passed on as TOTAL_BYTES.
      final long total = connection.getContentLengthLong();
      long done = 0;
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[16384];
        // Stops at end of stream or as soon as destroyed is set. Every buffer of up to 16384 bytes
        // sends a PROGRESS broadcast with the running total.
        for (int n; !destroyed && (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          done += n;
          send(intent, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
              .putExtra(EXTRA + "TOTAL_BYTES", total));
        }
      }
      // Checked after the streams are closed, so the partial file can be deleted before CANCELLED
      // is sent.
      if (destroyed) {
        file.delete();
        send(intent, "CANCELLED", new Intent());
        return;
      }
      final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
      send(intent, "DOWNLOADED", new Intent()
          .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
          .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
    } catch (IOException e) {
      // Nothing is left at TO_PATH after a failure, including one that happens partway through the
      // copy.
      file.delete();
      send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Sends the broadcast with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
   */
  private void send(Intent request, String what, Intent broadcast) {
    broadcast.setAction("com.lanrovo.bassem.karbalae.FileDownloader.broadcast." + what);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Every broadcast carries these three extras from the request, so receivers can tell which
    // download and cache file it belongs to.
    for (String key : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
      broadcast.putExtra(EXTRA + key, request.getStringExtra(EXTRA + key));
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
