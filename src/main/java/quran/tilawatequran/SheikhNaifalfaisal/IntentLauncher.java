/*
 * Wraps an activity and an intent as a Runnable, so starting that screen can be posted or handed
 * to code that runs it later.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screen its intent names, when it runs.
 */
final class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
