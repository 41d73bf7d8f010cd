/*
 * Owns one MediaPlayer at a time, which play() creates anew for each track and releases before the
 * next. onStartCommand maps the actions onto play, resume, pause, stop, next and previous. Every
 * state change goes through setState, which copies the state into the playlist and the cache
 * status, updates the foreground notification and broadcasts STATE_CHANGED. The cache is bound on
 * creation and stays null until the connection arrives, so every cache write checks it. A PLAY for
 * a playlist this service does not hold waits in the awaited fields until a playlist manager
 * reports that playlist through the static running reference, and the report is posted to the main
 * thread.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist in the background. The screens hand it their playlist, drive it with the
 * START, PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and follow it through its local broadcasts
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. With the
 * cache in use, a downloaded track plays from its file, and the track's status and position are
 * kept in AudioCacheService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Playing,
        Paused,
        /**
         * Preparing lasts from prepareAsync until onPrepared.
         */
        Preparing,
        Stopped
    }

    private static final String ACTION_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.audio.action.";
    private static final String BROADCAST_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.broadcast.";
    private static final String EXTRA_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 3;

    /**
     * The running service, which the playlist managers tell about the playlists they load.
     */
    private static volatile AudioService running;

    /**
     * 0 while the audio screen's playlist plays, 2 while the podcast's does.
     */
    public int playerType;
    /**
     * The index of the track in the player, -1 once it is stopped.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem playingItem;
    /**
     * Set by setDataSource; while a player exists, isStreaming is its opposite.
     */
    private boolean playingLocalFile;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A position in milliseconds that onPrepared seeks to; 0 means start from the beginning, since
     * only values above 0 seek.
     */
    private int pendingSeek;
    /**
     * Set by pause while preparing; play clears it so that a new track does not inherit it.
     */
    private boolean pauseWhenPrepared;
    private boolean useCache;
    private AudioCacheService cache;
    /**
     * Set only when bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean cacheBound;
    /**
     * Non-null while a PLAY waits for its playlist. play() clears it, so a playlist that loads
     * later does not cut off a track chosen in the meantime.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private int awaitedSeek;
    private LocalBroadcastManager broadcaster;
    /**
     * Playlist managers report on their own threads; this main-looper handler moves that work onto
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the cache service from the binder it returns.
            cache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only if it still points at this instance.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.START", null,
                this, AudioCacheService.class);
        cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without PLAYER_TYPE the previous type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the playlist's current track is played, or track 0 when there is
            // no playlist.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this service does not hold: it plays once the
                // playlist manager has loaded that playlist.
                awaitPlaylist(playlistId, index, seekTo,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSame(playlist.getItem(index), playingItem)) {
                // Only an explicit SEEK_TO moves the position on resume; without it, the extra's
                // default of 0 would restart the track, so the paused position is kept instead.
                if (intent.hasExtra(EXTRA_PREFIX + "SEEK_TO")) {
                    player.seekTo(seekTo);
                }
                resume();
            } else {
                // A different track, a stopped player or one still preparing all start afresh from
                // seekTo.
                play(index, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Nothing changes when the playlist gives no next track.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // The service is not recreated after being killed until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /*
     *  Playback
     */

    private void play(int index, int seekTo) {
        // With no tracks, nothing plays and the state stays as it is.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index the playlist does not accept falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        awaitedPlaylistId = null;
        pauseWhenPrepared = false;
        // The outgoing track's position is kept only when it was prepared; a player still
        // preparing has no position to record.
        if (isPrepared()) {
            leaveTrack(player.getCurrentPosition());
        }
        // The old player is released first, so at most one exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        playingItem = playlist.getItem(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // These broadcasts go out before the source is set, so screens show the new track even
        // when it fails and ERROR follows.
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcaster.sendBroadcast(changed);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", playingItem.title);
        broadcaster.sendBroadcast(text);
        try {
            setDataSource(playingItem);
            // Preparing is set before prepareAsync, so the state is in place when onPrepared
            // arrives.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // A downloaded file takes precedence over every other source, including a remote URL.
        String cachedPath = useCache && cache != null && cache.isDownloaded(item.url) ? cache.getFilePath(item.url) : null;
        playingLocalFile = cachedPath != null || item.isLocal() || item.isAsset() || item.isResource();
        if (cachedPath != null) {
            player.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            // With folder "audio" and url "001.mp3", the asset opened is "audio/001.mp3".
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                descriptor.close();
            }
        } else if (item.isResource()) {
            player.setDataSource(this, Uri.parse(item.url));
        } else {
            player.setDataSource(item.url);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek is issued before start; onSeekComplete then records and broadcasts the
        // position.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // playingItem still names the finished track, so leaveTrack(0) sets its position back to
        // the start and marks it STOPPED.
        releasePlayer();
        leaveTrack(0);
        // If the playlist gives a next track it starts; otherwise playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        int position = mediaPlayer.getCurrentPosition();
        keepProgress(position);
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        intent.putExtra(EXTRA_PREFIX + "FILE", playingItem.url);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stops, then tells the screens why.
     */
    private void fail() {
        // The message names playingItem, which play sets before the source can fail.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, playingItem.title));
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A track still preparing pauses as soon as it is ready.
     */
    private void pause() {
        // In the Paused or Stopped state this does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            keepProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // Reached only from onStartCommand when the state is Paused, so the player is prepared.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        // The position is kept only when the player is prepared.
        if (isPrepared()) {
            keepProgress(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the new state in the playlist and the cache, then tells the screens.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Stopped) {
            // -1 tells the screens that no track is in the player.
            currentTrackIndex = -1;
        }
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Preparing is not recorded, so the cache keeps the earlier status until the track plays
        // or pauses. A playing downloaded file is recorded as PLAYING, and a playing remote URL as
        // STREAMING.
        if (useCache && cache != null && playingItem != null && newState != PlaybackState.Preparing) {
            CacheItem.CacheStatus status = newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED
                    : isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            cache.setStatus(playingItem.url, status);
        }
        updateNotification();
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Records in the cache where the track in the player stopped, before it leaves the player.
     */
    private void leaveTrack(int position) {
        keepProgress(position);
        if (useCache && cache != null && playingItem != null) {
            cache.setStatus(playingItem.url, CacheItem.CacheStatus.STOPPED);
        }
    }

    private void keepProgress(int position) {
        if (useCache && cache != null && playingItem != null) {
            cache.setProgress(playingItem.url, position);
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A notification while a track plays or is paused; it opens the screen that owns the playlist.
     */
    private void updateNotification() {
        // true removes the notification along with leaving the foreground.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist != null ? playlist.title : null)
                .setOnlyAlertOnce(true)
                .setOngoing(state == PlaybackState.Playing);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .putExtra("TRACK_INDEX", currentTrackIndex);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update replaces the extras of the
            // same pending intent, so a tap opens the current TRACK_INDEX.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Called on every update, which re-posts the notification with the new content.
        startForeground(NOTIFICATION_ID, notification);
        if (state == PlaybackState.Paused) {
            // While paused, the service leaves the foreground but keeps the notification, which is
            // no longer ongoing and so can be swiped away.
            stopForeground(false);
        }
    }

    /*
     *  Playlists loaded in the background
     */

    private void awaitPlaylist(String playlistId, int index, int seekTo, PendingIntent loadIntent) {
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        awaitedSeek = seekTo;
        if (loadIntent != null) {
            try {
                // This asks the owner to load the playlist, which then arrives through
                // onPlaylistLoaded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will bring no playlist, so the wait is dropped.
                awaitedPlaylistId = null;
            }
        }
    }

    private void playAwaited(Playlist loaded) {
        // Other playlists are ignored, and an empty awaited one leaves the wait in place.
        if (loaded != null && loaded.id.equals(awaitedPlaylistId) && loaded.size() > 0) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            play(awaitedTrackIndex, awaitedSeek);
        }
    }

    /**
     * Called by a playlist manager, on its own thread, with the playlist it loaded.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // running is read once, and the work is posted so that playAwaited runs on the main
        // thread.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playAwaited(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its own thread, with the playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // An expanded playlist is handled like a loaded one: it plays only if it is the awaited
        // one.
        onPlaylistLoaded(playlist);
    }

    /*
     *  What the screens ask
     */

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist holding the track that plays takes it as its current track; the playlist it
     * replaces no longer plays.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The replaced playlist is marked Stopped, so screens reading it do not show it as
        // playing.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null && playingItem != null && state != PlaybackState.Stopped) {
            currentTrackIndex = newPlaylist.indexOfItem(playingItem);
            // When the new playlist does not hold the playing track, currentTrackIndex becomes -1,
            // and the playlist's own index and state are left as they are.
            if (currentTrackIndex != -1) {
                newPlaylist.setCurrentIndex(currentTrackIndex);
                newPlaylist.playbackState = state;
            }
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * With the cache in use, downloaded tracks play from their files and the cache keeps each
     * track's status and position.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Guards every call that needs a prepared MediaPlayer.
     */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return player != null && !playingLocalFile;
    }

    public boolean isPlayingLocalFile() {
        return player != null && playingLocalFile;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && playingItem != null;
    }

    /**
     * The track in the player, else the playlist's current track, else an empty item.
     */
    public AudioItem getCurrentItem() {
        if (playingItem != null) {
            return playingItem;
        }
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.createEmpty();
    }

    public String getTrackTitle() {
        return getCurrentItem().title;
    }

    public int getDuration() {
        // -1 while nothing is prepared.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        } else {
            // Before the track is prepared, the position waits for onPrepared, which applies it
            // only when it is above 0.
            pendingSeek = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
