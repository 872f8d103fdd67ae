/*
 * Relays data-model changes to ActivityChooserView.onChooserDataChanged for its chooser view;
 * invalidation keeps the default DataSetObserver behaviour.
 */
package net.mivorio.dev220232.app214731;

import android.database.DataSetObserver;

final class ChooserUpdateObserver extends DataSetObserver {
    final ActivityChooserView chooserView;

    ChooserUpdateObserver(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    @Override
    public final void onChanged() {
        super.onChanged();
        ActivityChooserView.onChooserDataChanged(this.chooserView);
    }
}
