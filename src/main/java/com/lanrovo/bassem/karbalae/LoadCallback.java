package com.lanrovo.bassem.karbalae;

/**
 * Receives a track's metadata, or null when it has none.
 */
interface LoadCallback {
  void onLoaded(TrackMetadata trackMetadata);
}
