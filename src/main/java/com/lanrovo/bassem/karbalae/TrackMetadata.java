package com.lanrovo.bassem.karbalae;

/**
 * The artist, album and year of a track's tag.
 */
public class TrackMetadata {
  final String artist;
  final String album;
  final String year;

  TrackMetadata(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
