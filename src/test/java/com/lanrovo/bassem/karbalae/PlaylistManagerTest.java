/*
 * Tests the playlist manager by calling its onHandleIntent directly on one instance per test, then
 * letting the Host deliver any service starts it made. Each local broadcast is reduced to "ACTION
 * STATUS;", so a test compares a whole sequence as one string. Intents carry the file name under
 * the FILENAME extra. Status is read back through the manager's static getters, which use its
 * SharedPreferences. The current playlist is static, set and cleared with setCurrentPlaylist, and
 * the Host constructor resets it before each test.
 */
package com.lanrovo.bassem.karbalae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager through its intents, as the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PREFIX = Audio271761_PlaylistManager.getActionPrefix();
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.PlaylistManager.extra.";
  private final Host host = new Host();
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = host.listen(PREFIX + "broadcast.ERROR",
      PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
      PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
  /**
   * create runs onCreate but handles no intent. Each test calls onHandleIntent itself.
   */
  private final Audio271761_PlaylistManager manager =
      Robolectric.buildIntentService(Audio271761_PlaylistManager.class).create().get();

  /** Handles the intent and gives "BROADCAST STATUS" of each broadcast it sent. */
  private String handle(Intent intent) {
    broadcasts.clear();
    manager.onHandleIntent(intent);
    host.run();
    final StringBuilder sent = new StringBuilder();
    for (Intent broadcast : broadcasts) {
      // Skips the 10 characters of "broadcast.". A broadcast without a STATUS extra is written as
      // "null".
      sent.append(broadcast.getAction().substring(PREFIX.length() + 10)).append(' ')
          .append(broadcast.getStringExtra(EXTRA + "STATUS")).append(';');
    }
    return sent.toString();
  }

  private static Intent intent(String action, String filename) {
    // The intent has no component, because it is handed straight to onHandleIntent and never
    // routed.
    return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
  }

  @Test
  public void savedPlaylistLoadsWithItsTracks() {
    // The second track's description is null. The author is set after build, to check that it
    // survives a save and load.
    final Playlist playlist = new Playlist.Expander("id", "Title").addTracks(
        new String[] {"u1", "u2"}, new String[] {"t1", "t2"}, new String[] {"d1", null},
        new String[] {"audio/wav", "audio/wav"}).build();
    playlist.author = "Author";
    Audio271761_PlaylistManager.setCurrentPlaylist(playlist);
    assertEquals("PLAYLIST_SAVED null;", handle(intent("SAVE", "p")));

    // Clearing the playlist makes the load read file "p". The round trip keeps the author and both
    // null descriptions, and ends FRESH.
    Audio271761_PlaylistManager.setCurrentPlaylist(null);
    assertEquals("PLAYLIST_LOADED null;",
        handle(Audio271761_PlaylistManager.createLoadIntent(app, "p")));
    final Playlist loaded = Audio271761_PlaylistManager.getCurrentPlaylist();
    assertEquals("Author", loaded.author);
    assertNull(loaded.description);
    assertEquals("u2", loaded.tracks.get(1).file);
    assertNull(loaded.tracks.get(1).description);
    assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.getStatus(app));
  }

  @Test
  public void expandingBuildsTheTracksSavesThemAndHandsThemToPlayback() {
    Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "Title").build());
    final Intent expand = intent("EXPAND", "p")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    // Expanding from the bundled resource arrays with SAVE_AFTER_EXPANDING gives two broadcasts.
    // The same object is handed to AudioService.
    assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", handle(expand));
    final Playlist expanded = Audio271761_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, expanded.tracks.size());
    assertEquals("Track 2", expanded.tracks.get(1).title);
    assertSame(expanded, AudioService.playlist);

    assertEquals("PLAYLIST_LOADED null;",
        handle(Audio271761_PlaylistManager.createLoadIntent(app, "p")));
    assertEquals("Track 3", Audio271761_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
  }

  @Test
  public void saveWithoutAPlaylistOrAFilenameFails() {
    Audio271761_PlaylistManager.setCurrentPlaylist(null);
    // Both a missing playlist and a null file name end in ERROR_SAVING, and no file "p" is
    // created.
    assertEquals("ERROR ERROR_SAVING;", handle(intent("SAVE", "p")));
    Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "Title").build());
    assertEquals("ERROR ERROR_SAVING;", handle(intent("SAVE", null)));
    assertFalse(app.getFileStreamPath("p").exists());
  }

  @Test
  public void missingStaleOrUnnamedPlaylistIsNotLoaded() {
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", handle(intent("LOAD", "none")));
    // A missing file gives NOT_FOUND, while an empty name is an error.
    assertEquals("ERROR ERROR_LOADING;", handle(intent("LOAD", "")));

    Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "Title").build());
    handle(intent("SAVE", "old"));
    // Backdating by 2 h (7,200,000 ms) makes the file older than a 1 h limit, so it is STALE.
    // Under a 3 h limit it loads.
    app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 7200000L);
    assertEquals("PLAYLIST_NOT_LOADED STALE;",
        handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L)));
    assertEquals("PLAYLIST_LOADED null;",
        handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10800000L)));
  }

  @Test
  public void cancelStopsExpandingAndTheStatusIsReadBack() {
    Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "Title").build());
    // CANCEL is sent before EXPAND. The expand then begins with CANCELLED_EXPANDING and leaves the
    // status not expanding.
    manager.onStartCommand(intent("CANCEL", null), 0, 1);
    assertTrue(handle(intent("EXPAND", "p")).startsWith("ERROR CANCELLED_EXPANDING;"));
    assertFalse(Audio271761_PlaylistManager.isExpanding(app));

    final String[] stored = {"EXPANDING", "LOADING", "SAVING"};
    // Rows follow the stored statuses; columns are isExpanding, isLoading and isSavingOrExpanding.
    // EXPANDING counts for all three, LOADING only for loading, and SAVING only for
    // saving-or-expanding.
    final boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}};
    for (int i = 0; i < stored.length; i++) {
      // Writes the status into the manager's preferences under "STATUS". commit rather than apply
      // makes the write visible before the getters read it.
      app.getSharedPreferences("com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager", 0)
          .edit().putString("STATUS", stored[i]).commit();
      assertEquals(expected[i][0], Audio271761_PlaylistManager.isExpanding(app));
      assertEquals(expected[i][1], Audio271761_PlaylistManager.isLoading(app));
      assertEquals(expected[i][2], Audio271761_PlaylistManager.isSavingOrExpanding(app));
    }
  }
}
