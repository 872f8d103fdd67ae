/*
 * Saves a snapshot of the model's history records to the model's history file as XML. The record
 * list is copied while holding the model's instanceLock, so the slow writing runs without the
 * lock, and later changes to the model do not reach this write. Each record becomes one element
 * whose attributes are its activity's flattened component name, its time and its weight. Any I/O
 * or runtime failure is logged and never rethrown.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/** Writes a history model's records to its file, as historical-record elements. */
final class HistoryWriter implements Runnable {
    private final ActivityHistoryModel model;

    HistoryWriter(ActivityHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<Object> records;
        // Copying inside the lock gives one consistent list; reading the live list outside it
        // would race with threads that change it.
        synchronized (model.instanceLock) {
            records = new ArrayList<Object>(model.historicalRecords);
        }
        // MODE_PRIVATE replaces what the file held before, and try-with-resources closes the
        // stream even when writing fails.
        try (OutputStream out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            for (Object item : records) {
                // A non-record entry makes this cast throw ClassCastException, which the
                // RuntimeException catch below logs.
                HistoricalRecord record = (HistoricalRecord) item;
                serializer.startTag(null, "historical-record");
                serializer.attribute(null, "activity", record.activity.flattenToString());
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }
            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        } catch (IOException | RuntimeException e) {
            Log.e(ActivityHistoryModel.TAG, "Error writing share history " + model.historyFileName, e);
        }
    }
}
