/*
 * Checks the share menu against two fake targets registered for one text/plain ACTION_SEND intent.
 * ShareActionProvider builds a submenu with one item per target. Invoking an item starts that
 * target with the share intent and records the choice in a history file, which
 * ActivityHistoryModel reads back to rank the targets. A history file that is not XML must leave
 * the model with no history but still offering every target.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Activity activity;
    /**
     * Both targets are registered for this exact intent, and the provider and the models are
     * handed the same one, so resolution finds them.
     */
    private final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Listening to a tone");

    @Before
    public void setUp() {
        Host.install();
        activity = Robolectric.setupActivity(Activity.class);
        target("com.example.mail", "Mail");
        target("com.example.chat", "Chat");
    }

    private void target(String packageName, String label) {
        // A minimal ResolveInfo: the package and activity class name give the component to start,
        // and nonLocalizedLabel gives the menu title.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, info);
    }

    @Test
    public void aChosenTargetStartsAndComesFirstFromTheHistoryFile() {
        ShareActionProvider provider = new ShareActionProvider(activity);
        provider.setShareHistoryFileName("chosen_history.xml");
        provider.setShareIntent(share);
        SubMenu menu = new MenuBuilder(activity).addSubMenu("Share");
        provider.onPrepareSubMenu(menu);
        assertEquals(2, menu.size());
        // The menu order is not assumed, so the Chat item is picked by its title.
        MenuItemImpl chat = (MenuItemImpl) (menu.getItem(0).getTitle().equals("Chat") ? menu.getItem(0) : menu.getItem(1));
        chat.invoke();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.Share"), started.getComponent());
        assertEquals("Listening to a tone", started.getStringExtra(Intent.EXTRA_TEXT));
        File history = activity.getFileStreamPath("chosen_history.xml");
        // The file may appear only after invoke() returns, hence the wait.
        Host.waitFor(history::exists);

        // "chosen_history" names the same file, through a model of its own.
        ActivityHistoryModel reopened = ActivityHistoryModel.getInstance(activity, "chosen_history");
        reopened.setIntent(share);
        // The history is read on a worker, then sorted on the main looper.
        Host.waitFor(() -> reopened.getHistorySize() == 1
                && "com.example.chat".equals(reopened.getDefaultActivity().activityInfo.packageName));
    }

    @Test
    public void aHistoryFileThatIsNotXmlIsIgnored() throws Exception {
        try (FileOutputStream out = activity.openFileOutput("broken_history.xml", Activity.MODE_PRIVATE)) {
            out.write("not xml at all".getBytes("UTF-8"));
        }
        // This name is given with .xml, unlike the one in the test above.
        ActivityHistoryModel model = ActivityHistoryModel.getInstance(activity, "broken_history.xml");
        model.setIntent(share);
        // The 100 ms sleep gives the worker time to try the file, and Host.idle() then runs what
        // was posted to the main looper.
        Thread.sleep(100);
        Host.idle();
        assertEquals(0, model.getHistorySize());
        // Both targets are still offered, and choosing index 1 yields an intent, so a broken
        // history costs only the ranking.
        assertEquals(2, model.getActivityCount());
        assertTrue(model.chooseActivity(1) != null);
    }
}
