package com.lanrovo.bassem.karbalae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Android host's part under Robolectric, which records startService and bindService but
 * starts no service: it hands each recorded intent to the real service and idles the main looper.
 */
final class Host {
  private final Map<Class<?>, Service> services = new HashMap<>();
  private final Application app = RuntimeEnvironment.getApplication();

  Host() {
    // Static state outlives a test in Robolectric's class loader.
    AudioCacheService.registerMap("cache_karbalae", null);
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
}
