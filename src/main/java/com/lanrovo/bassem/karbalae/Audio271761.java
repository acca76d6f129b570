/*
 * Shows the playlist's tracks with each one's cache state, and starts playback, downloads,
 * deletions and track-info dialogs from the list. onCreate registers a local broadcast receiver,
 * then starts the playlist load and the cache service and binds to that service. When the playlist
 * arrives (loaded, or expanded from resource arrays if nothing was stored) and the service is
 * bound, useCacheFile picks the playlist's cache file and fills the rows. After that, service
 * state changes and cache broadcasts rebuild the rows. The trackInfo fields carry the track-info
 * dialog's texts and survive a restart through the saved instance state.
 */
package com.lanrovo.bassem.karbalae;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's screen: the header art above the playlist's tracks, each with its cache state.
 */
public class Audio271761 extends Activity
    implements ServiceConnection, AudioCacheApi.ServiceListener, AdapterView.OnItemClickListener {
  /**
   * Used both to load the stored playlist and as the FILENAME to save after expanding, so a
   * playlist expanded on one start is the one loaded on the next.
   */
  static final String PLAYLIST_FILE = "playlist";
  private static final String PLAYLIST_EXTRA = "com.lanrovo.bassem.karbalae.PlaylistManager.extra.";
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.extra.";
  private static final String CACHE = "com.lanrovo.bassem.karbalae.AudioCache.";

  String trackInfoError;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoComment;
  String trackInfoDescription;
  /**
   * onSaveInstanceState stores trackInfo only while this is true; onCreate sets it whenever it
   * restores an array.
   */
  boolean trackInfoRequested;
  /**
   * Holds the six texts in a fixed order (title, artist, album, year, comment, description), which
   * storeTrackInfo writes and onCreate reads back by index.
   */
  private String[] trackInfo;
  /**
   * Inflated by onCreateDialog for the track-info dialog; refreshTrackInfoViews does nothing while
   * it is still null.
   */
  private View trackInfoView;

  private Playlist playlist;
  private AudioCacheService cacheService;
  private String cacheFile;
  /**
   * The adapter was built on this list, so refreshRows clears and refills it in place rather than
   * replacing it.
   */
  private final List<Map<String, String>> rows = new ArrayList<>();
  private SimpleAdapter adapter;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String prefix = Audio271761_PlaylistManager.getActionPrefix();
      // Nothing is stored yet, so an empty playlist with the resource id and title becomes
      // current. The manager is then asked to expand it from the four parallel track arrays and
      // save the result to PLAYLIST_FILE.
      if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(
            getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        startService(new Intent(prefix + "action.EXPAND", null, Audio271761.this,
            Audio271761_PlaylistManager.class)
            .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
            .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
      } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
          || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        // Either way the manager now holds the playlist. useCacheFile goes on only if the cache
        // service is also bound by now.
        playlist = Audio271761_PlaylistManager.getCurrentPlaylist();
        useCacheFile();
      } else if ((CACHE + "broadcast.ERROR").equals(action)) {
        // Falls back to the FILE extra when there is no message; a toast appears only for a
        // non-empty text.
        String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
        if (message == null) {
          message = intent.getStringExtra(EXTRA + "FILE");
        }
        if (message != null && message.length() > 0) {
          Toast.makeText(Audio271761.this, message, Toast.LENGTH_LONG).show();
        }
      } else {
        // Every other registered action (the cache's LOADED and DELETED) only rebuilds the rows.
        refreshRows();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    ConnectionUtils.init(this);
    // A non-null array means the dialog texts were saved before a restart; the indexes follow
    // storeTrackInfo's order.
    trackInfo = savedInstanceState == null ? null : savedInstanceState.getStringArray("trackInfo");
    if (trackInfo != null) {
      trackInfoTitle = trackInfo[0];
      trackInfoArtist = trackInfo[1];
      trackInfoAlbum = trackInfo[2];
      trackInfoYear = trackInfo[3];
      trackInfoComment = trackInfo[4];
      trackInfoDescription = trackInfo[5];
      trackInfoRequested = true;
    }
    // Each row map's "title" and "state" values go into text1 and text2 of the two-line item
    // layout.
    adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
        new String[] {"title", "state"}, new int[] {android.R.id.text1, android.R.id.text2});
    final ListView list = findViewById(R.id.tracks);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    registerForContextMenu(list);

    final IntentFilter filter = new IntentFilter();
    final String prefix = Audio271761_PlaylistManager.getActionPrefix();
    for (String action : new String[] {prefix + "broadcast.PLAYLIST_NOT_LOADED",
        prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
        CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED", CACHE + "broadcast.DELETED"}) {
      filter.addAction(action);
    }
    // The loader, saver, updater and downloader broadcasts shown all add CATEGORY_DEFAULT, and an
    // intent matches a filter only if the filter lists every category the intent carries.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the services are started, so a broadcast sent early by the load is not
    // missed.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    // The service is both started and bound, so unbinding in onDestroy does not by itself stop it.
    startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    // Saving when the screen stops keeps cache changes if the process is later killed;
    // ONLY_IF_CHANGED asks the service to skip an unchanged map.
    startService(new Intent(CACHE + "action.SAVE_CACHE", null, this, AudioCacheService.class)
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    startService(new Intent(Audio271761_PlaylistManager.getActionPrefix() + "action.CANCEL",
        null, this, Audio271761_PlaylistManager.class));
    if (cacheService != null) {
      // The listener is cleared before unbinding so the service no longer calls stateChanged on a
      // destroyed activity.
      cacheService.setListener(null);
      unbindService(this);
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoRequested) {
      outState.putStringArray("trackInfo", trackInfo);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onServiceConnected(ComponentName name, IBinder service) {
    // The service runs in this process and hands itself over through a LocalBinder. Setting the
    // listener first means state changes after the rows are built still reach refreshRows.
    cacheService = ((LocalBinder<AudioCacheService>) service).getService();
    cacheService.setListener(this);
    useCacheFile();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // With the service gone, useCacheFile, refreshRows and onItemClick all do nothing until it
    // reconnects.
    cacheService = null;
  }

  /**
   * Once both the playlist and the cache service are there, makes the playlist's cache file the
   * current one, merges in the one used last time, and lists the tracks.
   */
  private void useCacheFile() {
    // Called both when the playlist arrives and when the service connects; only the later of the
    // two calls gets past this check.
    if (playlist == null || cacheService == null) {
      return;
    }
    // For example, a playlist with id "main" gets the cache file "cache_main".
    cacheFile = "cache_" + playlist.id;
    cacheService.setCurrentFile(cacheFile, true);
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    // The default is the current file, so on a first run lastFile equals cacheFile and nothing is
    // merged.
    final String lastFile = preferences.getString("cacheFile", cacheFile);
    // A different previous file that the service does not mark as not found is loaded by
    // AudioCacheLoader with MERGE_AND_DELETE set.
    if (!lastFile.equals(cacheFile) && !AudioCacheService.isNotFound(this, lastFile)) {
      startService(new Intent(this, AudioCacheLoader.class)
          .putExtra(EXTRA + "FILENAME", lastFile).putExtra(EXTRA + "MERGE_AND_DELETE", true));
    }
    preferences.edit().putString("cacheFile", cacheFile).apply();
    refreshRows();
  }

  private void refreshRows() {
    rows.clear();
    // When either part is missing the rows stay empty, but the adapter is still notified so the
    // list clears.
    if (playlist != null && cacheService != null) {
      for (AudioItem item : playlist.tracks) {
        final CacheItem cached = cacheService.getItem(item.file);
        final Map<String, String> row = new HashMap<>();
        row.put("title", item.title);
        // A set downloaded flag shows as "DOWNLOADED"; otherwise the state's enum name is shown,
        // such as QUEUED or ERROR.
        row.put("state", cached.downloaded ? "DOWNLOADED" : cached.state.name());
        rows.add(row);
      }
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void stateChanged(String fromUri, CacheItem.CacheItemState state) {
    // AudioCacheMap.setState calls the listener on whichever thread changed the state, so the
    // refresh is posted to the UI thread, which owns the adapter.
    runOnUiThread(this::refreshRows);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (cacheService == null) {
      return;
    }
    // The play intent is built first: it is either started now or wrapped in a PendingIntent that
    // the download will use for autoplay.
    final Intent play = AudioService.createPlayIntent(this, position, cacheFile);
    final String file = playlist.tracks.get(position).file;
    if (cacheService.containsItem(file)) {
      startService(play);
    } else {
      // The track's position is the request code, so each track gets its own PendingIntent, and
      // FLAG_UPDATE_CURRENT refreshes the extras of an existing one for that position.
      startService(new Intent(CACHE + "action.DOWNLOAD", null, this, AudioCacheService.class)
          .putExtra(EXTRA + "FROM_URI", file)
          .putExtra(EXTRA + "AUTOPLAY", true)
          .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(this, position, play,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // onContextItemSelected treats id 2 as delete and any other id as track info.
    menu.add(0, 1, 0, R.string.track_info);
    menu.add(0, 2, 0, R.string.delete_download);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The row position is also the index into playlist.tracks, because refreshRows adds rows in
    // playlist order.
    final int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
    final AudioItem item = playlist.tracks.get(position);
    if (menuItem.getItemId() == 2) {
      startService(new Intent(CACHE + "action.DELETE", null, this, AudioCacheService.class)
          .putExtra(EXTRA + "FROM_URI", item.file));
      return true;
    }
    // Dialog id 3 is the progress dialog that onCreateDialog builds.
    showDialog(3);
    // With no cache entry for the file there is nothing to read, so Audio271761$18 is posted to
    // the UI thread with the item.
    if (!cacheService.containsItem(item.file)) {
      runOnUiThread(new Audio271761$18(this, item));
      return true;
    }
    final String path = cacheService.getFilePath(item.file);
    // Cleared before the load starts, so the check after TrackInfoLoader.load sees only a value
    // set during this load.
    trackInfoError = null;
    new Thread(() -> {
      TrackInfoLoader.load(path, new Audio271761$16(this, item));
      if (trackInfoError != null) {
        runOnUiThread(new Audio271761$19(this));
      }
    }).start();
    return true;
  }

  void showTrackInfo(AudioItem item, TrackInfo info) {
    final LoadCallback callback = new Audio271761$17(this, item);
    // The callback is created on the calling thread, but onLoaded runs on the UI thread with the
    // metadata.
    runOnUiThread(() -> callback.onLoaded(info.metadata));
  }

  void clearTrackInfo() {
    // Empty strings rather than nulls, so the dialog's text views show blanks.
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoComment = "";
    trackInfoDescription = "";
  }

  void storeTrackInfo() {
    // The order must match the indexes onCreate uses to restore these fields.
    trackInfo = new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
        trackInfoComment, trackInfoDescription};
  }

  void refreshTrackInfoViews() {
    if (trackInfoView != null) {
      ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(trackInfoTitle);
      ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(trackInfoArtist);
      ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(trackInfoAlbum);
      ((TextView) trackInfoView.findViewById(R.id.track_year)).setText(trackInfoYear);
      ((TextView) trackInfoView.findViewById(R.id.track_comment)).setText(trackInfoComment);
      ((TextView) trackInfoView.findViewById(R.id.track_description)).setText(trackInfoDescription);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 3 is the progress dialog; any other id builds the track-info dialog around a newly
    // inflated view.
    if (id == 3) {
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.loading_track_info));
      return dialog;
    }
    trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
    refreshTrackInfoViews();
    final Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
        .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
    // Created dialogs are reused on later showDialog calls, so the texts are refreshed each time
    // the dialog is shown so that it shows the current fields.
    dialog.setOnShowListener(shown -> refreshTrackInfoViews());
    return dialog;
  }
}
