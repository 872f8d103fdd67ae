/*
 * Runs on the IntentService worker thread and handles one intent at a time. onHandleIntent reads
 * the item, the asset folder and the ringtone type from extras named with PREFIX. copy writes the
 * sound to a public file. The MediaStore row for that path is then replaced, and the new row
 * becomes the default sound of that type.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a board's sound the default ringtone, notification sound or alarm sound: it copies the
 * sound to the public folder of that kind, enters it in the MediaStore and sets it as the
 * default, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Starts every extra name and both result actions.
     */
    static final String PREFIX = "net.mivorio.dev220232.app214731.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Becomes ERROR on any IOException or RuntimeException below, such as a null item or a uri
        // with no path segment.
        String result = "RINGTONE_SET";
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // The MIME type is guessed from the file's extension; when none is known, audio/mpeg
            // is stored.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of the three flags is true for the three known types; any other type
            // value leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Removes any row an earlier run left for the same path, so the insert does not add a
            // second entry for one file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            // Uses the content URI of the inserted row, not the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /** Copies the item's sound, from the assets or from its URL, to the public folder of the type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarms and notifications get their own public folders; every other type goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Named after the title, as sounds of different boards share file names.
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        // The source name's extension is kept. A uri ending in bark.mp3 with the title "Big Dog!"
        // gives Big_Dog_.mp3, as each run of other characters becomes one underscore. Without a
        // title the source name is used as it is.
        int dot = name.lastIndexOf('.');
        if (item.getTitle() != null && item.getTitle().length() > 0) {
            name = item.getTitle().replaceAll("[^A-Za-z0-9._-]+", "_") + (dot < 0 ? "" : name.substring(dot));
        }
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // A folder that still cannot be made shows up as an IOException when the output file is
        // opened below.
        target.getParentFile().mkdirs();
        // Assets are looked up under the folder as folder/uri when a folder is given; otherwise
        // the uri itself is the asset path.
        String asset = folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
        // Items that are not assets are read from their uri as a URL; opening the output replaces
        // any file already there with that name.
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.getUri()).openStream();
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }
}
