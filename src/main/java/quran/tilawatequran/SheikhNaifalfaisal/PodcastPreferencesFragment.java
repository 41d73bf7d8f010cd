package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Shows the app's preferences.
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;
	
	/**
	 * Builds the preference screen, then looks up the play mode entry that onResume uses.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// The entry keyed DEFAULT_PLAY_MODE must be a ListPreference, or this cast throws
		// ClassCastException.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		// The listener is active only between onResume and onPause. Changes made while paused are
		// not seen, so onResume refreshes the play mode entry.
		super.onPause();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Called when a shared preference is changed, added, or removed. This
	 * may be called even if a preference is set to its existing value.
	 *
	 * @param sharedPreferences The {@link SharedPreferences} that received
	 *                          the change.
	 * @param key               The key of the preference that was changed, added, or
	 *                          removed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not on this screen can give null. instanceof is false for null, so those keys, and
		// entries that are not lists, are skipped.
		Preference connectionPref = findPreference(key);
		if (connectionPref instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) connectionPref;
			connectionPref.setSummary(listPref.getEntry());
		}
	}
}
