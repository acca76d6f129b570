package com.lanrovo.bassem.karbalae;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi {

  /**
   * Told of every change of an item's state.
   */
  interface ServiceListener {
    void stateChanged(String fromUri, CacheItem.CacheItemState state);
  }

  void setListener(ServiceListener listener);

  void setItemState(String uri, CacheItem.CacheItemState state);

  CacheItem getItem(String fromUri);

  boolean containsItem(String fromUri);

  String getFilePath(String fromUri);
}
