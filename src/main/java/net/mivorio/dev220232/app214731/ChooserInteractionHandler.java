/*
 * Handles the chooser's button clicks, long-press, list item clicks and popup dismissal in one
 * object. Tapping the default button launches the default activity. The expand button opens the
 * popup for launching. A long-press on the default button opens the popup in select-default mode,
 * where tapping a row sets the default instead of launching it.
 */
package net.mivorio.dev220232.app214731;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ChooserInteractionHandler implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    final ActivityChooserView chooserView;

    ChooserInteractionHandler(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    @Override
    public final void onClick(View view) {
        if (view == this.chooserView.defaultActivityButton) {
            this.chooserView.dismissPopup();
            ResolveInfo defaultActivity = this.chooserView.adapter.getDefaultActivity();
            // The default ResolveInfo is turned back into its model index, and the returned intent
            // is launched only if non-null.
            Intent launchIntent = this.chooserView.adapter.getDataModel().chooseActivity(this.chooserView.adapter.getDataModel().getActivityIndex(defaultActivity));
            if (launchIntent != null) {
                this.chooserView.context.startActivity(launchIntent);
            }
        } else if (view == this.chooserView.expandButton) {
            this.chooserView.isSelectingDefault = false;
            ActivityChooserView.showPopupUnchecked(this.chooserView, this.chooserView.defaultMaxActivityCount);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        if (view != this.chooserView.defaultActivityButton) {
            throw new IllegalArgumentException();
        }
        // A long-press on an empty list still consumes the event but opens no popup.
        if (this.chooserView.adapter.getCount() > 0) {
            this.chooserView.isSelectingDefault = true;
            ActivityChooserView.showPopupUnchecked(this.chooserView, this.chooserView.defaultMaxActivityCount);
        }
        return true;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (((ChooserAdapter) adapterView.getAdapter()).getItemViewType(position)) {
            case 0:
                this.chooserView.dismissPopup();
                if (this.chooserView.isSelectingDefault) {
                    // Positions above 0 go to setDefaultActivity as list positions; position 0
                    // does nothing.
                    if (position > 0) {
                        this.chooserView.adapter.getDataModel().setDefaultActivity(position);
                        return;
                    }
                    return;
                }
                // With the default hidden, list position p is model index p+1, matching
                // ChooserAdapter.getItem; tapping row 0 launches model entry 1.
                if (!this.chooserView.adapter.isShowDefaultActivity()) {
                    position++;
                }
                Intent launchIntent = this.chooserView.adapter.getDataModel().chooseActivity(position);
                if (launchIntent != null) {
                    this.chooserView.context.startActivity(launchIntent);
                    return;
                }
                return;
            case 1:
                // The footer reopens the popup with no cap, listing every activity.
                ActivityChooserView.showPopupUnchecked(this.chooserView, Integer.MAX_VALUE);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Both the outside dismiss listener and the provider are optional.
     */
    @Override
    public final void onDismiss() {
        if (this.chooserView.onDismissListener != null) {
            this.chooserView.onDismissListener.onDismiss();
        }
        if (this.chooserView.provider != null) {
            this.chooserView.provider.subUiVisibilityChanged(false);
        }
    }
}
