/*
 * Builds the share UI from an ActivityHistoryModel that is fetched for the current historyFileName
 * on every use, so it follows any later setShareHistoryFileName. onCreateActionView wraps that
 * model in an ActivityChooserView. onPrepareSubMenu lists the model's targets. The chooser
 * listener starts the target whose index equals the id of the clicked item.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share menu item's provider: the targets that take the share intent, the ones chosen most
 * first, as an action view or as a sub-menu. A choice starts the target and goes into the share
 * history.
 */
public class ShareActionProvider extends ActionProvider {
    /**
     * Targets 0 to 3 go in the top menu; from index 4 on they go under see all.
     */
    private static final int SHOWN_TARGETS = 4;

    private final Context context;
    /**
     * Changing it switches every later call to the model of the new file.
     */
    private String historyFileName = "share_history.xml";
    /**
     * Item ids are target indices, so chooseActivity gets the index of the one picked. A null
     * intent starts nothing, and true marks the click as handled.
     */
    private final MenuItem.OnMenuItemClickListener chooser = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent launch = ActivityHistoryModel.getInstance(context, historyFileName).chooseActivity(item.getItemId());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(launch);
            }
            return true;
        }
    };

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /** Sets the file the share history is kept in. */
    public void setShareHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    /** Sets the intent the share targets are looked up for and started with. */
    public void setShareIntent(Intent shareIntent) {
        ActivityHistoryModel.getInstance(context, historyFileName).setIntent(shareIntent);
    }

    @Override
    public View onCreateActionView() {
        ActivityChooserView view = new ActivityChooserView(context);
        view.setActivityChooserModel(ActivityHistoryModel.getInstance(context, historyFileName));
        TypedValue drawable = new TypedValue();
        // The overflow button's icon is the theme's actionModeShareDrawable resource.
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, drawable, true);
        view.setExpandActivityOverflowButtonDrawable(context.getResources().getDrawable(drawable.resourceId));
        view.provider = this;
        return view;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    /** The first targets, and the rest under "see all". */
    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared first, as the sub-menu is rebuilt each time it is prepared.
        subMenu.clear();
        ActivityHistoryModel model = ActivityHistoryModel.getInstance(context, historyFileName);
        PackageManager packageManager = context.getPackageManager();
        int count = model.getActivityCount();
        SubMenu menu = subMenu;
        for (int i = 0; i < count; i++) {
            // With 6 targets, items 0 to 3 go at the top; see all is then added with id 4 and
            // holds targets 4 and 5.
            if (i == SHOWN_TARGETS) {
                menu = subMenu.addSubMenu(0, i, i, context.getString(R.string.abs__activity_chooser_view_see_all));
            }
            ResolveInfo target = model.getActivity(i);
            menu.add(0, i, i, target.loadLabel(packageManager)).setIcon(target.loadIcon(packageManager))
                    .setOnMenuItemClickListener(chooser);
        }
    }
}
