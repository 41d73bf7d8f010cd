/*
 * Drives the podcast screens end to end under Robolectric against a local TestServer. Each test
 * opens the podcast list from the first screen's drawer, then works the episode screen, the
 * long-press menus of the list rows and the settings. setUp serves the feed and two 4096-byte
 * episodes, builds a fresh AppServices over AudioService and AudioCacheService, and registers both
 * episode URLs with LENGTH through AppServices.media. The helpers share one pattern: perform a UI
 * action, then call services.waitFor before asserting. Tests change a path's body or hold a
 * response half-sent so that a download or feed load can be caught while it is still running.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * The episode URLs used as keys by the cache and by AppServices.media. TestServer answers them
     * by path, whatever the host.
     */
    static final String EPISODE1 = "http://recitations.example.com/podcast/episode1.mp3";
    static final String EPISODE2 = "http://recitations.example.com/podcast/episode2.mp3";
    /**
     * The length registered for each episode URL, and in the download test also for the downloaded
     * file's path.
     */
    static final int LENGTH = 125000;

    private TestServer server;
    private Application app;
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        // The feed must be served before any screen opens, because the list loads it on its first
        // visit.
        server = TestServer.start().serveContent();
        app = RuntimeEnvironment.getApplication();
        services = new AppServices(AudioService.class, AudioCacheService.class);
        AppServices.media(EPISODE1, LENGTH);
        AppServices.media(EPISODE2, LENGTH);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the podcast screen from the first screen's drawer. */
    private ActivityController<Podcast34428> openFromDrawer() {
        // Drawer position 1 leads to Podcast34428. Robolectric only records the started intent, so
        // the helper replays it into a new controller.
        Audio376389 first = Robolectric.buildActivity(Audio376389.class).setup().get();
        shadowOf((ListView) first.findViewById(R.id.drawer_list)).performItemClick(1);
        Intent intent = shadowOf(first).getNextStartedActivity();
        ActivityController<Podcast34428> controller = Robolectric.buildActivity(Podcast34428.class, intent).setup();
        // The condition is true from the start, so any waiting here comes from waitFor itself and
        // not from the condition.
        services.waitFor(() -> true);
        return controller;
    }

    static View row(RecyclerView list, int index) {
        // A RecyclerView binds no view holders until it is measured and laid out, and without this
        // findViewHolderForAdapterPosition would return null. It runs on every call so rows added
        // since the last call are bound too.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private RecyclerView list(Podcast34428 podcast) {
        RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
        // Waits for exactly two rows, one for each episode in the served feed.
        services.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Podcast34428_Episode openEpisode(Podcast34428 podcast, int index) {
        // Clicking a row records the intent for the episode screen, which is then built from that
        // intent with the row's data.
        row(list(podcast), index).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        Podcast34428_Episode episode = Robolectric.buildActivity(Podcast34428_Episode.class, intent).setup().get();
        services.waitFor(() -> true);
        return episode;
    }

    private static String text(Podcast34428_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void playFor(int millis) {
        // idleFor moves the main looper's clock forward by the given time and runs the messages
        // due in it. For example, playFor(30000) advances playback by 30 seconds of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.waitFor(() -> true);
    }

    private void click(View view) {
        view.performClick();
        services.waitFor(() -> true);
    }

    @Test
    public void theFirstVisitExpandsTheFeedALaterOneLoadsItAndRefreshExpandsAgain() throws Exception {
        // Holding the feed leaves the load half-sent, so the refresh item can be seen with an
        // action view before the latch lets the rest of the response through.
        CountDownLatch feed = server.hold("/podcast/feed.xml");
        ActivityController<Podcast34428> controller = openFromDrawer();
        Podcast34428 podcast = controller.get();
        MenuItem refresh = shadowOf(podcast).getOptionsMenu().findItem(R.id.refresh);
        services.waitFor(() -> MenuItemCompat.getActionView(refresh) != null);
        feed.countDown();

        RecyclerView list = list(podcast);
        assertEquals("Episode 1", text(row(list, 0), R.id.row_title));
        assertEquals("Episode 2", text(row(list, 1), R.id.row_title));
        // Once the feed has loaded, the refresh item's action view is cleared again.
        services.waitFor(() -> MenuItemCompat.getActionView(refresh) == null);
        // The activity is destroyed fully, so the next open builds a new one that has to find its
        // playlist on its own.
        controller.pause().stop().destroy();

        // The saved playlist comes back without the feed.
        server.serve("/podcast/feed.xml", "text/plain", new byte[0]);
        Podcast34428 again = openFromDrawer().get();
        assertEquals("Episode 2", text(row(list(again), 1), R.id.row_title));

        // Renaming the second title in the feed bytes lets the test tell a refetched feed from the
        // saved playlist.
        byte[] changed = new String(feedBytes(), StandardCharsets.UTF_8).replace("Episode 2", "Episode Two")
                .getBytes(StandardCharsets.UTF_8);
        server.serve("/podcast/feed.xml", "application/rss+xml", changed);
        shadowOf(again).clickMenuItem(R.id.refresh);
        RecyclerView refreshed = (RecyclerView) again.findViewById(R.id.recycler);
        // The row is looked up again on every poll, because refreshing may rebind it to a new
        // view.
        services.waitFor(() -> text(row(refreshed, 1), R.id.row_title).equals("Episode Two"));
    }

    /**
     * Reads the whole feed resource from the classpath in 4096-byte chunks.
     */
    private static byte[] feedBytes() throws Exception {
        try (java.io.InputStream in = PodcastScreenTest.class.getResourceAsStream("/podcast/feed.xml")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void anEpisodeShowsItsDetailsAndUpReturns() {
        Podcast34428 podcast = openFromDrawer().get();
        Podcast34428_Episode episode = openEpisode(podcast, 1);

        assertEquals("Episode 2", text(episode, R.id.title_text));
        // Index 1 is the second of the feed's two episodes.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).startsWith("Mar 9"));
        assertEquals("The second episode.", text(episode, R.id.description_text));
        assertEquals("3:05", text(episode, R.id.time_total));

        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void anEpisodeStreamsPausesSeeksAndKeepsItsPosition() {
        Podcast34428 podcast = openFromDrawer().get();
        Podcast34428_Episode episode = openEpisode(podcast, 0);
        AudioService player = services.get(AudioService.class);
        AudioCacheService cache = services.get(AudioCacheService.class);

        // No play mode has been chosen, so the default Stream applies and pressing play streams
        // the episode.
        click(episode.findViewById(R.id.play));
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        playFor(30000);
        click(episode.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        // The position saved on pause may be up to 1000 ms away from the 30000 ms that were
        // played.
        assertEquals(30000, cache.getProgress(EPISODE1), 1000);
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, the same way a drag would, and
        // seeks to 60000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        services.waitFor(() -> true);
        assertEquals(60000, player.getCurrentPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.waitFor(() -> true);
        assertTrue(player.isStopped());
        // Stopping keeps the seeked position exactly, so the saved progress is 60000 ms.
        assertEquals(60000, cache.getProgress(EPISODE1));
        episode.finish();

        Podcast34428_Episode reopened = openEpisode(podcast, 0);
        // The reopened screen restores the saved 60000 ms, which reads as 1:00 because 60000 ms is
        // 60 seconds.
        assertEquals(60000, ((SeekBar) reopened.findViewById(R.id.seekbar)).getProgress());
        assertEquals("1:00", text(reopened, R.id.time_current));
        click(reopened.findViewById(R.id.play));
        // Playback resumes from the saved position and not from the start.
        assertEquals(60000, player.getCurrentPosition(), 1000);
    }

    @Test
    public void inDownloadModePlayDownloadsFirstThenPlaysTheFile() {
        // Download mode runs here with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A body of 5 × 1024 × 1024 = 5242880 bytes. When held, only its first half of 2621440
        // bytes is sent, so the download stops partway.
        server.serve("/podcast/episode1.mp3", "audio/mpeg", new byte[5 * 1024 * 1024]);
        Podcast34428 podcast = openFromDrawer().get();
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        Intent settings = shadowOf(podcast).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // Sets the value directly, skipping the change listener, so the next episode screen reads
        // DOWNLOAD.
        playMode.setValue("DOWNLOAD");
        preferences.finish();

        CountDownLatch rest = server.hold("/podcast/episode1.mp3");
        Podcast34428_Episode episode = openEpisode(podcast, 0);
        AudioService player = services.get(AudioService.class);
        AudioCacheService cache = services.get(AudioCacheService.class);
        click(episode.findViewById(R.id.play));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        services.waitFor(() -> progress.getVisibility() == View.VISIBLE);
        // The progress bar's maximum of 5120 is 5242880 / 1024, so it counts in KiB.
        assertEquals(5120, progress.getMax());
        // Only half the body has arrived, so the progress sits strictly between 0 and the maximum.
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        // The cache's DOWNLOADING label may land after the first progress report.
        assertTrue(text(episode, R.id.status_text).matches("Downloading( .+ of 5\\.2 MB)?"));
        // In download mode, play starts no playback while the file is still downloading.
        assertTrue(player.isStopped());
        rest.countDown();

        services.waitFor(() -> cache.isDownloaded(EPISODE1));
        services.waitFor(() -> text(episode, R.id.status_text).equals("Downloaded"));
        assertEquals(View.GONE, progress.getVisibility());
        // Registers the local file's path with AppServices.media so that it can be played.
        AppServices.media(cache.getFilePath(EPISODE1), LENGTH);
        click(episode.findViewById(R.id.play));
        assertTrue(player.isPlayingLocalFile());
        assertEquals("Playing", text(episode, R.id.status_text));

        File file = new File(cache.getFilePath(EPISODE1));
        // The delete entry is reached through the long-press menu of the buttons area.
        AudioScreenTest.chooseFromContextMenu(episode.findViewById(R.id.buttons), "Delete download");
        services.waitFor(() -> !file.exists());
        services.waitFor(() -> "The downloaded file was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertTrue(!cache.isDownloaded(EPISODE1));
    }

    /**
     * Opens a row's long-press menu, reads each item title from the dialog's list adapter, and
     * dismisses the dialog so the next getLatestDialog call finds a new one.
     */
    private static List<String> contextMenu(View row) {
        row.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        menu.dismiss();
        return titles;
    }

    @Test
    public void theListsContextMenuOffersWhatTheEpisodesStateAllows() {
        ActivityController<Podcast34428> controller = openFromDrawer();
        Podcast34428 podcast = controller.get();
        RecyclerView list = list(podcast);
        AudioService player = services.get(AudioService.class);
        AudioCacheService cache = services.get(AudioCacheService.class);
        // An idle episode that has not been downloaded offers only Stream.
        assertEquals(Arrays.asList("Stream"), contextMenu(row(list, 0)));

        AudioScreenTest.chooseFromContextMenu(row(list, 0), "Stream");
        services.waitFor(() -> player.isPlaying());
        assertEquals("Streaming", text(row(list, 0), R.id.row_state));
        playFor(10000);
        // While an episode plays, its menu offers Pause, Stop and Rewind.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), contextMenu(row(list, 0)));
        AudioScreenTest.chooseFromContextMenu(row(list, 0), "Pause");
        services.waitFor(() -> player.isPaused());
        AudioScreenTest.chooseFromContextMenu(row(list, 0), "Rewind");
        services.waitFor(() -> player.getCurrentPosition() == 0);
        // Rewinding also resets the stored progress to 0.
        assertEquals(0, cache.getProgress(EPISODE1));
        AudioScreenTest.chooseFromContextMenu(row(list, 0), "Stop");
        services.waitFor(() -> player.isStopped());

        // The latch is read on each request, so holding before changing the body still stops the
        // next download halfway.
        CountDownLatch rest = server.hold("/podcast/episode2.mp3");
        server.serve("/podcast/episode2.mp3", "audio/mpeg", new byte[5 * 1024 * 1024]);
        cache.downloadFile(EPISODE2, false);
        services.waitFor(() -> cache.getItemStatus(EPISODE2) == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download"), contextMenu(row(list, 1)));
        AudioScreenTest.chooseFromContextMenu(row(list, 1), "Cancel download");
        services.deliver();
        // The latch is released after the cancel so the server's handler thread can finish its
        // response.
        rest.countDown();
        services.waitFor(() -> cache.getItemStatus(EPISODE2) == CacheItem.CacheStatus.CANCELLED);

        // A small body with no hold lets this second download finish.
        server.serve("/podcast/episode2.mp3", "audio/mpeg", new byte[4096]);
        cache.downloadFile(EPISODE2, false);
        services.waitFor(() -> cache.isDownloaded(EPISODE2));
        assertEquals(Arrays.asList("Play", "Delete download"), contextMenu(row(list, 1)));
        // Offline, coming back to the screen keeps the download, and it can be deleted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Notes how many AsyncTask jobs have completed, restarts the activity, and waits until at
        // least one more job has finished and none are running. This makes sure the reload on
        // resume is done before the download is checked.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long tasksDone = tasks.getCompletedTaskCount();
        controller.pause().stop().start().resume();
        services.waitFor(() -> tasks.getCompletedTaskCount() > tasksDone && tasks.getActiveCount() == 0);
        assertTrue(cache.isDownloaded(EPISODE2));
        AudioScreenTest.chooseFromContextMenu(row(list, 1), "Delete download");
        services.waitFor(() -> !cache.isDownloaded(EPISODE2));
    }

    @Test
    public void theOptionsGoToTheCurrentTrackRewindStopAndOpenTheSettings() {
        Podcast34428 podcast = openFromDrawer().get();
        Podcast34428_Episode episode = openEpisode(podcast, 1);
        AudioService player = services.get(AudioService.class);
        click(episode.findViewById(R.id.play));
        playFor(20000);

        // TRACK_INDEX 1 points at the episode now playing, which was opened at index 1.
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(podcast).getNextStartedActivity();
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.waitFor(() -> true);
        // Allows 100 ms, because the position is read back from the player after the rewind.
        assertEquals(0, player.getCurrentPosition(), 100);
        assertEquals("0:00", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.waitFor(() -> player.isStopped());

        assertNull("sharing is switched off on this screen", shadowOf(episode).getOptionsMenu().findItem(R.id.share));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
