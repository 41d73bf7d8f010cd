/*
 * True only when the state is exactly MEDIA_MOUNTED, so read-only or missing storage gives false.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.os.Environment;

/**
 * Checks the device's storage.
 */
final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
