/*
 * Animation callback for a SlidingPanel that hides the panel once the animation finishes. Start
 * and repeat events need no handling.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
    final SlidingPanel panel;

    HideAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // GONE, so the hidden panel also stops taking layout space.
        this.panel.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
