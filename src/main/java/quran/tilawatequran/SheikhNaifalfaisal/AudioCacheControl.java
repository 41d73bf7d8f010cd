package quran.tilawatequran.SheikhNaifalfaisal;

/**
 * What the screens and their adapters ask of the download cache.
 */
public interface AudioCacheControl {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem.CacheStatus getItemStatus(String fromUri);

    /**
     * The playback position kept for the URL, or -1 when none is kept.
     */
    int getProgress(String fromUri);
}
