package quran.tilawatequran.SheikhNaifalfaisal;

/**
 * The rows of a podcast's episodes.
 */
public class EpisodeAdapter {

    /**
     * A screen that binds the player and the download cache.
     */
    public interface ServiceConnectionListener {
    }

    /**
     * A screen that follows the state of the player and the download cache.
     */
    public interface ServiceStateListener {
    }
}
