/*
 * Holds process-wide ad counters, flags and network references as static fields. Its prepare,
 * start and stop hooks have empty bodies, so calling them changes none of that state.
 */
package net.mivorio.dev220232.app214731;

public final class AdSessionState {
    private static int firstAdIndex = -1;
    private static int lastAdIndex = -1;
    private static int adShownCount = 0;
    private static int interstitialCount = -1;
    private static int bannerCount = -1;
    private static int nativeCount = -1;
    private static boolean adsEnabled = false;
    private static StaticAdNetwork staticAdNetwork = null;
    private static ExtraAdNetwork extraAdNetwork = null;
    private static AmazonNetwork amazonNetwork = null;

    static void prepare() {
    }

    static void start() {
    }

    static void stop() {
    }
}
