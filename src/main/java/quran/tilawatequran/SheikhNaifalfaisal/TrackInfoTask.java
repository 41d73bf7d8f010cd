package quran.tilawatequran.SheikhNaifalfaisal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that reads a track's information for its listener.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    interface MetadataSource {
        void setTo(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Hands the title, artist, album and year of the source to the listener, or error -1 when
     * the source cannot be read; a cancelled task tells it nothing.
     */
    void readMetadata(MetadataSource source, OnFileInfoTaskEventListener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String[] values = new String[4];
        try {
            source.setTo(retriever);
            values[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            values[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            values[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            values[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (IOException | RuntimeException e) {
            if (!isCancelled()) {
                listener.onError(-1);
            }
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isCancelled()) {
            listener.onComplete(values[0], values[1], values[2], values[3]);
        }
    }
}
