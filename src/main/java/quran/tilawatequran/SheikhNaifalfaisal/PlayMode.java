package quran.tilawatequran.SheikhNaifalfaisal;

/**
 * How an episode that is not downloaded yet is played: streamed, or downloaded into the cache
 * first. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
