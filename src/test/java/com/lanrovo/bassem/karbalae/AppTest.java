/*
 * Drives the whole app under Robolectric, as a user would start and use it. Each test starts the
 * activity through start, which may first write a saved playlist to the app's playlist file. It
 * then lets the Host deliver every service start the activity recorded, so the playlist manager,
 * cache service and playback service have all run before any assertion. Rows of the track list are
 * read back as "title:state" strings. Context-menu choices go through menu with a fake item that
 * carries the row position. The cache helper marks a URI as cached in the static map named
 * "cache_karbalae", the same map the app reads.
 */
package com.lanrovo.bassem.karbalae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The app as the user starts and uses it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Built per test instance. Its constructor resets static state and binds the cache service, so
   * it has to exist before any activity starts.
   */
  private final Host host = new Host();
  private HttpServer server;

  /**
   * Tests that never start a server leave the field null. The others stop theirs with no delay.
   */
  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Starts the app, with a saved playlist of the given tracks when there are any. */
  private Audio271761 start(String... files) throws IOException {
    // With no files, no playlist file is written, so the app expands and saves its bundled
    // playlist, as the second test shows.
    if (files.length > 0) {
      // The clone only gives an array of the right length. setAll then fills every slot by index,
      // so titles, descriptions and types of three tracks are "T0", "T1" and "T2".
      final String[] names = files.clone();
      Arrays.setAll(names, i -> "T" + i);
      final Playlist playlist =
          new Playlist.Expander("karbalae", "Test").addTracks(files, names, names, names).build();
      // Mode 0 is private and replaces any earlier file, so the activity's first load reads
      // exactly this playlist.
      try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
          .openFileOutput(Audio271761.PLAYLIST_FILE, 0))) {
        new Playlist.Storage(playlist).write(out);
      }
    }
    // setup takes the activity through create, start and resume. host.run then performs the
    // service work it queued, so the list is filled by the time this returns.
    final Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
    host.run();
    return activity;
  }

  @SuppressWarnings("unchecked")
  private static String row(Audio271761 activity, int position) {
    // The adapter's items are maps keyed by "title" and "state". The cast is unchecked because
    // getItem returns Object.
    final Map<String, String> row = (Map<String, String>)
        ((ListView) activity.findViewById(R.id.tracks)).getAdapter().getItem(position);
    return row.get("title") + ":" + row.get("state");
  }

  private void menu(Audio271761 activity, int item, int position) {
    // The activity takes the row from getMenuInfo, so the override supplies it as both position
    // and id, with a null target view. Item 1 shows track info and item 2 deletes a download.
    activity.onContextItemSelected(new RoboMenuItem(item) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
      }
    });
  }

  /** Makes the track cached in the app's cache file, with the given file. */
  private static String cache(String uri, String name, byte[] content) throws IOException {
    // Uses the map the cache service registers under "cache_karbalae", so the app sees the track
    // as cached without downloading it.
    return Host.cache(AudioCacheService.getMap("cache_karbalae"), uri, name, content);
  }

  @Test
  public void headerKeepsTheArtsAspectRatioWithinItsReference() throws IOException {
    final Audio271761 activity = start();
    final View header = activity.findViewById(R.id.header);
    assertEquals(320, header.getWidth());
    assertEquals(160, header.getHeight());
    final View root = activity.findViewById(R.id.root);
    for (int i = 0; i < 2; i++) { // the second pass sees the root's new height
      // forceLayout on both views clears their measure caches, so measure runs again instead of
      // reusing the earlier result.
      header.forceLayout();
      root.forceLayout();
      root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    }
    // At most 0.4 of the root's height: 80, and the width follows.
    assertEquals(160, header.getMeasuredWidth());
    // The default layout shows a 2:1 art ratio (320 by 160), so a height of 80 gives a width of
    // 160.
    assertEquals(80, header.getMeasuredHeight());
  }

  @Test
  public void firstStartExpandsAndSavesTheBundledPlaylistAndASecondStartLoadsIt() throws IOException {
    // The first start finds no playlist file, so the bundled three-track playlist is expanded,
    // saved (status SAVED) and handed to AudioService.
    Audio271761 activity = start();
    assertEquals("Track 1:READY", row(activity, 0));
    assertEquals("Track 3:READY", row(activity, 2));
    assertEquals(PlaylistStatus.SAVED, Audio271761_PlaylistManager.getStatus(activity));
    assertEquals(3, AudioService.playlist.tracks.size());

    // Clears the in-memory playlist, so the second start has to read the file written by the
    // first; its status is then FRESH, not SAVED.
    Audio271761_PlaylistManager.setCurrentPlaylist(null);
    activity = start();
    assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.getStatus(activity));
    assertEquals("Track 2:READY", row(activity, 1));
  }

  @Test
  public void tappingATrackDownloadsItThenPlaysIt() throws IOException {
    final byte[] audio = "RIFF audio".getBytes();
    server = Host.server(audio);
    final String uri = Host.url(server, "a.wav");
    final Audio271761 activity = start(uri);
    final ListView list = activity.findViewById(R.id.tracks);
    // The tap queues a download. host.run lets it fetch from the loopback server and then start
    // playback.
    shadowOf(list).performItemClick(0);
    host.run();

    // The map records where the download was stored. Its bytes must equal what the server sent.
    final String path = AudioCacheService.getMap("cache_karbalae").getPath(uri);
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    assertEquals("T0:DOWNLOADED", row(activity, 0));
    final AudioService audioService = host.service(AudioService.class);
    // Playback must use the cached file's path, not the URI, and be started.
    final ShadowMediaPlayer player = shadowOf(audioService.player);
    assertEquals(DataSource.toDataSource(path), player.getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

    // Cached now: a tap plays it at once.
    final Object first = audioService.player;
    // A second tap makes a new MediaPlayer instance, hence assertNotSame. Its source is the same
    // cached file, with no new download.
    shadowOf(list).performItemClick(0);
    host.run();
    assertNotSame(first, audioService.player);
    assertEquals(DataSource.toDataSource(path), shadowOf(audioService.player).getDataSource());
  }

  @Test
  public void deleteDownloadRemovesTheFileOrSaysWhyNot() throws IOException {
    // The URIs are never fetched: both tracks are marked cached directly, so no server is needed.
    final Audio271761 activity = start("http://localhost/a.wav", "http://localhost/b");
    final String path = cache("http://localhost/a.wav", "a.wav", new byte[] {1});
    menu(activity, 2, 0);
    host.run();
    assertFalse(new File(path).exists());
    assertEquals("T0:READY", row(activity, 0));

    // Null content makes a folder. The file inside makes deleting the folder fail, so the entry
    // and the folder stay and a toast names the path.
    final String full = cache("http://localhost/b", "b", null);
    new File(full, "inside").createNewFile();
    menu(activity, 2, 1);
    host.run();
    assertEquals("Unable to delete " + full, ShadowToast.getTextOfLatestToast());
    assertTrue(new File(full).exists());

    // A delete that ends after the cache service is destroyed still resets the entry.
    final String again = cache("http://localhost/a.wav", "a.wav", new byte[] {1});
    final AudioCacheService service = host.service(AudioCacheService.class);
    // The delete is requested and the service destroyed before host.run, so the delete's work only
    // runs after onDestroy.
    service.deleteCachedFile("http://localhost/a.wav");
    service.onDestroy();
    host.run();
    assertFalse(new File(again).exists());
    assertFalse(AudioCacheService.getMap("cache_karbalae").isCached("http://localhost/a.wav"));
  }

  /** Shows track info for the row and waits for dialog 2 or a toast. */
  private String[] trackInfo(Audio271761 activity, int position) throws InterruptedException {
    // The activity sets the flag when it shows the info dialog. Resetting it and the toasts means
    // the wait sees only this request.
    activity.trackInfoRequested = false;
    ShadowToast.reset();
    menu(activity, 1, position);
    // Track info is read on another thread, so the host is polled. The assertion fails after 5 s
    // with neither a dialog nor a toast.
    assertTrue(host.runUntil(() -> activity.trackInfoRequested || ShadowToast.shownToastCount() > 0));
    final Dialog dialog = ShadowDialog.getLatestDialog();
    if (!activity.trackInfoRequested) {
      return new String[] {ShadowToast.getTextOfLatestToast()};
    }
    assertTrue(dialog.isShowing());
    dialog.dismiss();
    final String[] shown = new String[4];
    final int[] ids = {R.id.track_title, R.id.track_artist, R.id.track_year, R.id.track_description};
    for (int i = 0; i < ids.length; i++) {
      shown[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
    }
    return shown;
  }

  @Test
  public void trackInfoShowsTheTagOrTheTrackOrAnError() throws Exception {
    // Track 1 has a tag, track 2 has 200 zero bytes, track 3 is not cached, and track 4 is a
    // folder.
    final Audio271761 activity = start("http://localhost/1", "http://localhost/2",
        "http://localhost/3", "http://localhost/4");
    // 200 bytes put the 128-byte tag at 200 - 128 = 72. TrackInfoLoader reads artist at tag offset
    // 33 and year at 93; the "Title" after "TAG" is not read.
    final byte[] tagged = new byte[200];
    final byte[] tag = "TAGTitle".getBytes();
    System.arraycopy(tag, 0, tagged, 72, tag.length);
    System.arraycopy("Artist".getBytes(), 0, tagged, 72 + 33, 6);
    System.arraycopy("1999".getBytes(), 0, tagged, 72 + 93, 4);
    cache("http://localhost/1", "1", tagged);
    cache("http://localhost/2", "2", new byte[200]);
    cache("http://localhost/4", "4", null);

    // Title and description come from the playlist ("T0"); only artist and year come from the tag.
    assertArrayEquals(new String[] {"T0", "Artist", "1999", "T0"}, trackInfo(activity, 0));
    // No "TAG" marker, so the loader gives no metadata and both tag fields show empty.
    assertArrayEquals(new String[] {"T1", "", "", "T1"}, trackInfo(activity, 1));
    assertArrayEquals(new String[] {"T2", "", "", "T2"}, trackInfo(activity, 2));
    // The folder exists but cannot be opened as a file, so reading fails and a toast replaces the
    // dialog.
    assertArrayEquals(new String[] {activity.getString(R.string.unable_to_get_track_info)},
        trackInfo(activity, 3));
  }
}
