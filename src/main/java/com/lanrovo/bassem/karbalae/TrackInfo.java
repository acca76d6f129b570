package com.lanrovo.bassem.karbalae;

/**
 * What TrackInfoLoader read of a track's file: its tag's metadata, or null when it has no tag.
 */
public class TrackInfo {
  final TrackMetadata metadata;

  TrackInfo(TrackMetadata metadata) {
    this.metadata = metadata;
  }
}
