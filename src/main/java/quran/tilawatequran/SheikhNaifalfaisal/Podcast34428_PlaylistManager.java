/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are acted on at once on the main thread in onStartCommand. A loaded or
 * expanded playlist is kept in the static sharedPlaylist, so an expand works on the last loaded
 * playlist and a save writes the last expanded or shared one. Every status change goes through
 * setStatus, which also writes the status to SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can query progress from other components without binding to the service.
 * Outcomes are reported as local broadcasts whose actions share one prefix and carry the filename,
 * playlist id or status as extras.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves playlists from/to disk and expands playlists by adding resources.
 * <p/>
 * The playlist is shared between load, expand and save through the static
 * 'sharedPlaylist'. Results are sent as local broadcasts.
 * </p>
 */
public class Podcast34428_PlaylistManager extends IntentService {

	/**
	 * One prefix for both the request actions and the result broadcasts; getBroadcastActionPrefix
	 * exposes it so receivers can match these actions.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager.";
	private static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the persisted status; the PLAYLIST_STATUS key stores the enum
	 * constant's name.
	 */
	private static final String PLAYLIST_PREFS = "quran.tilawatequran.SheikhNaifalfaisal.Podcast34428.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Builds an explicit load request for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, because that check only runs when the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Podcast34428_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force reload
		return i;
	}

	public static String getBroadcastActionPrefix() {
		return BROADCAST_ACTION_PREFIX;
	}

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request, and no code here resets it, so later requests handled by this
	 * instance also see the cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the currently loaded playlist, shared between load, expand and save.
	 */
	private static Playlist sharedPlaylist;

	public Podcast34428_PlaylistManager() {
		super("Podcast34428_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is young enough.
	 * The time is taken before loading so the age is measured from the stored timestamp. Example:
	 * with a one-day limit (86400000) and a timestamp two days old, age is 172800000, which is
	 * over the limit, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFileStore();
		if (fileStore != null) {
			try {
				long now = System.currentTimeMillis();
				fileStore.load(this, filename); // Throws IOException
				// A cancelled or failed load sets no status of its own here; the LOADING status
				// stays until the caller checks for cancellation.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long age = now - fileStore.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published in sharedPlaylist before the broadcast, because the intent
			// carries only its id and receivers fetch the playlist through getSharedPlaylist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when they are known, so an expand error may carry just the
		// playlist id.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the given status under the given key in SharedPreferences.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Sets the playlist shared between load, expand and save.
	 *
	 * @param playlist the current playlist.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileStore, so a cancel or onDestroy acts on this save.
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy, and the stored copy feeds the static readers;
		// both are updated together.
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	/**
	 * Returns a reference to the shared playlist or null, if no playlist is shared.
	 *
	 * @return a reference to the shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns true if the stored status is "expanding".
	 *
	 * @return true if expanding, else false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is "loading" or "expanding".
	 *
	 * @return true if loading or expanding, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is "saving" or "expanding".
	 *
	 * @return true if saving or expanding, else false.
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any request reaches onHandleIntent, which needs it for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel runs here on the main thread as soon as it is delivered, not after the
			// queued work. It flags the active file store and expander so the running load or
			// expand stops, then stops the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, so a cancel intent also arrives there and
		// hits the empty branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day. createLoadIntent passes 0 to
				// turn the check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading because a cancelled load also returns null; a cancel
					// therefore wins over the not-loaded broadcast.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once into a local so the whole expansion works on one playlist even if
				// setSharedPlaylist is called meanwhile.
				final Playlist currentPlaylist = sharedPlaylist;
				final String currentPlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
					// The resource ids default to 0, so the caller must supply all four arrays for
					// getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and is rejected later by savePlaylist with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new builder copies the id, title, author, image, description and
							// link from the current playlist, then appends the tracks read from
							// the four resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a playlist that was still built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// and before any save, so a later save request writes it.
							sharedPlaylist = playlist;
							brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(brIntent);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Expanding with no shared playlist is an error, reported with a null id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; savePlaylist sets SAVING again and
				// handles a null playlist.
				final Playlist currentPlaylist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in 'onStartCommand'
			}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file store is left alone so a save in progress can
		// finish; otherwise an active load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
				fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
