/*
 * Feeds the activity chooser popup list from an activity history model. Rows are model activities,
 * capped at maxActivityCount, plus an optional trailing "see all" footer. When the default is
 * hidden, the rows skip model index 0. View type 0 is an activity row and type 1 is the footer.
 * The setters notify observers only on a real change, and setDataModel moves the chooser's shared
 * observer to the new model. A model must be set before counts, items or views are requested.
 */
package net.mivorio.dev220232.app214731;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ChooserAdapter extends BaseAdapter {
    private ActivityHistoryModel model;
    /**
     * When false and the model has a default, list positions map to model indices shifted by one.
     */
    private boolean showDefaultActivity;
    final ActivityChooserView chooserView;
    private boolean showFooter;
    /**
     * Cap on activity rows, not counting the footer.
     */
    private int maxActivityCount = 4;
    /**
     * Marks row 0 as activated, but only when highlighting is enabled on the chooser and the
     * default row is shown.
     */
    private boolean highlightDefault;

    ChooserAdapter(ActivityChooserView chooserView) {
        this.showDefaultActivity = true;
        this.chooserView = chooserView;
    }

    /**
     * Lifts the cap so every row is measured, then restores it without notifying observers.
     * Unspecified measure specs let each row report its natural width, and the widest row wins.
     */
    public final int measureContentWidth() {
        int oldMaxActivityCount = this.maxActivityCount;
        this.maxActivityCount = Integer.MAX_VALUE;
        int contentWidth = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View itemView = null;
        // getCount reads the lifted cap, so every activity and any footer is measured. Passing
        // itemView back lets activity rows reuse one view.
        for (int i = 0; i < getCount(); i++) {
            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            contentWidth = Math.max(contentWidth, itemView.getMeasuredWidth());
        }
        this.maxActivityCount = oldMaxActivityCount;
        return contentWidth;
    }

    public final void setMaxActivityCount(int maxActivityCount) {
        if (this.maxActivityCount != maxActivityCount) {
            this.maxActivityCount = maxActivityCount;
            notifyDataSetChanged();
        }
    }

    public final ResolveInfo getDefaultActivity() {
        return this.model.getDefaultActivity();
    }

    public final void setDataModel(ActivityHistoryModel dataModel) {
        ActivityHistoryModel oldDataModel = this.model;
        // True only when an old model exists and the chooser view is shown; an
        // IllegalStateException from unregistering is ignored.
        if (!(oldDataModel == null || !this.chooserView.isShown())) {
            try {
                oldDataModel.unregisterObserver(this.chooserView.adapterDataObserver);
            } catch (IllegalStateException e) {
            }
        }
        this.model = dataModel;
        // The observer is registered only while the chooser view is shown.
        if (dataModel != null && this.chooserView.isShown()) {
            dataModel.registerObserver(this.chooserView.adapterDataObserver);
        }
        notifyDataSetChanged();
    }

    public final int getActivityCount() {
        return this.model.getActivityCount();
    }

    public final int getMaxActivityCount() {
        return this.maxActivityCount;
    }

    public final ActivityHistoryModel getDataModel() {
        return this.model;
    }

    public final void setShowFooter(boolean showFooter) {
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }
    }

    public final void setShowDefaultActivity(boolean showDefaultActivity, boolean highlightDefault) {
        if (this.showDefaultActivity != showDefaultActivity || this.highlightDefault != highlightDefault) {
            this.showDefaultActivity = showDefaultActivity;
            this.highlightDefault = highlightDefault;
            notifyDataSetChanged();
        }
    }

    public final boolean isShowDefaultActivity() {
        return this.showDefaultActivity;
    }

    @Override
    public final int getCount() {
        int activityCount = this.model.getActivityCount();
        // Hiding the default removes a row only when the model has a default.
        if (!(this.showDefaultActivity || this.model.getDefaultActivity() == null)) {
            activityCount--;
        }
        // Example: 6 activities with the default hidden gives 5, capped to 4, plus the footer
        // makes 5.
        activityCount = Math.min(activityCount, this.maxActivityCount);
        if (this.showFooter) {
            return activityCount + 1;
        }
        return activityCount;
    }

    @Override
    public final Object getItem(int position) {
        switch (getItemViewType(position)) {
            case 0:
                int i = position;
                // With the default hidden, position 0 maps to model index 1.
                if (!this.showDefaultActivity && this.model.getDefaultActivity() != null) {
                    i = position + 1;
                }
                return this.model.getActivity(i);
            case 1:
                return null;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Only the last position is the footer, and only when showFooter is set; with a count of
        // 5, position 4 is type 1.
        return (!this.showFooter || position != getCount() - 1) ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                View itemView;
                // A convertView is reused only if it is an activity row; a footer view, with id 1,
                // is never reused here.
                if (convertView == null || convertView.getId() != R.id.abs__list_item) {
                    itemView = LayoutInflater.from(this.chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
                } else {
                    itemView = convertView;
                }
                PackageManager packageManager = this.chooserView.context.getPackageManager();
                ((ImageView) itemView.findViewById(R.id.abs__icon)).setImageDrawable(((ResolveInfo) getItem(position)).loadIcon(packageManager));
                ((TextView) itemView.findViewById(R.id.abs__title)).setText(((ResolveInfo) getItem(position)).loadLabel(packageManager));
                // Non-default rows are explicitly deactivated because a recycled view may still be
                // activated from an earlier bind.
                if (ActivityChooserView.highlightEnabled) {
                    if (this.showDefaultActivity && position == 0 && this.highlightDefault) {
                        itemView.setActivated(true);
                        return itemView;
                    }
                    itemView.setActivated(false);
                    return itemView;
                }
                return itemView;
            case 1:
                // A recycled footer is recognised by the id 1 set below and returned unchanged.
                if (convertView != null && convertView.getId() == 1) {
                    return convertView;
                }
                // The footer reuses the activity row layout but fills only the title.
                View footerView = LayoutInflater.from(this.chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
                footerView.setId(1);
                ((TextView) footerView.findViewById(R.id.abs__title)).setText(this.chooserView.context.getString(R.string.abs__activity_chooser_view_see_all));
                return footerView;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }
}
