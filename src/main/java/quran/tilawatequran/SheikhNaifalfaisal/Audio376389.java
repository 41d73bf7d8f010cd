/*
 * Shows one playlist of audio tracks and drives playback through a bound audio service, keeping a
 * seek bar, time labels, a title and play/pause buttons in step with it. onCreate either builds
 * the playlist directly from resource arrays or asks a playlist manager service to load or expand
 * it. PlaylistManagerReceiver then installs the result, hands it to the player through
 * changePlaylist and rebinds the list adapter. onStart binds the player and registers local
 * broadcast receivers whose callbacks update the controls, and onStop saves the playlist, unbinds
 * and unregisters in the reverse direction. Context menu actions set tracks as system sounds
 * through a two-step permission flow, fetch track details into a dialog with async tasks, or queue
 * downloads with the audio cache service.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport and mode button wired in onCreate, and as the
 * playlist adapter's item-click and context-menu callback; the indexes those callbacks receive are
 * positions in the playlist field.
 */
public class Audio376389 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        EpisodeAdapter.ServiceConnectionListener,
        EpisodeAdapter.ServiceStateListener {
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * showDialog with this id opens an indeterminate progress dialog, and onPrepareDialog for the
     * same id is what starts the background fetch; the fetch callbacks remove it and then open
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE_AS = 1;
    /**
     * The ringtone, notification and alarm groups have the values 1, 2 and 3, which
     * onContextItemSelected also passes as literal pending request codes; setAsSoundWithPermission
     * and onRequestPermissionsResult map those same three codes back to RingtoneManager types.
     */
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_AS = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_AS = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * The download, cancel, play, pause, stop, restart and delete groups are all handled in
     * onContextItemSelected; each reads the row index from the menu item id.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen; it must not collide with the codes 1 to 3
     * used for the storage permission request, because onActivityResult and
     * onRequestPermissionsResult route on these numbers.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Passed to loadPlaylist from onCreate and onRestart as the maximum age of a saved playlist
     * that may still be loaded.
     */
    private static final long MAX_AGE_ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /*
        Custom fields
     */
    volatile String lastFailedUrl;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a title may be
     * replaced or cleared.
     */
    private String statusText;

    // Menu items
    private MenuItem refreshMenuItem;

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Inflated only when DIALOG_TRACK_INFO is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll view, so both check it for null first.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are written by showTrackInfo or the file-info callback, read by
     * onPrepareDialog, and round-tripped through instance state so a recreated dialog shows the
     * same text.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info text; reset to 0 for each new dialog and restored
     * after recreation by a posted scrollTo.
     */
    int trackInfoScrollY;

    // Task retrieving the track info.
    TrackInfoTask trackInfoTask;

    // The item whose track info is being retrieved
    AudioItem pendingItem;

    // True when the activity is in the process of being retained
    private boolean inRetain;

    /**
     * True when the track resource arrays describe a playlist that must be expanded; it gates
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is available.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; saved in instance state
     * with the two flags around it.
     */
    private boolean needRefreshAction;

    // Async task synchronizing the cache state
    private SyncCacheTask cacheSyncTask;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver reference is non-null exactly while it is registered, between onStart and
     * onStop, which is what stops onStart from registering a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Toast for dynamic messages
    private Toast toast = null;

    // The service, if running
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected, while serviceBindingStarted is set as soon as
     * bindService is called; onStop unbinds when either is true and clears both, so each binding
     * is released once.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;

    // The audio cache service, if running
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; audioCacheService itself is what the rest of the class checks before
     * using the cache service.
     */
    private boolean cacheBound;

    /**
     * The playlist this activity shows; when the player already holds a list from the same source,
     * onServiceConnected replaces this reference with the service's instance so both sides share
     * one object.
     */
    private Playlist playlist;

    /**
     * Created in onCreate before onStart registers receivers with it; all three receivers listen
     * only to in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none;
     * it takes priority over autoPlayPending, and both are cleared after one use in
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Stays -1 until onCreate resolves it through TitleResolver; it only feeds the fallback share
     * text.
     */
    int defaultPlayerType = -1;

    /**
     * Both hold -1 when no set-as-sound request is in flight; they keep the request alive across
     * the permission dialogs, the system settings screen and the permission result callback.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * These flags decide which context menu entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar as an icon or
     * removed.
     */
    private boolean showShareIcon = true;
    /**
     * True while the track info dialog is showing; cleared by its OK button or by cancelling it,
     * and when it was true at recreation, onCreate loads the saved playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    // Toolbar color
    private int toolbarColor;

    // Whether the current time is shown on the next blink.
    private boolean titleBlinkOn = false;

    // Accent color to use in highlighting text.
    private int accentColor = 0xDFFFFFFF;

    // Secondary color to use for repeat and shuffle icons
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Created with the activity on the main thread; async task callbacks post their dialog and
     * field updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * recyclerView is looked up in onCreate and dereferenced without null checks in many places,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Display rotation at creation
    private int rotation = -1;

    /*
       UI fields
     */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use; onStop and playTrackAt set some of them back
     * to null so the next access finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Lower-cases the fixed prefix and appends a suffix, so it yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Runnable to update progress elements.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;
            // Each run copies the player position into the seek bar and current-time label, then
            // posts itself again after 1000 ms only while the service reports playing, so the
            // chain ends on its own once playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // Returning without rescheduling when seekBar or the service is null ends the
                    // update chain until refreshPlaybackUi starts it again.
                    return;
                }
            }
        }
    };

    /*
       Service connections
    */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and the null checks further down
            // cover the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar and title reflect the service
            // before the playlist handover below.
            refreshPlaybackUi();
            // A paused player on this playlist restarts the blinking current time that the paused
            // state shows.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the player has no playlist yet it takes this one; otherwise it keeps its own, and
            // the activity adopts the service's list only when both come from the same source.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUseCache(false);
                } else {
                    // Adopting the service's instance keeps the current index and playback state
                    // in one object that both the adapter and the player read.
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setUseCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending auto-play waits for the connection because playTrackAt needs the
                // service; the specific track wins over a plain start at index 0, and both flags
                // are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    // The audio cache service connection.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service first selects the shared cache file and then merges this
            // activity's own cache file into it, so the merge target is set before the merge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio376389_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending cache control request is dropped together with the connection.
            pendingLoader = null;
        }
    };

    // Toggles the current time view to make it blink.
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time label and flips titleBlinkOn, producing
            // the paused-state blink; stopBlinkingTime forces the label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ?
                        View.VISIBLE :
                        View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // The pending audio cache control request
    private AudioCacheControl pendingLoader;

    /**
     * Builds a description of an audio item from the item's metadata.
     * @param item An audio item
     * @return The constructed description
     */
    private String buildTrackDescription(AudioItem item) {
        // Description stays empty when the item is null, or when it has neither a title nor a URL.
        String description = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists whichever of artist, album and year are present,
                // separated by commas; for example, title Track 1, artist Reader, no album and
                // year 2001 give Track 1 (Reader, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // When the item wants its URL shown, the URL is appended after a space.
                if (item.isUrlShown()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                description = text;
            } else {
                // With no title, the URL alone becomes the description.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // Every path, including a null item, is passed through the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets an audio item as a sound once the storage permission is available.
     * @param pendingRequestCode The pending request code, i.e., ringtone, notification or alarm
     * @param itemId The pending audio item id
     */
    private void setAsSoundWithPermission(final int pendingRequestCode, final int itemId) {
        // The pending values are stored before any dialog is shown, because the dialog buttons,
        // onRequestPermissionsResult and onActivityResult all read them later.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemId = itemId;
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        Audio376389.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the sound is not set here; the permission result callback
        // finishes the job.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the app's own explanation dialog
            // comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio376389.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the pending code 1, 2 or
                                        // 3, so onRequestPermissionsResult can tell which sound
                                        // type to set.
                                        ActivityCompat.requestPermissions(
                                                Audio376389.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio376389.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the explanation drops the
                                        // pending request so a later result cannot act on it.
                                        Audio376389.this.pendingRequestCode = -1;
                                        Audio376389.this.pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio376389.this.pendingRequestCode = -1;
                                Audio376389.this.pendingItemId = -1;
                            }
                        });
            } else {
                // No rationale needed: the system prompt is shown directly with the same request
                // code.
                ActivityCompat.requestPermissions(
                        Audio376389.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
            }
        } else {
            // Permission already granted: codes 1, 2 and 3 map to ringtone, notification and
            // alarm; any other code sets nothing, and the pending values are still cleared.
            switch (pendingRequestCode) {
                case 1:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Loads the playlist.
     *
     * @param maxAgeMillis The maximum time since the playlist has been saved to consider it as loadable.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager with a LOAD action, the JSON file name and the age limit;
        // PlaylistManagerReceiver listens for its loaded and not-loaded broadcasts, and the
        // not-loaded case falls back to expandPlaylist.
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.action.LOAD",
                null, this, Audio376389_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILENAME",
                "Audio376389_playlist.json");
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling with back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows information about a track.
     * @param item The track's playlist item info
     * @param info Station information from the Shoutcast station directory
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once, since this runs from a task callback,
        // while the dialog work is posted to the handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Station data counts only when it is not the shared StreamInfo.empty()
                    // object; the comparison is by identity.
                    String linefeed = System.getProperty("line.separator");
                    // With a non-empty song title the dialog title becomes the item title, a blank
                    // line, then the song title; the station block lists online status, listeners,
                    // peak, maximum and bitrate on separate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        // Set Title of dialog
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + linefeed +
                                        linefeed + info.getSongTitle() :
                                item.title;

                        // Set shoutcast
                        trackInfoShoutcast =
                                getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        linefeed +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        linefeed +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        linefeed +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        linefeed +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without station data the dialog shows just the item title, and the
                        // station section stays hidden because its text is empty.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary color; shuffle mode keeps the
     * current drawable and switches to the accent color; any other value falls back to the
     * secondary look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Set the shuffle icon
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode
     * @param shuffleMode The shuffle mode to use
     * @param message Toast message to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The new mode goes to both the activity's list and the service's list, so prev/next and
        // the icons stay consistent whichever one is in use.
        Playlist servicePlaylist = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling the local list first gives it an order that can then be copied to the
            // service.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                // The local shuffled order is copied only when the service list is empty or has
                // the same size; for example, 10 local shuffled items and 10 service items copy,
                // while 10 and 12 make the service shuffle its own list.
                if (this.playlist != null &&
                        this.playlist.shuffledItems != null &&
                        (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                this.playlist.shuffledItems.size() ==
                                        servicePlaylist.items.size())) {

                    servicePlaylist.shuffledItems =
                            new ArrayList<>(this.playlist.shuffledItems);
                    shuffled = true;
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads before anything else;
        // commit writes it synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary color, one-track shows the repeat-one icon
     * in the accent color, and all-tracks shows the plain icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Set the repeat icon
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes to the service and the local playlist, the icon is redrawn, and the choice
     * is saved under REPEAT_MODE for getRepeatMode to read first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the state of the play and pause button based on whether or not the player is playing.
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of some other playlist counts as not playing here, so this screen then offers
        // play; exactly one of the two buttons is visible afterwards.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; a null URL gives false.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    // Determines whether a cached file exists on storage.
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the cache service bound to resolve the storage path; an empty or null name, or no
        // service, counts as unavailable.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * One Toast instance is reused, so successive messages update it instead of creating new ones;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and then filled by setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not modify system settings; the pending values wait here until
     * onActivityResult learns the outcome.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int itemId) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The positive button opens the system screen that manages
                                // write-settings access for this app's package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quran.tilawatequran.SheikhNaifalfaisal"));
                                // The screen's result returns with REQUEST_CODE_WRITE_SETTINGS,
                                // which onActivityResult uses to retry the pending request.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio376389.this.pendingRequestCode = -1;
                                Audio376389.this.pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio376389.this.pendingRequestCode = -1;
                        Audio376389.this.pendingItemId = -1;
                    }
                });
    }

    // Hands the playlist over to the audio service, keeping the current track where possible.
    private void changePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected and a new list exists; when the service has
        // no playlist, the list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // When the service's list differs from the activity's list, a list from another
                // source is left alone so playback of a different playlist is not replaced.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if that slot still holds the
                    // playing item; otherwise the playing item is looked up in the new list, first
                    // as an item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service at index -1 playing item X, which sits at position
                    // 5 of the new list, gives index 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state whenever the service had a
                // list, even one equal to the activity's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all. playerType is reset to 0
            // on every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks the label up on first use; if the layout has none, the text is dropped.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The scroll position, current track and playback state are saved here, so they exist before
     * the activity can be stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position.
        saveListState();
        // Clears the flag set in onRetainCustomNonConfigurationInstance.
        inRetain = false;
    }

    /**
     * Adds nothing to the superclass behavior.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Call this after the playlist has been set up.
    private void playTrackAt(int index) {
        // The index is set on the playlist first so the service, which receives this same
        // playlist, starts at that track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is fetched through the adapter, so the adapter must already hold the playlist;
        // a missing adapter or item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist with player type 0 and caching off before the
                // start intent is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setUseCache(false);

                // Start the audio service
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The track index also goes in the intent extra so the play action knows which
                // track to start.
                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle find it again.
                titleView = null;
                // If the connection is not up yet, binding now lets onServiceConnected refresh the
                // controls; otherwise they are refreshed immediately.
                if (!serviceBound) {
                    serviceBindingStarted = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the title survives into
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Starts the service that sets the item as a ringtone, notification or alarm sound.
    private void setItemAsSound(int index, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index and item, not a live
        // stream, and telephony for ringtones; each failure shows a long toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot become a sound, and the toast names the sound type that
                    // was requested.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone, but notification and alarm
                    // sounds still go through.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService;
                    // its result actions are the ones SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                // The playlist exists but the index or item is unusable.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Expands the podcast playlist.
     */
    private void expandPlaylist() {
        // The intent for the action
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio376389_PlaylistManager.class);

        // Start building the playlist
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The expander builds an empty playlist shell carrying the id, trigger mode, current
        // shuffle and repeat modes and this class name, before any tracks are known.
        playlistExpander.id = "Audio376389/playlist_0";
        playlistExpander.triggerMode = Playlist.TriggerMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        // The shell is published as the manager's current playlist before the service is started.
        Audio376389_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Set extras with resource IDs for streaming sources.
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio376389_track_files);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio376389_track_titles);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio376389_track_descriptions);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio376389_track_types);

        // Auto-save settings
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILENAME",
                "Audio376389_playlist.json");
        // The resource array ids describe the tracks to expand, and the file name with the save
        // flag asks for the result to be written after expanding.
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner shown here is hidden by the expanded broadcast or an ERROR_EXPANDING status.
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once, with this activity as all three listeners; later calls only
     * swap in the current playlist and then restore the saved scroll position.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // An empty recycler view gets a new adapter; an existing adapter only receives the current
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied after the adapter holds the new rows.
        restoreListScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play runs only once the playlist and service are both present; otherwise the
            // flags wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist = !playlist.hasSameSource(audioService.getPlaylist());
                // Since && binds tighter than ||, this reads stopped, or paused on another
                // playlist; for example, a service actively playing another list matches neither,
                // so nothing starts, yet the flags are still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && isNewPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isNewPlaylist = !playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && isNewPlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A private preferences file holding the shuffle and repeat settings; it is separate from the
     * per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quran.tilawatequran.SheikhNaifalfaisal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins; because loadRepeatModePref falls back to OFF when no key is stored, the
     * playlist and service values are consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadRepeatModePref();
        // For example, with nothing saved the result is OFF even if the playlist holds ALL_TRACKS.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string is written with name() by setRepeatMode; valueOf throws
     * IllegalArgumentException for any string that is not an enum name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * The same rule as loadRepeatModePref applies to the stored shuffle mode name.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    // Restores the position in the podcast list.
    private void restoreListScrollPosition() {
        // Reads the per-activity preferences written by saveListState, defaulting to the first
        // row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Saves the list state.
    private void saveListState() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible or the list
            // is empty, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are saved only while a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Determines whether we're playing the current playlist.
    private boolean isPlayingCurrentPlaylist() {
        // Needs both a service and a playlist. hasSameSource decides whether the service's list is this
        // one.
        return audioService != null && playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    // Determines whether or not the device has a telephony service.
    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return True, if external storage is available
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only or absent storage reports false.
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Before the menu exists, the request is remembered in startProgressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Removes the spinner view and also cancels any pending request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        // Now playing
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only while the service plays this playlist; otherwise the else
            // branch resets them to an idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track, only the seek bar is reset and the labels are left as
                // they are.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known
                    // or the placeholder is shown, so newer now-playing text is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // -1 from the service means no position yet, shown as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int totalTime = audioService.getDuration();
                    String totalTimeString =
                            totalTime != -1 ?
                                    TimeFormatter.formatMillis(totalTime) :
                                    "0:00";
                    setTotalTimeText(totalTimeString);
                    // Starts the once-per-second progress chain only while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeking follows only user drags and only while this playlist is playing; the
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: seek bar disabled at 0, play shown, both times 0:00, placeholder
                // title, no blinking, and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // Starts the manager with a SAVE action and the same JSON file name that loadPlaylist
        // uses.
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.action.SAVE",
                null, this, Audio376389_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILENAME",
                "Audio376389_playlist.json");

        // The playlist is published through setCurrentPlaylist rather than put into the intent,
        // and that happens before the service is started.
        Audio376389_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Requires both the blinker and the label; the label is forced visible so the blink cannot
     * stop on its hidden phase.
     */
    private void stopBlinkingTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1 for no row, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Check whether the playlist is valid.
        if (playlist != null && playlist.isValidIndex(index)) {
            // The menu item id carries the row index, which onContextItemSelected reads back with
            // getItemId; each entry's group decides the action.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row holds an item; without one, the header
                // falls back to a generic title.
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setItemAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE_AS,
                        index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_AS,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_AS,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376389_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the classes that count as parents of this screen come from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent is reachable, passing material as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /*
       Android methods
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; every result still goes to the
        // superclass afterwards.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // With write access granted and a request still pending, the flow resumes with
                    // the storage permission step.
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // Write access still missing: the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();

            // Play gives the service this playlist and player type 0, then sends the play action
            // with the current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() :
                        0);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle icon
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat icon
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances off, one track, all tracks, then back to off, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Executes the action chosen from the context menu for the Podcast list.
     * @param menuItem The menu item.
     * @return true after handling the user's choice, else the superclass's return value.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get index of menu item.
        int index = menuItem.getItemId();

        // Check whether the index is valid.
        if (index != -1) {

            // The group id chooses the action and the item id is the row index; unknown groups go
            // to the superclass.
            int groupId = menuItem.getGroupId();
            boolean refresh = false;
            Intent intent;

            switch (groupId) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE_AS:
                    if (ringtoneAllowed) {
                        // If the app may write system settings, the flow goes straight to the
                        // storage permission step; otherwise it first asks for write access, with
                        // the same code 1, 2 or 3.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_AS:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM_AS:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Save the item
                            pendingItem = item;
                            // The item is stored in pendingItem before showDialog, because
                            // onPrepareDialog reads it to choose and start the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String description = buildTrackDescription(item);
                                // An empty description falls back to the listening_to text with
                                // the default player title.
                                if (description.length() == 0) {
                                    description =
                                            getString(R.string.listening_to,
                                                    TitleResolver.getTitle(this, defaultPlayerType));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Only remote items that are not live streams can be downloaded.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), because PendingIntents that differ only in
                            // extras would otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // Intent that plays the item once it is downloaded
                            Intent playIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", index);
                            playIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio376389_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TITLE", title);
                            }
                            // A second PendingIntent wraps a playlist load intent, so the play
                            // request carries a way to reload this playlist from its file.
                            Intent loadIntent = Audio376389_PlaylistManager.newLoadIntent(this,
                                    "Audio376389_playlist.json");
                            playIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly; otherwise the cache
                                // service is started with a DOWNLOAD action and the autoplay
                                // intent in its extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFileWithIntent(item.url, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", item.url);
                                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", true);
                                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Same routing as download-and-play, but with autoplay off and no play
                            // intent.
                            if (audioCacheService == null) {
                                // Start route to the download-only service
                                intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", item.url);
                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                // Download using the currently selected service
                                audioCacheService.downloadFile(item.url, false);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                // Stream and play both start the row through playTrackAt.
                case CONTEXT_MENU_GROUP_STREAM:
                case CONTEXT_MENU_GROUP_PLAY:
                    // Play the selected item.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service plays this playlist
                        // and the row is the current one.
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setUseCache(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setUseCache(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setUseCache(false);
                            // Restart on the current row rewinds the player and resets the saved
                            // cache progress; on any other row only the cache progress is reset,
                            // and only when the cache service is bound.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // Set the status to playing from the beginning.
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                // Set the status to playing from the beginning.
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // With the cache service bound, the cache entry is deleted directly; otherwise the
                // service is started with a DELETE action for the item's URL.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", item.url);
                                startService(intent);
                            } else {
                                // Delete the cache using the currently selected service
                                audioCacheService.deleteCache(item.url);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        // A row index of -1 is left to the superclass.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the initial title
        setToolbarTitle(R.string.Audio376389_activity_title);

        // The music controls are inflated from a stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id defined in their own layout.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is dereferenced without a null check, so audio_main must contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the default player
        if (defaultPlayerType == -1) {
            // Resolved once per instance; the -1 check keeps any value already set.
            defaultPlayerType = TitleResolver.getTitleId(this);
        }

        // Handle restored state
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote; a saved pending item means a track info fetch
        // was running when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also reapplies it to the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags control the refresh menu item and playlist loading further down.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether kicked off by a notification.
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only a specific track from the intent can auto-play on this path.
        autoPlayPending = false;

        // Building or loading starts only when the manager is not already loading; otherwise its
        // broadcast will deliver the playlist.
        if (!Audio376389_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio376389_track_types,
                            R.array.Audio376389_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The normal limit is one day. It drops to 0 when track info was showing or a fetch
                // was pending.
                loadPlaylist(showingTrackInfo || trackInfoPending ?
                        0 :
                        MAX_AGE_ONE_DAY_MILLISECS);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the saved modes and this class name, and shown at once.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio376389/playlist_0";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Audio376389_track_files,
                        R.array.Audio376389_track_titles,
                        R.array.Audio376389_track_descriptions,
                        R.array.Audio376389_track_types);
                resourceExpander.triggerMode = Playlist.TriggerMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                // Save the full name of the class for this activity.
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio376389_track_types,
                                R.array.Audio376389_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager still expanding gets the spinner, which its expanded or error broadcast
            // hides later.
            if (Audio376389_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded, or left at -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The track info dialog is created empty; onPrepareDialog fills it from the trackInfo
            // fields each time it is shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing with OK or cancelling both clear showingTrackInfo, so
                                // the state is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog can be cancelled; cancelling stops a running fetch and removes
            // the dialog so the next request creates it anew.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the async task.
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the background thread; clearing
                            // pendingItem stops the fetch from being restored.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with an icon or removed from the menu.
        if (showShareIcon) {
            // Make the Share option an icon on the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the Share option
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task.
        if (trackInfoTask != null) {
            // A running fetch is cancelled so its callbacks cannot open dialogs for this destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clear the pending item
        pendingItem = null;

        // Clear the service variable
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before re-expanding so it can be restored when the
                // new playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop was requested
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share selected
            case R.id.share:
                String description = "";
                // Sharing prefers the service's current track: its title, unless it is the
                // placeholder, followed by its URL when the item shows it.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrlShown()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                // An empty description falls back to the listening_to text with the default player
                // title.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, TitleResolver.getTitle(this, defaultPlayerType));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);

                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them; the repeat
            // items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog shows each of artist, album, year, station and description with
        // its heading and rule only when its text is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or its view does not
            // exist.
            if (showingTrackInfo && trackInfoView != null) {
                // Manage the title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hrule = trackInfoView.findViewById(R.id.artist_line);
                TextView details = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoArtist);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                hrule = trackInfoView.findViewById(R.id.album_line);
                details = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoAlbum);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                hrule = trackInfoView.findViewById(R.id.year_line);
                details = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoYear);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hrule = trackInfoView.findViewById(R.id.shoutcast_line);
                details = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoShoutcast);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                hrule = trackInfoView.findViewById(R.id.description_line);
                details = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoDescription);
                        details.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out,
                            // when the saved offset can be reached.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // onPrepareDialog runs each time the progress dialog is shown, so every show starts a
            // new fetch for the pending item.
            final AudioItem item = pendingItem;
            // Don't do anything if there is no pending item
            if (item != null) {
                // Live items get station data from StreamInfoTask. A URL equal to lastFailedUrl
                // skips the fetch and shows the dialog from the item alone.
                if (item.type.isLiveStream()) {
                    // Live streams fetch station data only when their URL differs from
                    // lastFailedUrl; a matching URL shows the item's own details right away.
                    if (isDifferentFromLast(item.url)) {
                        pendingItem = item;
                        OnShoutcastDirectoryTaskEventListener listener =
                                new OnShoutcastDirectoryTaskEventListener() {
                                    @Override
                                    public void onComplete(final StreamInfo shoutcastInfo) {
                                        showTrackInfo(item, shoutcastInfo);
                                    }

                                    @Override
                                    public void onError(final int statusCode) {
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        // The task is stored in trackInfoTask before it runs, so cancelling the
                        // dialog or destroying the activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // File items share one listener: success fills the fields from the file tags
                    // and opens the info dialog, and failure only removes the progress dialog.
                    OnFileInfoTaskEventListener listener =
                            new OnFileInfoTaskEventListener() {
                                @Override
                                public void onComplete(final String title,
                                                       final String artist,
                                                       final String album,
                                                       final String year) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                // A non-empty title from the file wins over the
                                                // playlist title, while artist, album and year are
                                                // taken as returned.
                                                trackInfoTitle = title != null && title.length() > 0 ?
                                                        title :
                                                        item.title;
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(final int statusCode) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                    // Bundled assets are read through an asset file descriptor; other items are
                    // read from their URL by FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example, folder audio and name 01.mp3 open audio/01.mp3.
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then clears the task and removes the progress
                            // dialog.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Start the task
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.url);
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed right away, through the
                // handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss the dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Select the item for the current shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The submenu entry for the current shuffle mode is checked; sequential maps to
                // the off entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Select the item for the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is checked unless the mode is one-track or all-tracks.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Cases 1 to 3 match the request codes used in setAsSoundWithPermission; the sound is set
        // only when the first result is a grant.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an expanded status expands again, a saved
        // one is reloaded with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            // Refresh ads
            AdController.refresh();

            PlaylistStatus status =
                    Audio376389_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress; onPause resets the flag.
        inRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running, so onCreate reads null
        // otherwise and starts no fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The last failed URL survives recreation, so the same failing stream URL is not fetched
        // again.
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog and written only while it is showing;
        // otherwise onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info dialog.
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The keys written here are the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is re-read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayMode(this);

        // Guard code.
        if (!serviceBound && !serviceBindingStarted) {
            // Binding happens once per start: the flag is set before bindService, and onStop
            // clears it after unbinding.
            serviceBindingStarted = true;

            // Bind to the service
            Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action with player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // The player's state, position, track, now-playing text and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed now and again when onServiceConnected fires.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio376389_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Any running cache sync is cancelled so it does not touch the views after the activity
        // stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that never connected, and both flags are cleared so onStart
        // binds again.
        if (serviceBound || serviceBindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        // The receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchAccentColor) {
        // A primary color of -1 means the swatch has none, so the control bar keeps its
        // background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int color) {
        // -1 takes the primary color of the toolbar theme as the accent; with no theme attribute
        // the accent keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Set default color
        secondaryColor = accentColor;

        // Check the toolbar theme for a specific secondary color
        int theme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        // A toolbar theme may define its own secondary color; the accent is passed as its
        // fallback, and without a theme the secondary color equals the accent.
        if (theme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), accentColor);
        }

        // Play icon
        ImageView btn = (ImageView) findViewById(R.id.play);
        // Accent color tints play, pause, previous, next, the title and both time labels;
        // secondary color tints the shuffle and repeat icons.
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause icon
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Prev icon
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next icon
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /*
       Classes
    */

    final class SyncCacheTask extends AsyncTask
    {
        /**
         * syncCache reads everything through this field, so it must point at this activity before
         * the task runs.
         */
        Audio376389 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The background work returns a boxed flag telling whether any cache entry changed.
            return Boolean.valueOf(syncCache());
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed something and while the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache state in line with the files and the player; returns true if anything changed.
        private boolean syncCache() {
            // Runs off the main thread and returns false without changes when there is no playlist
            // or cache service.
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Check whether we can cache on this connection
                boolean cacheOnThisConnection = NetworkUtils.isConnected();
                // cacheOnThisConnection also gates the file check, so a file counts as available
                // only while NetworkUtils.isConnected() is true.
                boolean downloadOnThisConnection = NetworkUtils.isDownloadAllowed();

                // With a player service present, each item's cache status is also reconciled with
                // what is playing; without one, only the saved and downloaded flags are checked.
                if (activity.audioService != null) {
                    // Find out if this playlist is playing
                    boolean playerIsPlayingThisPlaylist =
                            activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // Get the item in this playlist being played.
                    AudioItem currentItem =
                        playerIsPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.createEmpty();
                    // Get the count of items in the playlist
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass so cancel stops it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean matchesCurrent = item.matches(currentItem);
                            // Only items the cache already knows are reconciled; the playback
                            // status write below applies to every item.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved item whose file can no longer be found loses its saved
                                // flag; a downloaded but unsaved item becomes saved if its file
                                // exists, or drops back to no status otherwise.
                                if (cacheItem.saved) {
                                    if (!(cacheOnThisConnection &&
                                            activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // This doesn't exist anymore, so set the status to not saved.
                                        activity.audioCacheService.setSaved(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheOnThisConnection &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        // Clear the downloaded status.
                                        activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item starts downloading when downloads are allowed on
                                // the connection, but only if it is remote and not a live stream.
                                if (downloadOnThisConnection &&
                                    status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(
                                            item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) &&
                                           (!playerIsPlayingThisPlaylist || !matchesCurrent)) {
                                    // This item isn't being played, so reset to stopped.
                                    activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }
                            // The playing item's cache status mirrors the player: streaming or
                            // playing while it plays, paused while paused; in any other state no
                            // status is written.
                            if (playerIsPlayingThisPlaylist &&
                                    matchesCurrent) {
                                // Set the status on the cache as playing, streaming or paused
                                CacheItem.CacheStatus playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    playbackStatus =
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING :
                                                CacheItem.CacheStatus.PLAYING;
                                } else {
                                    // A player that is neither playing nor paused skips the write
                                    // through continue.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, playbackStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, saved items with a reachable file are skipped,
                    // unsaved items other than downloaded are skipped, and every remaining known
                    // item counts as modified.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                     activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheOnThisConnection &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOnThisConnection &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to handle when the ringtone is set.
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean serviceUsesNewPlaylist;
            // The loaded and expanded branches follow the same steps: record whether the service
            // follows this playlist, keep the current modes, install the new list, hand it over,
            // rebind the adapter and redraw the icons.
            if ("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                serviceUsesNewPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is computed against the previous playlist before it is replaced; for
                    // example, a service with no list, or one from the same source, will be given
                    // the new list.
                    serviceUsesNewPlaylist = servicePlaylist == null ||
                            servicePlaylist.hasSameSource(playlist);
                }
                // Save the current repeat and shuffle modes
                repeatMode = getRepeatMode();
                // The modes are read before the playlist is replaced, so the loaded list inherits
                // them instead of its own.
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio376389_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // changePlaylist runs before the adapter swap, so rows are drawn with the
                    // current index taken from the service.
                    changePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the playlist to disk
                    savePlaylist();
                    // When this flag is true, audioService was non-null at the check above.
                    if (serviceUsesNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // Once the controls are refreshed, a paused player on this playlist resumes
                    // the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt by expanding it again.
                expandPlaylist();
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceUsesNewPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesNewPlaylist = servicePlaylist == null ||
                            servicePlaylist.hasSameSource(playlist);
                }
                // Save the current repeat and shuffle modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio376389_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    changePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the loaded branch, there is no savePlaylist call here; the expand
                    // request already asked for a save after expanding.
                    if (serviceUsesNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Expansion finished, so the spinner is removed whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing with any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for refreshing the UI
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen only mirrors its own
            // playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Update the interface to reflect audio player's state.
            if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state.
                String playbackStateName =
                        intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                // Playing refreshes everything and stops the blink, paused starts it, preparing
                // shows the new title and resets the time to zero, and stopped resets the
                // controls.
                switch (playbackState) {
                    case Playing:
                        refreshPlaybackUi();
                        // Change the icon
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        // A stopped player blanks the title unless the placeholder is already
                        // shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known; otherwise they
                // are dropped until refreshPlaybackUi reads the position again.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text sent while the
                // player is stopped and a real title is shown becomes blank instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE");
                // A non-null error message takes the title's place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
