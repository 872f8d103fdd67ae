/*
 * Forwards change and invalidation events from the data model to the chooser view's list adapter,
 * so the popup list rebinds its rows when the model changes.
 */
package net.mivorio.dev220232.app214731;

import android.database.DataSetObserver;

final class AdapterDataObserver extends DataSetObserver {
    final ActivityChooserView chooserView;

    AdapterDataObserver(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    @Override
    public final void onChanged() {
        super.onChanged();
        this.chooserView.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated() {
        super.onInvalidated();
        this.chooserView.adapter.notifyDataSetInvalidated();
    }
}
