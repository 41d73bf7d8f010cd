/*
 * Keeps sounds registered through insert in a map keyed by content URI and serves reads by opening
 * the file named in each entry's DATA column. Query and update do nothing, and every URI reports
 * the type audio/mpeg.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, which Robolectric lacks: it keeps the sounds registered with it and
 * opens their files.
 */
public class MediaStoreProvider extends ContentProvider {
    final Map<Uri, ContentValues> sounds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new id is one more than the number of stored sounds, so the first insert returns the
        // given URI with id 1 appended.
        Uri sound = ContentUris.withAppendedId(uri, sounds.size() + 1);
        // The values are copied, so later changes by the caller do not reach the stored entry.
        sounds.put(sound, new ContentValues(values));
        return sound;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        // Iterates over a copy of the keys so entries can be removed inside the loop. A sound is
        // removed when its DATA path equals the first selection argument.
        for (Uri sound : sounds.keySet().toArray(new Uri[0])) {
            if (sounds.get(sound).getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                sounds.remove(sound);
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file named by the sound's DATA path read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(sounds.get(uri).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
