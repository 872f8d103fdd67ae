/*
 * Resets every activity's weight, adds decayed record weights to it by package, then sorts the
 * list in place.
 */
package net.mivorio.dev220232.app214731;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the records of its package, newest first, each record counting 0.95
 * times the one after it, and sorts the heaviest first.
 */
final class DefaultActivitySorter implements ActivitySorter {
    private static final float DECAY = 0.95F;

    DefaultActivitySorter() {
    }

    @Override
    public void sort(List activities, List historicalRecords) {
        Map<String, WeightedResolveInfo> byPackage = new HashMap<>();
        for (Object activity : activities) {
            WeightedResolveInfo info = (WeightedResolveInfo) activity;
            info.weight = 0.0F;
            // Keyed by package, so a record counts for the listed activity of its package whatever
            // its class.
            byPackage.put(info.resolveInfo.activityInfo.packageName, info);
        }
        float factor = 1.0F;
        // Walks from the end, so the last record is the newest. The factor decays only on records
        // whose package is listed: three matching records of weight 1 give 1 + 0.95 + 0.9025 =
        // 2.8525.
        for (int i = historicalRecords.size() - 1; i >= 0; i--) {
            HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
            WeightedResolveInfo info = byPackage.get(record.activity.getPackageName());
            if (info != null) {
                info.weight += record.weight * factor;
                factor *= DECAY;
            }
        }
        Collections.sort(activities);
    }
}
