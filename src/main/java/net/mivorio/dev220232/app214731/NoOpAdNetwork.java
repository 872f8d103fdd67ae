/*
 * Ad network stub that reports itself unavailable, shows nothing, creates no view, declines every
 * view and has priority 0, so each call returns false, null or 0.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NoOpAdNetwork extends AdNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup view, SlidingDirection slideDirection) {
        return false;
    }

    @Override
    public final View createView(LayoutInflater inflater) {
        return null;
    }

    @Override
    protected final boolean canHandleView(View view) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
