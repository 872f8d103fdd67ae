/*
 * Static façade over AdMediator for the boards' lifecycle. Only pause, release and stop do any
 * work, and each maps to one AdMediator release method.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The boards' ads: a board gives setup the layout its ads go in, and reports its lifecycle, which
 * is handed on to AdMediator where it has something to do.
 */
final class AdManager {
    private AdManager() {
    }

    /** Shows the network AdMediator picks in the board's ad layout, when it has an ad to show. */
    static void setup(Activity activity, LinearLayout contentLayout) {
        // A fresh mediator is made on every setup.
        AdNetwork network = new AdMediator().pickNetwork();
        // Nothing is shown when no network is picked, the board gives no layout, or the picked
        // network reports it is unavailable.
        if (network != null && contentLayout != null && network.isAvailable()) {
            network.show(activity, contentLayout, SlidingDirection.NONE);
        }
    }

    /** Leaving by back needs nothing of the networks. */
    static void onBackPressed(Activity activity) {
    }

    static void pause() {
        AdMediator.releaseNetworksOnPause();
    }

    static void release() {
        AdMediator.releaseNetworks();
    }

    /** A resumed board keeps the ad it has. */
    static void resume(Activity activity) {
    }

    /** A started board keeps the ad setup gave it. */
    static void start() {
    }

    /**
     * A stop releases the networks the same way a destroy does.
     */
    static void stop() {
        AdMediator.releaseNetworksOnDestroy();
    }
}
