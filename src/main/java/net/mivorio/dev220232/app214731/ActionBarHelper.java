/*
 * Central helper for the action bars of nine activities, which it tells apart by class name. The
 * three tables are looked up by the index getThemeIndex returns, and the other methods take that
 * index to set the bar's colour and title. The menu methods add the one shared item and answer its
 * click.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * What the nine boards' action bars share: each board's index gives its colour and its title, and
 * every board gets the troubleshooting item, which opens dialog 0.
 */
final class ActionBarHelper {
    /**
     * BOARDS, TITLES and COLORS are parallel arrays: entry i of each belongs to the same board.
     * All three must keep nine entries in the same order, or a board gets another board's title or
     * colour, or an out-of-range index.
     */
    private static final String[] BOARDS = {"Audio20870", "Audio21056", "Audio21057", "Audio21580",
        "Audio21581", "Audio25047", "Audio25050", "Audio25051", "Audio25057"};
    private static final int[] TITLES = {R.string.Audio20870_label, R.string.Audio21056_label,
        R.string.Audio21057_label, R.string.Audio21580_label, R.string.Audio21581_label,
        R.string.Audio25047_label, R.string.Audio25050_label, R.string.Audio25051_label,
        R.string.Audio25057_label};
    private static final int[] COLORS = {0xff1f4e79, 0xff5b2c6f, 0xff7b241c, 0xff7d6608, 0xff145a32,
        0xff4d5656, 0xff154360, 0xff6e2c00, 0xff283747};

    private ActionBarHelper() {
    }

    /** The board's index among the nine. */
    static int getThemeIndex(Activity activity) {
        // Matches the runtime class's simple name, so a subclass with another name is not found.
        // indexOf returns -1 for any name not in BOARDS, and Math.max turns that into 0, so such
        // an activity takes the first board's colour and title.
        return Math.max(0, Arrays.asList(BOARDS).indexOf(activity.getClass().getSimpleName()));
    }

    /**
     * Turns the up arrow and the home button's clickability on or off together, so the two never
     * disagree.
     */
    static void setHomeEnabled(ActionBar actionBar, boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Gives the bar the board's colour. */
    static void applyTheme(ActionBar actionBar, int index) {
        actionBar.setBackgroundDrawable(new ColorDrawable(COLORS[index]));
    }

    /** Shows the board's title in the bar. */
    static void updateActionBar(ActionBar actionBar, int index) {
        actionBar.setTitle(TITLES[index]);
    }

    static String getTitle(Context context, int index) {
        return context.getString(TITLES[index]);
    }

    static void addMenuItems(MenuInflater inflater, Menu menu) {
        // The inflater is not used. The item is added in the secondary category, so it sorts after
        // primary items.
        menu.add(Menu.NONE, R.id.troubleshooting, Menu.CATEGORY_SECONDARY, R.string.menu_troubleshooting);
    }

    /**
     * Returns true only for the troubleshooting item, leaving every other item to the caller.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.troubleshooting) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
