package quran.tilawatequran.SheikhNaifalfaisal;

/**
 * Hears, on the task's thread, the metadata FileInfoTask or AssetInfoTask read from a track.
 */
public interface OnFileInfoTaskEventListener {
    void onComplete(String title, String artist, String album, String year);

    /**
     * -1 when the track could not be read.
     */
    default void onError(int statusCode) {
    }
}
