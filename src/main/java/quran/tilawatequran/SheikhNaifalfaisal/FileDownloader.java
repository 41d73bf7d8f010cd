package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService which downloads files in the background.
 *
 * A download request requires the extras {@link this#EXTRA_FROM_URI} and {@link this#EXTRA_TO_PATH}.
 *
 * The action {@link this#ACTION_CANCEL} cancels the currently executing download.
 * Optional extra: {@link this#EXTRA_FROM_URI} (if missing, the current download is cancelled).
 *
 * It emits these local broadcast intents during activity:
 *
 * - {@link this#BROADCAST_DOWNLOADING}: sent when the download starts.
 *   Extras: {@link this#EXTRA_FROM_URI}, {@link this#EXTRA_TO_PATH}.
 *
 * - {@link this#BROADCAST_PROGRESS}: sent while the file is downloading.
 *   Extras: {@link this#EXTRA_FROM_URI}, {@link this#EXTRA_PROGRESS_BYTES}, {@link this#EXTRA_TOTAL_BYTES}.
 *
 * - {@link this#BROADCAST_DOWNLOADED}: sent when the download succeeds.
 *   Extras: {@link this#EXTRA_FROM_URI}, {@link this#EXTRA_TO_PATH}.
 *
 * - {@link this#BROADCAST_CANCELLED}: sent after a cancellation.
 *   Extras: {@link this#EXTRA_FROM_URI}.
 *
 * - {@link this#BROADCAST_ERROR}: sent if an error occurs during download.
 *   Extras: {@link this#EXTRA_FROM_URI}, {@link this#EXTRA_ERROR_MESSAGE}.
 *
 * Each of these broadcasts also carries the extras of the original requesting intent.
 *
 * Notes:
 *
 * - If a cancel intent carries a timestamp, it must not be older than the timestamp of the
 *   running download for the cancellation to take effect.
 *
 * - A wifi lock is held while downloading and released afterwards.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL = "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "quran.tilawatequran.SheikhNaifalfaisal.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "quran.tilawatequran.SheikhNaifalfaisal.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "quran.tilawatequran.SheikhNaifalfaisal.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "quran.tilawatequran.SheikhNaifalfaisal.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "quran.tilawatequran.SheikhNaifalfaisal.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "quran.tilawatequran.SheikhNaifalfaisal.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "quran.tilawatequran.SheikhNaifalfaisal.extra.UNACCEPTABLE_MIME_TYPES";

    LocalBroadcastManager localBroadcastManager;

    /**
     * Written by onStartCommand on the main thread and read on the IntentService worker thread
     * running the download, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String sourceUrl;
    private volatile long timestamp;
    private volatile boolean cancelReported;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a running download stops reporting progress once the service is torn
        // down.
        cancelled = true;
        if(progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                // this is a cancel;  ensure the URI and timestamp are correct
                final String from = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                // A timestamp of 0 means "none"; if either side has none, the timestamp check is
                // skipped.
                final long ts = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                boolean matchTimestamp = true;
                if (ts != 0 && timestamp != 0) {
                    matchTimestamp = ts >= timestamp;  // the cancel request must match or surpass our timestamps
                }
                // A null URI cancels whatever is running; an empty URI never matches, so it
                // cancels nothing.
                if (from == null || (from.length() > 0 && from.equals(sourceUrl) && matchTimestamp)) {
                    cancelled = true;
                    if(progressReporter != null)
                        progressReporter.cancelled = true;

                    // Reports the URI of the running download, not the one in the cancel request.
                    cancelReported = true;
                    sendCancelledBroadcast(sourceUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Send a broadcast for {@link this#BROADCAST_CANCELLED}.
     *
     * @param fromUri the original from-URI that was cancelled
     */
    private void sendCancelledBroadcast(final String fromUri, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null) {
            // Original extras go in first, so the explicit extras put afterwards replace any
            // same-named keys from the request.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast for {@link this#BROADCAST_ERROR}.
     *
     * @param fromUri the original from-URI
     * @param errorMessage an error message to include in the broadcast result
     */
    private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Download a file and notifies listeners via local broadcasts on progress.
     *
     * @param fromUri the from-uri to download
     * @param toPath the destination path (a file location or a directory)
     * @param acceptHeader the value for the accept header
     * @param overwrite true to overwrite the file if it already exists
     * @return a file location for the save or null if failed
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // auto-determine the filename
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file is returned without downloading and without a DOWNLOADING broadcast;
        // the caller still reports it as DOWNLOADED.
        if (! overwrite && toFile.exists()) {
            return toFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the wifi radio active while the download runs.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        if (wifiLock != null) {
            // acquire a wifi lock with no reference counting
            wifiLock.setReferenceCounted(false);
            // If acquiring fails, the download still proceeds without the lock.
            try {
                wifiLock.acquire();
            } catch (final UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            // notify that the download request was accepted
            String filePath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, filePath);

            localBroadcastManager.sendBroadcast(intent);

            // Kept in a field so onStartCommand and onDestroy can set its cancel flag from another
            // thread.
            progressReporter = new DownloadProgressReporter(fromUri, new Intent(originalIntent));
            // The reporter's onProgress return value carries the cancel flag back to the helper.
            DownloadHelper.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

            return toFile;
        } catch (final IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Checked because acquire may have failed; with reference counting off, one release
            // frees the lock.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    volatile DownloadProgressReporter progressReporter;

    final class DownloadProgressReporter implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: 100 MB total gives 5 MB; 10 MB total gives 0.5 MB, raised to the 2 MB floor.
         * Before setTotalBytes runs, totalBytes is 0, so the result is 2 MB.
         */
        @Override public final int getBufferSize() {
            // use a buffer size of 5% of filesize (at least 2MB)
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Returns true once cancelled, and stops sending PROGRESS broadcasts from that point.
         */
        @Override public final boolean onProgress(long progressBytes) {
            if (! cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts, so a cancel request arriving meanwhile can be matched
        // against them.
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);

        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request says otherwise.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);


        if (sourceUrl == null || toPath == null) {
            sendErrorBroadcast(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outFile = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download is reported as cancelled even if a
        // file came back. A cancel request has reported it already; onDestroy has not.
        if (cancelled) {
            if (!cancelReported) {
                sendCancelledBroadcast(sourceUrl, intent);
            }
            return;
        }

        // A null result without cancellation means the IOException path has already sent an error
        // broadcast.
        if (outFile != null) {
            // success;  broadcast the current download state
            String fromUri = sourceUrl;
            String filePath = outFile.getAbsolutePath();

            Intent bi = new Intent();
            bi.setAction(FileDownloader.BROADCAST_DOWNLOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                bi.putExtras(intent.getExtras());
            }
            bi.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            bi.putExtra(FileDownloader.EXTRA_TO_PATH, filePath);
            localBroadcastManager.sendBroadcast(bi);
        }
    }
}
