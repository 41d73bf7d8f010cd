/*
 * Gives the shared metadata reader a source that points a MediaMetadataRetriever at the first URL
 * passed in, and the reader reports the result to the listener.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track file, local or remote.
 */
class FileInfoTask extends TrackInfoTask<String> {
    private final OnFileInfoTaskEventListener listener;

    FileInfoTask(OnFileInfoTaskEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final String... urls) {
        readMetadata(new MetadataSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // Only http and https strings use the overload with a header map, which reads a
                // remote source; any other string is opened as a local path. URLs after the first
                // are ignored.
                if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                    retriever.setDataSource(urls[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(urls[0]);
                }
            }
        }, listener);
        return null;
    }
}
