/*
 * Exercises AudioCacheService through the intents the app sends and through its bound API. A Host
 * delivers the starts of the service and of the helper services it launches, while a listener
 * records every local broadcast of the cache's actions. send builds an action intent with at most
 * one String or Boolean extra, clears the record, starts the service and runs the host. It then
 * returns the short action names in order, such as "DOWNLOADED SAVED". Most tests first make "c"
 * the current cache file and run the host, so it is loaded before any item changes.
 */
package com.lanrovo.bassem.karbalae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService and the services it drives, through its intents and its bound API. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String CACHE = "com.lanrovo.bassem.karbalae.AudioCache.";
  private static final String EXTRA = "com.lanrovo.bassem.karbalae.extra.";
  private final Host host = new Host();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Registered at field initialisation, so broadcasts made while setting up are recorded too.
   * Steps clear the list before acting.
   */
  private final List<Intent> broadcasts = host.listen(CACHE + "broadcast.ERROR",
      CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DOWNLOADED",
      CACHE + "broadcast.SAVED", CACHE + "broadcast.DELETED", CACHE + "broadcast.STATUS_CHANGE",
      CACHE + "broadcast.LOADED");
  /**
   * Taken from the Host, so the test and the Host's bindService share one instance.
   */
  private AudioCacheService service = host.service(AudioCacheService.class);
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Sends the service an action, runs the host and gives the broadcasts' actions. */
  private String send(String action, String extra, Object value) {
    final Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
    if (value instanceof String) {
      intent.putExtra(EXTRA + extra, (String) value);
    } else if (value != null) {
      // Any non-String value is cast to Boolean, so only those two types are accepted. null adds
      // no extra.
      intent.putExtra(EXTRA + extra, (Boolean) value);
    }
    broadcasts.clear();
    app.startService(intent);
    host.run();
    return actions();
  }

  private String actions() {
    final List<String> actions = new ArrayList<>();
    for (Intent broadcast : broadcasts) {
      // "broadcast." is 10 characters, so this leaves only the last part, such as "SAVED".
      actions.add(broadcast.getAction().substring(CACHE.length() + 10));
    }
    return String.join(" ", actions);
  }

  private String cached(String uri, String name) throws IOException {
    // Writes an empty file of that name in the service's cache directory and marks the URI cached.
    return Host.cache(service.cache, uri, name, new byte[0]);
  }

  @Test
  public void downloadEdgeCases() throws IOException {
    server = Host.server(new byte[] {1, 2});
    service.setCurrentFile("c", true);
    host.run();
    final String audio = Host.url(server, "a.wav");
    final List<Intent> progress =
        host.listen("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.PROGRESS");
    // A fresh download gives three status changes, then DOWNLOADED, then a save of the index. The
    // progress broadcast's TOTAL_BYTES is 2, the length of the server's body.
    assertEquals("STATUS_CHANGE STATUS_CHANGE STATUS_CHANGE DOWNLOADED SAVED", send("DOWNLOAD", "FROM_URI", audio));
    assertEquals(2, progress.get(0).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    // The same URI again is found in the cache and is not fetched.
    assertEquals("STATUS_CHANGE ALREADY_IN_CACHE", send("DOWNLOAD", "FROM_URI", audio));

    for (String failing : new String[] {"page.html", "missing.wav"}) {
      final String uri = Host.url(server, failing);
      // An HTML page and a 404 both end in ERROR with the index still saved. broadcasts.get(3) is
      // that ERROR broadcast, whose FILE extra names the URI, and no file is left behind.
      assertEquals("STATUS_CHANGE STATUS_CHANGE STATUS_CHANGE ERROR SAVED", send("DOWNLOAD", "FROM_URI", uri));
      assertTrue(broadcasts.get(3).getStringExtra(EXTRA + "FILE").contains(failing));
      assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
      assertFalse(new File(service.getFilePath(uri)).exists());
    }

    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    final String offline = Host.url(server, "b.wav");
    assertEquals("", send("DOWNLOAD", "FROM_URI", offline));
    assertFalse(service.hasEntry(offline));
    // Neither a cached track nor one with no connection keeps the service in the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cacheIndexIsSavedAndLoadedBack() throws IOException {
    service.setCurrentFile("c", true);
    host.run();
    final String path = cached("u", "u.wav");
    service.setItemState("u", CacheItem.CacheItemState.DOWNLOADED);
    host.run();
    // The first save after the state change writes and broadcasts SAVED. The second finds nothing
    // changed and sends nothing.
    assertEquals("SAVED", send("SAVE_CACHE", "ONLY_IF_CHANGED", true));
    assertEquals("", send("SAVE_CACHE", "ONLY_IF_CHANGED", true));

    // A load that ends after a switch to another file does not block the next load of that file.
    AudioCacheService.registerMap("b", new AudioCacheMap(null));
    // Clearing c's registered map means the next switch to c has to read it from the saved file.
    AudioCacheService.registerMap("c", null);
    service.setCurrentFile("c", true);
    // Both switches happen before host.run, so c's load finishes after the switch to b, whose map
    // is already registered.
    service.setCurrentFile("b", true);
    host.run();
    service.setCurrentFile("c", true);
    assertEquals("LOADED", send("LOAD_CACHE", null, null));

    AudioCacheService.registerMap("c", null);
    // A new instance built outside the Host. With c's map cleared, "u" and its path can only come
    // from the file saved above.
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    service.setCurrentFile("c", true);
    host.run();
    assertTrue(service.containsItem("u"));
    assertEquals(path, service.getFilePath("u"));
  }

  @Test
  public void olderCacheFileIsMergedInAndDeleted() throws IOException {
    service.setCurrentFile("c", true);
    host.run();
    cached("u1", "1");
    final String mine = cached("u2", "2");
    final AudioCacheMap old = new AudioCacheMap(null);
    old.setPath("u2", cached("u2", "2.old"));
    old.setFlag("u2", true);
    old.setPath("u3", "3");
    old.setFlag("u3", true);
    old.write(app, "old");
    service.cache.setPath("u2", mine);

    broadcasts.clear();
    // The loader merges the "old" file into the current map and then deletes that file.
    app.startService(new Intent(app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    host.run();
    // After the merge, u1 stays and u3 is added. u2 takes the old file's path and mine is deleted,
    // with the first broadcast carrying mine as TO_PATH. The current map object stays the same.
    assertTrue(service.containsItem("u1") && service.containsItem("u3"));
    assertFalse(service.getFilePath("u2").equals(mine));
    assertFalse(new File(mine).exists());
    assertEquals(mine, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(app.getFileStreamPath("old").exists());
    assertTrue(AudioCacheService.isNotFound(app, "old"));
    assertSame(service.cache, AudioCacheService.getMap("c"));
  }

  @Test
  public void downloadFinishedForAnotherCacheFileIsRecordedThere() throws IOException {
    server = Host.server(new byte[] {1});
    final String uri = Host.url(server, "a.wav");
    service.setCurrentFile("other", true);
    host.run();
    // The download is queued while "other" is current, and the switch to c happens before the host
    // runs it.
    service.enqueueDownload(uri);
    service.setCurrentFile("c", true);
    broadcasts.clear();
    host.run();

    // The finished download is recorded in other's saved file, not in c. The third broadcast,
    // DOWNLOADED, carries the URI.
    assertFalse(service.hasEntry(uri));
    final AudioCacheMap other = AudioCacheMap.read(app, "other");
    assertTrue(other.isCached(uri));
    assertTrue(new File(other.getPath(uri)).exists());
    assertEquals("STATUS_CHANGE ERROR DOWNLOADED SAVED", actions());
    assertEquals(uri, broadcasts.get(2).getStringExtra(EXTRA + "FROM_URI"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundListenerAndBroadcastSeeStateChanges() {
    // onBind returns a LocalBinder whose getService gives the API used below.
    final AudioCacheApi api =
        ((LocalBinder<AudioCacheService>) service.onBind(null)).getService();
    final List<String> seen = new ArrayList<>();
    api.setListener((uri, state) -> seen.add(uri + " " + state));
    broadcasts.clear();
    api.setItemState("u", CacheItem.CacheItemState.QUEUED);
    // Setting the same state twice notifies the listener once and sends one broadcast, with STATUS
    // "QUEUED".
    api.setItemState("u", CacheItem.CacheItemState.QUEUED);
    host.run();
    assertEquals(List.of("u QUEUED"), seen);
    assertEquals(1, broadcasts.size());
    assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(CacheItem.CacheItemState.QUEUED, api.getItem("u").state);
  }
}
