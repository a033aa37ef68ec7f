/*
 * Keeps user and device attributes in an AttributeStore and reports each recorded change to an
 * EventQueue, while a TaskScheduler runs the periodic refresh work. The constructor adds two
 * listeners to the scheduler, builds the queue by registering two methods of this class looked up
 * by reflection, and then schedules the first refresh. Recording and reading methods are
 * synchronized on the instance, so a store update and its enqueue are never interleaved with
 * another caller's. Every enqueued event and every upload carries getTimestamp(), a hash of all
 * stored properties, or 0 while the state is inactive.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventRecorder implements ExperimentLifecycle {

    /**
     * Filled once at class load: index 0 names addEvent entries, 1 names tryRecordEvent entries, 3
     * and 4 are the registration keys and 2 is the log message for a failed method lookup.
     */
    private static final String[] names;
    static final String TAG;

    static {
        names = new String[5];

        names[0] = decode("");

        names[1] = decode("");

        names[2] = decode("");

        names[3] = decode("");

        names[4] = decode("");
        TAG = EventRecorder.class.getSimpleName();
    }

    AttributeStore store = new AttributeStore();

    private TaskScheduler dispatcher;
    private SdkContext settings;
    private EventQueue eventLogger;

    public EventRecorder(StorageProvider storageProvider, SdkContext settings) {
        this.dispatcher = new TaskScheduler(this, storageProvider, settings);
        this.settings = settings;
        // Both listeners go on the DEFAULT channel before the constructor's final refresh() call
        // schedules any work.
        this.dispatcher.addListener(TaskScheduler.DEFAULT, new ReportListener(this));
        this.dispatcher.addListener(TaskScheduler.DEFAULT, new RefreshListener(this));

        try {
            EventRequestBuilder builder = new EventRequestBuilder(this);
            // The first registration is for a method taking (AttributeType, Map) and the second
            // for one taking (AttributeType). If either lookup throws NoSuchMethodException, the
            // error is logged and construction carries on to refresh().
            eventLogger = builder.register(names[4],
                    EventRecorder.class.getDeclaredMethod("",
                            AttributeType.class,
                            Map.class))
                    .register(names[3],
                            EventRecorder.class.getDeclaredMethod("",
                                    AttributeType.class))
                    .build(settings.getState());
        } catch (NoSuchMethodException e) {
            DebugLogger.logErrorTagged(TAG, names[2], e);
        }

        // Runs last, after the scheduler, its listeners and the queue are set up.
        refresh();
    }

    // Strings are stored XOR-obfuscated with a repeating five-value key
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses the
        // key for case 2. The result is interned, so equal decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public synchronized void refresh() {
        dispatcher.schedule();
    }

    @Override
    public void pause() {
        // The state is synced before the scheduled work is cancelled.
        settings.getState().sync();
        dispatcher.cancel();
    }

    @Override
    public synchronized void upload() {
        // The state is synced first, so the timestamp sent reflects the latest state.
        settings.getState().sync();
        eventLogger.send(getTimestamp());
    }

    @Override
    public long getTimestamp() {
        // Equal property sets give the same hash. Callers get 0 whenever the state is inactive,
        // whatever the store holds.
        if (settings.getState().isActive()) {
            return StreamUtil.hash(store.getAllProperties());
        } else {
            return 0;
        }
    }

    protected synchronized boolean tryRecordEvent(AttributeType type,
                                                  Map<String, Object> properties) {
        // The store and the queue both receive this copy, so later changes the caller makes to its
        // own map reach neither of them.
        HashMap<String, Object> properties_ = new HashMap<>(properties);
        boolean success = store.tryRecord(type, properties_);
        // Only an accepted record is enqueued. A rejected one leaves the queue untouched and
        // returns false.
        if (success) {
            eventLogger.enqueue(names[1], getTimestamp(), new Object[]{type, properties_});
        }
        return success;
    }

    protected synchronized void addEvent(AttributeType type) {
        store.record(type);
        // getTimestamp() runs after store.record, so the stamp hashes the properties including
        // this change.
        eventLogger.enqueue(names[0], getTimestamp(), new Object[]{type});
    }

    protected synchronized Map<String, Object> getUserProperties() {
        return store.getProperties(AttributeType.USER);
    }

    protected synchronized Map<String, Object> getDeviceProperties() {
        return store.getProperties(AttributeType.DEVICE);
    }

    protected synchronized Map<String, Object> getAllProperties() {
        return store.getAllProperties();
    }

    protected synchronized Map<String, Object> getPropertiesFor(PropertyFilter filter) {
        return store.getPropertiesFor(filter);
    }

    protected synchronized Map<String, Object> getByCategory(AttributeType category) {
        return store.getProperties(category);
    }

    protected synchronized Object getValue(AttributeType category, String name) {
        return store.getValue(category, name);
    }

}
