/*
 * Starts one soundboard activity the way the launcher would, then reports on it. The board's class
 * is found from the simple name in the board system property and must be an Activity. It is built
 * with a MAIN/LAUNCHER intent and run through setup(), and the test waits until its list adapter
 * holds rows. It then prints the action bar title, the visible texts of each row and the text of
 * the view whose id is named track_title. Last, it renders the decor view into a PNG under target.
 * Only a SherlockListActivity board can get past the casts.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: {@code mvn -q test -Dtest=Launch -Dboard=Audio20870} starts that board the way the
 * launcher does, prints its title, its rows and its status line, and draws it to
 * target/&lt;board&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final String PACKAGE = "net.mivorio.dev220232.app214731";

    @Test
    public void launch() throws Exception {
        String board = System.getProperty("board", "Audio20870");
        Class<? extends Activity> type;
        try {
            type = Class.forName(PACKAGE + "." + board).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // fail() throws, so this return never runs; it is there so the compiler sees type
            // assigned on every path.
            fail("No board " + board + " is built yet");
            return;
        }
        Host.install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, type.getName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A board that holds a podcast shows its rows once its playlist manager has read the feed.
        ListView list = ((SherlockListActivity) activity).getListView();
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        System.out.println("title: " + ((SherlockListActivity) activity).getSupportActionBar().getTitle());
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh through getView with no recycled view and printed as the list
        // that texts() collects from it.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            System.out.println("row " + i + ": " + texts(adapter.getView(i, null, list)));
        }
        int status = activity.getResources().getIdentifier("track_title", "id", PACKAGE);
        System.out.println("status: " + ((TextView) activity.findViewById(status)).getText());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() gave it; ARGB_8888 keeps
        // full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + board + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn: target/" + board + ".png");
    }

    /**
     * Collects the non-empty texts of a view and its descendants, depth first in child order. A
     * view that is not VISIBLE hides its whole subtree, and a TextView with empty text adds
     * nothing.
     */
    private static List<CharSequence> texts(View view) {
        List<CharSequence> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
