/*
 * Runs the file download service against a local TestServer and watches its downloading, progress,
 * done, cancel and error broadcasts. Each test serves content at a path, starts the service with
 * the intent from request() and waits on the recorded broadcasts. The target is episode.mp3 in the
 * app's cache directory. The cancel test also stalls the server with a latch, then scans thread
 * stacks and waits until no thread is inside DownloadHelper before it checks the files on disk.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Its last path segment, episode.mp3, matches the target file name, which the folder-target
     * test relies on.
     */
    private static final String URL = "http://audio.example.com/files/episode.mp3";
    private TestServer server;
    private Application app;
    private File target;
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        target = new File(app.getCacheDir(), "episode.mp3");
        services = new AppServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request() {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, URL);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        // Responses of type text/html are refused; the error test relies on this.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private Broadcasts record() {
        return Broadcasts.record(services, app, "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADING",
                FileDownloader.BROADCAST_PROGRESS,
                "quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADED",
                FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    }

    @Test
    public void downloadsTheFileAndReportsItsProgress() throws Exception {
        byte[] body = new byte[5000];
        // A seeded Random fills the body with the same 5000 bytes on every run, and the progress
        // broadcast must count all 5000.
        new java.util.Random(1).nextBytes(body);
        server.serve("/files/episode.mp3", "audio/mpeg", body);
        Broadcasts broadcasts = record();

        // A folder as the target: the file takes its name from the URL.
        app.startService(request().putExtra(FileDownloader.EXTRA_TO_PATH, app.getCacheDir().getPath()));

        Intent downloaded = broadcasts.await("DOWNLOADED");
        // Even with a folder given, the DOWNLOADED broadcast reports the full file path inside
        // that folder.
        assertEquals(target.getPath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertNotNull(broadcasts.find("DOWNLOADING"));
        assertEquals(5000L, broadcasts.find("PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aMissingFileOrARefusedTypeEndsInAnError() throws Exception {
        // The content type carries a charset parameter, yet the refused type text/html in the
        // request must still reject it.
        server.serve("/files/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        Broadcasts broadcasts = record();

        // The request's own URL, episode.mp3, is not served in this test, so this first download
        // fails with 404.
        app.startService(request());
        Intent notFound = broadcasts.await("ERROR");
        assertTrue(notFound.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        // Clears the first error so that await finds the second one rather than returning the old
        // broadcast.
        broadcasts.received.clear();
        Intent page = request().putExtra(FileDownloader.EXTRA_FROM_URI, "http://audio.example.com/files/page.mp3");
        app.startService(page);
        Intent refused = broadcasts.await("ERROR");
        assertTrue(refused.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // A refused download leaves no target file and sends no DOWNLOADED.
        assertFalse(target.exists());
        assertEquals(0, broadcasts.count("DOWNLOADED"));
    }

    @Test
    public void aCancelThatFindsNoDownloadIsNoDownloadJob() {
        server.serve("/files/episode.mp3", "audio/mpeg", new byte[100]);
        Broadcasts broadcasts = record();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // A cancel naming a URL that is not being downloaded must neither disturb the later
        // download nor cause an error broadcast.
        app.startService(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, "http://audio.example.com/files/other.mp3"));
        app.startService(request());
        broadcasts.await("DOWNLOADED");
        assertEquals(0, broadcasts.count("ERROR"));

        // Without extras a cancel stands for whatever runs.
        app.startService(cancel);
        broadcasts.await("CANCELLED");
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        server.serve("/files/episode.mp3", "audio/mpeg", new byte[100000]);
        // The latch holds the server's reply for this path, so the download keeps running until
        // countDown below.
        java.util.concurrent.CountDownLatch hold = server.hold("/files/episode.mp3");
        Broadcasts broadcasts = record();
        app.startService(request());
        broadcasts.await("DOWNLOADING");

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, URL);
        app.startService(cancel);
        services.deliver();
        assertEquals(URL, broadcasts.await("CANCELLED").getStringExtra(FileDownloader.EXTRA_FROM_URI));

        // A download into the same file, done before the cancelled one ends, keeps its file.
        server.serve("/files/again.mp3", "audio/mpeg", new byte[100]);
        app.startService(request().putExtra(FileDownloader.EXTRA_FROM_URI, "http://audio.example.com/files/again.mp3"));
        broadcasts.await("DOWNLOADED");
        // Releasing the held reply lets the cancelled download's thread run to its end, and the
        // wait below lasts until no thread is inside DownloadHelper.
        hold.countDown();
        services.waitFor(() -> !downloading());
        // The file still holds the 100 bytes of the second download and is the only entry in the
        // cache directory, and only that download reported DOWNLOADED.
        assertEquals(100, target.length());
        assertEquals(Collections.singletonList(target.getName()), Arrays.asList(target.getParentFile().list()));
        assertEquals(1, broadcasts.count("DOWNLOADED"));
    }

    /** Whether a thread still reads a download. */
    private static boolean downloading() {
        // Scans the stack of every live thread for a frame of DownloadHelper; one such frame means
        // a download is still being read.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(DownloadHelper.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
