/*
 * Builds the share buttons from an inflated layout and feeds them from an ActivityHistoryModel
 * through ChooserAdapter. onChooserDataChanged shows or hides the default-target button and
 * enables the expand button. showPopupUnchecked sizes and opens a list popup that is built lazily
 * and anchored to this view. Clicks, long clicks, item picks and dismissals all go to one
 * ChooserInteractionHandler. A global layout listener is attached only while the popup shows, and
 * detaching from the window unregisters the model observer and closes the popup.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;

/**
 * The share action's view: a button for the share target chosen most, once there is a history,
 * and a button that opens the list of all targets in a popup.
 */
final class ActivityChooserView extends ViewGroup {
    static final boolean highlightEnabled = Build.VERSION.SDK_INT >= 11;

    final Context context;
    final ChooserAdapter adapter;
    /**
     * Registered on the model only while the view is attached to a window.
     */
    final DataSetObserver adapterDataObserver = new AdapterDataObserver(this);
    final View defaultActivityButton;
    final View expandButton;
    /**
     * The row limit used when a model change reopens a showing popup.
     */
    final int defaultMaxActivityCount = 4;
    /**
     * While true, showPopupUnchecked asks the adapter to list the default target too.
     */
    boolean isSelectingDefault;
    PopupWindow.OnDismissListener onDismissListener;
    ActionProvider provider;
    private final ChooserInteractionHandler handler = new ChooserInteractionHandler(this);
    private final ChooserLayoutListener layoutListener = new ChooserLayoutListener(this);
    private final View content;
    /**
     * The popup's width cap: the larger of half the screen width and the preference-dialog width.
     * On a 720-pixel-wide screen that is the larger of 360 pixels and that dimension.
     */
    private final int popupMaxWidth;
    private IcsListPopupWindow popup;

    ActivityChooserView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.abs__activity_chooser_view, this, true);
        content = findViewById(R.id.abs__activity_chooser_view_content);
        defaultActivityButton = findViewById(R.id.abs__default_activity_button);
        defaultActivityButton.setOnClickListener(handler);
        defaultActivityButton.setOnLongClickListener(handler);
        expandButton = findViewById(R.id.abs__expand_activities_button);
        expandButton.setOnClickListener(handler);
        expandButton.setContentDescription(context.getString(R.string.abs__shareactionprovider_share_with));
        adapter = new ChooserAdapter(this);
        // Adapter changes reach this view through ChooserUpdateObserver.
        adapter.registerDataSetObserver(new ChooserUpdateObserver(this));
        popupMaxWidth = Math.max(getResources().getDisplayMetrics().widthPixels / 2,
                getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
    }

    /**
     * A showing popup is closed and reopened so that it lists the new model's targets.
     */
    void setActivityChooserModel(ActivityHistoryModel model) {
        adapter.setDataModel(model);
        if (isPopupShowing()) {
            dismissPopup();
            showPopupUnchecked(this, defaultMaxActivityCount);
        }
    }

    void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
        ((ImageView) expandButton.findViewById(R.id.abs__image)).setImageDrawable(drawable);
    }

    /** Opens the popup listing at most maxActivityCount targets, with "see all" when there are more. */
    static void showPopupUnchecked(ActivityChooserView view, int maxActivityCount) {
        ChooserAdapter adapter = view.adapter;
        boolean defaultShown = view.defaultActivityButton.getVisibility() == VISIBLE;
        // The default target has its own button when that button is visible, so it does not count
        // against the list's rows.
        int listed = adapter.getActivityCount() - (defaultShown ? 1 : 0);
        // Integer.MAX_VALUE means list everything, so no footer. For example, 6 targets with the
        // default button shown leaves 5 listed, and a limit of 4 needs a footer.
        boolean footer = maxActivityCount != Integer.MAX_VALUE && listed > maxActivityCount;
        adapter.setShowFooter(footer);
        // With a footer one row goes to it, so the example lists 3 targets plus the footer and
        // stays within the 4 rows.
        adapter.setMaxActivityCount(footer ? maxActivityCount - 1 : maxActivityCount);
        IcsListPopupWindow popup = view.getListPopupWindow();
        if (!popup.isShowing()) {
            // Removed again in dismissPopup.
            view.getViewTreeObserver().addOnGlobalLayoutListener(view.layoutListener);
            // The first argument is true when the user is choosing a default or the default has no
            // button of its own. The second tells the adapter whether that button is shown.
            adapter.setShowDefaultActivity(view.isSelectingDefault || !defaultShown, defaultShown);
            // The popup is never wider than popupMaxWidth, however wide its rows measure.
            popup.setContentWidth(Math.min(adapter.measureContentWidth(), view.popupMaxWidth));
            popup.show();
            // The provider, when set, is told that its sub-UI is now visible.
            if (view.provider != null) {
                view.provider.subUiVisibilityChanged(true);
            }
        }
    }

    /** Shows the default target's button once the user has chosen before, and enables the list. */
    static void onChooserDataChanged(ActivityChooserView view) {
        ChooserAdapter adapter = view.adapter;
        // The expand button is usable only when the adapter has at least one row.
        view.expandButton.setEnabled(adapter.getCount() > 0);
        ResolveInfo defaultActivity = adapter.getActivityCount() > 0 ? adapter.getDefaultActivity() : null;
        // The button appears only after the model has history, so a fresh model shows no default
        // even though it has targets.
        if (defaultActivity != null && adapter.getDataModel().getHistorySize() > 0) {
            view.defaultActivityButton.setVisibility(VISIBLE);
            ((ImageView) view.defaultActivityButton.findViewById(R.id.abs__image))
                    .setImageDrawable(defaultActivity.loadIcon(view.context.getPackageManager()));
        } else {
            view.defaultActivityButton.setVisibility(GONE);
        }
    }

    /**
     * Created once and reused. The handler serves both as the item click listener and as the
     * dismiss listener.
     */
    IcsListPopupWindow getListPopupWindow() {
        if (popup == null) {
            popup = new IcsListPopupWindow(context);
            popup.setAdapter(adapter);
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setOnItemClickListener(handler);
            popup.setOnDismissListener(handler);
        }
        return popup;
    }

    boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Always returns true, whether or not a popup was showing. The layout listener is removed only
     * on an actual dismissal.
     */
    boolean dismissPopup() {
        if (isPopupShowing()) {
            popup.dismiss();
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no model set, nothing is registered.
        if (adapter.getDataModel() != null) {
            try {
                adapter.getDataModel().registerObserver(adapterDataObserver);
            } catch (IllegalStateException e) {
                // already registered by setDataModel
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter.getDataModel() != null) {
            try {
                adapter.getDataModel().unregisterObserver(adapterDataObserver);
            } catch (IllegalStateException e) {
                // was not registered
            }
        }
        // Runs after the observer is removed, so a detached view leaves no popup open.
        dismissPopup();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the content child is measured, and this view takes exactly its size.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content fills this view's whole bounds.
        content.layout(0, 0, right - left, bottom - top);
    }
}
