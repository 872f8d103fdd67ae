/*
 * Chooses an ad network for a slot and supplies fallback networks when a load needs one.
 * pickNetwork draws a number from 0 to 99 and maps it to a network through running percentage
 * cut-offs. loadFallback walks a slot index upward and swaps the old view for the chosen network's
 * layout. Networks, percentages and the slot index are static, so every mediator shares them. Each
 * network handed out gets this mediator as its adLoader.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

import java.util.Random;

public final class AdMediator implements AdLoader {
    /**
     * Each network is created lazily on first request and then reused.
     */
    private static AdMobNetwork adMobNetwork = null;
    private static MobPartnerNetwork mobPartnerNetwork = null;
    private static AdZerkNetwork adZerkNetwork = null;
    private static LeadBoltNetwork leadBoltNetwork = null;
    private static NoOpBannerAd noOpBanner = null;
    private static AdIQuityNetwork adIQuityNetwork = null;
    private static NoOpAdNetwork noOpNetwork = null;
    private static final boolean LEADBOLT_ENABLED = false;
    private static int adMobPercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int adZerkPercentage = -1;
    private static int staticAdPercentage = -1;
    private static int leadBoltPercentage = -1;
    private static int adIQuityPercentage = -1;
    private static int amazonPercentage = -1;
    private static int adMobCutOff = -1;
    private static int mobPartnerCutOff = -1;
    private static int adZerkCutOff = -1;
    private static int leadBoltCutOff = -1;
    private static int adIQuityCutOff = -1;
    private static int amazonCutOff = -1;
    private static int staticAdCutOff = -1;
    private static boolean percentagesInitialized = false;
    /**
     * With LeadBolt off, getNetworkCount is 1, so the highest fallback slot checked is 7.
     */
    private static final int maxNetworkIndex = Math.max(getNetworkCount(), 7);
    /**
     * Last fallback slot tried; 0 means the walk starts again at slot 1.
     */
    private static int currentIndex = 0;
    private static final boolean RANDOM_SELECTION_ENABLED = true;

    // None of the cached networks needs releasing.
    static void releaseNetworks() {
    }

    /**
     * Like releaseNetworks, this releases nothing.
     */
    static void releaseNetworksOnPause() {
    }

    static void releaseNetworksOnDestroy() {
    }

    private static int getNetworkCount() {
        return LEADBOLT_ENABLED ? 2 : 1;
    }

    public final AdNetwork pickNetwork() {
        AdNetwork network = null;
        if (RANDOM_SELECTION_ENABLED) {
            int n = new Random().nextInt(100);
            int networks = getNetworkCount();
            int percentageSum = adMobPercentage;
            if (LEADBOLT_ENABLED) {
                percentageSum += leadBoltPercentage;
            }
            // Split 100% evenly across the enabled networks; AdMob also takes the remainder
            if (percentageSum != 100 && networks > 0) {
                // Percentages start at -1, so the first call always rebalances. With one network,
                // rem is 0 and basePct is 100, so AdMob gets 100; with two networks, each gets 50.
                int rem = 100 % networks;
                int basePct = networks == 1 ? 100 : 100 / networks;
                adMobPercentage = basePct + rem;
                if (LEADBOLT_ENABLED) {
                    leadBoltPercentage = basePct;
                }
            }
            // Nothing in this class sets the flag, so the cut-offs are rebuilt on each call as
            // running totals, for example 50 then 100.
            if (!percentagesInitialized) {
                int percentageTotal = adMobPercentage;
                adMobCutOff = percentageTotal;
                if (LEADBOLT_ENABLED) {
                    percentageTotal += leadBoltPercentage;
                    leadBoltCutOff = percentageTotal;
                }
            }
            // n is below 100, so a cut-off of 100 always selects AdMob.
            if (n < adMobCutOff) {
                network = getAdMobNetwork();
            } else if (LEADBOLT_ENABLED && n < leadBoltCutOff) {
                network = getLeadBoltNetwork();
            }
            if (network != null) {
                // The chosen network is tied to this mediator and marked unloaded, and the
                // fallback walk restarts.
                network.adLoader = this;
                network.loaded = false;
                currentIndex = 0;
            }
        }
        return network;
    }

    private static AdNetwork getAdMobNetwork() {
        if (adMobNetwork == null) {
            adMobNetwork = new AdMobNetwork();
        }
        return adMobNetwork;
    }

    private static AdNetwork getLeadBoltNetwork() {
        if (leadBoltNetwork == null) {
            leadBoltNetwork = new LeadBoltNetwork();
        }
        return leadBoltNetwork;
    }

    @Override
    public final void reset() {
        currentIndex = 0;
    }

    @Override
    public final void loadFallback(View convertView) {
        // A null view consumes no fallback slot.
        if (convertView != null) {
            AdNetwork fallbackNetwork = getNextFallbackNetwork();
            if (fallbackNetwork != null) {
                fallbackNetwork.adLoader = this;
                fallbackNetwork.loaded = false;
            }
            if (fallbackNetwork != null) {
                // The network's priority is used as the layout resource id; a null layout skips
                // canHandleView.
                View layout = ViewReplacer.replaceWithLayout(convertView, fallbackNetwork.getPriority());
                if (layout != null) {
                    fallbackNetwork.canHandleView(layout);
                }
            }
        }
    }

    /**
     * Advances currentIndex before scanning, so each call moves past the last slot even when it
     * finds nothing. After reset, the first call finds AdMob at slot 1; the next scans slots 2 to
     * 7, finds none with LeadBolt off, and returns null.
     */
    private AdNetwork getNextFallbackNetwork() {
        AdNetwork network = null;
        int n = 1 + currentIndex;
        currentIndex = n;
        int index = n;
        while (index <= maxNetworkIndex) {
            if (index == 1) {
                network = getAdMobNetwork();
                break;
            } else if (LEADBOLT_ENABLED && index == 3) {
                network = getLeadBoltNetwork();
                break;
            } else {
                index++;
            }
        }
        return network;
    }
}
