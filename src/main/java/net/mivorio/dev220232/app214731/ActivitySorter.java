/*
 * Since sort returns nothing, an implementation reorders the activities list it is given.
 */
package net.mivorio.dev220232.app214731;

import java.util.List;

/** Orders a history model's activities (WeightedResolveInfo) by its records (HistoricalRecord). */
interface ActivitySorter {
    void sort(List activities, List historicalRecords);
}
