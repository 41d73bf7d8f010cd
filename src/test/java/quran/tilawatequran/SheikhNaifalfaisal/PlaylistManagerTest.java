/*
 * Drives the podcast and audio playlist manager services through their action intents and checks
 * the playlists they expand, save and load. Each podcast test records the manager's broadcasts,
 * starts an action and waits for its outcome broadcast, then reads the playlist back through the
 * manager's static shared playlist. Expansion fetches the feed from the local TestServer and save
 * writes FILE to app storage. Load compares that file's timestamp with a maximum age and reports
 * the playlist as loaded, stale or not found. The audio manager is covered by building a fixed
 * playlist from the resource arrays and saving and loading it.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names of the podcast manager start with this prefix, while extras use
     * EXTRA.
     */
    private static final String PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.";
    private static final String EXTRA = "quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.";
    private static final String FILE = "Podcast34428_playlist.json";

    private TestServer server;
    private Application app;
    private AppServices services;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().serveContent();
        app = RuntimeEnvironment.getApplication();
        services = new AppServices(AudioService.class, AudioCacheService.class);
        broadcasts = Broadcasts.record(services, app, PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the podcast screen sends to expand its feed. */
    private void expand() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Podcast34428/podcast_playlist_1", null);
        // The builder placed in the shared slot holds only an id and the MANUAL trigger mode; the
        // EXPAND intent supplies the resource arrays and the file name.
        builder.triggerMode = Playlist.TriggerMode.MANUAL;
        Podcast34428_PlaylistManager.setSharedPlaylist(builder.build());
        // Asks for a save after expanding, so a successful expand is followed by a PLAYLIST_SAVED
        // broadcast.
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Podcast34428_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast34428_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast34428_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast34428_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast34428_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Builds a LOAD intent for FILE with the given maximum age in milliseconds; 86400000 is one
     * day.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, app, Podcast34428_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandingFetchesTheFeedsEpisodesAndSavesThem() {
        // The player waits for the feed's episodes to play the first.
        AppServices.media("http://recitations.example.com/podcast/episode1.mp3", 60000);
        // The PLAY names the playlist id before that playlist is expanded; after expansion the
        // player must hold that same playlist at track 0.
        AudioService player = services.get(AudioService.class);
        app.startService(new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_ID", "Podcast34428/podcast_playlist_1"));
        expand();

        Intent expanded = broadcasts.await("PLAYLIST_EXPANDED");
        assertEquals("Podcast34428/podcast_playlist_1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Podcast34428_PlaylistManager.getSharedPlaylist();
        // The feed yields two episodes, whose durations come back in seconds, 125 and 185.
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode 1", first.title);
        assertEquals("http://recitations.example.com/podcast/episode1.mp3", first.url);
        assertEquals("The first episode.", first.description);
        assertEquals("Reciter One", first.author);
        assertEquals(125, first.durationSeconds);
        assertEquals("Mon, 02 Mar 2026 08:00:00 +0000", first.date);
        assertEquals(185, playlist.getItem(1).durationSeconds);
        assertEquals("Recitations", playlist.title);
        assertEquals("Weekly recitations.", playlist.description);
        assertEquals("Recitations Team", playlist.author);
        assertEquals("http://recitations.example.com/podcast/cover.png", playlist.imageUrl);
        assertEquals("http://recitations.example.com/", playlist.link);
        assertSame(playlist, player.getPlaylist());
        assertEquals(0, player.currentTrackIndex);

        assertEquals(FILE, broadcasts.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The status stored for the app reads SAVED once the playlist has been written.
        assertEquals(PlaylistStatus.SAVED, Podcast34428_PlaylistManager.readStatus(app));
    }

    @Test
    public void anUnreadableFeedIsAnExpandError() {
        // Plain text at the feed path cannot be read as a feed, so expansion ends in an ERROR
        // broadcast with status ERROR_EXPANDING.
        server.serve("/podcast/feed.xml", "text/plain", "no feed here".getBytes());
        expand();

        Intent error = broadcasts.await("broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedPlaylistLoadsBackUntilItIsStale() throws Exception {
        expand();
        broadcasts.await("PLAYLIST_SAVED");
        Playlist expanded = Podcast34428_PlaylistManager.getSharedPlaylist();
        // Clearing the shared playlist makes sure the playlist checked next comes from the file
        // and not from memory.
        Podcast34428_PlaylistManager.setSharedPlaylist(null);

        app.startService(load(86400000L));
        assertEquals(expanded.id, broadcasts.await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Podcast34428_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        // ownerKey equals the part of the id before the slash, here and for the audio playlist
        // below.
        assertEquals("Podcast34428", loaded.ownerKey);
        assertEquals(PlaylistStatus.FRESH, Podcast34428_PlaylistManager.readStatus(app));

        // Written two days ago: older than the default age limit of one day.
        File file = app.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Replaces only the first timestamp object in the saved JSON, so the file looks two days
        // old.
        Files.write(file.toPath(), text.replaceFirst("\\{\"timestamp\":\\d+\\}",
                "{\"timestamp\":" + twoDaysAgo + "}").getBytes(StandardCharsets.UTF_8));
        broadcasts.received.clear();
        Intent withDefaultAge = load(0L);
        // Without the extra the manager uses its default age, which the rewritten file exceeds.
        withDefaultAge.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        app.startService(withDefaultAge);
        assertEquals("STALE", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // With the file deleted, the load reports NOT_FOUND rather than STALE.
        assertTrue(file.delete());
        broadcasts.received.clear();
        app.startService(load(0L));
        assertEquals("NOT_FOUND", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFixedListIsBuiltFromTheArrays() {
        // Only the podcast arrays count as expandable; the audio arrays give a fixed list.
        assertFalse(Playlist.isExpandable(app, R.array.Audio376389_track_types, R.array.Audio376389_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Podcast34428_track_types, R.array.Podcast34428_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio376389/playlist_0";
        Playlist playlist = expander.addTracks(app, R.array.Audio376389_track_files, R.array.Audio376389_track_titles,
                R.array.Audio376389_track_descriptions, R.array.Audio376389_track_types).build();

        assertEquals(4, playlist.size());
        assertEquals("Surah Al-Fatiha", playlist.getItem(0).title);
        assertEquals("http://recitations.example.com/audio/001.mp3", playlist.getUrl(0));
        // The fourth track is a live stream and the first is not.
        assertTrue(playlist.getItem(3).isLiveStream());
        assertFalse(playlist.getItem(0).isLiveStream());
        assertEquals("Audio376389", playlist.ownerKey);
        // An index past the last of the four items gives null, and with nothing played yet there
        // is no current item.
        assertNull(playlist.getItem(4));
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void theAudioManagerSavesAndLoadsItsPlaylist() {
        String audio = "quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.";
        // The audio manager broadcasts under its own prefix, so a second recorder listens for
        // those actions.
        Broadcasts audioBroadcasts = Broadcasts.record(services, app, audio + "broadcast.PLAYLIST_SAVED",
                audio + "broadcast.PLAYLIST_LOADED");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio376389/playlist_0";
        Playlist playlist = expander.addTracks(app, R.array.Audio376389_track_files, R.array.Audio376389_track_titles,
                R.array.Audio376389_track_descriptions, R.array.Audio376389_track_types).build();
        Audio376389_PlaylistManager.setCurrentPlaylist(playlist);

        app.startService(new Intent(audio + "action.SAVE", null, app, Audio376389_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio376389_playlist.json"));
        audioBroadcasts.await("PLAYLIST_SAVED");
        // The current playlist is cleared before loading, so the comparison below checks the
        // playlist read back from the file.
        Audio376389_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audio376389_PlaylistManager.newLoadIntent(app, "Audio376389_playlist.json"));

        audioBroadcasts.await("PLAYLIST_LOADED");
        assertTrue(Audio376389_PlaylistManager.getCurrentPlaylist().isEqualTo(playlist));
        assertEquals(PlaylistStatus.FRESH, Audio376389_PlaylistManager.getStatus(app));
    }
}
