package com.lanrovo.bassem.karbalae;

/**
 * One entry of the audio cache: where the file is, whether it is downloaded, and its download
 * progress and state.
 */
public class CacheItem {
  public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  volatile String path = "";
  volatile boolean downloaded;
  volatile int progress;
  volatile CacheItemState state = CacheItemState.READY;

  /**
   * @return a new entry for a URI that the cache does not hold
   */
  static CacheItem empty() {
    return new CacheItem();
  }
}
