/*
 * Keeps one in-memory AudioCacheMap for the current cache file and drives separate services that
 * load and save cache files, download audio into the cache and update entries that belong to other
 * cache files. Requests arrive as start intents or direct calls through the binder. Results come
 * back as local broadcasts, which the inner receivers turn into map updates and the service's own
 * AudioCache broadcasts. Shared state includes a static registry of maps by file name, which the
 * save path fills before handing over only a name, and timestamps that decide whether a save is
 * needed. A download counter and a set of pending URIs keep the service in the foreground with a
 * progress notification until every tracked download ends, and then a save runs if anything
 * changed.
 */
package com.lanrovo.bassem.karbalae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Process-wide registry of maps by cache file name, shared by every instance; it is created
	 * lazily in registerMap and getMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Wall-clock milliseconds; isDirty compares this with lastChangeTime, so a change made in the
	 * same millisecond as the save start does not count as dirty.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by itemStatusListener on every item state change and by the loader receiver when a
	 * load or merge replaces the map.
	 */
	private long lastChangeTime;
	/**
	 * Copied into lastSaveTime only when SAVED arrives for the matching file.
	 */
	private long saveStartTime;
	/**
	 * Name of the save in flight, or "" when none; startSave refuses to start a second save under
	 * the same name, and saver replies are only acted on when their name matches.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or "" when none; loadFile drops a repeat request for this name,
	 * and loader replies for other names are ignored except for merge-and-delete ones.
	 */
	private String loadingFileName;
	/**
	 * Number of downloads this service is tracking for the foreground notification; it is clamped
	 * at zero on each decrement.
	 */
	private int activeDownloads;
	/**
	 * File whose contents `cache` holds; "" until setCurrentFile runs, and used as the default
	 * name for SAVE_CACHE and LOAD_CACHE when the intent carries none.
	 */
	String currentFile = "";
	/**
	 * A file to load once the current save ends; the saver receiver loads it on SAVED, CANCELLED
	 * or ERROR, and loadFile clears it when it starts loading that name.
	 */
	private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheApi.ServiceListener listener;
    /**
     * URIs that were handed to the downloader or reported as DOWNLOADING; the set is nulled
     * whenever it becomes empty, so every reader must allow null.
     */
    private Set<String> pendingDownloads;

    /**
     * A null map removes the entry, and a null or empty name is ignored, so the registry never
     * holds an empty key.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
	        if (cacheMaps == null) {
		        cacheMaps = new ConcurrentHashMap<>();
	        }
	        if (map != null)
	            cacheMaps.put(filename, map);
	        else
	            cacheMaps.remove(filename);
        }
    }

	public static AudioCacheMap getMap(final String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Reads a per-file flag from this service's private preferences under "notfound_" plus the
	 * name; it defaults to false. The name must not be null, since length is called on it first.
	 */
	static boolean isNotFound(final Context context, final String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}
	/**
	 * The flag is only ever set to true here and is written with apply, so the write to disk
	 * happens in the background.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// The cache has changed since it was last saved
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * startSave does nothing when currentFile is empty, cache is null or a save of currentFile is
	 * already running, so this may start nothing.
	 */
	private void saveIfDirty() {
		if (isDirty()) {
			startSave(currentFile, cache);
		}
	}

	/**
	 * Built once and reused, so text and progress set for one notification stay on the builder for
	 * the next build. The channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

    /**
     * The saver is given only the file name, so the map is registered under that name first.
     * Starting a save for a different name while one runs replaces savingFileName, and replies for
     * the earlier save then no longer match.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
	    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
		    final Intent intent = new Intent(this, AudioCacheSaver.class);
		    registerMap(filename, map);
		    intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILENAME", filename);
		    savingFileName = filename;
		    saveStartTime = System.currentTimeMillis();
		    // Started as a foreground service, so it can be started on Android O and later even
		    // while the app is in the background.
		    ContextCompat.startForegroundService(this, intent);
	    }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager must be set before any receiver is registered or any broadcast is sent, so
     * it comes first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the low-importance channel is what the
		// download notification from getNotificationBuilder posts to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

        // The field initialiser already built a map; it is replaced only when it was cleared or is
        // the shared EMPTY map. The status listener is attached either way so item changes mark
        // the cache dirty.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
	        cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = itemStatusListener;

        // Each receiver is registered once and guarded by its null check; onDestroy unregisters it
        // and nulls it again.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // No save can be in flight for a new registration, so the name guard starts empty.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

	    if (updaterReceiver == null) {
		    final IntentFilter intentFilter = new IntentFilter("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.SAVED");
		    intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.CANCELLED");
		    intentFilter.addAction("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    updaterReceiver = new AudioCacheUpdaterReceiver();
		    broadcastManager.registerReceiver(updaterReceiver, intentFilter);
	    }
    }

    /**
     * Receivers are removed before the final save, so replies to that save or to earlier work are
     * not handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

	    if (updaterReceiver != null) {
		    broadcastManager.unregisterReceiver(updaterReceiver);
		    updaterReceiver = null;
	    }

	    // This save can still start the saver even though the saver receiver is already gone.
	    this.saveIfDirty();

        // Listeners are detached so a map that stays in the static registry no longer calls back
        // into this service; the public accessors check cache for null afterwards.
        if (cache != null) {
	        cache.statusListener = null;
	        cache.listener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action string; START and SET_ITEM need no work. The intent and its action
     * must not be null. START_NOT_STICKY means the system does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    final String action = intent.getAction();
	    if (action.equals("com.lanrovo.bassem.karbalae.AudioCache.action.START")) {
		    // Nothing to do
	    } else if (action.equals("com.lanrovo.bassem.karbalae.AudioCache.action.SAVE_CACHE")) {
		    String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
		    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
			    filename = currentFile;
		    }
		    // With ONLY_IF_CHANGED a save runs only when isDirty is true; without it a save always
		    // starts, subject to startSave's own guards.
		    final boolean onlyIfChanged = intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.ONLY_IF_CHANGED", false);
		    if (!onlyIfChanged || isDirty()) {
			    saveFile(filename);
		    }
	    } else if (action.equals("com.lanrovo.bassem.karbalae.AudioCache.action.LOAD_CACHE")) {
		    String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
		    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
			    filename = currentFile;
		    }
		    loadFile(filename);
	    } else if (action.equals("com.lanrovo.bassem.karbalae.AudioCache.action.SET_ITEM")) {
		    // Nothing to do
	    } else if (action.equals("com.lanrovo.bassem.karbalae.AudioCache.action.DOWNLOAD")) {

	    	// OVERWRITE only skips the already-in-cache check in download; the downloader itself
	    	// is always told not to overwrite.
	    	boolean manualOverride = intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.OVERWRITE", false);
	    	boolean autoPlay = intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY", false);
	    	PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY_INTENT");

		    final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");
		    download(fromUri, manualOverride, autoPlay, autoplayIntent);
	    } else if (action.equals("com.lanrovo.bassem.karbalae.AudioCache.action.DELETE")) {
		    final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");
		    deleteCachedFile(fromUri);
	    }
	    return START_NOT_STICKY;
    }

	/**
	 * The set drops duplicates, so adding a URI that is already pending changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * A repeat request for the name already loading is dropped. The loader is started as a plain
	 * service, unlike the saver.
	 */
	final void loadFile(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an empty FILE extra and no message, which sets it apart from the two-argument form
	 * that carries the URI and a message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles two kinds of load result: a normal load of the current file, and a merge-and-delete
	 * load whose map is folded into the current one and whose file is then removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Example: currentFile is "a" and the loader reports "b" with
						// MERGE_AND_DELETE. The map registered as "b" gets this service's
						// listeners, absorbs the current map, becomes cache and is registered as
						// "a". File "b" is deleted, marked not found and dropped from the
						// registry. lastChangeTime is bumped so the next save writes the merge
						// into "a". loadingFileName is left as it is.
						if (!filename.equals(currentFile)) {
							final AudioCacheMap otherMap = getMap(filename);
							if (otherMap != null) {
								otherMap.listener = mapListener;
								otherMap.statusListener = itemStatusListener;
								if (otherMap != cache) {
									if (cache != null) {
										otherMap.merge(cache);
									}
								}
								cache = otherMap;
								registerMap(currentFile, cache);
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void done(final boolean success) {
											// Ignored
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// setCurrentFile with autoMerge takes the map the loader registered and
						// merges the old one into it. If no map is registered, it creates one and
						// calls loadFile, which does nothing because loadingFileName still equals
						// this name; the name is cleared right after.
						if (filename.equals(currentFile)) {
							setCurrentFile(filename, true);
							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						} else if (filename.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Always saves the current cache, whatever name is given, so this writes the current map out
	 * under that name.
	 */
	final void saveFile(final String filename) {
		startSave(filename, cache);
	}
	void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * SAVED, CANCELLED and ERROR each release the save guard and then start any pending load; only
	 * SAVED moves lastSaveTime, so after a cancelled or failed save the cache stays dirty.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// The save time is when the save started, not when SAVED arrives. For example,
					// if a save starts at 900, a change happens at 1000 and SAVED arrives at 1200,
					// then isDirty is still true afterwards.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFileName = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * If no map is registered for the name, a new one is registered and filled by a load. If one
	 * exists, it takes over, and with autoMerge the previous map's contents are merged into it
	 * first; without autoMerge the previous map is simply dropped. loadFile runs before
	 * currentFile changes, but loader results arrive by broadcast later, when currentFile already
	 * holds the new name.
	 */
	final void setCurrentFile(final String filename, final boolean autoMerge) {
		AudioCacheMap otherMap = getMap(filename);
		if (otherMap == null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = itemStatusListener;
			registerMap(filename, cache);
			loadFile(filename);
		} else {
			otherMap.listener = mapListener;
			otherMap.statusListener = itemStatusListener;
			if (autoMerge && cache != null) {
				if (otherMap != cache) {
					otherMap.merge(cache);
				}
			}
			cache = otherMap;
		}
		currentFile = filename;
	}

	@Override
	public final void setListener(final AudioCacheApi.ServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * These setters do nothing once onDestroy has cleared cache.
	 */
	public final void setItemFlag(final String uri, final boolean value) {
		if (cache != null) {
			cache.setFlag(uri, value);
		}
	}
	public final void setItemProgress(final String uri, final int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	public final void setItemState(final String uri, final CacheItem.CacheItemState state) {
		if (cache != null) {
			cache.setState(uri, state);
		}
	}

	/**
	 * Reports deletions made by the map itself, either as DELETED or as an error whose message
	 * includes the path.
	 */
	private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void deleted(final String uri, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Java runs field initialisers in the order they are written, so mapListener is already set
	 * when this map is built.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	public final boolean enqueueDownload(final String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * Returns true when the URI is already pending, already cached with its file present, or
	 * handed to the downloader. Returns false when cache is null, the URI is null or empty, or
	 * ConnectionUtils.isAvailable() is false. The notification is built before these checks, even
	 * on paths that never use it.
	 */
	public final boolean download(final String fromUri, boolean manualOverride, boolean autoPlay, PendingIntent autoplayIntent) {

		if (isPending(fromUri)) {
			return true;
		}

		// Reusing same notification
		Notification progressNotification = getNotificationBuilder()
				.setContentText("")
				.build();


		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file has been removed falls through and is downloaded again.
			// getPath must not return null here, since it goes straight into new File.
			if (!manualOverride && cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (new File(path).exists()) {
					cache.setState(fromUri, CacheItem.CacheItemState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI", fromUri);
					intent.putExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (ConnectionUtils.isAvailable()) {
				// The state is set to QUEUED before the path is created, so listeners see the
				// queued state first.
				cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
				// The directory must exist before the downloader writes into it; if it already
				// exists, mkdirs just returns false.
				new File(cache.getDirectory()).mkdirs();
				final String path = cache.createPath(fromUri);
				cache.setPath(fromUri, path);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI", fromUri);
				intent.putExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.lanrovo.bassem.karbalae.extra.ACCEPT_HEADER", "audio/*");

				intent.putExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY", autoPlay);

				// Records which cache file owned the download, so the receiver can later tell
				// whether it still belongs to currentFile or must go to the updater.
				intent.putExtra("com.lanrovo.bassem.karbalae.extra.AUDIO_CACHE_FILENAME", currentFile);

				intent.putExtra("com.lanrovo.bassem.karbalae.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.lanrovo.bassem.karbalae.extra.OVERWRITE", false);
				ArrayList<String> badMimeTypes = new ArrayList<>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.lanrovo.bassem.karbalae.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				// This is counted only for downloads handed to the downloader. Only the downloader
				// and updater receivers decrement it, and they clamp it at zero.
				activeDownloads++;
				// Uses the same id as the progress updates, so those updates replace this
				// notification rather than adding another.
				startForeground(R.id.audio_download_notification, progressNotification);
				startService(intent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs a connection and a cached entry. If the file still exists it is deleted in the
	 * background and the result is reported later. If it is already gone, the entry is reset at
	 * once. Both cases, and an empty stored path, return true.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectionUtils.isAvailable() && cache.isCached(fromUri)) {
			final String path = cache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// The callback may run after onDestroy has cleared cache, so it keeps this map.
					final AudioCacheMap map = cache;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void done(final boolean success) {
							if (success) {
								map.setFlag(fromUri, false);
								map.setState(fromUri, CacheItem.CacheItemState.READY);
								broadcastDeleted(fromUri, path);
								return;
							}
							broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				cache.setFlag(fromUri, false);
				cache.setState(fromUri, CacheItem.CacheItemState.READY);
			}
			return true;
		}
		return false;
	}
	/**
	 * After onDestroy this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(final String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

    public final boolean hasEntry(final String fromUri) {
	    if (cache != null) {
		    return cache.contains(fromUri);
	    }
	    return false;
    }

    public final String getFilePath(final String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}
	/**
	 * Returns false for a null URI and when the set has been nulled after becoming empty.
	 */
	final boolean isPending(final String fromUri) {
    	return pendingDownloads != null
			    && fromUri != null
			    && pendingDownloads.contains(fromUri);
	}

	/**
	 * Each action is applied to the current map only when the download belongs to currentFile or
	 * the map already has the URI. The map is not null here, because onDestroy unregisters this
	 * receiver before clearing cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			final String sourceFilename = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = sourceFilename != null && sourceFilename.equals(currentFile);


			if ("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						final String path = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH");
						cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

						// Adds the URI even when download did not, so a download started elsewhere
						// is still known to be pending.
						addPendingDownload(fromUri);

						AudioCacheService.this.broadcastDownloading(fromUri, path);
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (isCurrentFile || cache.contains(fromUri)) {
						final String path = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH");
						cache.setFlag(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// The PendingIntent is no longer valid
								}
							}
						}
						// Worked out before the URI is removed, since removing it would make
						// isPending false. Example: with two tracked downloads the counter is 2.
						// The first DOWNLOADED makes it 1 and keeps the notification. The second
						// makes it 0, runs saveIfDirty and removes the notification.
						boolean tracked = isCurrentFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Releasing memory
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, path);
						if (tracked) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveIfDirty();
								stopForeground(true);
							}
						}
					}

					// Runs even when the branch above also updated the current map for a URI it
					// already held.
					if (!isCurrentFile) {
						// The download belongs to another cache file, so let the updater record it there
						final String path = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH");

						if (sourceFilename != null && !sourceFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {

							Intent updateService = new Intent("com.lanrovo.bassem.karbalae.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied across, including AUTOPLAY and its
							// PendingIntent, so the updater receiver can start playback once the
							// entry is recorded.
							updateService.putExtras(intent.getExtras());
							updateService.putExtra("com.lanrovo.bassem.karbalae.extra.AUDIO_CACHE_FILENAME", sourceFilename);
							updateService.putExtra("com.lanrovo.bassem.karbalae.extra.KEY", fromUri);
							updateService.putExtra("com.lanrovo.bassem.karbalae.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updateService);
						}
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.contains(fromUri)) {
						// Both values default to 0 when the extras are missing; they are cast to
						// int for the progress bar.
						final long progress = intent.getLongExtra("com.lanrovo.bassem.karbalae.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.lanrovo.bassem.karbalae.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH");
						if (path == null) {
							path = "";
						} else {
							// Only the file name is shown: "/x/y/a.mp3" becomes "a.mp3". A
							// backslash is tried when no slash is found, and a name with neither
							// is kept whole.
							int i = path.lastIndexOf('/');
							if (i < 0) {
								i = path.lastIndexOf('\\');
							}
							if (i >= 0) {
								path = path.substring(i + 1);
							}
						}
						Notification progressNotification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, progressNotification);
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (isCurrentFile || cache.contains(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
						// The counter and pending set are only changed for downloads this service
						// tracks, so reports for entries it never queued cannot lower the count.
						if (isCurrentFile || isPending(fromUri)) {

							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								// Releasing memory
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (isCurrentFile || cache.contains(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
						// A downloader message, if present, goes in the FILE extra of the error
						// broadcast; otherwise the generic error with an empty FILE is sent.
						String message = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.lanrovo.bassem.karbalae.extra.FILE", message);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrentFile || isPending(fromUri)) {

							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								// Releasing memory
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gets results for downloads that were recorded in another cache file. DOWNLOADED is broadcast
	 * either way, but the counter and pending set change only when the URI was pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String path = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.PATH");

					// Playback for a download handled by the updater is started only after the
					// updater reports the entry saved.
					if (intent.getBooleanExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanrovo.bassem.karbalae.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// The PendingIntent is no longer valid
							}
						}
					}

					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Releasing memory
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							AudioCacheService.this.saveIfDirty();
							stopForeground(true);
						}

					} else {
						AudioCacheService.this.broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Releasing memory
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							AudioCacheService.this.saveIfDirty();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lanrovo.bassem.karbalae.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrovo.bassem.karbalae.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Releasing memory
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							AudioCacheService.this.saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

    final void broadcastDeleted(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

	void broadcastDownloading(final String fromUri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

	final void broadcastDownloaded(final String fromUri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses ERROR_MESSAGE for the text and FILE for the URI, unlike the downloader-error path,
     * which puts the message in FILE.
     */
    final void broadcastError(final String fromUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Every item state change marks the cache dirty, sends STATUS_CHANGE with the enum name and
     * passes the change on to a listener set through setListener, if there is one.
     */
    private ServiceListener itemStatusListener = new ServiceListener() {
            @Override
            public void stateChanged(final String fromUri, final CacheItem.CacheItemState state) {
	            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                final Intent intent = new Intent();
                intent.setAction("com.lanrovo.bassem.karbalae.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanrovo.bassem.karbalae.extra.STATUS", state.name());
                intent.putExtra("com.lanrovo.bassem.karbalae.extra.FILE", fromUri);
                broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.listener != null) {
	                AudioCacheService.this.listener.stateChanged(fromUri, state);
                }
            }
        };
}
