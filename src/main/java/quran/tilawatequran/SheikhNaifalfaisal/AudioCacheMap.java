/*
 * Keeps a CacheItem for each audio URL, holding its status, saved flag, file name and playback
 * position, in a LinkedHashMap ordered by last access. Once the size passes the capacity, the
 * least recently used entry is dropped; if it was saved, its file is deleted and the delete
 * listener is told. File paths are built against one static directory, which setCacheDirectory
 * sets and which should be set before any path is made. The accessors lock on the map, and status
 * changes go through update, which tells the status listener after the lock is released. load and
 * save convert the map to and from a JSON array in an app-private file.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by audio URL, kept in the order of their last use. When the map
 * grows past its capacity the least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Called after deletion of an evicted saved entry's file was tried; deleted is false when
     * File.delete failed.
     */
    interface CacheDeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0 nothing can stay: putting one entry makes the size 1, which is greater than
     * 0, so that entry is at once the eldest and is removed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloaded files are kept, shared by every map.
     */
    private static String cacheDirectory = "";

    /**
     * volatile so that a listener set on one thread is seen by the thread that evicts or updates.
     */
    volatile CacheDeleteListener deleteListener;
    volatile AudioCacheControl.CacheStatusListener statusListener;

    /**
     * Access order is true, so every get or put moves the entry to the end, and the eldest is the
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 3, putting a fourth key makes the size 4, which is greater than 3,
                // so the eldest goes; one insert removes at most one entry.
                if (size() <= capacity) {
                    return false;
                }
                // Only saved entries have a file on disk; an unsaved entry just leaves the map.
                if (eldest.getValue().saved) {
                    // The file name is passed as the key, so unless it is also a URL key,
                    // getFilePath joins it with the cache directory.
                    String filePath = getFilePath(eldest.getValue().fileName);
                    boolean deleted = new File(filePath).delete();
                    // The volatile field is read once into a local, so a listener cleared between
                    // the check and the call cannot end up being called as null.
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), filePath, deleted);
                    }
                }
                // The entry is removed even when deleting its file failed.
                return true;
            }
        };
    }

    /**
     * Keeps downloads in the app's external podcasts folder, or in its internal storage when
     * there is no external storage.
     */
    static void setCacheDirectory(Context context) {
        // getExternalFilesDir returns null when external storage is not available.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio");
        }
        cacheDirectory = directory.getAbsolutePath();
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A new path in the cache directory for the URL's file.
     */
    String createFilePath(String key) {
        // The hex hash of the URL keeps apart URLs whose last segments give the same name, for
        // example two URLs both ending in /001.mp3. The path is not recorded here; setFilePath
        // stores it.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    /**
     * The path in the cache directory of the file kept for the URL key, or of the file named key.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // The key is taken as a URL when an entry exists for it, and otherwise as a file name.
        String name = item != null ? item.fileName : key;
        // An entry with no file name gives an empty path rather than the directory itself.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    synchronized void setFilePath(String key, String filePath) {
        // Creates the entry if it is missing and keeps only the file's name, so the stored path
        // follows cacheDirectory.
        item(key).fileName = new File(filePath).getName();
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new empty item that is not put in the map, so changing it has no
        // effect on the cache.
        return item != null ? item : CacheItem.createEmpty();
    }

    synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 means no position is kept, as AudioCacheControl.getProgress states.
        return item != null ? item.progress : -1;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        // A null progress leaves the kept position as it is.
        update(key, null, status);
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        update(key, progress, status);
    }

    /**
     * A change of status reaches the status listener.
     */
    private void update(String key, Integer progress, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            if (progress != null) {
                item.progress = progress;
            }
            // Compared before assigning, so setting the same status twice calls the listener only
            // the first time.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called after the lock is released, so it runs without holding this map's
        // lock.
        AudioCacheControl.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Folds the other map's entries into this one. Where both hold a URL, what the other entry
     * knows wins: its status unless NONE, its file, its position unless -1; a file saved in either
     * stays saved.
     */
    void mergeCache(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The other map's entries are copied under its own lock, and that lock is released
            // before this one is taken, so the two locks are never held together, even when two
            // maps merge into each other.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem from = entry.getValue();
                // item() creates missing entries and, because of access order, moves existing ones
                // to the recent end; a new entry can evict an old one once the capacity is passed.
                CacheItem into = item(entry.getKey());
                if (from.status != CacheItem.CacheStatus.NONE) {
                    into.status = from.status;
                }
                if (from.fileName.length() > 0) {
                    into.fileName = from.fileName;
                }
                if (from.progress != -1) {
                    into.progress = from.progress;
                }
                // An entry saved here but not saved in the other map stays saved.
                into.saved |= from.saved;
            }
        }
    }

    /**
     * Every caller holds this map's lock, or in load owns a map not yet shared.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads a map from the app-private file; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, which JSON does not need.
                text.append(line);
            }
        } finally {
            reader.close();
        }
        // The loaded map has no listeners, and its capacity is whatever defaultCacheSize returns.
        // If that is 2 and the file holds three entries, the first is evicted when the third is
        // added, and its file is deleted if it was saved.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray entries = new JSONArray(text.toString());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.saved = entry.getBoolean("saved");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both kinds of parse failure become IOException, so callers handle one type.
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }

    /**
     * Writes the map to the app-private file.
     */
    void save(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The JSON is built under the lock, but the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("saved", item.saved)
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
