package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the local broadcasts of the given actions, and waits for work on other threads while the
 * main looper runs.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Broadcasts record(Context context, String... actions) {
        Broadcasts broadcasts = new Broadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of the action whose action name ends with the given suffix. */
    Intent find(String actionSuffix) {
        for (Intent intent : received) {
            if (intent.getAction().endsWith(actionSuffix)) {
                return intent;
            }
        }
        return null;
    }

    Intent await(String actionSuffix) {
        waitFor(() -> find(actionSuffix) != null);
        return find(actionSuffix);
    }

    int count(String actionSuffix) {
        int count = 0;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(actionSuffix)) {
                count++;
            }
        }
        return count;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
