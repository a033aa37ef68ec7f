/*
 * Front end for analytics requests. Each track or send method builds a request with its own
 * builder, stamps it with session and clock times, and passes it to an AnalyticsQueue created in
 * the constructor, which also backs the queue-control methods. Pending JSON records are read and
 * counted from storage under a shared lock, with StrictMode disk writes allowed meanwhile. Two of
 * this class's methods are registered with a RemoteLoggerBuilder by reflection.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RequestManager {

    // constants

    static final String TAG = RequestManager.class.getSimpleName();

    // configuration

    public static boolean loggingEnabled = false;

    // final data

    final StorageProvider storage;
    final TaskQueue connectionInfo;
    final SdkContext configProvider;
    /**
     * Guards storage sessions: both storage readers hold it for the whole open, read, close
     * sequence, and its size is added to the stored count.
     */
    final SyncLock lock;
    /**
     * Session start time, read once at construction and written into every stamped request.
     */
    final long startTime;
    private final Stopwatch clock;

    /**
     * Stays null if a reflective lookup in the constructor fails, since that exception is only
     * logged.
     */
    RemoteLogger requestChain;
    private AnalyticsQueue uploadStrategy;

    // construction

    public RequestManager(StorageProvider storage, Stopwatch clock, SdkContext configProvider, SyncLock lock, TaskQueue connectionInfo) {
        this.storage = storage;
        this.clock = clock;
        this.connectionInfo = connectionInfo;
        this.configProvider = configProvider;
        this.lock = lock;
        this.startTime = this.configProvider.getSessionInfo().getStartTime();

        // A NoSuchMethodException from either lookup is logged and construction carries on without
        // a request chain.
        try {
            requestChain = new RemoteLoggerBuilder(this)
                    .register(strings[1], RequestManager.class.getDeclaredMethod("", BaseBuilder.class, SendMode.class))
                    .register(strings[0], RequestManager.class.getDeclaredMethod("", String.class))
                    .build(configProvider.getSettings());
        } catch (NoSuchMethodException e) {
            DebugLogger.logErrorTagged(TAG, strings[2], e);
        }

        // Created last; every enqueue, control and dispatch method dereferences the strategy, so
        // none may run before this assignment.
        this.uploadStrategy = createStrategy();
    }

    public void enqueue(String userId) {
        uploadStrategy.submitId(userId);
    }

    public void startSending() {
        // Delegates to the strategy's close; while the strategy then reports closed,
        // dispatchIfAllowed drops every new request.
        uploadStrategy.close();
    }

    public void flushQueue() {
        uploadStrategy.flush();
    }

    public void pause() {
        uploadStrategy.releaseFlush();
    }

    public void resume() {
        uploadStrategy.start();
    }

    public void setSources(Set<EventPayload> sources) {
        uploadStrategy.submitJobs(sources);
    }

    // hooks

    protected void submitRequest(BaseBuilder<?, ?> request, SendMode deliveryType) {
        // Hook for all dispatchIfAllowed traffic: a subclass overriding submitRequest sees every
        // stamped request before it reaches the strategy.
        dispatch(request, deliveryType);
    }

    /**
     * Standard events, results, bootstrap and results uploads are sent as PRIMARY; custom events,
     * heartbeats and event batches are sent as SECONDARY.
     */
    protected void trackEvent(String eventName, EventPayload userData, Map<String, Object> props) {
        BaseBuilder<?, ?> request =
                ParamsSpec.createBuilder()
                        .withName(eventName)
                        .withFilter(userData)
                        .withParams(props);
        dispatchIfAllowed(request, SendMode.PRIMARY);
    }

    protected void trackCustomEvent(String eventName, Map<String, Object> props) {
        BaseBuilder<?, ?> request =
                CustomEventRequest.createBuilder()
                        .setEventName(eventName)
                        .setProperties(props);
        dispatchIfAllowed(request, SendMode.SECONDARY);
    }

    protected void trackResult(EnrollmentDataPoint report) {
        BaseBuilder<?, ?> request =
                SequenceSpec.createBuilder()
                        .withCursor(report.getSequence())
                        .withIdentity(report);
        dispatchIfAllowed(request, SendMode.PRIMARY);
    }

    protected void sendHeartbeat() {
        BaseBuilder<?, ?> request = HeartbeatRequest.createBuilder();
        dispatchIfAllowed(request, SendMode.SECONDARY);
    }

    protected void sendBootstrap() {
        BaseBuilder<?, ?> request = BootstrapRequest.createBuilder();
        dispatchIfAllowed(request, SendMode.PRIMARY);
    }

    protected void sendResultsBatch(int serverSessionIdentifier, Set<Long> sessions, List<EnrollmentDataPoint> data) {
        BaseBuilder<?, ?> request =
                ResultsBatchRequest.createBuilder()
                        .setServerSessionId(serverSessionIdentifier)
                        .setSessionIds(sessions)
                        .setDataPoints(data);
        dispatchIfAllowed(request, SendMode.PRIMARY);
    }

    protected void sendResultsSummary(Set<Long> sessions, List<EnrollmentDataPoint> data) {
        BaseBuilder<?, ?> request =
                ResultsSummaryRequest.createBuilder()
                        .setSessionIds(sessions)
                        .setDataPoints(data)
                        .setClientTime(clock.timestampFor(Stopwatch.currentTime()));
        // The client time set here comes from the same clock as the timestamp that
        // stampCurrentTime adds during dispatch.
        dispatchIfAllowed(request, SendMode.PRIMARY);
    }

    // Enrollment results recorded in another process are tracked here.
    protected void storeDataPoints(List<EnrollmentDataPoint> points) {
        // Each point becomes its own request through trackResult, so n points give n dispatches,
        // each dropped separately while the strategy is closed.
        for (EnrollmentDataPoint point : points) {
            trackResult(point);
        }
    }

    // Results that are not to be sent: nothing of them is kept here.
    protected void discardDataPoints(List<EnrollmentDataPoint> points) {
    }

    protected void sendEvents(List<QueuedEvent> events) {
        BaseBuilder<?, ?> request = EventsRequest.createBuilder().setEvents(events);
        dispatchIfAllowed(request, SendMode.SECONDARY);
    }

    protected void onEvents(List<QueuedEvent> events) {
    }

    protected List<JSONObject> loadPendingJson() {
        // The settings' thread check runs before any disk access.
        configProvider.getSettings().checkThread();
        List<JSONObject> result = new ArrayList<>();
        // Disk writes are permitted on this thread, and the previous policy is restored in the
        // outer finally even if storage access throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Storage store = storage.getStorage();
            synchronized (lock) {
                // persist runs while the lock is held and before the session opens, so nothing
                // else synchronizing on the lock can run between the two.
                lock.persist();
                Session session = store.openSession();
                try {
                    result = session.readAll();
                    // Marked successful only after readAll returns; if readAll throws, close still
                    // runs and the exception propagates.
                    session.markSuccessful();
                } finally {
                    session.close();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return result;
    }

    protected boolean hasPendingEvents() {
        // With settings disabled this reports false without touching storage.
        if (!configProvider.getSettings().isEnabled()) {
            return false;
        }
        return 0 != countPendingEvents();
    }

    protected int countPendingEvents() {
        configProvider.getSettings().checkThread();
        int result = 0;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Storage store = storage.getStorage();
            synchronized (lock) {
                Session session = store.openSession();
                try {
                    // Stored records plus the lock's size: 3 stored and 2 held by the lock give 5,
                    // so hasPendingEvents is true.
                    result = session.getCount() + lock.size();
                    session.markSuccessful();
                } finally {
                    session.close();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return result;
    }

    protected void uploadJson(List<JSONObject> jsonList, HttpURLConnection conn) {
        uploadStrategy.submitResponse(jsonList, conn);
    }

    // general

    private void dispatch(BaseBuilder<?, ?> spec, SendMode syncType) {
        uploadStrategy.submitItem(spec, syncType);
    }

    private void dispatchIfAllowed(BaseBuilder<?, ?> spec, SendMode syncType) {
        // Requests built while the strategy is closed are dropped before stamping.
        if (uploadStrategy.isClosed()) {
            return;
        }

        // Stamping comes before submitRequest, so an overriding hook receives timestamped
        // builders.
        stampTimestamps(spec);
        submitRequest(spec, syncType);
    }

    // stamping data

    void stampTimestamps(BaseBuilder<?, ?> request) {
        // Parent time and uptime are read afresh from session info for each request, while
        // startTime is the value captured at construction.
        applyTimes(request, configProvider.getSessionInfo().getParentTime(), configProvider.getSessionInfo().getUptime());
    }

    private void applyTimes(BaseBuilder<?, ?> data, long parent, long uptimeTime) {
        writeTimes(data, parent, uptimeTime);
        stampCurrentTime(data);
    }

    void stampCurrentTime(BaseBuilder<?, ?> request) {
        // The current time is converted through the injected clock, so every request timestamp
        // uses one time base.
        request.setTimestamp(clock.timestampFor(Stopwatch.currentTime()));
    }

    private void writeTimes(BaseBuilder<?, ?> request, long parent, long timestamp) {
        request.setParentTime(parent);
        request.setUptime(timestamp);
        request.setStartTime(startTime);
    }

    private AnalyticsQueue createStrategy() {
        // Single place where the upload strategy is created; it receives this manager.
        return new AnalyticsSender(this);
    }

    AnalyticsQueue getUploadStrategy() {
        return uploadStrategy;
    }

    // coded strings
	private static final String[] strings = decode(new String[] {"", "", ""});

    // strings are stored XOR-masked and unmasked on class load
    private static String[] decode(String[] encoded) {
        final int[] key = {65, 24, 105, 34, 22};
        String[] result = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            result[i] = new String(chars).intern();
        }
        return result;
    }
}
