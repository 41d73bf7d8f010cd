package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;

/**
 * The download cache's entry for one audio URL. saved tells whether the downloaded file is kept
 * in the cache directory under fileName; progress is the playback position in milliseconds, or -1.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress = -1;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
