/*
 * On each global layout pass while the popup is open, dismisses the popup if the chooser view is
 * no longer shown. Otherwise it calls show again so the popup follows the new layout, and tells
 * the provider its sub-UI is visible.
 */
package net.mivorio.dev220232.app214731;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityChooserView chooserView;

    ChooserLayoutListener(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    @Override
    public final void onGlobalLayout() {
        if (this.chooserView.isPopupShowing()) {
            if (!this.chooserView.isShown()) {
                this.chooserView.getListPopupWindow().dismiss();
                return;
            }
            this.chooserView.getListPopupWindow().show();
            if (this.chooserView.provider != null) {
                this.chooserView.provider.subUiVisibilityChanged(true);
            }
        }
    }
}
