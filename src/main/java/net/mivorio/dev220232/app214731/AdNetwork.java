/*
 * Base class for ad networks. Subclasses say whether they are available, how they show into a view
 * group, and their priority.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** An ad network that AdMediator can pick to show a banner, and fall back from. */
public abstract class AdNetwork {
    /**
     * Package-visible state that is set by code outside this class.
     */
    AdLoader adLoader;
    boolean loaded;

    protected abstract boolean isAvailable();

    /**
     * Returns a boolean; AdManager ignores it.
     */
    public abstract boolean show(Activity activity, ViewGroup view, SlidingDirection slideDirection);

    public abstract View createView(LayoutInflater inflater);

    protected abstract boolean canHandleView(View view);

    protected abstract int getPriority();
}
