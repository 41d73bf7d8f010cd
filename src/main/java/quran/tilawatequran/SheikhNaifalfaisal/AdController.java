package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Activity;

/**
 * Stand-in for the ad service, which this app does not include: it loads and shows no ads.
 */
final class AdController {

    private AdController() {
    }

    static void activityStopped(Activity activity) {
    }
}
