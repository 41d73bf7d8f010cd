/*
 * Abstract ContentProvider base that keeps a per-thread in-transaction flag.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
