/*
 * Shows one podcast episode's details and drives its playback, download and cache controls.
 * onStart takes the playlist from Podcast34428_PlaylistManager (or, once bound, from AudioService)
 * and loads the track index found in saved state or the "TRACK_INDEX" intent extra. It then binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * releases all of these again. Play, pause and stop go to AudioService as started-service intents.
 * Download, cancel and delete call the cache service directly when it is bound and otherwise send
 * intents to it. The receivers filter broadcasts by the displayed item's URL and refresh the seek
 * bar, time texts, status line, play/pause buttons and menu items, all keyed on trackIndex and the
 * two service references.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import quran.tilawatequran.SheikhNaifalfaisal.AudioService.PlaybackState;
import quran.tilawatequran.SheikhNaifalfaisal.CacheItem.CacheStatus;

public class Podcast34428_Episode extends AndromoActivity {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Static flag that gates the two download entries in onCreateContextMenu and the download,
     * cancel and delete options in onPrepareOptionsMenu. Because it is a boolean field, it starts
     * out false.
     */
    private static boolean downloadsEnabled;
    /**
     * Stays -1 until onCreate finds this podcast's position in the activity_000_classes array;
     * loadTrack passes it to TitleResolver.
     */
    int parentClassIndex = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. It is written only by
     * loadTrack and by state restore, and it is saved under "Track" so a recreated activity
     * reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the context Play entry. onStart replaces it from
     * PodcastPreferences; the context Stream entry bypasses it with STREAM.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These four menu references are captured in onCreateOptionsMenu and stay null until the
     * options menu is built, which is why each user checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Cached seek bar. onStop clears it so the next start looks it up again, and progressUpdater
     * stops rescheduling once it is null.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * A non-null receiver means it is registered. onStart registers only when the field is null,
     * and onStop unregisters it and sets it back to null, so registrations never stack.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set in audioConnection once the binder yields a service, and cleared on disconnect or in
     * onStop.
     */
    private boolean audioServiceConnected;
    /**
     * Set before bindService so a second onStart does not bind again while the first connection is
     * still pending. onStop also unbinds when only this flag is set, so a bind that has not yet
     * connected is still released.
     */
    private boolean audioBindPending;
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    /**
     * Works like audioBindPending, but for the cache service binding.
     */
    private boolean cacheBindPending;
    /**
     * Created during activity construction, so its posts run on the main thread; the DELETED
     * handler uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Current blink phase. Each blinker tick shows the time text when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkOn;
    // Toggles the current time text on and off while playback is paused
    private BlinkRunner pauseBlinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime, so until that has happened a
            // tick changes nothing.
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Tint for the play/pause icons and the header texts. applyToolbarColor replaces it with a
     * theme- or swatch-derived colour, and that value stays in place whenever no new colour is
     * supplied.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the
     * controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * A single instance of each listener is shared, so updatePlayPauseButtons can point
     * buttonsView at either one without creating new objects.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Called for analytics, and also after several actions with its result discarded.
        return getString(R.string.Podcast34428_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() runs first, and the default back handling then runs through super.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the items that onCreateContextMenu adds with addMenuItemIfAbsent. Cases
        // that leave the switch with break (11 after a successful request, 14 and 15) fall through
        // to the analytics call and the final return true below.
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code for each request keeps this PendingIntent separate
                        // from others built for the same episode, since pending intents that share
                        // an intent and a request code are treated as one.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast34428.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carrying the URL, the autoplay flag and the play PendingIntent starts
                        // the service, which also works before the bind completes.
                        if (cacheService != null) {
                            cacheService.downloadFileWithIntent(getCurrentItemUrl(), false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", getCurrentItemUrl());
                            serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", getCurrentItemUrl());
                    serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13: // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case 14: // Stream
                playWithMode(PlayMode.STREAM);
                break;
            case 15: // Play
                playWithMode(playbackMode);
                break;
            case 16: // Pause
                // This only pauses when the service is on this playlist and on this track;
                // pausePlayback checks that condition again.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // STOP is sent only when AudioService is playing this playlist, so another
                // podcast's playback is left alone.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // isPlaylistActive has already confirmed that audioService is non-null. The
                    // stored progress that is reset belongs to the service's current item, which
                    // can differ from the displayed track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    // The seek bar and time text are zeroed only when the service is on the
                    // displayed track; otherwise they keep showing that episode's own position.
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                // As with downloads, the bound service is called directly, and otherwise a DELETE
                // intent carrying the URL is used.
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentItemUrl());
                } else {
                    Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", getCurrentItemUrl());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent intent;
        super.onCreate(savedInstanceState);

        // Obtained here because onStart and onStop use it to register and unregister the three
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34428_activity_title);
        // The controls stub is inflated from episode_controls. If inflation yields no view, the
        // stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id from their own layout root.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is registered for a context menu, so a long press opens the menu built in
        // onCreateContextMenu. The null checks let the layout omit any of these views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find this activity's index in the parent class array
        if (parentClassIndex == -1) {
            int index = -1;
            // Only one class array is searched, and the loop keeps the first array with a match.
            // For example, if entry 2 joined to the package prefix equals the Podcast34428 class
            // name, parentClassIndex becomes 2.
            final int[] mainArrayIds = new int[] {
                R.array.activity_000_classes, };
            for (int id : mainArrayIds) {
                String[] classNames = getResources().getStringArray(id);
                String packagePrefix = getPackageName() + ".";
                for (int i = 0; i < classNames.length; i++) {
                    if ("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428".equals(packagePrefix + classNames[i])) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    parentClassIndex = index;
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the displayed track after recreation. onStart then loads this saved index
            // in preference to the intent extra, because its trackIndex != -1 branch runs first.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34428_PlaylistManager.getSharedPlaylist();
                loadTrack(intentTrackIndex);
            }
        }

        // Loads the content ad into its layout. onDelayedAdLoad repeats this call for ads that
        // arrive later.
        AdController.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor derive the text colour from the toolbar theme,
        // because no swatch colour is known yet.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, the menu gets only its header; the status
        // checks below all need both.
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Local items and items already downloaded offer play, pause and stop. A remote item not
        // yet cached instead offers download, stream and cancel entries, plus pause and stop when
        // it is playing.
        if (audioItem == null || !audioItem.isRemote()
                || cacheService.isDownloaded(getCurrentItemUrl())) {
            // With no audio service, isPlayingCurrentTrack() returns false, so the condition is
            // decided before audioService is touched and only Play is added.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItemIfAbsent(contextMenu, 17,
                            R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (downloadsEnabled && canDownload(getCurrentItemUrl())) {
                addMenuItemIfAbsent(contextMenu, 11,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(contextMenu, 12,
                        R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentItemUrl())) {
                addMenuItemIfAbsent(contextMenu, 13,
                        R.string.audio_context_menu_cancel_download);
            }
            CacheStatus cacheStatus;
            // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED. For example, NONE, QUEUED or CANCELLED allow it.
            boolean streamAllowed = (cacheService != null
                    && ((cacheStatus = cacheService
                            .getItemStatus(getCurrentItemUrl())) != CacheStatus.STREAMING
                            && cacheStatus != CacheStatus.DOWNLOADING
                            && cacheStatus != CacheStatus.DOWNLOADED
                            && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED));
            if (streamAllowed) {
                addMenuItemIfAbsent(contextMenu, 14,
                        R.string.audio_context_menu_stream);
            }
            // isPlayingCurrentTrack() returning true guarantees that audioService is non-null
            // before isPlaying() is called.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 16,
                        R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(contextMenu, 17,
                        R.string.audio_context_menu_stop);
            }
        }
        // This reads the cached seekBar field without looking it up, so Rewind appears only after
        // the bar was found earlier and has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(contextMenu, 18,
                    R.string.audio_context_menu_rewind);
        }
        // Delete is offered in both branches whenever the file is in the cache.
        if (cacheService.isDownloaded(getCurrentItemUrl())) {
            addMenuItemIfAbsent(contextMenu, 19,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * The findItem check keeps an id from being added twice, for example when the superclass has
     * already put the same id in the menu.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        MenuItem item;

        // Get a reference to the Go To Current Track MenuItem
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // References are kept so that updateMenuItems and onPrepareOptionsMenu can toggle
        // visibility later without inflating the menu again.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Only when sharing is enabled is the share item promoted to the action bar with its icon;
        // otherwise it is removed.
        if (shareEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // When the activity is reused, the playlist is replaced only if the manager has a shared
        // one. The track is reloaded only when the new intent names an index, so otherwise the
        // current episode stays on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast34428_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                loadTrack(intentTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the preferences and share cases assign intent and break to startActivity at the
        // end; every other case returns on its own.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentItemUrl());
                } else {
                    intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                int messageResId;
                // Jumps the display to the playlist's current index. A toast explains when there
                // is no playlist or when the current index is -1.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                    messageResId = R.string.no_current_track;
                } else {
                    messageResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // Same rewind as context item 18: the service seeks to 0, the service item's
                // stored progress is cleared, and the displayed bar resets only when it shows the
                // playing track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stops through a started-service intent, and only when the service holds this
                // playlist.
                if (isPlaylistActive()) {
                    Intent serviceIntent =
                            new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.STOP", null, getApplicationContext(),
                                    AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case R.id.share:
                // Builds the share text as title, an optional parenthesised detail list, a space,
                // and the episode URL. For example, author "A", country "C" and a parseable date
                // give "T (A, C, date) url". With only a date that cannot be parsed, the
                // parentheses stay empty: "T () url".
                String episodeTitle = "";
                // The activity title is the fallback. Whenever a playlist exists it is replaced by
                // episodeTitle, which stays empty if no item exists at trackIndex.
                String podcastTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        episodeTitle = audioItem.title;
                        String author = audioItem.author;
                        String country = audioItem.country;
                        String date = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasCountry = country != null && country.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasCountry || hasDate) {
                            episodeTitle = episodeTitle + " (";
                            if (hasAuthor) {
                                episodeTitle = episodeTitle + author;
                                if (hasCountry) {
                                    episodeTitle = episodeTitle + ", " + country;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        // The date is shortened by DateUtils to an abbreviated
                                        // date with no time. A date that DateParser cannot read is
                                        // left out of the text.
                                        episodeTitle = episodeTitle + ", "
                                                + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCountry) {
                                episodeTitle = episodeTitle + country;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        episodeTitle = episodeTitle + ", "
                                                + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    episodeTitle = episodeTitle
                                            + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle = episodeTitle + ")";
                        }
                        episodeTitle = episodeTitle + " ";
                        episodeTitle = episodeTitle + audioItem.url;
                    }
                    podcastTitle = episodeTitle;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen title is put into the listening_to string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Go To Current Track is shown only when the service is on this playlist and the
            // playlist's current index is set and differs from the displayed one. For example, a
            // current index of 3 while showing 1 makes it visible.
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.hasSameSource(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean enableGotoCurrent =
                        isPlaylistActive && currentTrackIndex != -1
                                && currentTrackIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(enableGotoCurrent);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String episodeUrl = getCurrentItemUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable means a remote item not yet in the cache. Delete is the inverse case,
            // limited to items actually downloaded, so a local item shows none of the three
            // options.
            boolean downloadable =
                    audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(episodeUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(episodeUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(episodeUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!downloadable
                        && cacheService.isDownloaded(getCurrentItemUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back, so the displayed episode survives
        // recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is taken only when none is held yet, so a playlist adopted from the
        // service earlier is kept.
        if (playlist == null) {
            playlist = Podcast34428_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            Intent intent;
            int track = -1;
            // An index already set (restored or previously loaded) wins over the intent extra, so
            // a recreated screen reopens its own episode rather than the one it was launched with.
            if (trackIndex != -1) {
                track = trackIndex;
                loadTrack(track);
            } else {
                intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Read again on every start, so a change made in PodcastPreferences applies on return to
        // this screen.
        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // Player type 2 is the same value that playWithMode assigns to the service and that
            // the STATE_CHANGED handler requires before it reacts.
            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises the binding's priority.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Podcast34428_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.ERROR");
            // Each filter has CATEGORY_DEFAULT added. Registering through LocalBroadcastManager
            // means only in-process broadcasts reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DELETED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Until audioService is set, this only looks up the seek bar; audioConnection calls it
        // again once the bind completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before cacheService is cleared below; if the two were swapped, the save
        // would receive null.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinding and clearing both flags lets the next onStart bind afresh. The service
        // references are dropped so no method uses a service after unbinding.
        if (audioServiceConnected || audioBindPending) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheConnected || cacheBindPending) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again. progressUpdater exits
        // once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means the swatch gave no colour, so the backgrounds of the controls bar and the
        // episode header are left unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
            bar = (LinearLayout) findViewById(R.id.episode_header);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        // A swatch text colour of -1 makes applyToolbarColor fall back to the theme-derived
        // colour.
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY leave the status line blank; every other status shows its label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when there is no seek bar; playWithMode
     * sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void pausePlayback() {
        // Pauses only when the service is on this playlist and on this track. The cache status is
        // set to PAUSED before the PAUSE intent, so the status line matches once the state
        // broadcast arrives.
        if (audioService == null || playlist == null
                || !playlist.hasSameSource(audioService.getPlaylist())
                || audioService.currentTrackIndex != trackIndex) {
            return;
        }
        if (cacheService != null) {
            cacheService.setStatus(getCurrentItemUrl(), CacheStatus.PAUSED);
        }
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(intent);
    }

    private void updateCacheStatus(String fromUrl) {
        if (cacheService != null) {
            setStatusText(cacheService.getItemStatus(fromUrl));
        }
    }

    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist()));
    }

    private boolean isCurrentFile(String filename) {
        // An empty or null name never matches, so when getCurrentItemUrl() returns "" because no
        // item exists, no broadcast is treated as concerning this screen.
        return filename != null && filename.length() > 0
                && filename.equals(getCurrentItemUrl());
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, whereas isPlayingCurrentTrack
        // compares against the service's currentTrackIndex.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isDownloading(String fromUrl) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getItemStatus(fromUrl) == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getItemStatus(fromUrl);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    private boolean canDownload(String fromUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getItemStatus(fromUrl);
        // Downloading is allowed unless the item is already QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING. For example, CANCELLED or ERROR allow a retry.
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    private CacheStatus getCacheState(String fromUrl) {
        if (cacheService != null) {
            return cacheService.getItemStatus(fromUrl);
        }
        // When the cache service is unbound, this reports NONE instead of failing.
        return CacheStatus.NONE;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers pass this straight to
     * the cache service and to the URL filters in the receivers.
     */
    private String getCurrentItemUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    private void loadTrack(int trackIndex) {
        String date;
        TextView textView;
        String trackInfo;
        // Invalid input returns before the field is touched, so an out-of-range index leaves the
        // current episode and trackIndex unchanged.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // The parameter shadows the field, which is why the field is written through this.
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String itemDate = item.date;
        date = "";
        if (itemDate != null && itemDate.length() > 0) {
            Date d = DateParser.parse(itemDate);
            Date now = new Date();
            if (d != null) {
                // Relative date with a one-minute minimum resolution, such as "5 min. ago". A date
                // that DateParser cannot read is shown as its raw text.
                date = DateUtils
                        .getRelativeTimeSpanString(d.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = itemDate;
            }
        }
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Positions shown to the user are one-based. For example, trackIndex 0 in a 12-item
            // playlist passes 1 and 12 to the x_of_y string.
            trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // Only a null description gets the no_description text; an empty string is shown as
            // is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        trackInfo = "";
        if (trackInfo.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfo);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // The status line is refreshed first, and the progress bar is hidden unless this item is
        // actively downloading.
        updateCacheStatus(item.url);
        if (getCacheState(item.url) != CacheStatus.DOWNLOADING) {
            // If we have downloaded part of a file but that process is not
            // currently active make sure we hide the download progress bar in
            // case it was showing from another track's download
            hideDownloadProgress();
        }
        // The stored position is applied only when the cache service is bound and holds a positive
        // value.
        restoreProgress(item.url);
        if (item.durationSeconds > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                // Durations are in seconds while positions are in milliseconds. For example, 300 s
                // sets max 300000, the same unit that formatMillis and seekTo use.
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }
        // Once trackIndex changes, menu visibility and the play state are re-derived so that they
        // describe the new episode.
        updateGotoItemVisibility();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        // Built but not used
        new StringBuilder("Podcast (").append(TitleResolver.getTitle(this, parentClassIndex)).append(")");
    }

    private void restoreProgress(String fromUrl) {
        int progress;
        if (cacheService != null) {
            // Only a positive stored position is applied, so 0 or an unbound cache leaves the bar
            // as it is.
            progress = cacheService.getProgress(fromUrl);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void updateMenuItems() {
        // supportInvalidateOptionsMenu is requested only when some visibility actually flipped,
        // which avoids rebuilding the menu on every download progress broadcast.
        boolean somethingChanged = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                somethingChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                somethingChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                somethingChanged = true;
            }
        } else {
            String url = getCurrentItemUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable =
                    audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean showDownload = downloadable && canDownload(url);
                if (downloadItem.isVisible() != showDownload) {
                    downloadItem.setVisible(showDownload);
                    somethingChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showCancel = downloadable && isDownloading(url);
                if (cancelDownloadItem.isVisible() != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    somethingChanged = true;
                }
            }
            if (deleteItem != null) {
                // Delete mirrors onPrepareOptionsMenu: it is shown when the item is not
                // downloadable and is already in the cache.
                boolean showDelete = !downloadable && cacheService.isDownloaded(getCurrentItemUrl());
                if (deleteItem.isVisible() != showDelete) {
                    deleteItem.setVisible(showDelete);
                    somethingChanged = true;
                }
            }
        }
        if (somethingChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoItemVisibility() {
        boolean shouldBeVisible;
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // Visible only when the service plays this playlist and the playlist's current index
            // differs from the displayed track. The menu is invalidated only on a change.
            shouldBeVisible =
                    audioService != null && trackIndex != -1 && isPlaylistActive()
                            && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void applyToolbarColor(int textColor) {
        ImageView imageView;
        // -1 asks for the toolbar theme's primary colour, converted to a contrasting text colour.
        // If the theme attribute is 0, the previous textColor is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                textColor = ThemeUtils.getContrastingTextColor(textColor);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colours with the text colour while keeping its shape.
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    private void updateSeekBar() {
        // The bar is always looked up again here, which refreshes the cache after onStop cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        int progress;
        if (seekBar != null && audioService != null) {
            boolean playMatchesTrack =
                    (playlist != null && playlist
                            .hasSameSource(audioService.getPlaylist()))
                            && audioService.currentTrackIndex == trackIndex;
            // When the service is prepared on this track, the bar uses the service's duration and
            // position. Otherwise it falls back to the position stored in the cache for the
            // displayed item.
            if (audioService.isPrepared() && playMatchesTrack) {
                seekBar.setMax(audioService.getDuration());
                progress = audioService.getCurrentPosition();
                String timeText;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    timeText = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    timeText = TimeFormatter.formatMillis(totalDuration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                if (audioService.isPlaying()) {
                    // Starts the one-second refresh only while playing; progressUpdater keeps
                    // posting itself for as long as playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    progress = cacheService.getProgress(item.url);
                    String timeText;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is set again on every call. User drags seek the service only when it
            // plays this track, but the time text and stored progress always update, so the next
            // play starts from the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean byUser) {
                    if (byUser && audioService != null) {
                        boolean playMatchesTrack = (playlist != null
                                && playlist.hasSameSource(audioService.getPlaylist()))
                                && audioService.currentTrackIndex == trackIndex;
                        if (playMatchesTrack) {
                            audioService.seekTo(progressValue);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progressValue));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentItemUrl(), progressValue);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // playMatchesTrack keeps a play on another track or playlist from showing the pause
            // button here.
            updatePlayPauseButtons(
                    audioService.isPlaying() && playMatchesTrack);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress;
            // Exits when seekBar is null, so after onStop clears the field no further ticks are
            // scheduled.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying()
                        || audioService.isPaused()) {
                    boolean playMatchesTrack = (playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()))
                            && audioService.currentTrackIndex == trackIndex;
                    if (playMatchesTrack) {
                        progress = audioService.getCurrentPosition();
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Reschedules only while playing, so a paused track gets one final update and
                    // then the chain ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void syncWithService() {
        PlaybackState state;
        if (audioService != null) {
            // Applies the service's current state to the newly loaded track, using the same
            // per-state handling as the STATE_CHANGED broadcast.
            updatePlayPauseButtons(audioService.isPlaying());
            state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // resolveCacheState prefers the cache's own status, such as STREAMING or
                // DOWNLOADED, and shows PLAYING only when the cache reports NONE.
                setStatusText(resolveCacheState(getCurrentItemUrl(), CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentItemUrl(), CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        // Show buffering status if file is still downloading
                        if (cacheService == null
                                || !cacheService.isDownloaded(audioItem.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void startBlinking() {
        if (pauseBlinker != null) {
            pauseBlinker.start();
        }
    }

    private void stopBlinking() {
        if (pauseBlinker != null) {
            // Stopping the blink also forces the time text visible again, so a blink phase that
            // hid it is not left in place.
            if (currentTimeText != null) {
                pauseBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private CacheStatus resolveCacheState(String fromUrl,
            CacheStatus fallbackStatus) {
        // For example, a cache status of DOWNLOADED is returned as is, while NONE, or an unbound
        // cache, yields fallbackStatus.
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(fromUrl);
        }
        if (status == CacheStatus.NONE) {
            status = fallbackStatus;
        }
        return status;
    }

    private void playWithMode(PlayMode mode) {
        // Nothing happens for an invalid index. The playlist is handed to the service before PLAY,
        // so the TRACK_INDEX extra refers to this playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local and resource items play directly from the current seek position. That
                // position is also stored, so the service and the screen agree on where playback
                // resumes.
                if (audioItem.isLocal() || audioItem.isResource()) {
                    Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.url, seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (cacheService != null) {
                        boolean isDownloaded = cacheService.isDownloaded(audioItem.url);
                        if (isDownloaded) {
                            Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.url, seekPosition);
                            CacheStatus status = CacheStatus.PLAYING;
                            // The status becomes STREAMING when the service is already streaming
                            // this same URL, even though a downloaded copy exists.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().url)
                                    && audioService.isStreaming()) {
                                status = CacheStatus.STREAMING;
                            }
                            setStatusText(status);
                            startAudioService(serviceIntent);
                        } else {
                            if (mode == PlayMode.STREAM) {
                                Intent serviceIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(audioItem.url, seekPosition);
                                CacheStatus status = CacheStatus.STREAMING;
                                // The reverse case: the status becomes PLAYING when the service is
                                // already playing this URL from a local file.
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isPlayingLocalFile()) {
                                    status = CacheStatus.PLAYING;
                                }
                                setStatusText(status);
                                startAudioService(serviceIntent);
                            } else if (canDownload(audioItem.url)) {
                                String fromUrl = audioItem.url;
                                if (fromUrl != null && fromUrl.length() > 0) {
                                    // The download needs external storage. The seek position is
                                    // stored first so playback can resume there, and either
                                    // failure is reported with a toast.
                                    boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                                    if (storageAvailable) {
                                        cacheService.setProgress(audioItem.url, getSeekPosition());
                                        boolean success = cacheService
                                                .downloadFile(fromUrl, true);
                                        if (!success) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be played or downloaded without the cache service,
                        // so only an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startAudioService(Intent serviceIntent) {
        // Started before being bound, so playback continues after this screen unbinds. If a bind
        // is already in place, only the seek bar is refreshed.
        startService(serviceIntent);
        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The whole buttons area toggles with the state: a tap pauses while playing and plays
            // otherwise, and only one of the two icons is visible at a time.
            View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can return null, in which case nothing is marked as connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            updateSeekBar();
            // With a local playlist, the service's copy is adopted when it has the same source.
            // The local playlist is installed when the service holds none, or holds another one
            // that is not preparing, playing or paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // There's a playlist active in the AudioService
                    if (playlist.hasSameSource(servicePlaylist)) {
                        // It's the one we want
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != PlaybackState.Preparing
                            && servicePlaylist.playbackState != PlaybackState.Playing
                            && servicePlaylist.playbackState != PlaybackState.Paused) {
                        // It's not one we want and it's not playing or ready
                        // so set it as the current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Empty playlist in service so set the loaded playlist
                    // in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Resumes the pause blink when the service is paused on the displayed track and
                // its current item matches.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlaybackState() == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null
                            && audioItem.matches(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no local playlist, the service's playlist is adopted only when it has
                // player type 2 and belongs to this class, either by exact owner class name or by
                // a class name containing ownerKey. That playlist's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String classKey = getClass().getName();
                    if (classKey.equals(servicePlaylist.ownerClassName)
                            || classKey.contains(servicePlaylist.ownerKey)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connected state is cleared here; onStop still unbinds, because
            // audioBindPending stays as set.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            if (cacheService != null) {
                // The main cache file is selected and this podcast's cache file is merged into it;
                // the LOADED handler reacts to either name.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeCache("Podcast34428_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        boolean serviceOnThisTrack = false;
                        if (audioService != null) {
                            // If not playing the same track update progress
                            if (playlist.hasSameSource(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex) {
                                serviceOnThisTrack = true;
                            }
                        }
                        // Stored progress is restored only when the service is not on this track,
                        // because updateSeekBar already shows the live position in that case.
                        if (!serviceOnThisTrack) {
                            restoreProgress(audioItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playbackMode);
            // After play is requested, the title is also fetched for analytics; the result is not
            // used here.
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                        intent.getParcelableExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.CURRENT_ITEM");
                // Reacts only to player type 2, when the playlist's current index is the displayed
                // track and the broadcast's item matches it. Any other state change resets this
                // screen to a stopped look.
                boolean activePlaylist = playerType == 2
                        && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.matches(
                                playlist.getCurrentItem());
                if (activePlaylist) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatusText(
                                resolveCacheState(getCurrentItemUrl(),
                                        CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(
                                resolveCacheState(getCurrentItemUrl(),
                                        CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    (cacheService == null
                                            || !cacheService.isDownloaded(audioItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Reaching Playing can change which track is current, so Go To Current Track
                    // visibility is checked again.
                    if (state == PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String currentFile =
                        intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILE");
                // Positions apply only to the displayed URL; they move the bar and are also stored
                // as the item's progress.
                if (isCurrentFile(currentFile)) {
                    int seekPosition =
                            intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, seekPosition);
                    }
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int intentTrackIndex =
                        intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", -1);
                // A different index from the service, playing this playlist, reloads the screen
                // with that track.
                if (intentTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(intentTrackIndex);
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.ERROR".equals(intentAction)) {
                // An error is shown only while an audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                // Each branch checks the URL so that downloads for other episodes do not change
                // this screen.
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    long progress =
                            intent
                                    .getLongExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PROGRESS_BYTES", 0L);
                    long totalBytes =
                            intent.getLongExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the progress bar moves,
                    // hiding itself once progressUnits reaches totalUnits. With an unknown total,
                    // only the byte count is shown and the bar is untouched.
                    if (totalBytes > 0L) {
                        setStatusMessage(
                                TimeFormatter
                                        .formatByteProgress(
                                                context,
                                                progress,
                                                totalBytes,
                                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressUnits = TimeFormatter.toProgressUnits(progress);
                        int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < totalUnits
                                    ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(
                                TimeFormatter.formatByteCount(context, progress,
                                        context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    String errorMessage =
                            intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                // Either cache file finishing loading can change download and delete visibility.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast34428_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 marks that no audio service is bound; in that case only the status is
                        // stored, not a position.
                        int progress = -1;
                        if (audioService != null) {
                            progress = audioService.getCurrentPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressAndStatus(fromUrl, progress,
                                    CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    // The deleted message shows for 4500 ms. After that the status line is
                    // restored from the player state, or from the cache status when the player is
                    // idle or unbound, and the menus are refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check it wasn't started again
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getItemStatus(getCurrentItemUrl()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getItemStatus(getCurrentItemUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast34428_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fromUrl = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && fromUrl.equals(getCurrentItemUrl())) {
                    String errorMessage =
                            intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                String filename = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILE");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentItemUrl())) {
                    String statusString =
                            intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.STATUS");
                    if (statusString != null) {
                        // The broadcast's status name is turned back into a CacheStatus; an
                        // unknown name makes valueOf throw IllegalArgumentException.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
