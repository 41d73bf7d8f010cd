/*
 * Robolectric tests of the audio cache service, driven the way the app drives it. Each test starts
 * and binds the service through AppServices, serves audio from a local TestServer, and checks the
 * broadcasts it records alongside the service's own answers. Together they cover a download's
 * status sequence, the refusal when there is no network, a failed fetch, and saving and reloading
 * the cache file in a fresh process. They also cover merging another cache file, and how changes
 * made during a load combine with what the file holds.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.";
    private static final String EXTRA = "quran.tilawatequran.SheikhNaifalfaisal.extra.";
    private static final String URL = "http://audio.example.com/podcast/episode1.mp3";
    /**
     * Only the length of these bytes is checked, against the cached file's size.
     */
    private static final byte[] AUDIO = new byte[4096];

    private TestServer server;
    private Application app;
    private AppServices services;
    private Broadcasts broadcasts;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().serve("/podcast/episode1.mp3", "audio/mpeg", AUDIO);
        app = RuntimeEnvironment.getApplication();
        // Passing the service class makes it bindable, so its binder is ready before bind() asks
        // for it and AppServices never destroys it when it stops itself.
        services = new AppServices(AudioCacheService.class);
        broadcasts = Broadcasts.record(services, app,
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.STATUS_CHANGE",
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADED",
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ALREADY_IN_CACHE",
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DELETED",
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.SAVED",
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED",
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR");
        cache = bind();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts and binds the cache as the podcast screens do, and selects the shared cache file. */
    private AudioCacheService bind() {
        final AudioCacheService[] bound = new AudioCacheService[1];
        Intent intent = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // The same START intent is both started and bound; AppServices delivers it once even
        // though Robolectric also lists the bound intent as started.
        app.startService(intent);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is reported only as the main looper runs, so the wait keeps idling it
        // until the service arrives.
        services.waitFor(() -> bound[0] != null);
        // Selecting the file ties the service to audio_cache.dat, the name the save and load tests
        // read back.
        bound[0].selectFile("audio_cache.dat");
        return bound[0];
    }

    private void download() {
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", URL));
        // Waiting for DOWNLOADED means the file is complete before the caller asserts on it.
        broadcasts.await("broadcast.DOWNLOADED");
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            // Only status broadcasts about URL count, so the list holds the ordered statuses of
            // this one download.
            if (intent.getAction().endsWith("STATUS_CHANGE") && URL.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCacheOnce() {
        download();

        // The statuses arrive in order. The file sits directly in the cache directory, holds all
        // 4096 bytes, and its path is the one the DOWNLOADED broadcast reports.
        assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(cache.isDownloaded(URL));
        File file = new File(cache.getFilePath(URL));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(AUDIO.length, file.length());
        assertEquals(file.getPath(), broadcasts.find("broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // A second request for the same URL is still accepted, but it is answered with
        // ALREADY_IN_CACHE and leaves the item READY.
        assertTrue(cache.downloadFile(URL, false));
        broadcasts.await("ALREADY_IN_CACHE");
        assertEquals(CacheItem.CacheStatus.READY, cache.getItemStatus(URL));
        assertTrue("no download is left in the foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void withoutAConnectionNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow connectivity manager reports being offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        // Offline, the request is refused outright: nothing is queued, the status is NONE, and the
        // service does not stay in the foreground.
        assertFalse(cache.downloadFile(URL, false));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getItemStatus(URL));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadEndsInAnErrorWithItsMessage() {
        String missing = "http://audio.example.com/podcast/missing.mp3";
        // Nothing is served at this path, so the server's 404 has to surface in the ERROR
        // broadcast's message.
        cache.downloadFile(missing, false);

        Intent[] error = new Intent[1];
        // The ERROR broadcast is picked out by its FROM_URI extra, since other broadcasts may be
        // recorded before it.
        services.waitFor(() -> {
            for (Intent intent : broadcasts.received) {
                if (intent.getAction().endsWith("broadcast.ERROR") && missing.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    error[0] = intent;
                }
            }
            return error[0] != null;
        });
        assertTrue(error[0].getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemStatus(missing));
        assertFalse(cache.isDownloaded(missing));
    }

    @Test
    public void entriesAndProgressSurviveASaveAndALoad() {
        download();
        // The finished download saves the cache.
        assertEquals("audio_cache.dat", broadcasts.await("broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Progress 61000 lives only in memory until SAVE_CACHE writes the file again, which is why
        // a second SAVED is awaited.
        cache.setProgress(URL, 61000);
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        services.waitFor(() -> broadcasts.count("broadcast.SAVED") == 2);

        // A new process: nothing in memory, a new service reads the file.
        AppServices restarted = new AppServices(AudioCacheService.class);
        Broadcasts loaded = Broadcasts.record(restarted, app,
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED");
        AudioCacheService next = restarted.get(AudioCacheService.class);
        next.selectFile("audio_cache.dat");
        loaded.await("LOADED");
        assertTrue(next.isDownloaded(URL));
        assertEquals(61000, next.getProgress(URL));
        // Both the download flag and the 61000 progress come back from the file, with the status
        // DOWNLOADED rather than READY.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, next.getItemStatus(URL));
    }

    @Test
    public void mergeCacheFoldsAnotherFileIntoTheSelectedOne() throws Exception {
        String other = "http://audio.example.com/podcast/episode2.mp3";
        // A separate map, saved under the podcast screen's file name, holds progress 5000 for a
        // second episode only.
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        screenCache.setProgress(other, 5000);
        screenCache.save(app, "Podcast34428_cache.dat");

        cache.mergeCache("Podcast34428_cache.dat");

        // Merging loads the other file, announces it by its own name in LOADED, and folds its
        // entries into the selected cache.
        Intent loaded = broadcasts.await("broadcast.LOADED");
        assertEquals("Podcast34428_cache.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(5000, cache.getProgress(other));
        // Once merged, the other file is deleted from app storage and dropped from the service's
        // static registry.
        services.waitFor(() -> !app.getFileStreamPath("Podcast34428_cache.dat").exists());
        assertNull(AudioCacheService.findCacheMap("Podcast34428_cache.dat"));
    }

    @Test
    public void whatChangesWhileTheFileLoadsJoinsWhatTheFileHolds() throws Exception {
        // The file records URL as downloaded and saved, with a path and progress 5000.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setFilePath(URL, saved.createFilePath(URL));
        saved.setSaved(URL, true);
        saved.setProgressAndStatus(URL, 5000, CacheItem.CacheStatus.DOWNLOADED);
        saved.save(app, "audio_cache.dat");

        AppServices restarted = new AppServices(AudioCacheService.class);
        Broadcasts loaded = Broadcasts.record(restarted, app,
                "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED");
        AudioCacheService next = restarted.get(AudioCacheService.class);
        next.selectFile("audio_cache.dat");
        // This is set before LOADED arrives, so the change is made while the file is still being
        // read.
        next.setProgress(URL, 9000);
        loaded.await("LOADED");

        // After the load, the path and the DOWNLOADED status come from the file, while the
        // progress is the 9000 set during the load rather than the file's 5000.
        assertTrue(next.isDownloaded(URL));
        assertEquals(saved.getFilePath(URL), next.getFilePath(URL));
        assertEquals(9000, next.getProgress(URL));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, next.getItemStatus(URL));
    }
}
