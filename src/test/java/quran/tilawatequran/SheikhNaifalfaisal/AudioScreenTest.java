/*
 * Robolectric tests of the main recitation screen, run against the real audio and cache services
 * through AppServices, with each track's length registered on the shadow media player. They click
 * rows, buttons and menu entries, then run the main looper and deliver started services before
 * checking what the screen shows and what the player reports. Helpers lay out the list, pick
 * context-menu entries by title and wait for dialogs filled in later. Local TestServers supply the
 * live-stream status page and the bytes copied for a ringtone.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * 180000 ms is 180 seconds, which the time labels show as 3:00.
     */
    private static final int LENGTH = 180000;
    private static final String[] URLS = {
            "http://recitations.example.com/audio/001.mp3",
            "http://recitations.example.com/audio/002.mp3",
            "http://recitations.example.com/audio/003.mp3"};

    private Application app;
    private AppServices services;
    private ActivityController<Audio376389> controller;
    private Audio376389 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both services are bindable, so the screen can bind the player and the cache before
        // anything is delivered.
        services = new AppServices(AudioService.class, AudioCacheService.class);
        for (String url : URLS) {
            // Registering each URL lets the shadow player prepare it with the same three-minute
            // length.
            AppServices.media(url, LENGTH);
        }
        // The package's launch intent builds the screen as a launcher start would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio376389.class, launch).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // An always-true condition makes exactly one pass: idle the main looper, deliver started
        // intents and destroy services that stopped themselves.
        services.waitFor(() -> true);
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it bind rows; without this, no view holder
        // exists for the position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTheTrackListThePlayerAndTheDrawer() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Four rows: the three tracks plus the live recitation at index 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Surah Al-Fatiha", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live recitation", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals("Recitations", drawer.getAdapter().getItem(0));
        assertEquals("Podcast", drawer.getAdapter().getItem(1));
        // Drawer item 0 is this screen, so clicking it starts nothing; item 1 opens the podcast
        // screen.
        shadowOf(drawer).performItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(drawer).performItemClick(1);
        assertEquals("quran.tilawatequran.SheikhNaifalfaisal.Podcast34428",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the view and picks the entry with the title from its context menu. */
    static void chooseFromContextMenu(View view, String title) {
        view.performLongClick();
        // The context menu shows as a platform AlertDialog, not the support one that the ringtone
        // prompt uses.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their visible title; a missing title fails the test instead
            // of clicking a wrong entry.
            if (entries.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveThePlayer() {
        AudioService player = services.get(AudioService.class);
        // Row 1 is the second track; once it plays, the seek bar maximum equals the 180000 ms
        // length and pause replaces play.
        row(1).performClick();
        idle();
        assertEquals("Surah Al-Baqarah", text(R.id.track_title));
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        idle();
        assertTrue(player.isPlaying());
        // Pausing and resuming keep the player on index 1.
        assertEquals(1, player.currentTrackIndex);

        // Next and previous each move one track, from the second to the third and back.
        activity.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Surah Al Imran", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("Surah Al-Baqarah", text(R.id.track_title));

        // A drag of the seek bar.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 90000, true);
        idle();
        // The drag to 90000 ms shows as 1:30, and the player position is checked to within 1000
        // ms.
        assertEquals("1:30", text(R.id.time_current));
        assertEquals(90000, player.getCurrentPosition(), 1000);

        // Stopping from the menu resets the current time to 0:00 and shows play again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        idle();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        AudioService player = services.get(AudioService.class);
        // Each indicator click flips a mode, announces it in a toast and updates the player at
        // once, with no idling needed.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The repeat icon is checked by the drawable resource it was created from: repeat-one for
        // ONE_TRACK, plain repeat for ALL_TRACKS.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // Destroying the screen and building a new one shows that the modes outlive it. The new
        // menu is prepared explicitly so its check marks reflect the stored modes.
        controller.pause().stop().destroy();
        Audio376389 next = Robolectric.buildActivity(Audio376389.class).setup().get();
        idle();
        Menu menu = shadowOf(next).getOptionsMenu();
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    private TextView infoField(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Waits for the track info dialog to show the title. */
    private void awaitInfo(String title) {
        // The dialog's fields may not exist or be filled at first, so the wait polls until the
        // title view exists and shows the expected title.
        services.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && infoField(R.id.title_text).getText().toString().equals(title));
    }

    @Test
    public void trackInfoShowsAFilesMetadata() {
        // Metadata is keyed by a data source made from the URL with an empty header map.
        DataSource file = DataSource.toDataSource(URLS[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sheikh Naif");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        chooseFromContextMenu(row(0), "Track info");
        awaitInfo("Al-Fatiha");
        assertEquals("Sheikh Naif", infoField(R.id.artist_text).getText().toString());
        assertEquals("Juz Amma", infoField(R.id.album_text).getText().toString());
        assertEquals("2019", infoField(R.id.year_text).getText().toString());
        // For an ordinary file the live-stream status field stays hidden.
        assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsServerStatus() throws Exception {
        // The status page's comma-separated values land as the assertion shows: 12 and 9 as
        // listeners and unique listeners, 40 as the peak, 100 as the maximum and 128 kbps as the
        // bitrate. The last field becomes the song, shown under the row title.
        TestServer server = TestServer.start()
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Surah Yasin</body></html>".getBytes());
        try {
            chooseFromContextMenu(row(3), "Track info");
            awaitInfo("Live recitation\n\nSurah Yasin");
            assertEquals("Server online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    infoField(R.id.shoutcast_text).getText().toString());
        } finally {
            server.stop();
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid, either allowed or errored so that the
        // screen must ask for it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionPrompts() throws Exception {
        // The 2048 served bytes are what the ringtone copy's size is checked against.
        TestServer server = TestServer.start().serve("/audio/001.mp3", "audio/mpeg", new byte[2048]);
        try {
            // Mounted external storage and a media store provider give the copy a place to go and
            // a row to register in.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            allowWriteSettings(false);
            chooseFromContextMenu(row(0), "Set as ringtone");
            // The write-settings prompt, then the system screen for it.
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            // Accepting the prompt sends the user to the system write-settings screen for a
            // result.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The permission is granted before the result comes back, as if the user allowed it on
            // that screen.
            allowWriteSettings(true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            // The storage permission request, granted.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // After write settings, the screen asks for external storage. The test grants it and
            // hands back the result itself, since no permission dialog is shown.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});

            // Either broadcast ends the wait, so a failure shows up as an ERROR action in the next
            // assertion rather than as a timeout.
            Broadcasts done = Broadcasts.record(services, app,
                    "quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.RINGTONE_SET",
                    "quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.ERROR");
            services.waitFor(() -> done.received.size() > 0);
            assertTrue(done.received.get(0).getAction().endsWith("RINGTONE_SET"));
            // The default ringtone points at a media store row with the track's title and the
            // ringtone flag. Its file is the 2048-byte copy in the public Ringtones folder, named
            // after the title.
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            ContentValues sound = mediaStore.sounds.get(ringtone);
            assertEquals("Surah Al-Fatiha", sound.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(sound.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
            File copy = new File(sound.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                    "Surah Al-Fatiha.mp3"), copy);
            assertEquals(2048, copy.length());
        } finally {
            server.stop();
        }
    }

    private String shared() {
        // Each share starts an ACTION_SEND activity; this takes it and returns its text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatIsPlayingOrTheChosenTrack() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the text names the screen; once row 0 plays, it names the track
        // and its URL.
        assertEquals("Listening to Recitations", shared());

        row(0).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Surah Al-Fatiha " + URLS[0], shared());

        // Sharing from a row's context menu shares that row, not the one playing.
        chooseFromContextMenu(row(2), "Share");
        assertEquals("Listening to Surah Al Imran " + URLS[2], shared());
    }

    @Test
    public void aFixedListOffersNoRefresh() {
        // A fixed list has no refresh entry, and going to the current track with nothing playing
        // only shows a toast.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
