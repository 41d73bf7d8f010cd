/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFile. It starts the loader,
 * saver, downloader and updater services, and listens to their local broadcasts to update item
 * status and re-announce results as AudioCache broadcasts. The receivers share several fields:
 * currentFile, loadingFile, savingFile, pendingFile, the pendingDownloads set, the activeDownloads
 * counter and the lastChangeTime/lastSaveTime pair. downloadFileWithIntent raises the counter
 * through showForegroundNotification, and the matching terminal broadcasts lower it through
 * releaseBackgroundService; when the count reaches zero the map is saved if it changed and the
 * service leaves the foreground. A static registry maps cache file names to maps so that the maps
 * outlive a single service instance.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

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

/**
 * onCreate registers the four receivers with LocalBroadcastManager. onDestroy unregisters them,
 * saves if anything changed, and detaches the map's listeners.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the cache file that audioCache belongs to, or empty when none has been selected.
     * Download and cancel intents carry it as AUDIO_CACHE_FILENAME so that downloader results can
     * be matched back to this map after a switch.
     */
    private String currentFile = "";
    /**
     * Name of a cache file whose load waits for the running save to end. Each of the saver's
     * SAVED, CANCELLED and ERROR branches loads it and then clears it.
     */
    private String pendingFile = "";

    /**
     * Acts only when the broadcast's file name equals savingFile, so a result for a save this
     * instance is not tracking is ignored. Each outcome clears savingFile and then starts any
     * pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Recording lastSaveTime makes hasUnsavedChanges false until a later status change
            // moves lastChangeTime past it.
            if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent response = new Intent();
                    response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(response);
                    // startSaving refuses a name equal to savingFile, so without this reset the
                    // same file could never be saved again.
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // loadCache itself clears pendingFile when it starts this load. The
                        // assignment below also clears it when loadCache skipped the call because
                        // the name was already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes selected by the MERGE_AND_DELETE extra. True comes from
     * mergeCache, which folds another file's map into the current one. False comes from loadCache,
     * which fills the map of the file being selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // In merge mode the map for fileName is looked up in the static registry. If
                    // no map is registered there, nothing changes and no LOADED broadcast is sent.
                    boolean mergeAndDelete = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean change = false;

                        // A merge request naming the current file itself is ignored.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap cache = findCacheMap(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // The loaded map receives the old current map through mergeCache
                                // and then replaces it, and it is registered under currentFile
                                // rather than under fileName. Example: with current "a" and merge
                                // of "b", b's map becomes the map for "a", b's saved file is
                                // deleted, "b" is marked not found and its registry entry is
                                // removed.
                                if ((cache != audioCache) && (audioCache != null)) {
                                    cache.mergeCache(audioCache);
                                }
                                audioCache = cache;
                                registerCache(currentFile, audioCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as an asynchronous task whose
                                // result is ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marking the file as not found makes later mergeCache calls for
                                // the same name return without starting the loader again.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(fileName);
                                }
                                change = true;
                            }
                        }
                        // lastChangeTime is bumped so that the merged map counts as unsaved and
                        // the next saveIfChanged writes it under currentFile.
                        if (change) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // loadingFile still equals fileName here, so if the registry has no map,
                        // the loadCache call inside selectCache is skipped. selectCache then keeps
                        // the empty map it created. With a map found, the merge flag folds the map
                        // used until now into it.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so that the duplicate-load guard in loadCache stays active
                        // during selectCache above.
                        loadingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                // Only a cancellation of the load this instance started is re-announced.
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.MERGE_AND_DELETE", false);
                // A merge source that cannot be found is marked so it is not requested again. A
                // missing file for a normal load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without a broadcast.
                if (!mergeAndDelete && (fileName != null) && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. `current` is true when the download was started while the
     * same cache file was selected. Otherwise an event is still applied to audioCache when the map
     * already has an item for that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String audioCacheFileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUDIO_CACHE_FILENAME");
            if ((audioCacheFileName != null) && audioCacheFileName.equals(currentFile)) {
                current = true;
            }
            if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                // The URI is tracked as pending here as well as in downloadFileWithIntent. The set
                // ignores the duplicate, and tracking here lets later terminal broadcasts release
                // the foreground count.
                if ((fromUri != null) && (fromUri.length() > 0) && (current || audioCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH");

                    audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    trackPending(fromUri);

                    Intent response = new Intent();
                    response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADING");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
                    response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(response);
                }
            }
            if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH");
                        // The item is marked saved before its status changes, so the status
                        // listener and its STATUS_CHANGE broadcast see the updated item.
                        audioCache.setSaved(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // When auto-play was requested, the caller's PendingIntent is fired
                            // once the file is in place; if it was cancelled, nothing happens.
                            PendingIntent playIntent = intent.getParcelableExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because
                        // isPendingDownload would return false after the removal below.
                        boolean release = current || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is replaced by null. trackPending and isPendingDownload
                            // both handle null.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (release) {
                            releaseBackgroundService();
                        }
                    }

                    // The download belongs to a different cache file, so AudioCacheUpdater is
                    // started to record the path in that file's cache. Its SAVED, CANCELLED and
                    // ERROR broadcasts arrive in AudioCacheUpdaterReceiver. When the current map
                    // also holds the URI, both this branch and the one above run.
                    if (!current) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH");
                        if ((audioCacheFileName != null) && (audioCacheFileName.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent updaterInt = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, then
                                // AUDIO_CACHE_FILENAME, KEY and PATH are set explicitly.
                                updaterInt.putExtras(intent.getExtras());
                            }
                            updaterInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.KEY", fromUri);
                            updaterInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterInt);
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || audioCache.hasItem(fromUri)) {
                        long currentBytes = intent.getLongExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH");
                        // The notification shows only the last path segment. Example:
                        // "/files/audio/abc.mp3" gives "abc.mp3". A backslash is tried only when
                        // no '/' is present, and a path with neither separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        // Byte counts are narrowed to int for setProgress, so counts above
                        // Integer.MAX_VALUE do not fit. Missing extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();

                        // Uses the same id as startForeground, so each progress update replaces
                        // the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || audioCache.hasItem(fromUri)) {
                        // The CANCELLED status reaches clients through the status listener's
                        // STATUS_CHANGE broadcast; no separate AudioCache broadcast is sent.
                        audioCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // The foreground count is released only for downloads this instance
                        // tracked or that belong to the current file, which mirrors the DOWNLOADED
                        // branch.
                        if (current || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseBackgroundService();
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || audioCache.hasItem(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded in the ERROR_MESSAGE extra;
                        // without one a generic error with an empty FILE is sent.
                        if ((error != null) && (error.length() > 0)) {
                            Intent response = new Intent();
                            response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
                            response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE", error);
                            broadcaster.sendBroadcast(response);
                        } else {
                            broadcastError();
                        }

                        // Same release rule as for a cancellation. The error broadcast above is
                        // sent first either way.
                        if (current || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseBackgroundService();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater runs started for downloads that belonged to another
     * cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filePath = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The DOWNLOADED broadcast is sent in both branches, but the count is released
                    // only while the key is pending. If the downloader receiver already removed
                    // the key, this SAVED only re-announces it, so the count drops once per
                    // download.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        releaseBackgroundService();
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.KEY");
                // Cancellation and error send no broadcast of their own. They only end tracking
                // and release the count for a pending key.
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    releaseBackgroundService();
                }
            }
            else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    releaseBackgroundService();
                }
            }
        }
    }

    /**
     * Static map from cache file name to its AudioCacheMap, shared by every service instance in
     * the process and left in place by onDestroy. It is null until the first registerCache call
     * and is then a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns null for a null or empty name or before anything has been registered.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        AudioCacheMap cache = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
            cache = cacheRegistry.get(fileName);
        }
        return cache;
    }

    /**
     * A null cache removes the entry, and a null or empty name is ignored. The registry is created
     * on first use even when the call only removes an entry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * The flag lives in the SharedPreferences file named by TAG; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Entries are keyed as "notfound_" plus the file name.
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any file never marked.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean(KEY_NOT_FOUND_PREFIX + fileName, false);
            }
        }
        return notFound;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or empty when no save is running; onCreate sets it to empty.
     */
    private String savingFile;

    /**
     * The saver intent carries only the file name, and the map is registered under that name
     * first. A second request for the name already being saved is dropped, not queued: two quick
     * saves of "a" start one saver run.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFile))) {
            Intent saverInt = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, saverInt);
        }
    }

    /**
     * With a live instance the check runs directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED and no FILENAME is sent, so onStartCommand falls back to currentFile.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Saves under currentFile only when a status change happened after the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Registering before saving keeps the outgoing map findable under its old name, so selecting
     * that file again reuses it instead of loading it from disk.
     */
    private void flushCurrent() {
        registerCache(currentFile, audioCache);
        saveCache(currentFile);
    }

    /**
     * With no registered map, an empty map is created, registered and filled by the loader; the
     * LOADED broadcast later calls this again and finds it. With a registered map, the listeners
     * are re-attached and, when merge is set, the previous map is folded into it. currentFile is
     * updated in both cases.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap cache = findCacheMap(fileName);
        if (cache == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            audioCache.statusListener = statusListener;
            registerCache(fileName, audioCache);
            loadCache(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && (audioCache != null) && (cache != audioCache)) {
                cache.mergeCache(audioCache);
            }
            audioCache = cache;
        }
        currentFile = fileName;
    }

    /**
     * Called by AudioCacheMap with the outcome of deleting an item's file. Success is announced as
     * DELETED, and failure as ERROR with a formatted message.
     */
    private final AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Every status change bumps lastChangeTime so that the next saveIfChanged writes the map. The
     * change is broadcast with the status name in STATUS and the key in FILE, then passed to the
     * optional listener.
     */
    private AudioCacheControl.CacheStatusListener statusListener = new AudioCacheControl.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent response = new Intent();
            response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.STATUS_CHANGE");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.STATUS", status.name());
            response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILE", key);
            broadcaster.sendBroadcast(response);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Both use System.currentTimeMillis and start at 0, so a new instance reports no unsaved
     * changes until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Example: a change at 1000 and a save at 900 gives true; a SAVED broadcast at 1200 makes it
     * false. Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of download requests holding the foreground notification; releaseBackgroundService
     * never lets it go below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloader outcome is still awaited; null rather than empty when nothing is
     * pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Field initialisers run in textual order, so deleteListener above is already set here. The
     * status listener is attached in onCreate.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Name of the file being loaded, or empty; loadCache ignores a request for this name.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcaster;
    private AudioCacheControl.CacheStatusListener listener;

    /**
     * Built once and reused, so each progress update changes the same builder and setContentText
     * replaces the previous text. On Android O and later, channel "audio_cache" is created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more holder. startForeground with the same id replaces the visible
     * notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads raise the count to 2. The first outcome lowers it to 1 and the
     * service stays in the foreground; the second lowers it to 0, saves if changed and removes the
     * notification. Extra calls leave the count at 0.
     */
    private void releaseBackgroundService() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Also used as the SharedPreferences file name for not-found flags.
     */
    private static final String TAG = "AudioCacheService";

    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster must exist before the receivers below are registered, and the map's
        // cache directory is set before any path is built.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        AudioCacheMap.setCacheDirectory(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, and the channel must be created before
        // the first foreground notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one.
        if ((audioCache == null) || (audioCache == AudioCacheMap.EMPTY)) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        audioCache.statusListener = statusListener;

        // Each receiver is registered at most once per instance, guarded by its field being null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Starts as an empty string, the same idle value the receivers write back.
                savingFile = "";
                broadcaster.registerReceiver(saverReceiver, filter);
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                loadingFile = "";
                broadcaster.registerReceiver(loaderReceiver, filter);
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY tells the system not to recreate the
     * service after it is killed to redeliver commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, startSaving ignores
            // the request.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is forced even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
            // Same fallback as for saving. An empty name, or a name already loading, is ignored by
            // loadCache.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            loadCache(fileName);
        }
        else if (action.equals("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
            // OVERWRITE only decides whether an existing cached copy is reused; see
            // downloadFileWithIntent.
            boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT");
            downloadFileWithIntent(fromUri, overwrite, autoPlay, playIntent);
        }
        else if (action.equals("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast handler can run against the map after
        // it is cleared below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before audioCache is cleared. startSaving has already put that map into the static
        // registry under the file's name.
        saveIfChanged();

        if (audioCache != null) {
            // The map may still be held by the static registry, so its listeners are detached and
            // it no longer calls into this destroyed instance.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    /*
     *  Downloads
     */

    public final boolean downloadFile(String fromUri, boolean autoPlay) {
        // Plain download: no overwrite and no play intent.
        return downloadFileWithIntent(fromUri, false, autoPlay, null);
    }

    /**
     * Creates the set on first use; adding a URI already present has no effect.
     */
    private void trackPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * A URI that is already pending returns true without touching the counter. Otherwise the
     * counter is raised once. The cached-copy path and the failure path release it at once, while
     * the queued path holds it until the downloader's outcome. Returns false for a null or empty
     * URI, a missing map or no network.
     */
    public final boolean downloadFileWithIntent(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        showForegroundNotification(notification);

        if ((audioCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // An item recorded as downloaded is reused only if its file still exists. Otherwise
            // the download starts again.
            if (!overwrite && audioCache.isDownloaded(fromUri)) {
                String toPath = audioCache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    audioCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseBackgroundService();
                    return true;
                }
            }

            // Without a connection, control falls through to the release and false below.
            if (NetworkUtils.isConnected()) {
                audioCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File workingDirectory = new File(audioCache.getCacheDirectory());
                workingDirectory.mkdirs();
                String toPath = audioCache.createFilePath(fromUri);
                // The path is stored before the downloader starts, and TO_PATH is read back from
                // the map.
                audioCache.setFilePath(fromUri, toPath);

                Intent downInt = new Intent(AudioCacheService.this, FileDownloader.class);
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH", audioCache.getFilePath(fromUri));
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ACCEPT_HEADER", "audio/*");
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", autoPlay);
                // Lets the downloader receiver tell whether a result belongs to the map still
                // selected, even after the user switches files.
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUDIO_CACHE_FILENAME", currentFile);
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always gets false here; the overwrite argument only controlled
                // the cached-copy check above.
                downInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<String>();
                invalidMimeTypes.add("text/html");
                downInt.putStringArrayListExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(downInt);

                // Tracked only after the downloader was started, so a terminal broadcast for this
                // URI will release the count.
                trackPending(fromUri);
                return true;
            }
        }

        releaseBackgroundService();
        return false;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The downloader's CANCELLED
     * broadcast then sets the status and releases the count.
     */
    public final void cancelDownload(String fromUri) {
        if ((audioCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheStatus status = audioCache.getItemStatus(fromUri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Context context = getApplicationContext();
                Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /*
     *  Cache control
     */

    public final void selectFile(String fileName) {
        // Reselecting the current file does nothing. With no file selected yet, the new map
        // absorbs what the initial map held. Otherwise the current map is registered and saved
        // first, and the switch happens without merging. With no map at all, it selects without
        // flushing.
        if (fileName.length() > 0) {
            if (audioCache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    selectCache(fileName, true);
                    return;
                }
                flushCurrent();
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Skips names marked as not found and the current file. Otherwise the loader is started in
     * merge mode, handled in AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName) && !fileName.equals(currentFile)) {
                Intent loadInt = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME", fileName);
                loadInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.MERGE_AND_DELETE", true);
                startService(loadInt);
            }
        }
    }

    /**
     * A request for the file already loading is ignored. loadingFile is set before the loader
     * starts, so a second call arriving at once is also skipped.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFile))) {
            Intent loadInt = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadInt.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadInt);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Always saves the current map, whatever name is given.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, audioCache);
    }

    /**
     * Returns true for any downloaded item, even when its path is empty and nothing changes, or
     * when the asynchronous delete is still running. Otherwise it returns false. A missing file
     * resets the item at once without a DELETED broadcast. The callback resets it only after a
     * successful delete.
     */
    public final boolean deleteCache(String fromUri) {
        if ((audioCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (audioCache.isDownloaded(fromUri)) {
                String filePath = audioCache.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean deleted) {
                                if (deleted) {
                                    audioCache.setSaved(fromUri, false);
                                    audioCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(fromUri, message);
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        audioCache.setSaved(fromUri, false);
                        audioCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /*
     *  Broadcasts
     */

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when a requested download is served from an existing cached file.
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Used for both load and save cancellations; receivers tell them apart by FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(response);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with only an empty FILE extra
     * instead of ERROR_MESSAGE and FROM_URI.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILE", "");
        broadcaster.sendBroadcast(response);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE", message);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Announces that the map for fileName is selected and filled, whether by load or by merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(response);
    }

    /*
     *   Transient queries
     */

    @Override
    public final CacheItem.CacheStatus getItemStatus(String fromUri) {
        // Returns NONE when no map exists, as after onDestroy.
        if (audioCache != null) {
            return audioCache.getItemStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns an empty item rather than null when no map exists.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (audioCache != null) {
            return audioCache.getCacheItem(fromUri);
        }
        return CacheItem.createEmpty();
    }

    public final boolean hasItem(String fromUri) {
        if (audioCache != null) {
            return audioCache.hasItem(fromUri);
        }
        return false;
    }

    /**
     * -1 signals that no map exists.
     */
    @Override
    public final int getProgress(String fromUri) {
        if (audioCache != null) {
            return audioCache.getProgress(fromUri);
        }
        return -1;
    }

    /**
     * Like the other setters, it does nothing when no map exists. Status changes still reach the
     * status listener through the map.
     */
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int percent) {
        if (audioCache != null) {
            audioCache.setProgress(fromUri, percent);
        }
    }

    /**
     * Progress and status are set in one call on the map.
     */
    public final void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheStatus status) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(fromUri, percent, status);
        }
    }

    public final void setSaved(String fromUri, boolean saved) {
        if (audioCache != null) {
            audioCache.setSaved(fromUri, saved);
        }
    }

    /*
     *   Persistent queries
     */

    public final boolean isDownloaded(String fromUri) {
        // The accessors below return false or "" when no map exists.
        if (audioCache != null) {
            return audioCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (audioCache != null) {
            return audioCache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (audioCache != null) {
            return audioCache.getFileName(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (audioCache != null) {
            return audioCache.getCacheDirectory();
        }
        return "";
    }
}
