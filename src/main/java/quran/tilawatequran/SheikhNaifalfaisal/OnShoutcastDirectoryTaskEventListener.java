package quran.tilawatequran.SheikhNaifalfaisal;

/**
 * Hears, on the task's thread, the status StreamInfoTask read from a live stream's server.
 */
public interface OnShoutcastDirectoryTaskEventListener {
    void onComplete(StreamInfo info);

    /**
     * The server's HTTP status, or -1 when it could not be reached or read. Unless a listener
     * handles errors itself, it completes without status.
     */
    default void onError(int statusCode) {
        onComplete(StreamInfo.empty());
    }
}
