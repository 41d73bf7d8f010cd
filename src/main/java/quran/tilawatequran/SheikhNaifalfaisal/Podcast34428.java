/*
 * Shows a podcast's episodes in a RecyclerView, controls playback through a bound AudioService and
 * controls downloads through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of it, so the two methods must stay
 * paired. The playlist comes from one of two places: onCreate builds it from resource arrays, or
 * the Podcast34428_PlaylistManager service loads or expands it and hands it back through a static
 * shared playlist when its broadcast arrives at PlaylistManagerReceiver. Context-menu entries use
 * the group id as an action code and the item id as the track index, and onContextItemSelected
 * dispatches on that pair. Setting a ringtone goes through the write-settings and storage
 * permission requests, and the pending type and track are kept in fields across those callbacks.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter callback interfaces so that EpisodeAdapter, created in updateAdapter with
 * this activity in every listener role, reports row clicks and context-menu creation back here.
 */
public class Podcast34428 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, EpisodeAdapter.ServiceConnectionListener, EpisodeAdapter.ServiceStateListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so a second onStart never registers a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy, so every use
     * elsewhere checks it for null first.
     */
    private AudioService audioService;
    /**
     * The playlist shown by the adapter. It is replaced by the service's own instance when both
     * have the same source, and by the manager's shared playlist when a load or expansion
     * finishes.
     */
    private Playlist currentPlaylist;
    private MenuItem refreshItem;
    /**
     * Holds the most recently started cache refresh so that onStop can cancel it.
     */
    private CacheRefreshTask cacheRefreshTask;

    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;

    /**
     * audioBound becomes true only once the connection arrives. audioBindRequested is set as soon
     * as bindService is called, so onStop unbinds even when the connection never arrived, and
     * onStart and playTrack skip a second bind.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean playlistExpandable;


    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on that thread and can touch dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Set when a refresh spinner is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * One-shot autoplay requests: autoPlayTrack is a track index read from the launching intent,
     * with -1 meaning none, and playFirstPending asks for track 0. Both are cleared once used,
     * either in the audio connection callback or in updateAdapter.
     */
    private boolean playFirstPending;
    private int autoPlayTrack = -1;

    /**
     * Gates the download entries in the item context menu. Being static, it is shared by every
     * instance of this activity.
     */
    private static boolean downloadEnabled;
    private String statusMessage;
    /**
     * cacheConnected and cacheBindPending play the same roles for the cache service that
     * audioBound and audioBindRequested play for the audio service.
     */
    private boolean cacheConnected;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private View dialogView;
    int scrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being fetched. It is saved in the instance state, so a
     * recreated activity sees it in onCreate and asks for a playlist load with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against the URL in isNewUrl. A live-stream item whose URL equals it is shown with
     * empty stream info instead of being queried. It is saved under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    private boolean retaining;
    /**
     * True while the track-info dialog is open; it is saved so the dialog state and its scroll
     * offset survive recreation.
     */
    boolean showingTrackInfo;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through TitleResolver; the share fallbacks use it to name the
     * activity.
     */
    int titleId = -1;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission, both -1 when nothing is pending. They must survive the round trip through the
     * permission dialogs.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int textColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * Feature switches checked before the ringtone, notification, alarm and share actions run. All
     * start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service connects. It reconciles the activity's playlist with the one
        // the service already holds, then carries out any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which can be used directly
            // because the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist from the same source, the
                // activity adopts the service's instance so that the current index and playback
                // state shown match what is playing. A non-empty playlist from another source is
                // left untouched, so playback elsewhere is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.hasSameSource(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it is given this podcast's
                    // list. Player type 2 is the value this activity uses in every call to the
                    // service.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // The service is now available, so cache statuses can be matched against the track
                // that is playing.
                startCacheRefresh();
                // An explicit track from the intent takes priority over "play first". Both flags
                // are cleared so that a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Forces onPrepareOptionsMenu to run again, so "go to current track" appears once a
            // service playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service connects. It opens the shared cache file, merges in this
        // podcast's file, gives the adapter the cache so it can show per-item status, and starts a
        // status refresh.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // Selecting the shared cache file before merging the podcast-specific one is the same
            // order onStart uses when the service is already connected.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Podcast34428_cache.dat");

            // Caching is switched on only if the audio service is playing this podcast's source; a
            // playlist from another source keeps its own setting.
            if (audioService != null && currentPlaylist != null
                    && currentPlaylist.hasSameSource(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheControl = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    // Toggles the visibility of the current time text on each tick.
    private BlinkRunner blinkTask = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                int visibility;
                // blinkVisible flips on every run, so consecutive ticks alternate between showing
                // and hiding the time text.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time label from the service's position, then schedules itself
        // again one second later only while the service is playing. Once playback pauses or stops,
        // the chain ends until something posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's "no position" value. The bar still receives it while the
                    // label is reset to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast34428.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Wraps the play intent so that another component can start playback later; download-and-play
     * hands it to the cache service to fire once the file has arrived. The caller supplies the
     * request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String title) {
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast34428_PlaylistManager.getBroadcastActionPrefix();
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TITLE", title);
        }
        // A nested pending intent lets the service ask the manager to load
        // "Podcast34428_playlist.json" by itself, with no activity needed. It takes its request
        // code from RequestCodes.next().
        Intent loadIntent =
                Podcast34428_PlaylistManager.createLoadIntent(context, "Podcast34428_playlist.json");
        PendingIntent pendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) url" inside the listening_to string.
     * Example: title "Episode 1", artist "X", no album, and a year → "Episode 1 (X, <date>)
     * <url>". With no title, only the URL is used; with neither, an empty string is formatted.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearString = item.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present. A comma separates each part after the first.
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";

                    if (haveArtist) {
                        trackName += artistName;

                        if (haveAlbum) {
                            trackName += ", " + albumName;
                        }

                        if (haveYear) {
                            // The year field goes through DateParser, and the result is formatted
                            // as an abbreviated date in the device's locale.
                            Date yearDate = DateParser.parse(yearString);
                            long millis = yearDate.getTime();
                            trackName += ", " +
                                    DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        trackName += albumName;

                        if (haveYear) {
                            Date yearDate = DateParser.parse(yearString);
                            long millis = yearDate.getTime();
                            trackName += ", " +
                                    DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date yearDate = DateParser.parse(yearString);
                        long millis = yearDate.getTime();
                        trackName += DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackName += ")";
                }

                // The URL always follows the title, separated by a space.
                title = trackName;
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm. The type also serves as the
     * permission request code, which is how onRequestPermissionsResult knows which sound to set.
     * The pending fields are filled first because the permission dialogs finish asynchronously.
     */
    private void requestRingtone(int ringtoneType, final int track) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog is shown first; the system request is
            // made only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is read from the field here, not from the
                                // parameter, because this listener runs later.
                                ActivityCompat.requestPermissions(Podcast34428.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            // Cancel and any other button clear the pending request, so
                            // onActivityResult and the permission callback find nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already held, so the request completes at once; any type other than 1
            // to 3 does nothing. The pending fields are cleared afterwards.
            switch (ringtoneType) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the stored playlist file. Callers pass one day normally, and 0
     * when a track-info view is being restored.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager is started, not bound. Its outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.action.LOAD", null,
                this, Podcast34428_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILENAME",
                "Podcast34428_playlist.json");
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the info tasks' completion listeners. It clears the running task and pending
     * item first, so a state save from this point on does not restart the fetch, then posts to the
     * handler so the dialog work runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, and the scroll offset is reset so a new track starts at the top.
                    removeDialog(3);
                    applyTrackInfo(item, streamInfo);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. Without stream info, only the item title is
     * used. With it, the stream's song title is appended after a blank line and a summary is built
     * from the status, listener counts, peak, maximum and bitrate. Artist, album and year are
     * always emptied, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo = "";
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackTitle = item.title;
        } else {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // A serverStatus of 0 selects the offline string; any other value selects online.
            String status = getString(streamInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo = status + lineSeparator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = shoutcastInfo;
        trackDescription = item.description;
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. A null URL gives false.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Returns false without a cache service, for a null name or for an empty name. Otherwise the
     * cache service maps the name to a path and the file's existence decides the result.
     */
    private boolean hasFileOnDisk(String filename) {
        if (cacheService == null || filename == null) {
            return false;
        }
        boolean result = false;
        if (filename.length() > 0) {
            String fullPath = cacheService.getFilePath(filename);
            File file = new File(fullPath);
            result = file.exists();
        }
        return result;
    }

    /**
     * Used on API 23 and above when the app may not write system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult picks the request up
     * again from the pending fields.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quran.tilawatequran.SheikhNaifalfaisal"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The text is stored so onSaveInstanceState can keep it. The view is looked up lazily and
     * reset to null in onStop and playTrack, so a stale reference is never written to.
     */
    private void setStatusMessage(String message) {
        statusMessage = message;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(message);
        }
    }

    /**
     * Reconciles the service with a newly loaded playlist. If the service's playlist differs from
     * currentPlaylist and comes from another source, the method returns without touching the
     * service. Otherwise it carries over the current track and playback state, then hands the new
     * playlist to the service. With no service playlist, the new one is handed over directly.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                boolean isSame = servicePlaylist.isEqualTo(currentPlaylist);
                if (!isSame) {
                    boolean serviceIsSame = servicePlaylist.hasSameSource(playlist);
                    if (!serviceIsSame) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item matches the
                    // service's current item. Otherwise the new playlist is searched by item, then
                    // by URL. Example: the service is on index 3, but a reload adds an episode at
                    // the top; that item is found at index 4 in the new list.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOfItem(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves the new playlist's
                    // current index as it was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Looks up the time view lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Marks the index as current, then sends a play intent only when both the adapter item and the
     * bound service exist. If the cache service has saved progress for the item's URL (0 or more),
     * the intent also carries SEEK_TO so playback resumes there.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 2;

                audioService.setUseCache(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    String url = item.url;
                    int position = cacheService.getProgress(url);
                    if (position >= 0) {
                        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_TO", position);
                    }
                }
                startService(intent);
                // Cleared so that the next status update looks the view up again.
                this.trackTitleText = null;
                // Binds with the same play intent when no connection exists yet.
                // audioBindRequested makes onStop unbind even if the connection never arrives.
                if (!this.audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid and
     * gives an item, and the item is not a live stream. A toast reports the first check that
     * fails. SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneName = getRingtoneName(ringtoneType);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), duration).show();
                    } else {
                        boolean cellularService = hasCellularService();
                        // Only the phone ringtone needs a device with telephony; notification and
                        // alarm sounds are allowed without it.
                        if (cellularService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types and throws for
     * anything else; every caller here passes one of those three constants.
     */
    private String getRingtoneName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventName() {
        String activityName = "Podcast";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist with fixed id, order and repeat settings as the shared playlist,
     * then asks the manager to expand it from the four resource arrays and save the result to
     * "Podcast34428_playlist.json". The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast34428_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast34428/podcast_playlist_1";
        builder.triggerMode = Playlist.TriggerMode.MANUAL;
        builder.shuffleMode = getOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "quran.tilawatequran.SheikhNaifalfaisal.Podcast34428_Episode";
        Playlist pendingPlaylist = builder.build();
        Podcast34428_PlaylistManager.setSharedPlaylist(pendingPlaylist);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast34428_track_files);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast34428_track_titles);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34428_track_descriptions);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast34428_track_types);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILENAME",
                "Podcast34428_playlist.json");
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and updates it afterwards. It then restores the saved
     * scroll position and performs a pending autoplay, but only if the service is stopped, or is
     * paused while holding a different source; precedence makes the test isStopped() ||
     * (isPaused() && !isSame). A podcast already playing is therefore never interrupted.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.currentPlaylist, this.cacheService));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                    if (this.cacheService != null) {
                        adapter.setCacheControl(this.cacheService);
                    }
                }
            }

            restoreScrollPosition();
            if (this.currentPlaylist != null && this.audioService != null) {
                boolean isSame;
                // autoPlayTrack is cleared whether or not playback started, so it acts only once.
                if (this.autoPlayTrack >= 0) {
                    isSame = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Nothing is pending, so the method returns before clearing playFirstPending.
                    if (!this.playFirstPending) {
                        return;
                    }

                    isSame = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(0);
                    }
                }

                this.playFirstPending = false;
            }

        }
    }

    /**
     * Supplies the order mode for new playlists, the shuffle toggle and loaded playlists. Because
     * orderMode starts as SEQUENTIAL, that is the value returned.
     */
    private Playlist.ShuffleMode getOrderMode() {
        Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (null == orderMode) {
            if (this.currentPlaylist != null) {
                orderMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                orderMode = this.audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    /**
     * Scrolls to the index stored under "listIndex" in this activity's private preferences, or to
     * the top when none is stored.
     */
    private void restoreScrollPosition() {
        int pos = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            pos = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state and current track. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.currentPlaylist != null) {
                        String name = this.currentPlaylist.playbackState.name();
                        editor.putString("playerState", name);
                        int trackIndex = this.currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * False when the service or playlist is missing; otherwise it depends only on whether the
     * service's playlist has the same source.
     */
    private boolean isPlayingThisPodcast() {
        boolean result = false;
        if (this.audioService != null && this.currentPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            result = this.currentPlaylist.hasSameSource(servicePlaylist);
        }

        return result;
    }

    /**
     * Before API 23 the permission is granted at install time, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Each call creates and runs a new task, replacing the field, so onStop cancels the most
     * recent one.
     */
    private void startCacheRefresh() {
        this.cacheRefreshTask = new CacheRefreshTask();
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.execute();
        }

    }

    /**
     * Assumes telephony when the manager is unavailable. Devices reporting PHONE_TYPE_NONE, such
     * as Wi-Fi-only tablets, return false.
     */
    private boolean hasCellularService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The refresh menu item is swapped for a progress layout. If the menu has not been created
     * yet, the request is remembered in startProgressWhenReady.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu rebuild does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The manager's SAVE action reads the static shared playlist, so it must be set before the
     * service is started.
     */
    private void saveSharedPlaylist() {
        Intent intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.action.SAVE", null,
                this, Podcast34428_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.FILENAME",
                "Podcast34428_playlist.json");
        Podcast34428_PlaylistManager.setSharedPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. Negative positions, such as RecyclerView's -1
     * for no position, are ignored. The playlist is shared statically so the episode screen can
     * read it, and the launch goes through the interstitial ad controller.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast34428_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast34428_PlaylistManager.setSharedPlaylist(this.currentPlaylist);
        AdController.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's context menu. Group ids encode the action: 4 share, 11 download and play,
     * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete. The item id carries the track index. Without a cache service, only share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = this.currentPlaylist.getItem(trackIndex);
            boolean isSame = false;
            boolean isCurrentTrack = false;
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.cacheService != null) {
                // This branch covers remote items that are not downloaded yet; local or already
                // downloaded items take the else branch.
                if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isDownloaded(item.url)) {
                    if (downloadEnabled) {
                        boolean showDownloadAndPlay = false;
                        if (this.cacheService != null) {
                            CacheItem.CacheStatus status = this.cacheService.getItemStatus(item.url);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing. "Download and play" is also hidden while the
                            // item is streaming.
                            showDownloadAndPlay = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (showDownloadAndPlay) {
                            CacheItem.CacheStatus status = this.cacheService.getItemStatus(item.url);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean showCancelDownload = false;
                    if (this.cacheService != null) {
                        CacheItem.CacheStatus status = this.cacheService.getItemStatus(item.url);
                        showCancelDownload = status == CacheItem.CacheStatus.DOWNLOADING;
                    }

                    if (showCancelDownload) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStreamOption = false;
                    if (this.cacheService != null) {
                        CacheItem.CacheStatus status = this.cacheService.getItemStatus(item.url);
                        showStreamOption = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (showStreamOption) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    if (this.audioService != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        isSame = this.currentPlaylist.hasSameSource(servicePlaylist);
                    }

                    // isCurrentTrack can be true only when isSame is true, and isSame needs a
                    // non-null audioService, so the calls on the service below run only when it is
                    // bound.
                    isCurrentTrack = isSame && this.currentPlaylist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (this.audioService != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        isSame = this.currentPlaylist.hasSameSource(servicePlaylist);
                    }

                    // For local or downloaded items the recorded playback state of the playlist
                    // decides the entries. Play is shown unless the track is current and Playing;
                    // pause is shown while Playing or Preparing; stop is shown unless Stopped.
                    isCurrentTrack = isSame && this.currentPlaylist.isCurrentIndex(trackIndex);
                    AudioService.PlaybackState state = this.currentPlaylist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items whose download the cache service reports as
                    // complete.
                    if (item != null && this.cacheService.isDownloaded(item.url)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast34428_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability through the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held and a request is pending, requestRingtone runs again, which may go on
     * to ask for storage permission. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    int type = this.pendingRingtoneType;
                    int track = this.pendingTrackIndex;
                    this.requestRingtone(type, track);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else {
                    Intent intent;
                    // When this podcast is playing, the service moves to the previous track.
                    // Otherwise only the playlist's current index moves, and the list is redrawn
                    // to show it.
                    if (id == R.id.prev) {
                        if (this.isPlayingThisPodcast()) {
                            intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else {
                            RecyclerView.Adapter adapter;
                            if (this.currentPlaylist != null) {
                                this.currentPlaylist.moveToPrevious();
                                adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (id == R.id.next) {
                        if (this.isPlayingThisPodcast()) {
                            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else {
                            RecyclerView.Adapter adapter;
                            if (this.currentPlaylist != null) {
                                this.currentPlaylist.moveToNext(Playlist.AdvanceMode.MANUAL);
                                adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (id == R.id.indicator_shuffle) {
                        Playlist.ShuffleMode orderMode = this.getOrderMode();
                        if (orderMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            orderMode = Playlist.ShuffleMode.SHUFFLE;
                            this.getString(R.string.audio_shuffle_is_on);
                        } else {
                            orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                            this.getString(R.string.audio_shuffle_is_off);
                        }
                    } else if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = this.currentPlaylist != null
                                ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                        // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing
                        // each new mode with a toast.
                        switch (repeatMode) {
                            case OFF:
                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                String toastMessage = this.getString(R.string.repeating_current_song);
                                this.setRepeatMode(repeatMode, toastMessage);
                                break;
                            case ONE_TRACK:
                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                toastMessage = this.getString(R.string.repeating_all_songs);
                                this.setRepeatMode(repeatMode, toastMessage);
                                break;
                            case ALL_TRACKS:
                                repeatMode = Playlist.RepeatMode.OFF;
                                toastMessage = this.getString(R.string.repeat_is_off);
                                this.setRepeatMode(repeatMode, toastMessage);
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the preference file named after SoundBoardActivity. A single Toast is reused, so rapid taps
     * replace its text instead of queueing toasts; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("quran.tilawatequran.SheikhNaifalfaisal.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }

    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the track
     * index. An index of -1 goes to the superclass. The method returns true for every group it
     * recognises, even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();
        Intent intent;
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 take the write-settings step first when needed;
                    // requestRingtone then deals with storage permission.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtone(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtone(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtone(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        String textToShare;
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Falls back to the activity title when the description comes out
                                // empty.
                                textToShare = this.describeItem(audioItem);
                                if (textToShare.length() == 0) {
                                    String activityTitle = TitleResolver.getTitle(this, this.titleId);
                                    textToShare = this.getString(R.string.listening_to, activityTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download and play applies only to remote items that are not live
                        // streams. The pending play intent lets playback start once the file
                        // arrives. A bound cache service takes the request directly; otherwise the
                        // service is started with a DOWNLOAD intent carrying the same pending
                        // intent.
                        case 11:
                            if (this.currentPlaylist != null) {
                                AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        PendingIntent pendingIntent = createPlayPendingIntent(this,
                                                this.currentPlaylist, trackIndex, audioItem.title, requestCode);
                                        if (pendingIntent != null) {
                                            if (this.cacheService != null) {
                                                String url = audioItem.url;
                                                boolean resume = false;
                                                this.cacheService.downloadFileWithIntent(url, resume, true, pendingIntent);
                                            } else {
                                                intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", audioItem.url);
                                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", true);
                                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY_INTENT", pendingIntent);
                                                this.startService(intent);
                                            }

                                            getEventName();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.currentPlaylist != null) {
                                AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                                // Plain download uses the same checks but carries no autoplay
                                // intent, and AUTOPLAY is false when the service has to be
                                // started.
                                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                                    break;
                                }

                                if (this.cacheService != null) {
                                    String url = audioItem.url;
                                    boolean resume = false;
                                    this.cacheService.downloadFile(url, resume);
                                } else {
                                    intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 13:
                            if (this.currentPlaylist == null) {
                                break;
                            }

                            // Cancelling needs the bound cache service; without one the selection
                            // does nothing.
                            if (this.cacheService != null) {
                                AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String url = audioItem.url;
                                    this.cacheService.cancelDownload(url);
                                }
                            }
                            break;
                        case 14:
                        // Stream and play share playTrack; whether the cache is used is left to
                        // the service, because playTrack always switches caching on.
                        case 15:
                            this.playTrack(trackIndex);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the selected row is the current track
                            // of the playlist the service is playing; otherwise the selection is
                            // ignored.
                            if (this.audioService != null && this.currentPlaylist != null) {
                                boolean isSame = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist());

                                boolean isPlaying = isSame && this.currentPlaylist.isCurrentIndex(trackIndex);
                                if (isPlaying) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setUseCache(true);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.currentPlaylist != null) {
                                boolean isSame = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist());

                                boolean isPlaying = isSame && this.currentPlaylist.isCurrentIndex(trackIndex);
                                if (isPlaying) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setUseCache(true);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        // Rewinding the current track seeks the service to 0 and clears the saved
                        // progress. Any other track only has its saved progress cleared, which
                        // needs the cache service. The list is redrawn only if something changed.
                        case 18:
                            if (this.audioService != null && this.currentPlaylist != null) {
                                boolean rewound = false;
                                boolean isPlaying = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist())
                                        && this.currentPlaylist.isCurrentIndex(trackIndex);
                                if (isPlaying) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setUseCache(true);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.currentPlaylist.getUrl(trackIndex), 0);
                                    }

                                    rewound = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.currentPlaylist.getUrl(trackIndex), 0);
                                    rewound = true;
                                }

                                if (rewound) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.currentPlaylist == null) {
                                break;
                            }

                            // Delete goes through the bound cache service when there is one;
                            // otherwise the service is started with a DELETE intent for the URL.
                            AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                            if (audioItem == null) {
                                break;
                            }

                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.url);
                            } else {
                                intent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state, reads an optional AutoPlayTrack extra and obtains
     * the playlist. Expandable playlists are requested from the manager unless it is already busy.
     * Others are built at once from the resource arrays and shown through updateAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34428_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.titleId == -1) {
            this.titleId = TitleResolver.getTitleId(this);
        }

        boolean startLoadFromServer = false;
        // These keys match the ones written in onSaveInstanceState. A saved pending item means a
        // track-info fetch was interrupted.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingItem = item;
            startLoadFromServer = item != null;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusMessage = savedInstanceState.getString("StatusText");
            if (this.statusMessage != null) {
                this.setStatusMessage(this.statusMessage);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;
        // While the manager is already loading or expanding, no second request is made; the
        // running one will broadcast its result. Only the refresh spinner is restored if an
        // expansion is under way.
        boolean isLoading = Podcast34428_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34428_track_types,
                    R.array.Podcast34428_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliseconds;
                // A one-day maximum age is used normally, and 0 when a track-info view is being
                // restored.
                if (!this.showingTrackInfo && !startLoadFromServer) {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMilliseconds = 0L;
                }
                requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Podcast34428/podcast_playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast34428_track_files,
                        R.array.Podcast34428_track_titles,
                        R.array.Podcast34428_track_descriptions,
                        R.array.Podcast34428_track_types);
                trackBuilder.triggerMode = Playlist.TriggerMode.MANUAL;
                trackBuilder.shuffleMode = getOrderMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = "quran.tilawatequran.SheikhNaifalfaisal.Podcast34428_Episode";
                this.currentPlaylist = trackBuilder.build();
                this.updateAdapter();
            }
        } else {
            // After recreation these flags come from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34428_track_types,
                        R.array.Podcast34428_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Podcast34428_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in rotation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Builds the dialogs for two ids. Id 2 is the track-info dialog; its view is kept in
     * dialogView so onPrepareDialog and onSaveInstanceState can reach its fields. Id 3 is the
     * indeterminate "getting track info" progress. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.dialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pBar =  new ProgressDialog(this);
                dialog = pBar;
                pBar.setMessage(getString(R.string.getting_track_info));
                pBar.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears pendingItem, so
                // saved state does not restart it.
                pBar.setOnCancelListener(new DialogInterface.OnCancelListener( ) {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the list menu. The share action is kept as an always-visible icon only when
     * shareMenuVisible is set. The refresh item is kept only for expandable playlists, and a
     * spinner requested earlier is started here because refreshItem now exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch so its listener cannot post into a destroyed activity. The
     * service reference is dropped; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items it handles. Shuffle items and repeat items chosen with no
     * playlist leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (this.currentPlaylist != null && this.audioService != null) {
                    boolean isSame = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist());
                    int trackIndex = this.currentPlaylist.getCurrentIndex();

                    // When there is no current track from this source, the break is skipped and
                    // control falls through to the "no current track" toast.
                    if (isSame && trackIndex != -1) {
                        intent = new Intent(this, Podcast34428_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast34428_PlaylistManager.setSharedPlaylist(this.currentPlaylist);

                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                this.saveScrollPosition();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's track title, unless it is the no_track
            // placeholder, followed by the item URL. It falls back to the playlist's current item
            // through describeItem, and finally to the activity title.
            case R.id.share:
                String textToShare = "";
                AudioItem currentItem = null;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, title);
                        textToShare = title;
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }

                        textToShare = textToShare + currentItem.url;
                    }
                } else if (this.currentPlaylist != null) {
                    int trackIndex = this.currentPlaylist.getCurrentIndex();
                    if (trackIndex != -1) {
                        currentItem = this.currentPlaylist.getCurrentItem();
                        textToShare = this.describeItem(currentItem);
                    }
                }

                if (textToShare.length() == 0) {
                    String activityTitle = TitleResolver.getTitle(this, this.titleId);
                    textToShare = this.getString(R.string.listening_to, activityTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                orderMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retaining = false;
    }

    /**
     * Id 2 fills the info dialog from the track fields. Each of artist, album, year, stream info
     * and description shows its heading, divider and text only when its value is non-empty, and is
     * set to GONE otherwise. Id 3 starts the fetch that will replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.dialogView != null) {
                TextView titleText = (TextView) this.dialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackTitle;
                    titleText.setText(title != null && title.length() > 0 ? title
                            : getString(R.string.track_has_no_title));
                }

                View heading = this.dialogView.findViewById(R.id.artist_heading);
                View line = this.dialogView.findViewById(R.id.artist_line);
                titleText = (TextView) this.dialogView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.dialogView.findViewById(R.id.album_heading);
                line = this.dialogView.findViewById(R.id.album_line);
                titleText = (TextView) this.dialogView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.dialogView.findViewById(R.id.year_heading);
                line = this.dialogView.findViewById(R.id.year_line);
                titleText = (TextView) this.dialogView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.dialogView.findViewById(R.id.shoutcast_heading);
                line = this.dialogView.findViewById(R.id.shoutcast_line);
                titleText = (TextView) this.dialogView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.dialogView.findViewById(R.id.description_heading);
                line = this.dialogView.findViewById(R.id.description_line);
                titleText = (TextView) this.dialogView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackDescription);
                        titleText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the newly set description has
                            // been laid out; scrollY comes from saved state, or is 0 for a new
                            // track.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            if (id == 3) {
                String url;
                if (this.pendingItem != null) {
                    AudioItem item = this.pendingItem;
                    // Live streams are queried through StreamInfoTask. A stream whose URL equals
                    // lastFailedUrl is shown at once with empty info.
                    if (item.type.isLiveStream()) {
                        url = item.url;
                        if (this.isNewUrl(url)) {
                            this.pendingItem = item;
                            OnShoutcastDirectoryTaskEventListener listener = new OnShoutcastDirectoryTaskEventListener() {
                                @Override
                                public void onComplete(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.infoTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            StreamInfo streamInfo = StreamInfo.empty();
                            this.showTrackInfo(item, streamInfo);
                        }
                    } else {
                        this.pendingItem = item;
                        OnFileInfoTaskEventListener listener = new OnFileInfoTaskEventListener() {
                            @Override
                            public void onComplete(String title, String artist, String album, String year) {
                                showTrackInfo(item, null);
                            }
                        };
                        // Bundled assets are opened with the playlist folder as a prefix: folder
                        // "audio" and URL "a.mp3" give "audio/a.mp3". If the asset cannot be
                        // opened, the fetch is dropped and the progress dialog removed.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.infoTask = assetTask;

                            try {
                                String assetPath = item.url;
                                String folder = this.currentPlaylist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                assetTask.execute(this.getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            this.infoTask = fileTask;
                            url = item.url;
                            fileTask.execute(url);
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this playlist's source and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean haveTrack = false;
            if (this.currentPlaylist != null && this.audioService != null) {
                boolean isSame = this.currentPlaylist.hasSameSource(this.audioService.getPlaylist());

                int trackIndex = this.currentPlaylist.getCurrentIndex();
                if (isSame && trackIndex != -1) {
                    haveTrack = true;
                }
            }

            gotoItem.setVisible(haveTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that requestRingtone used. The pending fields
     * are cleared in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed when the user returns. A playlist last expanded is
     * expanded again; one last saved is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Podcast34428_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. The info dialog's scroll offset is taken from the live
     * view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.dialogView != null) {
            View scrollView = this.dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.scrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusMessage);
    }

    /**
     * Reads the play mode, binds the audio service with a START intent and starts and binds the
     * cache service, each unless a connection already exists or is pending. It then registers the
     * four local receivers. When the cache service is still connected, its cache files are
     * selected and merged again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent startIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheConnected && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent cacheIntent = new Intent("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheConnected && this.cacheService != null) {
            this.cacheService.selectFile("audio_cache.dat");
            this.cacheService.mergeCache("Podcast34428_cache.dat");
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DELETED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Saves the playlist unless the manager is still saving or expanding, cancels the cache
     * refresh, then unbinds both services and unregisters every receiver. Views are dropped so
     * they are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            boolean isRunning = Podcast34428_PlaylistManager.isSavingOrExpanding(this);
            if (!isRunning) {
                this.saveSharedPlaylist();
            }
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        // The adapter loses its cache reference before cacheService is cleared, so it never
        // queries an unbound service.
        EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }

        // Changed cache records are saved before unbinding, while the service reference is still
        // valid.
        AudioCacheService.saveCacheIfChanged(this, this.cacheService);
        if (this.cacheConnected || this.cacheBindPending) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int vibrantColor) {
        // -1 is treated as "no colour", and the previous toolbarColor is kept.
        if (color != -1)
            this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts only while the service is playing this podcast's source. A state change redraws the
     * list, a position change moves the seek bar and time label, and an error with a message
     * becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPodcast()) {
                if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.STATE");
                    intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatMillis(position);
                        setCurrentTimeText(time);
                    }
                } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("quran.tilawatequran.SheikhNaifalfaisal.broadcast.ERROR".equals(action)) {
                    String errMsg = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setStatusMessage(errMsg);
                    }
                }

            }
        }
    }

    /**
     * Receives cache broadcasts for every playlist. Status changes redraw the list. A deletion
     * toasts only when the URL belongs to this playlist. A LOADED broadcast for either of the two
     * cache files reruns the status refresh, and errors with a message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && currentPlaylist != null) {
                    currentPlaylist.indexOfUrl(fileUri);
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && currentPlaylist != null) {
                    int trackIndex = currentPlaylist.indexOfUrl(fileUri);
                    int messageId = R.string.downloaded_file_deleted;
                    if (trackIndex != -1)
                        Toast.makeText(Podcast34428.this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast34428_cache.dat")) {
                        startCacheRefresh();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("quran.tilawatequran.SheikhNaifalfaisal.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast34428.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces currentPlaylist
     * with repeat OFF and the default order, is synced with the service and shown, and is given to
     * the service again when isSame holds. NOT_LOADED starts an expansion from the resource
     * arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSame;
            if ("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is worked out before currentPlaylist is replaced. It is true only when
                // the service is bound and either has no playlist or one from the same source.
                isSame = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameSource(currentPlaylist)) {
                    isSame = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getOrderMode();

                Playlist sharedPlaylist = Podcast34428_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    currentPlaylist = sharedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = orderMode;
                    syncPlaylist(currentPlaylist);
                    updateAdapter();
                    // Only a loaded playlist is saved again here; an expansion was requested with
                    // SAVE_AFTER_EXPANDING, so the manager has already saved it.
                    saveSharedPlaylist();
                    if (isSame) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else {
                if ("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    refreshPlaylist();
                    return;
                }

                if ("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    isSame = true;
                    if (audioService == null || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().hasSameSource(currentPlaylist)) {
                        isSame = false;
                    }
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode orderMode = getOrderMode();

                    Playlist sharedPlaylist = Podcast34428_PlaylistManager.getSharedPlaylist();
                    if (sharedPlaylist != null) {
                        currentPlaylist = sharedPlaylist;
                        currentPlaylist.repeatMode = repeatMode;
                        currentPlaylist.shuffleMode = orderMode;
                        syncPlaylist(currentPlaylist);
                        updateAdapter();
                        if (isSame) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = 2;
                        }

                        supportInvalidateOptionsMenu();
                    }

                    // The spinner started by refreshPlaylist stops here, or on an ERROR_EXPANDING
                    // error.
                    stopRefreshProgress();
                    return;
                }

                if ("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }

                if ("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf needs the extra to be the exact name of a PlaylistStatus
                        // constant; any other name throws IllegalArgumentException.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Runs on a background thread and brings each playlist item's cache record into line with the
     * files on disk and, when the service is bound, with playback. It returns whether any record
     * changed, and onPostExecute redraws the list only when it did.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        /**
         * The loop checks isCancelled on every item, so the cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = currentPlaylist.hasSameSource(audioService.getPlaylist());
                    // For a playlist that is not playing, the matching is done against
                    // AudioItem.createEmpty(), and playingThis being false already prevents any
                    // play-status update.
                    AudioItem audioItem = playingThis ? audioService.getCurrentItem() : AudioItem.createEmpty();

                    int count = currentPlaylist.size();

                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean trackMatches = item.matches(audioItem);
                            if (cacheService.hasItem(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // A saved entry is unmarked when its file is missing. A downloaded
                                // but unsaved entry is marked saved when the file is found, and
                                // reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    boolean deleted = true;
                                    if (hasFileOnDisk(cacheItem.fileName)) {
                                        deleted = false;
                                    }

                                    if (deleted) {
                                        cacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean setCache = hasFileOnDisk(cacheItem.fileName);
                                    if (setCache) {
                                        cacheService.setSaved(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads of remote, non-live items are started once
                                // NetworkUtils allows downloads.
                                if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        String url = item.url;
                                        boolean resume = false;
                                        cacheService.downloadFile(url, resume);
                                    }
                                } else if ((
                                        status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) && (!playingThis || !trackMatches)) {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. Any other state leaves its record unchanged.
                            if (playingThis && trackMatches) {
                                CacheItem.CacheStatus playStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(key, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk checks run; play statuses and
                    // queued downloads wait for a later refresh.
                    int count = currentPlaylist.size();

                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (cacheService.hasItem(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                boolean setCache;
                                if (cacheItem.saved) {
                                    setCache = true;
                                    if (hasFileOnDisk(cacheItem.fileName)) {
                                        setCache = false;
                                    }

                                    if (setCache) {
                                        cacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    setCache = hasFileOnDisk(cacheItem.fileName);
                                    if (setCache) {
                                        cacheService.setSaved(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when records changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
