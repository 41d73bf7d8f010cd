/*
 * Repeats an action on the main looper every 500 ms. start posts this runnable, each run performs
 * the action and posts itself again, and stop clears the flag and removes pending posts, which
 * ends the chain.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start and stop.
 */
final class BlinkRunner implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    BlinkRunner(Runnable action) {
        this.action = action;
    }

    void start() {
        // Without this check a second start would post a second chain and double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
