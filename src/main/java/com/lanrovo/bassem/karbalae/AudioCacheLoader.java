/*
 * Handles a request to load a named cache file on the IntentService worker thread. It reads the
 * file into an AudioCacheMap, registers that map with AudioCacheService under the same name, and
 * reports the outcome in a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.lanrovo.bassem.karbalae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.extra.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String filename = intent.getStringExtra(EXTRA + "FILENAME");
    // Starts as LOADED, and a catch replaces it. FileNotFoundException is caught before
    // IOException, so a missing file is reported on its own. The broadcast also echoes
    // MERGE_AND_DELETE so the receiver knows what the request asked for.
    String result = "LOADED";
    try {
      AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    final Intent broadcast = new Intent("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "FILENAME", filename);
    broadcast.putExtra(EXTRA + "MERGE_AND_DELETE",
        intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
