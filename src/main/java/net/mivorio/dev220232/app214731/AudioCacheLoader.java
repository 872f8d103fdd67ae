/*
 * An IntentService that reads one named cache file per intent on its worker thread and broadcasts
 * the outcome with the file name.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its file in private storage and answers LOADED with it, or with an empty
 * map when the file does not exist yet; ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // An unknown version or a malformed file makes read throw an exception.
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the first run gets an empty map.
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            map = null;
        }
        Intent reply = new Intent("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"));
        // A broadcast receiver's filter must list the default category for this intent to match
        // it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back so a receiver can tell whose load finished.
        reply.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", filename);
        if (map != null) {
            // The map travels through writeToParcel, so its callback is not carried with it.
            reply.putExtra("net.mivorio.dev220232.app214731.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(reply);
    }
}
