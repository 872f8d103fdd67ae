package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean open = false;
	private Animation animation = null;

	public SlidingPanel(Context context,AttributeSet attributes) {
		super(context, attributes);
		TypedArray atts = context.obtainStyledAttributes(attributes, StyleableIds.SlidingPanel, 0, 0);
		// Index 0 is the first attribute in StyleableIds.SlidingPanel; 300 ms is used when it is
		// not set.
		duration = atts.getInt(0, 300);
		// Recycle only after the last read from atts.
		atts.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		String message = "SlidingPanel construct isOpen: " + open;
	}

	Animation.AnimationListener animationListener = new HideAnimationListener(
			this);
}
