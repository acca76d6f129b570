/*
 * Runs playlist work on the IntentService's single worker thread. A load intent reads a playlist
 * from a private file, an expand intent builds a full playlist from the current one plus
 * string-array resources, and a save intent writes the current playlist to a private file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static is*
 * checks can read progress without the service instance. The static currentPlaylist carries a
 * loaded result into a later expand or save, so one of those needs a load or setCurrentPlaylist
 * first. Results go out as local broadcasts and AudioService callbacks, while cancel is handled in
 * onStartCommand.
 */
package com.lanrovo.bassem.karbalae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding and saving of playlists
 */
public class Audio271761_PlaylistManager extends IntentService {

  /**
   * Action strings select the branch taken in onHandleIntent.
   */
  private static final String ACTION_LOAD = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.action.LOAD";

  private static final String ACTION_EXPAND = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.action.EXPAND";

  private static final String ACTION_SAVE = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.action.SAVE";

  private static final String ACTION_CANCEL = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.action.CANCEL";

  /**
   * These are sent only through the LocalBroadcastManager, so only receivers registered in this
   * app's process get them.
   */
  private static final String BROADCAST_ERROR = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.broadcast.ERROR";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Prefix of the intent extras; it differs from the action prefix.
   */
  private static final String EXTRA_PREFIX = "com.lanrovo.bassem.karbalae.PlaylistManager.extra.";

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
   * volatile makes the write visible there. Nothing resets it, so once set it affects every later
   * intent handled by this service instance.
   */
  private volatile boolean cancelRequested;

  /**
   * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts report this
   * field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the Storage of the latest load or save, so a cancel or onDestroy can mark that object
   * cancelled. It is replaced on each load and save.
   */
  private volatile Playlist.Storage playlistLoader;

  /**
   * Created fresh for each expand, and kept afterwards; cancel and onDestroy call cancel on it.
   */
  private volatile Playlist.Expander playlistExpander;

  /**
   * The latest playlist created or loaded. This is useful for expanding a playlist after it is
   * loaded.
   */
  private static Playlist currentPlaylist;

  /**
   * Name of the shared preferences file whose "STATUS" key holds a PlaylistStatus name.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager";

  /**
   * Set in onCreate, which the service lifecycle runs before any onHandleIntent call; every
   * broadcast goes through it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * @return the latest currently used playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Supplies the playlist that a later expand or save intent works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * @param context
   * @return true if the playlist is currently being expanded
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context
   * @return true if the playlist is currently being loaded or expanded
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context
   * @return true if the playlist is currently being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context
   * @return the status stored in the shared preferences
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reading preferences instead of the field lets callers check progress with any
    // ContextWrapper, and a value written by setStatus persists after the service stops.
    SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        // A missing key leaves UNKNOWN; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        status = PlaylistStatus.valueOf(settings.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Creates an intent for loading a playlist.
   * 
   * @param context
   * @param filename
   * @return (Intent) The intent for loading a playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The explicit class routes the intent to this service, and the action picks the load branch.
    Intent intent = new Intent(Audio271761_PlaylistManager.ACTION_LOAD, null, context,
        Audio271761_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    // A maximum age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
    // accepted.
    intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread when the intent arrives, so a cancel reaches a load or expand
    // that is still running on the worker thread. The cancel intent is still queued afterwards and
    // does nothing in onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelRequested = true;
      if (playlistLoader != null) {
        // The worker thread checks the loader's isCancelled after load returns.
        playlistLoader.state = Playlist.Storage.State.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping also runs onDestroy, which cancels a pending or running loader and expander
      // again.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public Audio271761_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio271761_PlaylistManager");
  }

  /**
   * @see android.app.IntentService#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename is checked, so isLoading reports true even for a
      // request that fails at once.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
      // Intents built by createLoadIntent carry 0, meaning no limit; a sender that omits the extra
      // gets one day, since 24 × 60 × 60 × 1000 = 86400000 ms.
      final long playlistExpirationMS = intent.getLongExtra(EXTRA_PREFIX
          + "MAX_AGE_MILLISECS",
          86400000L);
      // The error broadcast carries the filename only when it is non-null.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when
      // cancelled, and returns a playlist only in the FRESH case.
      final Playlist loadedPlaylist = loadPlaylist(filename, playlistExpirationMS);
      // The result is dropped if any cancel was seen: the service flag, a cancelled loader, or a
      // cancelled expander left from an earlier expand in this service instance.
      if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
        if (loadedPlaylist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The loaded playlist becomes the input of a later expand or save.
          currentPlaylist = loadedPlaylist;
          broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
          broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
        } else {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status is what loadPlaylist left, for example STALE for a file older than the
          // limit or NOT_FOUND for a missing file, so receivers can tell why nothing was loaded.
          broadcast.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
          broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        // Cancellation wins over the load result even when a playlist was read.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the static current playlist, not on anything in the intent; with none
      // set it ends in ERROR_EXPANDING below.
      Playlist receivedPlaylist = currentPlaylist;
      String playlistId = null;
      if (receivedPlaylist != null) {
        playlistId = receivedPlaylist.id;
        // The four ids must name string-array resources; 0 from a missing extra is not a valid
        // resource id.
        final int trackFilesResId = intent.getIntExtra(EXTRA_PREFIX
            + "FILES_RES_ID", 0);
        final int trackTitlesResId = intent.getIntExtra(EXTRA_PREFIX
            + "TITLES_RES_ID",
            0);
        final int trackDescriptionsResId = intent.getIntExtra(EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID",
            0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID",
            0);
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // An empty name turns saving off, but a null name with the flag set passes this check and
        // is then rejected by savePlaylist with ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent
                .getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

        Playlist playlistToExpand = null;
        Playlist expandedPlaylist = null;
        // With a cancel already seen, playlistToExpand stays null, so none of the result branches
        // below run a second time.
        if (cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          playlistToExpand = receivedPlaylist;
          if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new expander is stored in the field before building, so a cancel from
              // onStartCommand can reach it during addTracks and build.
              playlistExpander = new Playlist.Expander(playlistToExpand.id,
                  playlistToExpand.title);
              String[] trackFiles = resources.getStringArray(trackFilesResId);
              String[] trackTitles = resources.getStringArray(trackTitlesResId);
              String[] trackDescriptions = resources
                  .getStringArray(trackDescriptionsResId);
              String[] trackTypes = resources
                  .getStringArray(trackTypesResId);
              // Metadata is copied from the current playlist, while the tracks come only from the
              // resource arrays.
              playlistExpander.description = playlistToExpand.description;
              playlistExpander.category = playlistToExpand.category;
              playlistExpander.author = playlistToExpand.author;
              playlistExpander.language = playlistToExpand.language;
              expandedPlaylist = playlistExpander
                  .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                  .build();
            }
          }
        }
        // Cancellation is checked before success, so a cancelled expansion is reported even if
        // build returned a playlist. A cancel seen before expanding was reported above.
        if (playlistToExpand != null && playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one, so a later save intent writes the
          // expanded form.
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
              expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
          // Saving runs on this same worker thread and moves the status on to SAVED or
          // ERROR_SAVING, so EXPANDED stays in preferences only briefly.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else if (playlistToExpand != null) {
          // Expansion ran but build returned no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        // No current playlist, so playlistId is still null and the broadcast carries only the
        // status.
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Whatever currentPlaylist holds is saved; if nothing was loaded, expanded or set, it is
      // null and savePlaylist reports ERROR_SAVING.
      final Playlist playlist = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * @return the actionPrefix
   */
  public static String getActionPrefix() {
    // Every ACTION_ and BROADCAST_ string starts with this, so callers can build or filter those
    // names; EXTRA_PREFIX does not share it.
    return "com.lanrovo.bassem.karbalae.Audio271761.PlaylistManager.";
  }

