/*
 * Keeps one shared model per history file name that pairs the activities resolved for an intent
 * with a list of timestamped, weighted choice records, and notifies registered observers after a
 * re-sort or after the intent is cleared. getInstance hands out the registry entry and may queue a
 * background read on a single shared worker thread. setIntent fills the activity list from the
 * package manager. chooseActivity and setDefaultActivity append records, which are pruned to a
 * size limit, may queue a background write on the same thread, and trigger a re-sort. The lists
 * and flags are guarded by instanceLock, and the registry by the class-wide LOCK.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityHistoryModel extends DataSetObservable {

    static final String TAG = ActivityHistoryModel.class.getSimpleName();
    /**
     * Guards sRegistry and instance creation in getInstance, across all models.
     */
    private static final Object LOCK = new Object();
    /**
     * One model per history file name, keyed by the name exactly as passed to getInstance, before
     * any ".xml" suffix is added.
     */
    private static final Map sRegistry = new HashMap();
    /**
     * A single worker thread, so the history reads and writes queued by every model run one at a
     * time in submission order.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards both lists and the needsLoad, historyRead and needsPersist flags of this model.
     */
    final Object instanceLock = new Object();
    /**
     * WeightedResolveInfo entries built from the current intent; the sorter reorders them in
     * place, and index 0 is the default activity.
     */
    private final List activities = new ArrayList();
    /**
     * Oldest record first, because pruneHistory removes from index 0.
     */
    final List historicalRecords = new ArrayList();
    private ActivitySorter sorter = new DefaultActivitySorter();
    private Intent historyIntent;
    /**
     * Upper bound on kept records; at 51 records pruneHistory drops the single oldest one.
     */
    private int historyLimit = 50;
    /**
     * Cleared when getInstance queues a read and set again when a write is queued.
     */
    private boolean needsLoad = true;
    /**
     * Must be true before addHistoricalRecord may queue a write; getInstance sets it in its load
     * step.
     */
    private boolean historyRead = false;
    /**
     * Set whenever records change and cleared when a write is queued.
     */
    boolean needsPersist = true;
    /**
     * Created on the thread that first calls getInstance for this name, so that thread needs a
     * Looper.
     */
    final Handler handler = new Handler();
    final Context context;
    /**
     * Name with ".xml" appended, or the empty or null name as given; an empty name disables the
     * file read and write.
     */
    final String historyFileName;
    /**
     * Optional; when set, chooseActivity consults it before recording a choice.
     */
    private ReadyCheck readyCheck;

    /**
     * Stores the application context so that a model kept in the static registry does not hold on
     * to a caller's activity. The ".xml" suffix is added only to a non-empty name that lacks it:
     * "history" becomes "history.xml", "history.xml" stays as is, and an empty or null name is
     * kept unchanged.
     */
    private ActivityHistoryModel(Context context, String historyFileName) {
        this.context = context.getApplicationContext();
        if (!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
    }

    /**
     * Returns the registered model for the name, creating it on first use. The load step runs only
     * while both needsLoad and needsPersist are true, which holds for a fresh model. The first
     * call therefore sets needsLoad false and historyRead true, then queues a HistoryReader unless
     * the file name is empty. After addHistoricalRecord queues a write, needsLoad is true again
     * but needsPersist is false, so a later call returns without reloading.
     */
    public static ActivityHistoryModel getInstance(Context context, String historyFileName) {
        synchronized (LOCK) {
            ActivityHistoryModel dataModel = (ActivityHistoryModel) sRegistry.get(historyFileName);
            if (dataModel == null) {
                dataModel = new ActivityHistoryModel(context, historyFileName);
                sRegistry.put(historyFileName, dataModel);
            }
            synchronized (dataModel.instanceLock) {
                if (!dataModel.needsLoad || !dataModel.needsPersist) {
                    return dataModel;
                } else {
                    dataModel.needsLoad = false;
                    dataModel.historyRead = true;
                    if (TextUtils.isEmpty(dataModel.historyFileName)) {
                        return dataModel;
                    } else {
                        // Loads the history file in the background.
                        sExecutor.execute(new HistoryReader(dataModel));
                        return dataModel;
                    }
                }
            }
        }
    }

    /**
     * Appends a record, prunes to historyLimit, queues a HistoryWriter when needsPersist is set
     * and a file name exists, and then re-sorts. It throws IllegalStateException while historyRead
     * is false, that is, before getInstance has run its load step for this model. ArrayList.add
     * always returns true, so this branch runs for every record.
     */
    private boolean addHistoricalRecord(HistoricalRecord historicalRecord) {
        boolean added;

        synchronized (instanceLock) {
            added = historicalRecords.add(historicalRecord);
            if (added) {
                needsPersist = true;
                // pruneHistory takes no lock of its own and relies on instanceLock being held
                // here.
                pruneHistory();
                synchronized (instanceLock) {
                    if (!historyRead) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if (needsPersist) {
                        // The flags change before the write is queued, so a getInstance call made
                        // meanwhile sees needsPersist false and does not queue a reload over the
                        // pending write.
                        needsPersist = false;
                        needsLoad = true;
                        if (!TextUtils.isEmpty(historyFileName)) {
                            sExecutor.execute(new HistoryWriter(this));
                        }
                    }
                }
                // The sort runs last so that the sorter sees the pruned records, including the new
                // one.
                sortActivities();
            }
        }
        return added;
    }

    /**
     * The sorter receives a read-only view of the records and reorders activities in place.
     * Observers are notified only when a sort actually ran, so a null sorter or an empty activity
     * list produces no notification.
     */
    final void sortActivities() {
        synchronized (instanceLock) {
            if (sorter != null && !activities.isEmpty()) {
                sorter.sort(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
                return;
            }
        }
    }

    /**
     * Drops entries from the front until the size equals historyLimit. For example, 53 records
     * with a limit of 50 gives a pruneCount of 3, and index 0 is removed three times. The caller
     * must hold instanceLock.
     */
    final void pruneHistory() {
        int pruneCount = historicalRecords.size() - historyLimit;
        if (pruneCount <= 0) {
            return;
        } else {
            needsPersist = true;
            for (int i = 0; i < pruneCount; i++) {
                historicalRecords.remove(0);
            }
            return;
        }
    }

    /**
     * Sets the flag on the given model without taking its lock, and always returns true.
     */
    static boolean markNeedsPersist(ActivityHistoryModel model) {
        model.needsPersist = true;
        return true;
    }

    public final int getHistorySize() {
        synchronized (instanceLock) {
            return historicalRecords.size();
        }
    }

    public final int getActivityCount() {
        synchronized (instanceLock) {
            return activities.size();
        }
    }

    /**
     * Matches by reference identity, not equals, so only the very ResolveInfo object handed out by
     * getActivity or getDefaultActivity is found; any other object gives -1.
     */
    public final int getActivityIndex(ResolveInfo activity) {
        synchronized (instanceLock) {
            int activityCount = activities.size();
            for (int i = 0; i < activityCount; i++) {
                WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) activities.get(i);
                if (weightedResolveInfo.resolveInfo == activity) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The index must be in [0, getActivityCount()); otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public final ResolveInfo getActivity(int i) {
        synchronized (instanceLock) {
            return ((WeightedResolveInfo) activities.get(i)).resolveInfo;
        }
    }

    /**
     * The intent is compared by reference, so passing the same object again does nothing, while an
     * equal but distinct Intent causes a fresh query.
     */
    public final void setIntent(Intent intent) {
        synchronized (instanceLock) {
            if (historyIntent == intent) {
                return;
            } else {
                historyIntent = intent;
                activities.clear();
                // A null intent leaves the list empty. Observers are notified directly here,
                // because sortActivities skips notification when the list is empty.
                if (historyIntent != null) {
                    // This local list shadows the field; the loop reads the query result and
                    // appends wrapped entries to this.activities.
                    List activities = context.getPackageManager().queryIntentActivities(historyIntent, 0);
                    int activityCount = activities.size();
                    for (int i = 0; i < activityCount; i++) {
                        ResolveInfo activity = (ResolveInfo) activities.get(i);
                        WeightedResolveInfo weightedResolveInfo = new WeightedResolveInfo(this, activity);
                        this.activities.add(weightedResolveInfo);
                    }
                    sortActivities();
                } else {
                    notifyChanged();
                }
            }
        }
    }

    public final void setReadyCheck(ReadyCheck readyCheck) {
        this.readyCheck = readyCheck;
    }

    /**
     * Builds an explicit copy of historyIntent aimed at the chosen component. When readyCheck is
     * set and isReady returns true, it returns null and records nothing. Otherwise it records the
     * choice with weight 1.0 and returns the intent. The list is read without taking instanceLock.
     */
    public final Intent chooseActivity(int i) {
        WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) activities.get(i);
        ComponentName componentName = new ComponentName(weightedResolveInfo.resolveInfo.activityInfo.packageName, weightedResolveInfo.resolveInfo.activityInfo.name);
        Intent explicitIntent = new Intent(historyIntent);
        explicitIntent.setComponent(componentName);
        if (readyCheck != null) {
            if (readyCheck.isReady()) {
                return null;
            }
        }
        HistoricalRecord historicalRecord = new HistoricalRecord(componentName, System.currentTimeMillis(), 1.0F);
        addHistoricalRecord(historicalRecord);
        return explicitIntent;
    }

    /**
     * Returns the first entry of the current sort order, or null when no activities are resolved.
     */
    public final ResolveInfo getDefaultActivity() {
        synchronized (instanceLock) {
            if (!activities.isEmpty()) {
                return ((WeightedResolveInfo) activities.get(0)).resolveInfo;
            }
        }
        return null;
    }

    /**
     * Records the chosen activity with a weight derived from the current default: weight =
     * default.weight - chosen.weight + 5. For example, a default weight of 3.0 and a chosen weight
     * of 1.0 give 7.0. The 1.0 fallback applies only if slot 0 holds null, and get(0) on an empty
     * list throws before that check is reached.
     */
    public final void setDefaultActivity(int i) {
        WeightedResolveInfo firstChosen = (WeightedResolveInfo) activities.get(i);
        WeightedResolveInfo currentDefault = (WeightedResolveInfo) activities.get(0);
        float weight = currentDefault != null ? currentDefault.weight - firstChosen.weight + 5.0F : 1.0F;
        ComponentName defaultName = new ComponentName(firstChosen.resolveInfo.activityInfo.packageName, firstChosen.resolveInfo.activityInfo.name);
        HistoricalRecord historicalRecord = new HistoricalRecord(defaultName, System.currentTimeMillis(), weight);
        addHistoricalRecord(historicalRecord);
    }
}
