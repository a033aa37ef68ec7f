package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The change pipeline: it follows the objects that visual changes reach (fragments, and the root
 * views that changes were applied over) and applies the active changes again over their activity
 * when a fragment shows its view or the app calls a setter on a followed object; the setter calls
 * of a burst are applied once, by the coalescing flush. The live editor's messages reach it too.
 */
class Pipeline {
    static final String TAG = Pipeline.class.getSimpleName();
    final NodeInitializer mirror;
    private final ImageCache images;
    final ActivityTracker tasks;
    final DelayedTaskScheduler dispatcher = new DelayedTaskScheduler(SharedExecutors.scheduled, new FlushTask(this));
    final RecordTable records = new RecordTable();
    // The fragments followed are among the records.
    final RecordTable fragmentTracker = records;
    // Where fragments are restricted, only those allowed here take changes.
    boolean restrictFragments;
    final Map<Object, Boolean> fragmentAllowed = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    // Hears the setter calls on the followed objects.
    final Listener listener = new ChangeNotifier(this);
    private final List<Record> changed = new ArrayList<>();

    Pipeline(NodeInitializer mirror, ImageCache images) {
        this.mirror = mirror;
        this.images = images;
        this.tasks = mirror.factory.getActivityTracker();
    }

    Record collectFragmentData(Object fragment, View root, Integer pageAdapterPosition) {
        Record record = records.track(fragment);
        record.root = root;
        return record;
    }

    // Applies the active changes again over the root's activity and follows the root; a skipped
    // fragment's data is null, and nothing is applied for it.
    void applyFragmentData(Record data, View root) {
        if (data == null) {
            return;
        }
        records.track(root).root = root;
        Activity activity = ApptimizeUtils.getCurrentActivity(root.getContext());
        if (activity != null) {
            mirror.start(activity);
        }
    }

    void skipFragment(Object fragment, Integer pageAdapterPosition) {
        DebugLogger.logDebug(TAG, "No changes for fragment " + fragment + " at " + pageAdapterPosition);
    }

    synchronized void markChanged(Record record) {
        changed.add(record);
    }

    // On the scheduler's thread: on the main thread, after the changes' tasks, what changed is applied again.
    void flush() {
        tasks.post(() -> {
            List<Record> records;
            synchronized (this) {
                records = new ArrayList<>(changed);
                changed.clear();
            }
            for (Record record : records) {
                applyFragmentData(record, record.root);
            }
        });
    }

    // A message from the live editor: its replies bring the images that visual changes name.
    void processMessage(JSONObject message) {
        images.onImageReceived(message);
    }
}