  /**
   * Writes the playlist to a private file and broadcasts the result.
   *
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // The same checks apply to a direct save intent and to a save after expanding.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing the field means a cancel during the write acts on this storage object, while
    // onDestroy leaves it alone because the status is SAVING.
    playlistLoader = new Playlist.Storage(playlist);
    try {
      playlistLoader.state = Playlist.Storage.State.RUNNING;
      DataOutputStream dos = null;
      try {
        dos = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(filename, MODE_PRIVATE)));
        playlistLoader.write(dos);
        playlistLoader.state = Playlist.Storage.State.DONE;
      } catch (IOException e) {
        playlistLoader.state = Playlist.Storage.State.FAILED;
        // Rethrowing passes control, after the finally block, to the outer catch, which leads to
        // ERROR_SAVING.
        throw e;
      } finally {
        // Flush and close run even after a failed write, and close runs even after a failed
        // flush. An exception from either replaces the earlier one and still reaches the outer
        // catch.
        if (dos != null) {
          try {
            dos.flush();
          } finally {
            dos.close();
          }
        }
      }
      // Reached only when write, flush and close all succeeded.
      setStatus(PlaylistStatus.SAVED);

      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
      broadcastManager.sendBroadcast(broadcast);
      return;
    } catch (IOException e) {
      // After the trace, control falls through to the error status and broadcast below.
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * @see android.app.IntentService#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A loader used by a save in progress is left alone; otherwise a pending or running load is
    // marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null) {
      if (playlistLoader.state == Playlist.Storage.State.PENDING || playlistLoader.state == Playlist.Storage.State.RUNNING) {
        playlistLoader.state = Playlist.Storage.State.CANCELLED;
      }
    }
    if (playlistExpander != null) {
      // A finished or already cancelled expander is left as it is.
      if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Loads a playlist from a private file.
   *
   * @param filename
   * @param expirationMS maximum age of the file, or 0 or less for no limit
   * @return the loaded playlist, or null if it could not be loaded or is stale
   */
  private Playlist loadPlaylist(String filename, long expirationMS) {
    // A new Storage per load starts without any cancelled state from earlier loads, though
    // cancelRequested stays set.
    playlistLoader = new Playlist.Storage();
    Playlist newPlaylist = null;
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled load returns null without changing status, so it stays LOADING until
        // onHandleIntent sets CANCELLED_LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.Storage.State.FAILED) {
          if (playlistLoader.state == Playlist.Storage.State.FAILED) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        long lastModified = playlistLoader.lastModified;
        long fileAgeMS = now - lastModified;
        // With a limit of 86400000 ms, a file modified 3600000 ms ago is FRESH and one modified
        // 90000000 ms ago is STALE. A modification time in the future gives a negative age, which
        // counts as STALE unless the limit is 0 or less.
        if (expirationMS <= 0 || (fileAgeMS >= 0 && fileAgeMS <= expirationMS)) {
          newPlaylist = new Playlist(playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of the playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(newPlaylist);
          return newPlaylist;
        }
        setStatus(PlaylistStatus.STALE);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  /**
   * Stores the status in memory and in the shared preferences.
   *
   * @param status
   */
  private void setStatus(PlaylistStatus status) {
    // The field is written first because broadcastError reads it; commit writes synchronously, so
    // getStatus sees the value once this returns.
    this.status = status;
    SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts the current status as an error.
   *
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(Audio271761_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is always present and tells receivers which operation failed and how, such
    // as CANCELLED_EXPANDING versus ERROR_EXPANDING.
    broadcast.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
    // Load and save errors pass a filename and expand errors pass a playlist id, so each extra is
    // added only when known.
    if (filename != null) {
      broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
