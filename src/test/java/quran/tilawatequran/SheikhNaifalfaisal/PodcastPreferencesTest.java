/*
 * Checks that the podcast settings screen opens titled "Settings" and that its DEFAULT_PLAY_MODE
 * list starts on Stream. It then checks that choosing DOWNLOAD changes both the summary and what
 * PodcastPreferences.getPlayMode reads back, and that Up finishes the screen.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void theSettingsScreenStoresThePlayMode() {
        // setup() takes the activity through create, start and resume, so the toolbar and the
        // preference fragment exist before they are looked up.
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals("Settings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary());
        // With nothing stored yet, the play mode read back is STREAM, which matches the "Stream"
        // summary.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        // What the list dialog does with the chosen entry.
        if (playMode.callChangeListener("DOWNLOAD")) {
            // The value is set only if the change listener accepts it, the same way the list
            // dialog applies a pick.
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download first", playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // The home item is the toolbar's Up arrow, and choosing it must finish the settings
        // screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
