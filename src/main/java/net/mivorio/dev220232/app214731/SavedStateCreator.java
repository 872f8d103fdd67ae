/*
 * Parcelable creator for SlidingPanel.SavedState. It rebuilds a state through its Parcel
 * constructor and allocates typed arrays when the platform unmarshals arrays.
 */
package net.mivorio.dev220232.app214731;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {
    SavedStateCreator() {
    }

    @Override
    public final SlidingPanel.SavedState createFromParcel(Parcel in) {
        return new SlidingPanel.SavedState(in);
    }

    @Override
    public final SlidingPanel.SavedState[] newArray(int size) {
        return new SlidingPanel.SavedState[size];
    }
}
