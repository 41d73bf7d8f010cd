package quran.tilawatequran.SheikhNaifalfaisal;

/**
 * Hears, on the task's thread, the metadata FileInfoTask or AssetInfoTask read from a track.
 */
public interface OnFileInfoTaskEventListener {
    void onComplete(String title, String artist, String album, String year);

    /**
     * -1 when the track could not be read. Unless a listener handles errors itself, it completes
     * without metadata.
     */
    default void onError(int statusCode) {
        onComplete(null, null, null, null);
    }
}
