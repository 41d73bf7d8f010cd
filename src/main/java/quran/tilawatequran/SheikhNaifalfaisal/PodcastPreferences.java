/*
 * Hosts PodcastPreferencesFragment under a toolbar used as the action bar, and offers getPlayMode
 * so other code can read the default play mode stored under "DEFAULT_PLAY_MODE". The Up button
 * closes the activity, and each stop is reported to AdController.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This activity shows the app's preferences.
 *
 */
public class PodcastPreferences extends AppCompatActivity {

	/**
	 * Gets the default play mode from the shared preferences.
	 */
	public static PlayMode getPlayMode(Context context) {
		// Falls back to STREAM when no value is stored; a stored value must be a PlayMode constant
		// name, or valueOf throws.
		PlayMode mode = PlayMode.STREAM;
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			mode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
					PlayMode.STREAM.name()));
		}
		return mode;
	}

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace swaps out any fragment already in the container, such as one restored after the
		// activity is recreated.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		// Use the toolbar as the action bar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// Up simply finishes, returning to whichever activity started this one.
		if (id == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Called on every stop, including when the user leaves for another screen.
		AdController.activityStopped(this);
	}
}
