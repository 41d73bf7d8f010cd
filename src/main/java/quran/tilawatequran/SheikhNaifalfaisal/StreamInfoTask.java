/*
 * doInBackground resolves "/7.html" against the given stream URL, fetches it and passes the body
 * to StreamInfo.parse. Each outcome goes through report, so the listener gets one call per run,
 * made from inside doInBackground, and none once the task is cancelled.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html on the stream's server. A cancelled task tells
 * its listener nothing.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    private final OnShoutcastDirectoryTaskEventListener listener;

    StreamInfoTask(OnShoutcastDirectoryTaskEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            try {
                // The servers give their status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // The HTTP status reaches onError so the caller can tell a refused page from a
                    // network failure.
                    report(null, code);
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        page.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A body that does not parse gives null, which reports onError(-1), the same as an
                // IOException.
                report(StreamInfo.parse(page.toString("UTF-8")), -1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            report(null, -1);
        }
        return null;
    }

    /**
     * A null info means failure, with statusCode the HTTP code or -1 when there is none.
     */
    private void report(StreamInfo info, int statusCode) {
        if (isCancelled()) {
            return;
        }
        if (info != null) {
            listener.onComplete(info);
        } else {
            listener.onError(statusCode);
        }
    }
}
