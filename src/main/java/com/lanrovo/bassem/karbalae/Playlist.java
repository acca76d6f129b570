/*
 * Holds a playlist's header fields and ordered tracks, and gives two ways to build one, both
 * subclasses of a Task whose volatile state another thread can set to CANCELLED. Storage writes
 * the header strings and tracks to a stream and reads them back from the app's private file in the
 * same order. Expander builds a playlist from parallel arrays. Both stop adding tracks once
 * cancelled and do not overwrite CANCELLED with DONE.
 */
package com.lanrovo.bassem.karbalae;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Storage writes and reads it; Expander builds it from track arrays.
 */
public class Playlist {
  final String id;
  final String title;
  String description;
  String category;
  String author;
  String language;
  final List<AudioItem> tracks = new ArrayList<>();

  private Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * Builds the playlist that the storage has read.
   */
  Playlist(Storage data, Context context) {
    // Copies the tracks into this playlist's own list instead of sharing the one Storage read.
    this(data.playlist.id, data.playlist.title);
    description = data.playlist.description;
    category = data.playlist.category;
    author = data.playlist.author;
    language = data.playlist.language;
    tracks.addAll(data.playlist.tracks);
  }

  /**
   * Work that can be cancelled from another thread.
   */
  abstract static class Task {
    enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so that a cancel from another thread is seen by the loops in load and addTracks.
     */
    volatile State state = State.PENDING;

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    void cancel() {
      state = State.CANCELLED;
    }
  }

  /**
   * Writes a playlist to a stream, or reads one back from the app's private file.
   */
  static class Storage extends Task {
    private Playlist playlist;
    long lastModified;

    Storage() {
    }

    Storage(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Layout: six header strings, then the track count, then four strings per track; load must
     * read them in exactly this order.
     */
    void write(DataOutputStream out) throws IOException {
      for (String s : new String[] {playlist.id, playlist.title, playlist.description,
          playlist.category, playlist.author, playlist.language}) {
        writeString(out, s);
      }
      out.writeInt(playlist.tracks.size());
      for (AudioItem item : playlist.tracks) {
        writeString(out, item.title);
        writeString(out, item.description);
        writeString(out, item.file);
        writeString(out, item.type);
      }
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    void load(Context context, String filename) throws IOException {
      // Set on entry; at the end it becomes DONE, stays CANCELLED, or becomes FAILED on an
      // IOException.
      state = State.RUNNING;
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(
          context.openFileInput(filename)))) {
        // Java evaluates arguments left to right, so the id is read before the title, as write
        // stored them.
        Playlist read = new Playlist(readString(in), readString(in));
        read.description = readString(in);
        read.category = readString(in);
        read.author = readString(in);
        read.language = readString(in);
        // A cancel stops reading early; the partial playlist is still kept, but the state stays
        // CANCELLED.
        for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
          read.tracks.add(new AudioItem(readString(in), readString(in), readString(in),
              readString(in)));
        }
        playlist = read;
        lastModified = context.getFileStreamPath(filename).lastModified();
        if (!isCancelled()) {
          state = State.DONE;
        }
      } catch (IOException e) {
        // FileNotFoundException is an IOException too, so a missing file also sets FAILED before
        // the exception is rethrown.
        state = State.FAILED;
        throw e;
      }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
      // A flag comes first so that null survives: for example, null is written as false alone, and
      // "ab" as true followed by the UTF string.
      out.writeBoolean(s != null);
      if (s != null) {
        out.writeUTF(s);
      }
    }

    private static String readString(DataInputStream in) throws IOException {
      return in.readBoolean() ? in.readUTF() : null;
    }
  }

  /**
   * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
   */
  static class Expander extends Task {
    private final Playlist playlist;
    public String description;
    public String category;
    public String author;
    public String language;

    Expander(String id, String title) {
      playlist = new Playlist(id, title);
    }

    Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = State.RUNNING;
      // The four arrays are indexed in parallel up to files.length, so the other arrays must hold
      // at least that many entries.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
      }
      return this;
    }

    Playlist build() {
      playlist.description = description;
      playlist.category = category;
      playlist.author = author;
      playlist.language = language;
      // A cancelled expansion still returns its playlist, with the tracks added so far, and keeps
      // the CANCELLED state.
      if (!isCancelled()) {
        state = State.DONE;
      }
      return playlist;
    }
  }
}
