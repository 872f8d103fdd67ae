/*
 * Checks the resource data that every board in BOARDS needs. For each board id, track_files must
 * be non-empty, and the types, titles and descriptions arrays must match its length. Every type
 * must be one of the four kinds, and every asset track must open from the board's asset folder
 * with a positive length. BoardTest builds its parameter list from the same BOARDS array.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardDataTest {
    static final String[] BOARDS = {"20870", "21056", "21057", "21580", "21581", "25047", "25050", "25051", "25057"};

    @Test
    public void everyBoardHasMatchingArraysAndOpenableAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        List<String> kinds = Arrays.asList("asset", "file", "stream", "podcast");
        for (String board : BOARDS) {
            String[] files = array(res, board, "track_files");
            String[] types = array(res, board, "track_types");
            assertTrue(board, files.length > 0);
            assertEquals(board, files.length, types.length);
            assertEquals(board, files.length, array(res, board, "track_titles").length);
            assertEquals(board, files.length, array(res, board, "track_descriptions").length);
            for (int i = 0; i < files.length; i++) {
                assertTrue(types[i], kinds.contains(types[i]));
                if (types[i].equals("asset")) {
                    // The playlist folder sits inside the board folder, so board 21056 with file
                    // x.mp3 opens Audio21056/playlist_214731_220232_21056/x.mp3.
                    String path = "Audio" + board + "/playlist_214731_220232_" + board + "/" + files[i];
                    try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                        assertTrue(path, fd.getLength() > 0);
                    }
                }
            }
        }
    }

    private static String[] array(Resources res, String board, String name) {
        // A missing array gives identifier 0, and getStringArray then throws, so a missing array
        // fails the test instead of reading as empty.
        return res.getStringArray(res.getIdentifier("Audio" + board + "_" + name, "array",
                "net.mivorio.dev220232.app214731"));
    }
}
