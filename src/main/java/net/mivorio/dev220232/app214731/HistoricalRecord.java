/*
 * Immutable; equals and hashCode cover all three fields, so a LinkedHashSet drops exact
 * duplicates.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;

import java.util.Objects;

/** One choice of a share target: which activity, when, and how much it counts. */
final class HistoricalRecord {
    final ComponentName activity;
    final long time;
    final float weight;

    HistoricalRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    /** A record read back from the history file, which keeps the activity as "package/class". */
    HistoricalRecord(String activity, long time, float weight) {
        // unflattenFromString gives null for a string without a slash; equals and hashCode still
        // work, through Objects.
        this(ComponentName.unflattenFromString(activity), time, weight);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HistoricalRecord)) {
            return false;
        }
        HistoricalRecord other = (HistoricalRecord) o;
        // Weights compare by bits, matching Float's hash: NaN equals NaN, while 0.0 and -0.0
        // differ.
        return Objects.equals(activity, other.activity) && time == other.time
                && Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(activity, time, weight);
    }
}
