/*
 * A LinearLayout that reads an animation duration from its XML attributes, keeping 300 ms when
 * none is set, and loads a fade animation on construction. A listener bound to the panel and a
 * saved-state type that carries one int through a Parcel go with it.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean open = false;
	private Animation animation = null;

	public SlidingPanel(Context context,AttributeSet attributes) {
		super(context, attributes);
		TypedArray atts = context.obtainStyledAttributes(attributes, R.styleable.SlidingPanel, 0, 0);
		// 300 ms is used when it is not set.
		duration = atts.getInt(R.styleable.SlidingPanel_duration, 300);
		// Recycling returns the TypedArray to its pool, so every read must come before this call.
		atts.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new HideAnimationListener(
			this);

	static class SavedState extends View.BaseSavedState {
	    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	    int savedValue;

	    SavedState(Parcel parcel) {
	        super(parcel);
	        // The base state is read first and the int after it, matching the write order in
	        // writeToParcel.
	        savedValue = parcel.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel destination, int flags) {
	        super.writeToParcel(destination, flags);
	        destination.writeInt(savedValue);
	    }

	}
}
