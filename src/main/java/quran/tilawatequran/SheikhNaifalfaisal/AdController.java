package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this app does not include: it loads and shows no ads.
 */
final class AdController {

    private AdController() {
    }

    static void activityStopped(Activity activity) {
    }

    /**
     * Leaves the ad container empty.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }

    /**
     * Shows no interstitial ad: the launcher runs at once.
     */
    static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }
}
