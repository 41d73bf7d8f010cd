/*
 * Records one finished download in a named cache file. It uses the map AudioCacheService has
 * registered for that file if there is one; otherwise it loads the file, or starts an empty map
 * when the file does not exist. It then marks the URL as downloaded to the given path, writes the
 * file, and broadcasts SAVED or ERROR.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one, as a foreground
 * service: the URL (KEY) is marked downloaded to PATH in the file AUDIO_CACHE_FILENAME. It answers
 * with SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.extra.";
    private static final int NOTIFICATION_ID = 4;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "SAVED";
        try {
            // A registered map is written to rather than a separate copy, so a later save of that
            // map does not write over this update.
            AudioCacheMap cache = AudioCacheService.findCacheMap(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file means no downloads are recorded yet, and this map starts the
                    // file.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The path and saved flag are set before the status, so a status listener already sees
            // a complete entry.
            cache.setFilePath(key, path);
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, including KEY and PATH, so a receiver can
        // match it to what it asked for.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
