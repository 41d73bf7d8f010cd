/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, so long downloads
 * block later requests. It reads the item, asset folder and sound type from extras, opens a stream
 * with open, writes the file with copy, and replaces the media-store row for that path before
 * making it the default. Every outcome sends exactly one local broadcast.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * shared folder for that kind of sound, registers the copy with the media store and sets it with
 * RingtoneManager. It answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and the two reply actions, so senders and receivers must use the
     * same prefix.
     */
    private static final String PREFIX = "quran.tilawatequran.SheikhNaifalfaisal.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as success and is swapped for ERROR only in the catch.
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // TYPE_RINGTONE picks the Ringtones folder, TYPE_NOTIFICATION the Notifications
            // folder, and any other value the Alarms folder.
            File directory = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_ALARMS);
            // The result is ignored: if the folder cannot be made, opening the output file throws
            // an IOException and the ERROR reply goes out.
            directory.mkdirs();
            String url = item.url;
            String extension = url.lastIndexOf('.') > url.lastIndexOf('/') ? url.substring(url.lastIndexOf('.')) : ".mp3";
            // Characters that file names cannot hold become underscores, e.g. "Al/Fatiha: 1"
            // becomes "Al_Fatiha_ 1"; the same title always maps to the same file, which is
            // overwritten.
            File file = new File(directory, item.title.replaceAll("[\\\\/:*?\"<>|]", "_") + extension);
            copy(open(item, folder), file);

            Uri store = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removing any row for this path first keeps a repeat of the same track from leaving
            // two media-store rows.
            getContentResolver().delete(store, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // A null insert is turned into an IOException so it takes the same ERROR path as a
            // failed copy.
            Uri sound = getContentResolver().insert(store, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "ERROR");
        }
        // The broadcast reaches only receivers whose IntentFilter also lists CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Checks run in order: asset, local file, resource, and anything else is opened as a network
     * URL. For assets a non-empty folder is put before the name, e.g. folder "audio" and url
     * "1.mp3" give "audio/1.mp3".
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.url).getPath());
        }
        if (item.isResource()) {
            return getContentResolver().openInputStream(Uri.parse(item.url));
        }
        return new URL(item.url).openStream();
    }

    /**
     * The target file is truncated first, and the input is closed even when the output file cannot
     * be opened; the output is closed before the input.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
