/*
 * Reads a track's metadata in the background from an asset descriptor. Only the first descriptor
 * passed in is used, and it is closed as soon as the retriever has taken its data source, even
 * when setting the source throws.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track in the app's assets.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final OnFileInfoTaskEventListener listener;

    AssetInfoTask(OnFileInfoTaskEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final AssetFileDescriptor... files) {
        readMetadata(new MetadataSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) throws IOException {
                try {
                    // The start offset and length mark out the track's bytes inside the packaged
                    // file that the descriptor points into.
                    retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
                } finally {
                    files[0].close();
                }
            }
        }, listener);
        return null;
    }
}
