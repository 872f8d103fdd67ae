package net.mivorio.dev220232.app214731;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int savedValue;

    private SavedState(Parcel parcel) {
        super(parcel);
        // savedValue is read after the superclass state, the same order writeToParcel writes it.
        savedValue = parcel.readInt();
    }

    // Package-level constructor used by the creator.
    SavedState(Parcel parcel, byte marker) {
        this(parcel);
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        super.writeToParcel(destination, flags);
        // Keep this after super.writeToParcel so the parcel constructor reads the fields in the
        // same order.
        destination.writeInt(savedValue);
    }

}
