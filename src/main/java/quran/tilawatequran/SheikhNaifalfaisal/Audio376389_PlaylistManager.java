/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers such as getStatus and
 * isLoading can read progress from any context. A playlist that loads or expands successfully is
 * kept in a static field, and later EXPAND and SAVE requests read it, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the service, the current file store and the expander, then stops the
 * service.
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

public class Audio376389_PlaylistManager extends IntentService {
	/**
	 * PREFIX names the shared preferences file and is also the root of the action and broadcast
	 * names; extras use the separate EXTRA_BASE root.
	 */
	private static final String PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.Audio376389.PlaylistManager";
	private static final String ACTION_PREFIX = PREFIX + ".action";
	private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
	private static final String EXTRA_BASE = "quran.tilawatequran.SheikhNaifalfaisal.PlaylistManager";
	private static final String EXTRA_PREFIX = EXTRA_BASE + ".extra";
	/**
	 * One day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND set it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled;

	public Audio376389_PlaylistManager() {
		super("Audio376389_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of any
	 * age; an intent without this extra gets the one-day default instead.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + ".LOAD", null, context, Audio376389_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + ".FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PREFIX + '.';
	}

	/**
	 * The field feeds the status extras in broadcasts, and the stored copy serves the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN until some status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts for both isLoading and isSaving, so during an expansion both return true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.LOADING || getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.SAVING || getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.fileStore = new Playlist.PlaylistFileStore();
		Playlist playlist = null;
		if(this.fileStore != null) {
			try {
				long now = System.currentTimeMillis();
				this.fileStore.load(this, fileName);
				// If the store was cancelled or failed without throwing, no status is set here, so
				// it stays LOADING and null is returned.
				if(!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
					// The time is taken before load, so a slow read does not add to the age.
					// For example, with a max age of 86400000 and a file stamped 25 hours earlier,
					// the age is 90000000, which is over the limit, so the status becomes STALE
					// and null is returned.
					long age = now - this.fileStore.timestamp;
					// A positive max age rejects files that are too old or dated in the future
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.fileStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + ".FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + ".STATUS", this.status.name());
		if(fileName != null) {
			intent.putExtra(EXTRA_PREFIX + ".FILENAME", fileName);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name skips to ERROR_SAVING, and so does an
		// IOException from save.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileStore = new Playlist.PlaylistFileStore(playlist);
			if(this.fileStore == null) {
				return;
			}

			try {
				this.fileStore.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(fileName);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created before any intent is handled, and every broadcast
		// method depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// A running load or save is cancelled only when the status is not SAVING, so an active
		// save is allowed to finish.
		if(this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isLoading() || this.fileStore.isSaving())) {
			this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
		}

		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE; any other action, including a queued CANCEL, does nothing
	 * here.
	 */
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if((ACTION_PREFIX + ".LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
				// Without the extra the limit is one day; an intent from newLoadIntent carries 0,
				// which means no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLIS);
				if(fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns and replaces whatever status
					// the load set.
					if(this.cancelled || this.fileStore != null && this.fileStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}

					if(playlist != null) {
						if(playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PREFIX + ".PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_PREFIX + ".FILENAME", fileName);
							loaded.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loaded);
						}

						return;
					}

					// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the store stopped without throwing.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_PREFIX + ".STATUS", this.status.name());
					notLoaded.putExtra(EXTRA_PREFIX + ".FILENAME", fileName);
					this.broadcastManager.sendBroadcast(notLoaded);
					return;
				}

				// Reached when the FILENAME extra is missing or empty.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			}

			if((ACTION_PREFIX + ".EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on the playlist from an earlier load or expand; without one it
				// ends in ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				if(source != null) {
					String playlistId = source.id;
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
					// A null name passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
					} else if(source != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							// The expander gets the source id and title, and the lines below copy
							// the other metadata so the expanded playlist keeps it.
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if(this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = source.description;
								this.expander.category = source.category;
								this.expander.author = source.author;
								this.expander.imageUrl = source.imageUrl;
								// The four arrays are read by the resource ids from the intent and
								// passed together to addTracks.
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A CANCEL that arrives during addTracks marks the expander, and it is caught
					// here even when build returned a playlist.
					if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					if(playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(expanded);
						}

						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							this.savePlaylist(playlist, fileName);
						}
					} else if(!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}

					return;
				}

				// Reached when there is no current playlist to expand.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			if((ACTION_PREFIX + ".SAVE").equals(action)) {
				// savePlaylist sets SAVING again and then sends the saved or error broadcast.
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
				this.savePlaylist(currentPlaylist, fileName);
				return;
			}

			// Cancelling is handled in onStartCommand
		}

	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can reach work already
	 * running on the worker thread; the intent is still passed to super, which queues it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && (ACTION_PREFIX + ".CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if(this.fileStore != null) {
				this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
			}

			if(this.expander != null) {
				this.expander.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
