package quran.tilawatequran.SheikhNaifalfaisal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting its progress to a listener.
 */
final class DownloadHelper {

    interface ProgressListener {
        /**
         * The number of bytes to read between two progress reports.
         */
        int getBufferSize();

        /**
         * Reports the bytes read so far. Returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Reports the size of the file, or -1 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads fromUri into toFile. A response other than 200, or one whose MIME type is in
     * unacceptableMimeTypes, throws IOException and leaves no file. A download stopped by the
     * listener leaves no file either. The bytes go to a file of this download's own until it is
     * complete, so a cancelled download still ending cannot remove the file of a later one.
     */
    static void downloadFile(String fromUri, File toFile, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            File partFile = File.createTempFile(toFile.getName(), ".part", toFile.getParentFile());
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int reportInterval = listener.getBufferSize();
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= reportInterval) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            return;
                        }
                    }
                }
                complete = !listener.onProgress(progress);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    partFile.delete();
                }
            }
            if (complete && !partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
