/*
 * Parsing runs without the model's lock, and only the merge holds it, so records added meanwhile
 * are kept. Nothing is merged unless the whole file parses. The model is marked for saving only
 * when the merge added records.
 */
package net.mivorio.dev220232.app214731;

import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a history model's file in the background and puts its records before the ones made since;
 * then the model is pruned and sorted again on its handler. A missing or unreadable file is left
 * as it is.
 */
final class HistoryReader implements Runnable {
    private final ActivityHistoryModel model;

    HistoryReader(ActivityHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<HistoricalRecord> read = new ArrayList<>();
        // try-with-resources closes the file on every path, including the returns in the catch
        // blocks.
        try (InputStream in = model.context.openFileInput(model.historyFileName)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                    // A missing or malformed time or weight throws, is caught below as a
                    // RuntimeException, and the whole read is dropped.
                    read.add(new HistoricalRecord(XmlUtils.readAttribute(parser, "activity"),
                            Long.parseLong(XmlUtils.readAttribute(parser, "time")),
                            Float.parseFloat(XmlUtils.readAttribute(parser, "weight"))));
                }
            }
        } catch (FileNotFoundException e) {
            // No file yet means there is no history to merge.
            return;
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.e(ActivityHistoryModel.TAG, "Error reading share history " + model.historyFileName, e);
            return;
        }
        synchronized (model.instanceLock) {
            // Read records go in first, so they lead, and an equal record already in memory keeps
            // its file position; records only in memory follow in their own order.
            LinkedHashSet<Object> merged = new LinkedHashSet<Object>(read);
            merged.addAll(model.historicalRecords);
            // Same size means the file added nothing new, so the list, the persist mark and the
            // re-sort are all left alone.
            if (merged.size() == model.historicalRecords.size()) {
                return;
            }
            model.historicalRecords.clear();
            model.historicalRecords.addAll(merged);
            ActivityHistoryModel.markNeedsPersist(model);
        }
        // Posted after the lock is released; pruning takes the lock again, while sorting runs
        // outside it.
        model.handler.post(() -> {
            synchronized (model.instanceLock) {
                model.pruneHistory();
            }
            model.sortActivities();
        });
    }
}
