/*
 * Drives the audio playback service under Robolectric by starting it with action intents and
 * checking both its fields and the local broadcasts it sends. Each test first builds a playlist
 * and hands it to the player held by the shared AppServices instance. It then calls send, which
 * starts the service, calls deliver and drains the main looper, so state broadcasts have arrived
 * before the asserts run. Playback time moves only when playFor advances the main looper clock, so
 * a track of LENGTH milliseconds ends only after playFor(LENGTH). States are read back in arrival
 * order from the recorded STATE_CHANGED broadcasts.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "quran.tilawatequran.SheikhNaifalfaisal.audio.action.";
    private static final String BROADCAST = "quran.tilawatequran.SheikhNaifalfaisal.broadcast.";
    private static final String EXTRA = "quran.tilawatequran.SheikhNaifalfaisal.extra.";
    /**
     * Duration in milliseconds passed with every URL that tracks() hands to AppServices.media, so
     * playFor(LENGTH) plays one such track to its end and getDuration is expected to report this
     * value.
     */
    private static final int LENGTH = 60000;

    private Application app;
    private AppServices services;
    private Broadcasts broadcasts;
    private AudioService player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        services = new AppServices(AudioService.class, AudioCacheService.class);
        // Recording starts before any intent is sent, so the received list holds the test's state,
        // track, position, text and error broadcasts from the first one on.
        broadcasts = Broadcasts.record(services, app, BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
        player = services.get(AudioService.class);
    }

    /**
     * Builds count tracks numbered from one, so index 1 is titled Track 2. Each track has type
     * AUDIO and a null description taken from the fresh array, and its URL is passed with LENGTH
     * to AppServices.media. The finished playlist is set on the player before it is returned.
     */
    private Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://recitations.example.com/audio/00" + (i + 1) + ".mp3";
            titles[i] = "Track " + (i + 1);
            types[i] = "AUDIO";
            AppServices.media(files[i], LENGTH);
        }
        Playlist playlist = new Playlist.PlaylistExpander("Audio376389/playlist_0", null)
                .addTracks(files, titles, new String[count], types).build();
        player.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (trackIndex != null) {
            // The cast unboxes the index so it is stored as an int extra; without an index the
            // intent carries no TRACK_INDEX at all.
            intent.putExtra(EXTRA + "TRACK_INDEX", (int) trackIndex);
        }
        app.startService(intent);
        services.deliver();
        // Draining the main looper runs what the service posted, such as its state broadcasts,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Keeps arrival order, so a test can compare the whole sequence of states, for example
        // Preparing then Playing after one PLAY.
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /** Lets the host's player play on for the given time. */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStops() {
        Playlist playlist = tracks(3);

        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // The last broadcast after the PLAY is the one checked for the current item; index 1 of
        // the three tracks is Track 2.
        Intent playing = broadcasts.received.get(broadcasts.received.size() - 1);
        assertEquals("Track 2", ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        assertEquals(1, player.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Track 2", broadcasts.find("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(LENGTH, player.getDuration());

        // Five seconds of played time, which must survive the pause: after PAUSE and PLAY the
        // position still reads 5000.
        playFor(5000);
        send("PAUSE", null);
        assertTrue(player.isPaused());
        send("PLAY", 1);
        assertTrue(player.isPlaying());
        assertEquals(5000, player.getCurrentPosition());

        send("STOP", null);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(player.isStopped());
        // After STOP the position reads -1 rather than the last played position.
        assertEquals(-1, player.getCurrentPosition());
        player.setPlaylist(playlist);
        assertEquals("a stopped player holds no track", -1, player.currentTrackIndex);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        // Index 2 is the last of three tracks, so its end under the starting repeat mode, OFF,
        // stops the player.
        send("PLAY", 2);
        playFor(LENGTH);
        assertTrue("OFF stops after the last track", player.isStopped());

        // Repeat mode is set here directly on the playlist and below through setRepeatMode, and
        // the test expects both to take effect in the running player.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        playFor(LENGTH);
        assertEquals("ALL_TRACKS starts over", 0, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(LENGTH);
        assertEquals("ONE_TRACK plays the track again", 0, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        player.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(LENGTH);
        // From index 0 under OFF the player moves on to index 1, so OFF stops only after the last
        // track.
        assertEquals("OFF goes on to the next track", 1, player.currentTrackIndex);
    }

    @Test
    public void shufflePlaysTheShuffledOrder() {
        Playlist playlist = tracks(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the shuffled order 2, 0, 1, the end of track 2 leads to track 0. NEXT then gives 1,
        // a further NEXT at the end of that order leaves 1, and PREVIOUS steps back to 0.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));

        send("PLAY", 2);
        playFor(LENGTH);
        assertEquals(0, player.currentTrackIndex);
        send("NEXT", null);
        assertEquals(1, player.currentTrackIndex);
        send("NEXT", null);
        assertTrue("the shuffled order ends without repeat", player.currentTrackIndex == 1);
        send("PREVIOUS", null);
        assertEquals(0, player.currentTrackIndex);
    }

    @Test
    public void aTrackThatCannotPlayIsAnError() {
        // Unlike the URLs from tracks(), this one is never passed to AppServices.media.
        Playlist playlist = new Playlist.PlaylistExpander("Audio376389/playlist_0", null)
                .addTracks(new String[]{"http://recitations.example.com/audio/none.mp3"}, new String[]{"None"},
                        new String[1], new String[]{"AUDIO"}).build();
        player.setPlaylist(playlist);

        send("PLAY", 0);

        assertEquals("Unable to play None", broadcasts.await("broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(player.isStopped());
        // The message comes after the stop, so that a screen showing the stop keeps the message.
        Intent last = broadcasts.received.get(broadcasts.received.size() - 1);
        assertTrue(last.getAction().endsWith("ERROR"));
        // Stopped is the only state broadcast: no Preparing is reported for the track that fails.
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void aPauseWhileATrackPreparesHoldsItWhenReady() {
        Playlist playlist = tracks(1);
        // A MediaInfo of LENGTH with a 2000 ms preparation delay keeps the track in Preparing
        // until playFor(2000) below lets preparation finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUrl(0)),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 2000));

        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Preparing, player.getPlaybackState());
        send("PAUSE", null);
        // Once preparation completes, the earlier PAUSE keeps the track paused rather than letting
        // it start.
        playFor(2000);

        assertTrue(player.isPaused());
        send("PLAY", 0);
        assertTrue(player.isPlaying());
    }

    @Test
    public void podcastEpisodesPlayFromTheCacheAndKeepTheirPosition() throws Exception {
        TestServer server = TestServer.start().serveContent();
        try {
            AudioCacheService cache = services.get(AudioCacheService.class);
            cache.selectFile("audio_cache.dat");
            String downloaded = "http://recitations.example.com/podcast/episode1.mp3";
            String streamed = "http://recitations.example.com/podcast/episode2.mp3";
            cache.downloadFile(downloaded, false);
            // Blocks until the cache reports the first episode downloaded, so that it can be
            // played from its local file.
            services.waitFor(() -> cache.isDownloaded(downloaded));
            // The downloaded episode is passed by its local cache path, the other by its remote
            // URL.
            AppServices.media(cache.getFilePath(downloaded), LENGTH);
            AppServices.media(streamed, LENGTH);
            Playlist playlist = new Playlist.PlaylistExpander("Podcast34428/podcast_playlist_1", null)
                    .addTracks(new String[]{downloaded, streamed}, new String[]{"Episode 1", "Episode 2"},
                            new String[2], new String[]{"AUDIO", "AUDIO"}).build();
            player.setPlaylist(playlist);
            player.playerType = 2;
            player.setUseCache(true);
            // Runs whatever the setup above posted to the main looper before the first PLAY is
            // sent.
            shadowOf(Looper.getMainLooper()).idle();

            send("PLAY", 0);
            assertTrue(player.isPlayingLocalFile());
            assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItemStatus(downloaded));

            send("PLAY", 1);
            // Moving to track 1 changes the first episode's cache status from PLAYING to STOPPED.
            assertEquals("the track that left the player", CacheItem.CacheStatus.STOPPED, cache.getItemStatus(downloaded));
            assertTrue(player.isStreaming());
            assertEquals(CacheItem.CacheStatus.STREAMING, cache.getItemStatus(streamed));
            playFor(7000);
            send("PAUSE", null);
            // Pausing after seven seconds stores the playback position, 7000 ms, as the streamed
            // episode's progress.
            assertEquals(7000, cache.getProgress(streamed));
            assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItemStatus(streamed));
        } finally {
            // Stopped in finally so that a failing assert does not leave the test server running.
            server.stop();
        }
    }
}
