package com.lanrovo.bassem.karbalae;

/**
 * One track of a playlist: its title and description, and the file (its URL) and type it was
 * expanded from.
 */
public class AudioItem {
  final String title;
  final String description;
  final String file;
  final String type;

  AudioItem(String title, String description, String file, String type) {
    this.title = title;
    this.description = description;
    this.file = file;
    this.type = type;
  }
}
