/*
 * An IntentService that writes the parcelled map to the named private file and broadcasts SAVED or
 * ERROR with that name.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/** Saves a cache map to its file in private storage, and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
        // A missing extra leaves map null, and the resulting exception is caught below as ERROR.
        AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev220232.app214731.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file of that name.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            map.write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
