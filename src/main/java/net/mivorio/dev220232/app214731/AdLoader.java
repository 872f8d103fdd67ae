/*
 * Contract an ad source uses to restart its fallback order and to swap in a fallback ad view.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

public interface AdLoader {
    void reset();

    void loadFallback(View view);
}
