package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection checks for the download cache, on the application context that AudioCacheService
 * gives when it starts.
 */
final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads need only a connection: no setting keeps them to some networks.
     */
    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
