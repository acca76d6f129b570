package com.lanrovo.bassem.karbalae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host's part under Robolectric, which records startService and bindService but
 * starts no service: it hands each recorded intent to the real service and idles the main looper.
 */
final class Host {
  private final Map<Class<?>, Service> services = new HashMap<>();
  private final Application app = RuntimeEnvironment.getApplication();

  Host() {
    // Static state outlives a test in Robolectric's class loader.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    Audio271761_PlaylistManager.setCurrentPlaylist(null);
    AudioService.onPlaylistLoaded(null);
    ConnectionUtils.init(app);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Robolectric's MediaPlayer plays any file it is given.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
  }

  /** The running instance of a service that is not an IntentService, created on first use. */
  <T extends Service> T service(Class<T> type) {
    return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
  }

  /** Delivers every recorded start of a service, idling the main looper, until none is left. */
  void run() {
    for (Intent intent; ; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if ((intent = shadowOf(app).getNextStartedService()) == null) {
        return;
      }
      try {
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class && intent.getAction() == null) {
          continue; // a bindService, which Robolectric records as a start too
        } else if (IntentService.class.isAssignableFrom(type)) {
          Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
              .create().handleIntent().destroy();
        } else {
          service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
        }
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Runs the host until the condition holds, for work on other threads; false after 5 s. */
  boolean runUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      run();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(10);
    }
    return false;
  }

  /** Records the local broadcasts of the given actions. */
  List<Intent> listen(String... actions) {
    final List<Intent> received = new ArrayList<>();
    final IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** A loopback HTTP server: *.wav answers the audio, *.html a page, a name with "missing" 404. */
  static HttpServer server(byte[] audio) throws IOException {
    final HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      final byte[] body = path.endsWith(".wav") ? audio : "<html></html>".getBytes();
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : "text/html");
      exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Makes the URI cached in the map, with a file of the content, or a folder for null. */
  static String cache(AudioCacheMap map, String uri, String name, byte[] content) throws IOException {
    final File file = new File(map.getDirectory(), name);
    file.getParentFile().mkdirs();
    if (content != null) {
      Files.write(file.toPath(), content);
    } else {
      file.mkdir();
    }
    map.setPath(uri, file.getPath());
    map.setFlag(uri, true);
    return file.getPath();
  }

  static String url(HttpServer server, String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }
}
