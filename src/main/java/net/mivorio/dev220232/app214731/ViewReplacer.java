/*
 * Swaps a view for a freshly inflated layout, putting the new view in the old view's place in the
 * same parent. It returns null for a null view or when no inflater is available.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewReplacer {
    public static View replaceWithLayout(View oldView, int layoutResID) {
        if (oldView != null) {
            LayoutInflater inflater = (LayoutInflater) oldView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = null;
                // The old view must already sit in a ViewGroup; otherwise the cast or indexOfChild
                // fails.
                ViewGroup parent = (ViewGroup) oldView.getParent();
                int index = parent.indexOfChild(oldView);
                parent.removeView(oldView);
                // Inflating with the parent but without attaching gives the root the parent's
                // layout params, and addView then places it exactly once.
                view = inflater.inflate(layoutResID, parent, false);
                parent.addView(view, index);
                return view;
            }
        }
        return null;
    }
}
