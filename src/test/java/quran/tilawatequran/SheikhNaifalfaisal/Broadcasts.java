/*
 * Records, in arrival order, the local broadcasts of the chosen actions, so tests can search them
 * by the end of the action name or wait until one arrives.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list, so tests can iterate it while the receiver adds intents and can clear
     * it between steps.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final AppServices services;

    private Broadcasts(AppServices services) {
        this.services = services;
    }

    static Broadcasts record(AppServices services, Context context, String... actions) {
        Broadcasts broadcasts = new Broadcasts(services);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category is added so that broadcasts carrying it still match the filter.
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

    /**
     * Waits through AppServices.waitFor until a matching broadcast has arrived, then returns the
     * first match.
     */
    Intent await(String actionSuffix) {
        services.waitFor(() -> find(actionSuffix) != null);
        return find(actionSuffix);
    }

    /**
     * Counts every received broadcast whose action ends with the suffix, for example zero
     * DOWNLOADED after a refused download.
     */
    int count(String actionSuffix) {
        int count = 0;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(actionSuffix)) {
                count++;
            }
        }
        return count;
    }
}
