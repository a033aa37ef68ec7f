/*
 * Coordinates experiment state for one user: it keeps the explicitly enrolled test IDs, the tests
 * already reported as reached, the registered listeners and two cached views of the current
 * metadata. Fetching metadata and evaluating events are handed to sessionManager, always together
 * with the current metrics response, the enrolled IDs and a freshly built EvaluationContext;
 * callback objects built here receive the results. Metrics and events go to metricsStore and
 * eventTracker, followed by scheduleSync; uploadPendingData collects that data under the object
 * lock and uploads it outside the lock. Mutable state is guarded by synchronizing on this, and
 * many public methods return early once shutdownFlag is set. Listener notifications are handed to
 * main-thread tasks.
 */
package com.apptimize;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sync lifecycle contract: the scheduler calls upload and the start, completion and
 * cancellation hooks, and reads getSnapshotVersion.
 */
public class ExperimentManager
                       implements ExperimentLifecycle {

    /**
     * Supplies the user context, the process info that decides local versus forwarded counting,
     * and the error reporter used on JSON failures.
     */
    private final SdkContext sdkConfig;
    /**
     * Registered with this manager in the constructor; scheduleSync is called after each recorded
     * metric or event, and its upload method performs the network part of uploadPendingData.
     */
    final SyncScheduler syncScheduler;
    private final ProviderRegistry providerRegistry;
    /**
     * When true, dispatchRunEvent also forwards each persisted run to the enrollment data sinks.
     */
    private final boolean manualRefresh;
    /**
     * Passed unchanged into every refresh and tracking call made on sessionManager.
     */
    private final boolean initialized;

    private final String environmentName;
    /**
     * The only non-final identity field; setCustomerUserId replaces it, and only when the new
     * value differs.
     */
    private String customerUserId;
    private final Context context;

    private final UserContext userContext;

    private final FeatureFlagStore featureFlagStore;
    /**
     * Created and initialized in the constructor; dispatchRunEvent feeds it two keys for each
     * persisted run.
     */
    EnrollmentCache enrollmentCache;
    /**
     * Test IDs enrolled on request, seeded from the stored session at construction and changed
     * only by enrollTest, unenrollTest and clearEnrolledTests. It is passed to sessionManager on
     * each refresh; getEnrolledTestIds returns sessionManager's set instead.
     */
    private final Set<Long> enrolledTestIds;
    /**
     * Tests already reported as reached since the last metadata update; add returning false marks
     * a duplicate report and suppresses it. Cleared by updateMetadataState and reset.
     */
    private final Set<Long> reportedTestIds = new HashSet<>();

    private final MetadataSource cacheSource;
    /**
     * Holds the stored SessionData that is read at construction and rewritten by
     * refreshEnrollments and refreshForContext.
     */
    private final MetadataSource dataSource;

    private final CustomAttributeProvider customAttributes;
    private final EnrollmentStore enrollmentStore;
    private final MetricsStore metricsStore;

    final boolean sandboxMode;
    private final EventRecorder eventRecorder;
    /**
     * Searched by filterDataSinks, which matches active sinks against configured names.
     */
    private List<EventSink> dataSinks;
    /**
     * Used by incrementPendingCount to forward counts from a secondary process; if the method
     * lookup in the constructor throws, it keeps its default null.
     */
    private RemoteLogger remoteProcessor;
    /**
     * Running total kept only in the main process; reaching exactly zero triggers
     * sessionManager.onPendingCleared.
     */
    private int pendingCount;

    /**
     * trackEventAsync posts tracking work here so the caller does not block on sessionManager.
     */
    private final TaskQueue taskQueue;

    final RequestManager eventTracker;
    /**
     * Assigned once in the constructor from the builder result, or null when the method lookup
     * throws.
     */
    private final EventQueue remoteSender;
    /**
     * Owns the live session, the metadata snapshot and the enrolled-test set that most getters
     * here read.
     */
    private final MetadataUpdater sessionManager;

    /**
     * Set exactly once by shutdown through compareAndSet; checked first by most mutating methods.
     */
    final AtomicBoolean shutdownFlag = new AtomicBoolean(false);

    // Listeners
    private final AtomicReference<Apptimize.OnExperimentRunListener> experimentRunListener = new AtomicReference<>();
    /**
     * Single listeners live in AtomicReferences so the setters can replace them while notification
     * code reads the current value once per notification.
     */
    private final AtomicReference<Apptimize.OnTestRunListener> testRunListener = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> enrollmentListener = new AtomicReference<>();
    /**
     * Copy-on-write lists allow listeners to be added or removed while another thread iterates
     * them during a notification.
     */
    final List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    final List<Apptimize.MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();
    private final List<SessionListener> trackingListeners = new CopyOnWriteArrayList<>();

    // set once processed listeners have been notified
    private Boolean processed = false;

    // Cached metadata
    private AtomicReference<Map<String, ApptimizeTestInfo>> testInfoCache = new AtomicReference<>();
    /**
     * Same caching rule as testInfoCache, filled by getInstantUpdateInfos.
     */
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> instantUpdateCache = new AtomicReference<>();
    private ConfigProvider configProvider;
    /**
     * Null until the first updateMetadataState; while null, logEvent accepts every event type and
     * removeDisallowedMetrics keeps every metric.
     */
    private Set<EventPayload> allowedEventTypes = null;
    /**
     * The last flag set passed to listeners; applyFlags swaps it and notifies only when the value
     * changes.
     */
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataFlags = new AtomicReference<>(
                                                                                                                  EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    /**
     * True while the first refresh is still owed; activate clears it with compareAndSet so at most
     * one deferred refresh is started.
     */
    private AtomicBoolean pendingInit = new AtomicBoolean(true);

    /**
     * Wires every collaborator, restores the enrolled IDs from the stored session and, unless
     * initialization is asynchronous with a stored session present, starts the first metadata
     * refresh. sessionManager must exist before the attribute recording below, because
     * getEnrolledTestIds and createEnrollmentSnapshot read from it.
     */
    public ExperimentManager(MetadataSource dataSource,
                             MetadataSource cacheSource,
                             RequestManager eventTracker,
                             MetricsStore metricsStore,
                             EventRecorder eventRecorder,
                             FeatureFlagStore featureFlagStore,
                             ProviderRegistry providerRegistry,
                             EnrollmentStore enrollmentStore,
                             Apptimize.OnExperimentRunListener experimentRunListener,
                             Apptimize.OnTestRunListener testRunListener,
                             Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
                             List<Apptimize.MetadataStateChangedListener> metadataStateChangedListeners,
                             CustomAttributeProvider customAttributes,
                             String appKey,
                             String environmentName,
                             String sanitizedCustomerUserId,
                             Map<String, Object> userAttributes,
                             Map<String, Object> deviceAttributes,
                             EventHandler eventHandler,
                             SyncScheduler syncScheduler,
                             Context context,
                             SdkContext sdkConfig,
                             ConfigProvider configProvider,
                             boolean sandboxMode,
                             boolean manualRefresh,
                             boolean initialized,
                             boolean asyncInit) {
        this.userContext = sdkConfig.getUserContext();
        this.dataSource = dataSource;
        this.cacheSource = cacheSource;
        this.eventTracker = eventTracker;
        this.metricsStore = metricsStore;
        this.eventRecorder = eventRecorder;
        this.featureFlagStore = featureFlagStore;
        this.providerRegistry = providerRegistry;
        this.enrollmentStore = enrollmentStore;
        this.customAttributes = customAttributes;
        this.environmentName = environmentName;
        this.customerUserId = sanitizedCustomerUserId;
        this.syncScheduler = syncScheduler;
        this.context = context;
        this.sdkConfig = sdkConfig;
        // Each listener argument may be null; the notify methods skip a null listener.
        this.experimentRunListener.set(experimentRunListener);
        this.testRunListener.set(testRunListener);
        this.enrollmentListener.set(enrollmentListener);
        // Null listener lists are accepted and simply add nothing.
        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }
        if (metadataStateChangedListeners != null) {
            this.metadataListeners.addAll(metadataStateChangedListeners);
        }
        this.sandboxMode = sandboxMode;
        this.configProvider = configProvider;
        this.manualRefresh = manualRefresh;
        this.initialized = initialized;

        taskQueue = new TaskQueue(ThreadPools.taskExecutor);

        // The sink list and the enrollment cache both take this manager, so they are created only
        // after the fields they might read are set.
        this.dataSinks = new EventSinkList(this);

        this.enrollmentCache = new EnrollmentCache(this);
        enrollmentCache.initialize();

        try {
            // Registers a reflective handler with the remote logger; if getDeclaredMethod throws
            // NoSuchMethodException, the error is logged and remoteProcessor stays null.
            remoteProcessor = new RemoteLoggerBuilder(this)
                    .register(strings[39], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(sdkConfig.getProcessInfo());
        } catch (NoSuchMethodException e) {
            DebugLogger.logError(TAG, strings[42], e);
        }

        // A local variable is used because the final field remoteSender must be assigned exactly
        // once, after both the try and the catch paths.
        EventQueue remoteSenderLocal = null;
        try {
            remoteSenderLocal = new EventRequestBuilder(this)
                    .register(strings[41], ExperimentManager.class.getDeclaredMethod("", Map.class))
                    .build(sdkConfig.getProcessInfo());
        } catch (NoSuchMethodException e) {
            DebugLogger.logError(TAG, strings[43], e);
        }
        this.remoteSender = remoteSenderLocal;

        providerRegistry.addListener(new ProviderListener(this));

        // Order of handlers given to MetadataUpdater: the config forwarder, the provider
        // registry's handler, then the caller's eventHandler.
        List listenerList = new ArrayList<>();
        listenerList.add(new ForwardingEventHandler(configProvider));
        listenerList.add(providerRegistry.getEventHandler());
        listenerList.add(eventHandler);

        sessionManager = new MetadataUpdater(sdkConfig,
                                            dataSource,
                                            cacheSource,
                                            listenerList,
                                            configProvider,
                                            featureFlagStore,
                                            environmentName,
                                            sanitizedCustomerUserId,
                                            appKey,
                                            providerRegistry.getDataSetSource());

        // Registering with the scheduler lets each sync run call back into upload.
        syncScheduler.register(this);

        sessionManager.setCallback(new SessionCallback(this));

        // The non-short-circuit | makes both attribute sets be recorded even when the first
        // already reports a change; if either changed, a summary with one data point per enrolled
        // test is sent.
        if (eventRecorder.tryRecordEvent(AttributeType.USER, userAttributes) |
                eventRecorder.tryRecordEvent(AttributeType.DEVICE, deviceAttributes)) {
            List<EnrollmentDataPoint> snapshots = new LinkedList<>();
            for (Long id : getEnrolledTestIds()) {
                snapshots.add(createEnrollmentSnapshot(id));
            }
            eventTracker.sendResultsSummary(getEnrolledTestIds(), snapshots);
        }

        // A stored session restores the explicit enrollments; without one, the set starts empty.
        SessionData lastSnapshot = dataSource.getSessionData();
        if (lastSnapshot != null) {
            enrolledTestIds = lastSnapshot.getEnrolledTestIds();
            DebugLogger.logDebug(TAG, strings[40] + enrolledTestIds.toString());
        } else {
            enrolledTestIds = new HashSet<>();
        }

        // with asynchronous init and a stored session, the first refresh is left to activate()
        if (asyncInit && lastSnapshot != null) {
            return;
        }
        // Clearing pendingInit here makes a later activate skip its deferred refresh, because this
        // constructor already requested one.
        pendingInit.set(false);
        requestRefresh(false);
    }

    /**
     * The skipRefresh flag is handed to RefreshCallback; the constructor passes false and
     * activate's deferred refresh passes true.
     */
    private synchronized void requestRefresh(boolean skipRefresh) {
        requestMetadata(new RefreshCallback(this, skipRefresh));
    }

    /*
     -------------------------------------------------------------------
                           PUBLIC API METHODS
     -------------------------------------------------------------------
    */

    /**
     * Starts the pending metadata refresh if there is no metadata yet, otherwise notifies
     * the processed listeners if that has not happened.
     */
    public synchronized void activate() {

        // With no metadata and a refresh still owed, that refresh is started; with no metadata and
        // nothing owed, processed listeners are notified anyway, even though metadata is absent.
        // With metadata present, notification happens only if it has not happened before.
        if (getMetadata() == null) {
            if (pendingInit.compareAndSet(true, false)) {
                requestRefresh(true);
            } else {
                notifyProcessed();
            }
        } else {
            pendingInit.set(false);
            if (!processed) {
                notifyProcessed();
            }
        }
    }

    /**
     * Used by setCustomerUserId with the snapshot taken before the ID changes, so every old
     * variant is reported with the reason CUSTOMER_USER_ID_CHANGED; a null snapshot reports
     * nothing.
     */
    private void unenrollAllTests(MetadataSnapshot oldSnapshot) {
        if (oldSnapshot == null) {
            return;
        }

        for (ImageVisitable variant : oldSnapshot.getVariants(oldSnapshot.getTestIds())) {
            notifyUnenrolled(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Diffing is delegated to MetadataSnapshot.notifyChanges, with SnapshotSwapListener receiving
     * the differences.
     */
    void swapMetadata(MetadataSnapshot oldSnapshot, MetadataSnapshot newSnapshot) {
        MetadataSnapshot.notifyChanges(oldSnapshot, newSnapshot, new SnapshotSwapListener(this));
    }

    /**
     * Same request as the constructor's refresh with skipRefresh false, exposed publicly and not
     * overridable.
     */
    public final synchronized void refresh() {
        requestMetadata(new RefreshCallback(this, false));
    }

    /**
     * The metrics response read here is passed both to sessionManager.refresh and to the
     * ResultsCallback, so both see the same response object.
     */
    private synchronized void requestMetadata(final CompletionCallback callback) {
        MetadataResponse metadataResponse = metricsStore.getCurrentResponse();

        sessionManager.refresh(metadataResponse,
                               enrolledTestIds, initialized,
                               buildMetadataContext(),
                               new ResultsCallback(this, metadataResponse, callback));
    }

    /**
     * Persists the current metadata if there is any, then decides whether an immediate sync is
     * needed.
     */
    synchronized void processMetadata(MetadataResponse results) {
        DebugLogger.logInfo(TAG, strings[65]);

        MetadataSnapshot metadata = getMetadata();
        if (metadata != null) {
            enrollmentStore.persist(metadata);
        }

        // sync when the results are newer than the last upload or data is pending
        if (results.getTimestamp() > metricsStore.getLastUploadTime() ||
                eventTracker.hasPendingEvents()) {
            syncScheduler.syncNow();
        }
    }

    /**
     * Runs the session-manager tracking call under the object lock with the current response,
     * enrolled IDs and a new evaluation context; nothing happens after shutdown.
     */
    synchronized void trackEventWithCallback(ViewEvent baseEvent, String eventName, String category, boolean runTest, final CompletionCallback callbackRequest) {
        if (shutdownFlag.get()) return;
        sessionManager.trackEvent(baseEvent, eventName, category, runTest, metricsStore.getCurrentResponse(),
                enrolledTestIds, initialized,
                buildMetadataContext(),
                callbackRequest);
    }

    /**
     * Fire-and-forget form of trackEventAsync that uses DefaultCallback for the results.
     */
    void trackEvent(ViewEvent baseEvent, String eventName, String category, boolean runTest) {
        trackEventAsync(baseEvent, eventName, category, runTest, new DefaultCallback(this));
    }

    void trackEventAsync(ViewEvent baseEvent, String eventName, String category, boolean runTest, CompletionCallback callbackRequest) {
        // Posting to taskQueue keeps the lock-holding trackEventWithCallback work off the caller's
        // thread.
        taskQueue.post(new TrackEventTask(this, baseEvent, eventName, category, runTest, callbackRequest));
    }

    /**
     * Tracks a user-driven event locally.
     * @param baseEvent
     * @param eventName
     * @param category
     * @param afterProcessingCallback callback that receives the results from processing the session data
     */
    public synchronized void trackEventLocal(ViewEvent baseEvent, String eventName, String category,
                                             final CompletionCallback afterProcessingCallback) {
        // Unlike trackEvent, this calls sessionManager directly on the caller's thread while
        // holding the lock.
        if (shutdownFlag.get()) return;
        sessionManager.trackLocalEvent(baseEvent, eventName, category, metricsStore.getCurrentResponse(),
                enrolledTestIds, initialized,
                buildMetadataContext(),
                afterProcessingCallback);
    }

    /**
     * Records a user-driven event in the session, tracks it and sends it remotely if enabled.
     * @param baseEvent
     */
    public synchronized void recordEvent(ViewEvent baseEvent) {
        if (shutdownFlag.get()) return;

        // Order: the event is first recorded in the session, then queued for tracking with an
        // empty name and runTest true, then sent remotely.
        sessionManager.recordEvent(baseEvent);

        trackEvent(baseEvent, "", null, true);

        // Remote sending happens only while remoteSender is active; a JSON conversion failure is
        // logged and reported, but the local recording above still stands.
        if (remoteSender.isActive()) {
            try {
                remoteSender.enqueue(strings[17],
                        sessionManager.getSnapshotVersion(), JsonUtils.toJsonValue(baseEvent.getProperties()));
            } catch (JSONException e) {
                DebugLogger.logError(TAG, strings[16], e);
                sdkConfig.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            }
        }
    }

    /**
     * Tracks the last event of the current session again.
     */
    public synchronized void resendCurrentState() {
        if (shutdownFlag.get()) return;
        // Modified-test state is reset before the last event is tracked again.
        sessionManager.resetModifiedTests();

        SessionData session = sessionManager.getCurrentSession();
        ExperimentData lastEvent = session != null ? session.getExperimentData() : null;
        // Only a ViewEvent can be replayed; with no session or another kind of experiment data
        // nothing is tracked, though the remote message below is still sent if the sender is
        // active.
        if (lastEvent instanceof ViewEvent) {
            trackEvent((ViewEvent) lastEvent, session.getEventName(), session.getCategory(), true);
        }
        if (remoteSender.isActive()) {
            // The remote message carries a single null argument.
            remoteSender.enqueue(strings[79],
                    sessionManager.getSnapshotVersion(), new Object[]{null});
        }
    }

    /**
     * Records an event given as a map; a null map resends the current state.
     * @param inputMap the event values
     */
    public void recordEventFromMap(Map<Object, Object> inputMap) {
        // Not synchronized itself; recordEvent and resendCurrentState take the lock. A null map
        // means "resend", not "record nothing".
        if (inputMap == null) {
            resendCurrentState();
            return;
        }

        // The map is converted to JSON and parsed into a ViewEvent; a parse failure leaves event
        // null, so nothing is recorded.
        ViewEvent event = null;
        try {
            String jsonString = JsonUtils.toJson(inputMap);
            event = ViewEvent.parse(jsonString, sdkConfig);
        } catch (JSONException e) {
            DebugLogger.logError(TAG, strings[80], e);
            sdkConfig.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
        }
        if (event != null) {
            this.recordEvent(event);
        }
    }

    @Override
    public synchronized long getSnapshotVersion() {
        return sessionManager.getSnapshotVersion();
    }

    // A sync uploads the pending data.
    @Override
    public void upload() {
        uploadPendingData();
    }

    /**
     * The sync lifecycle notifications are accepted, but nothing is done on start, completion or
     * cancellation.
     */
    @Override
    public void onSyncStarted() {}

    @Override
    public void onSyncCompleted() {}

    @Override
    public void onSyncCancelled() {}

    /**
     * Runs after new metadata is in place: refreshes the allowed event types, re-sends the
     * enrollment state, persists metadata and the snapshot identity, records custom attributes,
     * schedules a sync and notifies listeners, in that order.
     */
    synchronized void updateMetadataState(boolean shouldUploadMetadata, MetadataResponse metadataResults) {
        allowedEventTypes = configProvider.getConfig().getAllowedEventTypes();
        // eventTracker receives the same allowed set that logEvent and removeDisallowedMetrics
        // consult.
        eventTracker.setSources(allowedEventTypes);

        // Clearing this lets each test be reported as reached once more under the new metadata.
        reportedTestIds.clear();

        List<EnrollmentDataPoint> snapshots = new LinkedList<>();
        for (Long enrollmentId : getEnrolledTestIds()) {
            snapshots.add(createEnrollmentSnapshot(enrollmentId));
        }
        // -1 is passed when metadata itself is to be uploaded; otherwise the current session's
        // version is passed, which requires a non-null current session at this point.
        if (shouldUploadMetadata) {
            eventTracker.sendResultsBatch(-1, getEnrolledTestIds(), snapshots);
        } else {
            eventTracker.sendResultsBatch(getCurrentSession().getExperimentData().getVersion(), getEnrolledTestIds(), snapshots);
        }

        enrollmentStore.persist(getMetadata());

        metricsStore.updateSnapshot(metadataResults.getSnapshotId(), metadataResults.getSnapshotTime());

        // A provider that throws a RuntimeException is treated as having no custom attributes, so
        // the update continues.
        Map<String, Object> customAttributeValues;
        try {
            customAttributeValues = customAttributes.getAttributes();
        } catch (RuntimeException e) {
            DebugLogger.logDebug(TAG, strings[38], e);
            customAttributeValues = new HashMap<>();
        }

        // A summary is sent only when the custom attributes actually changed the recorded values.
        if (eventRecorder.tryRecordEvent(AttributeType.CUSTOM, customAttributeValues)) {
            eventTracker.sendResultsSummary(getEnrolledTestIds(), snapshots);
        }

        syncScheduler.scheduleSync();

        // postUpdate runs on a background executor, while notifyProcessed goes to the main thread;
        // neither waits for the other.
        postUpdate();

        notifyProcessed();
    }

    final void postUpdate() {
        ThreadPools.executor.submit(new PostUpdateTask(this));
    }

    /**
     * Marks processing done, clears both caches so the next getters rebuild from fresh metadata,
     * and notifies a snapshot of the processed listeners; a listener added after the copy is made
     * misses this round.
     */
    final void notifyProcessed() {
        processed = true;

        DebugLogger.logInfo(TAG, strings[62]);

        clearCache();

        // listeners are notified from a copy of the list
        CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> listenersCopy =
                new CopyOnWriteArrayList<>(experimentsProcessedListeners);
        MainThread.execute(new NotifyListenersSyncTask(this, listenersCopy));
    }

    /**
     * Notifies the given processed listeners on the main thread.
     */
    void notifyExperimentsProcessed(List<Apptimize.OnExperimentsProcessedListener> listeners) {
        DebugLogger.logInfo(TAG, strings[63]);
        ApptimizeUtils.postToMainThread(new NotifyListenersTask(this, listeners));
    }

    /**
     * Converts internal flags into public state flags; applyFlags notifies listeners only if the
     * result differs from the last set.
     */
    public void updateFlags(EnumSet<MetadataFlag> flags) {
        applyFlags(computeMetadataFlags(flags));
    }

    public void notifyRefreshing(boolean refreshing) {
        dispatchBooleanChange(refreshing);
    }

    /**
     * Reads the flags from the SdkState singleton rather than from the metadataFlags field, then
     * converts them the same way updateFlags does.
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataFlags() {
        EnumSet<MetadataFlag> flags = SdkState.getInstance().getMetadataFlags();
        return computeMetadataFlags(flags);
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> computeMetadataFlags(EnumSet<MetadataFlag> flags) {
        // Example: {DOWNLOADING, OUTDATED} with metadata present gives {AVAILABLE, REFRESHING}; an
        // empty set with no metadata gives {UP_TO_DATE}.
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> metadataFlags = EnumSet.noneOf(
                                                                                      Apptimize.ApptimizeMetadataStateFlags.class);
        if (getMetadata() != null) {
            metadataFlags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }
        if (flags.contains(MetadataFlag.PROCESSING) ||
                     flags.contains(MetadataFlag.DOWNLOADING) ||
                     flags.contains(MetadataFlag.FETCHING)) {
            metadataFlags.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }
        if (!flags.contains(MetadataFlag.OUTDATED)) {
            metadataFlags.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }
        return metadataFlags;
    }

    private void applyFlags(EnumSet<Apptimize.ApptimizeMetadataStateFlags> metadataFlags) {
        // getAndSet swaps in the new set atomically, so two concurrent updates with the same value
        // produce one notification. Example: {AVAILABLE} followed by {AVAILABLE} posts nothing.
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> lastFlags = this.metadataFlags.getAndSet(metadataFlags);
        if (lastFlags.equals(metadataFlags)) {
            return;
        }
        ApptimizeUtils.postToMainThread(new MetadataStateNotifyTask(this, metadataFlags));
    }

    private void dispatchBooleanChange(final boolean refreshing) {
        ApptimizeUtils.postToMainThread(new DispatchBooleanTask(this, refreshing));
    }

    private void notifyUnenrolled(ImageVisitable v, Apptimize.UnenrollmentReason unenrollmentReason) {
        // The caches are cleared before notifying so a listener that queries test info sees the
        // new enrollment state.
        clearCache();
        // The listener is read once here, so replacing it afterwards does not change who receives
        // this notification.
        Apptimize.OnTestEnrollmentChangedListener enrolledListener = enrollmentListener.get();
        MainThread.execute(new NotifyUnenrolledTask(this, enrolledListener, v, unenrollmentReason));
    }

    /**
     * Builds the test info and posts it to the listener; a null listener receives nothing and no
     * info is built.
     */
    void notifyUnenrolledListener(Apptimize.OnTestEnrollmentChangedListener enrolledListener, ImageVisitable v,
            Apptimize.UnenrollmentReason unenrollmentReason) {
        if (enrolledListener != null) {
            ApptimizeTestInfo testInfo = buildTestInfo(v);
            ApptimizeUtils.postToMainThread(
                                                   new NotifyUnenrolledListenerTask(this, enrolledListener, testInfo, unenrollmentReason));
        }
    }

    void notifyEnrolled(ImageVisitable v) {
        // Same flow as notifyUnenrolled: clear the caches, capture the listener, then hand off to
        // a main-thread task.
        clearCache();
        Apptimize.OnTestEnrollmentChangedListener enrolledListener = enrollmentListener.get();
        MainThread.execute(new NotifyEnrolledTask(this, enrolledListener, v));
    }

    void notifyEnrolledListener(Apptimize.OnTestEnrollmentChangedListener enrolledListener, ImageVisitable v) {
        if (enrolledListener != null) {
            ApptimizeTestInfo testInfo = buildTestInfo(v);
            ApptimizeUtils.postToMainThread(new NotifyEnrolledListenerTask(this, enrolledListener, testInfo));
        }
    }

    final synchronized EvaluationContext buildMetadataContext() {
        // Version stays 0 when there is no current session; otherwise it is the current experiment
        // data's version.
        int version = 0;
        if (getCurrentSession() != null) {
            version = getCurrentSession().getExperimentData().getVersion();
        }

        return new EvaluationContext(
                                                customAttributes, getAttributes(), getAllAttributes(), getFeatureFlags(),
                                                getCustomDataSets(), configProvider.getConfig(), version);
    }

    /**
     * Enrolls the user in the specified test.
     *
     * @param testId The test ID to enroll in
     */
    public synchronized void enrollTest(Long testId) {
        if (shutdownFlag.get()) return;
        // The test is added to the explicit set, a refresh is requested with it, and the stored
        // session is rewritten with the new set.
        enrolledTestIds.add(testId);
        refresh();
        refreshEnrollments();
    }

    /**
     * Unenrolls the user from the specified test.
     *
     * @param testId The test ID to unenroll from
     */
    public synchronized void unenrollTest(Long testId) {
        if (shutdownFlag.get()) return;
        // Mirror of enrollTest; removing an ID that is absent still refreshes and rewrites the
        // stored session.
        enrolledTestIds.remove(testId);
        refresh();
        refreshEnrollments();
    }

    /**
     * Removes all explicitly enrolled tests.
     */
    public synchronized void clearEnrolledTests() {
        if (shutdownFlag.get()) return;
        // Empties the explicit set, then refreshes and rewrites the stored session like the other
        // enrollment changes.
        enrolledTestIds.clear();
        refresh();
        refreshEnrollments();
    }

    public void addExperimentListener(ExperimentListener listener) {
        // Safe to call during notification because the list is copy-on-write.
        experimentListeners.add(listener);
    }

    public void addTrackingListener(SessionListener listener) {
        // Tracking listeners receive onTick for tests whose variables or enrollments are touched
        // and onEvent for logged metrics and events.
        trackingListeners.add(listener);
    }

    /**
     * Stores the stored session again with the current enrolled test IDs.
     */
    public void refreshEnrollments() {
        if (shutdownFlag.get()) return;
        // Rewrites the stored session with the current explicit enrollments; with no stored
        // session a warning is logged and nothing is stored.
        SessionData lastSnapshot = dataSource.getSessionData();
        if (lastSnapshot == null) {
            DebugLogger.logWarning(TAG, strings[55]);
            return;
        }
        SessionData refreshedSessionData = lastSnapshot.withEnrolledTests(enrolledTestIds);
        dataSource.setSessionData(refreshedSessionData);
    }

    /**
     * Stores the stored session again with the current user context.
     */
    public void refreshForContext() {
        if (shutdownFlag.get()) return;
        // Rewrites the stored session with the current user ID and user attributes from
        // userContext; with no stored session it only logs a warning.
        SessionData lastSnapshot = dataSource.getSessionData();
        if (lastSnapshot == null) {
            DebugLogger.logWarning(TAG, strings[37]);
            return;
        }
        SessionData refreshedSessionData = lastSnapshot.withUserContext(userContext.getUserId(),
                               userContext.getUserAttributes());
        dataSource.setSessionData(refreshedSessionData);
    }

    /**
     * Get the metadata version of the stored session, or null if there is none.
     */
    public Long getCurrentMetadataVersion() {
        // Reads the stored session from dataSource, not the live session held by sessionManager.
        SessionData session = dataSource.getSessionData();
        return session != null ? Long.valueOf(session.getMetadataVersion()) : null;
    }

    /**
     * In a secondary process the delta is forwarded through remoteProcessor; in the main process
     * it is added to pendingCount. Example: deltas +1, +1, -1, -1 reach zero only on the fourth
     * call, which alone triggers onPendingCleared under the lock.
     */
    private void incrementPendingCount(Integer delta) {
        DebugLogger.logDebug(TAG, strings[15] + delta);

        if (!sdkConfig.getProcessInfo().isMainProcess()) {
            remoteProcessor.invoke(strings[14], delta);
            return;
        }
        pendingCount += delta.intValue();
        DebugLogger.logDebug(TAG, strings[13] + pendingCount);
        if (pendingCount != 0) {
            return;
        }
        synchronized (this) {
            sessionManager.onPendingCleared();
        }
    }

    public void registerMetadataCallbacks(MetadataRegistrar callback) {
        callback.register(
                new MetadataCallbackAdapter(this));
    }

    /**
     * Both methods hand the data points to eventTracker and do nothing after shutdown.
     */
    public void storeDataPoints(List<EnrollmentDataPoint> dataPoints) {
        if (shutdownFlag.get()) return;
        eventTracker.storeDataPoints(dataPoints);
    }

    public void discardDataPoints(List<EnrollmentDataPoint> dataPoints) {
        if (shutdownFlag.get()) return;
        eventTracker.discardDataPoints(dataPoints);
    }

    public Variable getVariable(String variableName)
    {
        if (shutdownFlag.get()) return null;
        // id is recorded before any return so the finally block can notify tracking listeners even
        // when no variable is found for a mapped test.
        Long id = null;
        try {
            synchronized (this) {
                MetadataSnapshot metadata = getMetadata();
                if (metadata != null) {
                    id = metadata.getVariableTestIds().get(variableName);
                    // Test variables take precedence over instant updates with the same name.
                    Variable v = metadata.getVariables().get(variableName);
                    if (v != null)
                        return v;
                    Variable instantUpdate = metadata.getInstantUpdates().get(variableName);
                    if (instantUpdate == null) {
                        return null;
                    } else if (instantUpdate instanceof InstantVariable) {
                        DebugLogger.logInfo(TAG, strings[73] + Experiment.formatName(variableName)
                                + strings[70]);
                        return instantUpdate;
                    } else {
                        DebugLogger.logInfo(TAG, strings[72] + Experiment.formatName(variableName)
                                + strings[71]);
                        return instantUpdate;
                    }
                }
                return null;
            }
        } finally {
            // Notification runs outside the lock; an unmapped variable name leaves id null and
            // notifies nobody.
            if (id != null) {
                notifyListenersOfTest(id);
            }
        }
    }

    /**
     * Each tracking listener receives onTick with the test ID, on the calling thread.
     */
    private void notifyListenersOfTest(long id) {
        for (SessionListener listener : trackingListeners) {
            listener.onTick(id);
        }
    }


    private void notifyTrackingListeners(String event, EventPayload eventType, Map<String, Object> args)
    {
        for (SessionListener listener : trackingListeners) {
            listener.onEvent(event, eventType, args);
        }
    }


	    /**
	     * Both run listeners are read now and handed to a main-thread task, so a later setter call
	     * does not affect this run.
	     */
	    private void notifyRunListeners(final Long testId, final boolean matchWasPersisted) {
	        final Apptimize.OnExperimentRunListener experimentListener = experimentRunListener.get();
	        final Apptimize.OnTestRunListener testListener = testRunListener.get();

	        MainThread.execute(new NotifyRunListenersTask(this, experimentListener, testListener, testId, matchWasPersisted));
	    }

	    /**
	     * Looks up the variant under the lock, then logs and posts to the listeners outside it.
	     * Returns without notifying when there is no metadata, when the metadata session's
	     * experiment data is not a ViewEvent, or when the test has no variant.
	     */
	    void dispatchRunEvent(final Apptimize.OnExperimentRunListener experimentListener, final Apptimize.OnTestRunListener testListener, final Long testId,
	            final boolean matchWasPersisted) {
	        ImageVisitable v = null;
	        ApptimizeTestInfo testInfo = null;
	        synchronized (this) {
	            MetadataSnapshot metadata = getMetadata();
	            if (metadata == null) {
	                return;
	            }
	            // The session comes from the metadata snapshot, not from sessionManager's live
	            // session.
	            SessionData latestSession = metadata.getSessionData();
	            ExperimentData baseEvent = latestSession.getExperimentData();
	            if (baseEvent instanceof ViewEvent) {
	                v = ((ViewEvent) baseEvent).getVariant(testId);
	                if (v != null) {
	                    testInfo = buildTestInfo(v);

	                    // Only a persisted run is forwarded to the enrollment sinks and recorded
	                    // in the enrollment cache.
	                    if (matchWasPersisted) {
	                        if (manualRefresh) {
	                            sendEnrollmentToSinks(v);
	                        }

	                        // The enrollment cache receives two keys for the test info, one built
	                        // with false and one with true.
	                        final Set latestEnrollment = new HashSet<>();
		                    latestEnrollment.add(EnrollmentCache.keyFor(testInfo, false));
		                    latestEnrollment.add(EnrollmentCache.keyFor(testInfo, true));
		                    enrollmentCache.update(latestEnrollment);
	                    }
	                } else {
	                    DebugLogger.logWarning(TAG, strings[57] + testId + strings[58]);
	                }
	            }
	        }

	        // testInfo is always set whenever v is, so the test-run listener is skipped only when
	        // it is null.
	        if (v != null) {
	            VerboseLogger.log(strings[61]
	                    + matchWasPersisted
                    + strings[59]
                    + (experimentListener != null
                            ? strings[56]
                    : strings[60])
            + " " +
                    v.getTestId() + "" + v.getTestName() + "" +
                            v.getVariantName());

            if (experimentListener != null) {
                ApptimizeUtils.postToMainThread(new NotifyExperimentRunTask(this, experimentListener, v, matchWasPersisted));
            }

            if (testInfo != null && testListener != null) {
                ApptimizeUtils.postToMainThread(new NotifyTestRunTask(this, testListener, testInfo, matchWasPersisted));
            }
        }
    }

    public synchronized void selectVariant(final String variableName) {
        if(shutdownFlag.get()) return;

        // The caches are cleared even if the lookup below returns early.
        clearCache();

        MetadataSnapshot snapshot = getMetadata();
        if (snapshot == null) {
            return;
        }
        // A variable maps to a test only if the metadata lists it; the test must then have a
        // variant in the current session.
        Long testId = snapshot.getVariableTestIds().get(variableName);
        if (testId == null)
            return;
        ImageVisitable v = getTestEnrollment(testId);

        if (v == null)
            return;

        // Only regular test variables count as reaching a test; an instant update with this name
        // is never reported.
        if (snapshot.getVariables().containsKey(variableName)) {
            boolean matchWasPersisted = enrollmentStore.recordReach(testId, v.getPhase());
            // The reach is persisted each time, but the tracking, listener notification and
            // enrollment counting that follow happen only for the first report since the last
            // metadata update.
            if (reportedTestIds.add(testId)) {
                if(VerboseLogger.output != null) {
                    VerboseLogger.log(strings[6] + testId
                         + "" + v.getTestName() + "" +
                             v.getVariantName());
                }
                metricsStore.recordTestReached(testId);
                eventTracker.trackResult(createEnrollmentSnapshot(testId));

                notifyRunListeners(testId, matchWasPersisted);
                reportEnrollment(testId);
                syncScheduler.scheduleSync();
            }
        }
    }

    /**
     * Prefers the live session and falls back to the session inside the metadata snapshot; returns
     * null when neither exists or the experiment data is not a ViewEvent.
     */
    private ImageVisitable getTestEnrollment(long id) {
        SessionData sessionData = sessionManager.getCurrentSession();
        if (sessionData == null) {
            if (getMetadata() == null) {
                return null;
            }
            sessionData = getMetadata().getSessionData();
            if (sessionData == null) {
                return null;
            }
        }
        ExperimentData data = sessionData.getExperimentData();
        if (!(data instanceof ViewEvent)) {
            return null;
        }

        ViewEvent event = (ViewEvent)data;
        return event.getVariant(id);
    }

    private EnrollmentDataPoint createEnrollmentSnapshot(long id) {
        ImageVisitable v = getTestEnrollment(id);
        // A test without a variant is reported with -1 for both cycle and phase; for test 42 that
        // gives (42, -1, -1).
        if(v == null) {
            return new EnrollmentDataPoint(id, -1L, -1L);
        } else {
            return new EnrollmentDataPoint(v.getTestId(), v.getCycle(), v.getPhase());
        }
    }

    private void reportEnrollment(long testId) {
        ImageVisitable v = getTestEnrollment(testId);
        if (v == null) {
            return;
        }
        // Phase -1 marks a variant that is not counted, so nothing is stored.
        if (v.getPhase() != -1) {
            // Two keys are stored: one built from the test ID and cycle, and one from the variant
            // ID and cycle; buildTestInfo reads the first.
            String ctEnrollKey = "" + testId + "" + v.getCycle();
            String vidEnrollKey = "" + v.getVariantId() + "" + v.getCycle();
            // Only when both keys already exist is the report skipped; if either is missing, both
            // are written.
            if (eventRecorder.getValue(AttributeType.ENROLLMENT_COUNT, ctEnrollKey) != null &&  eventRecorder.getValue(AttributeType.ENROLLMENT_COUNT, vidEnrollKey) != null) {
                DebugLogger.logVerbose(TAG, strings[54]);
                return;
            }
            DebugLogger.logVerbose(TAG, strings[53] + ctEnrollKey + strings[52] + vidEnrollKey + strings[51] + String.valueOf(v.getPhase()));

            // Writing ENROLLMENT_COUNT through setAttribute never triggers a metadata refresh,
            // because setAttributes excludes that type.
            setAttribute(AttributeType.ENROLLMENT_COUNT, ctEnrollKey, new Integer(v.getPhase()));
            setAttribute(AttributeType.ENROLLMENT_COUNT, vidEnrollKey, new Integer(v.getPhase()));
        }
    }

    public void enrollInTest(long testId) {
        // After shutdown the attempt is only logged; tracking listeners are not notified on this
        // path.
        if(shutdownFlag.get()) {
            DiagnosticLogger.logMessage(strings[78] + testId);
            return;
        }

        DiagnosticLogger.logMessage(strings[77] + testId);
        // A duplicate report returns here, before the try block, so tracking listeners are not
        // notified either.
        synchronized (this) {
            if (!reportedTestIds.add(testId)) {
                DiagnosticLogger.logValue(strings[75], testId);
                if (getEnrolledTestIds().contains(testId)) DiagnosticLogger.logValue(strings[74], testId);
                return;
            }
        }

        try {
            synchronized (this) {
                metricsStore.recordTestReached(testId);
                // check to ensure that the test was activated properly
                if (getEnrolledTestIds().contains(testId)) {
                    DiagnosticLogger.logValue(strings[76], testId);
                    eventTracker.trackResult(createEnrollmentSnapshot(testId));

                    ImageVisitable v = getTestEnrollment(testId);
                    boolean matchWasPersisted = false;
                    if (v != null) {
                        // Reach is persisted only when the variant is found; otherwise the run
                        // listeners are told it was not persisted.
                        matchWasPersisted = enrollmentStore.recordReach(testId, v.getPhase());
                        clearCache();
                    }
                    notifyRunListeners(testId, matchWasPersisted);
                    reportEnrollment(testId);
                }
                syncScheduler.scheduleSync();
            }
        } finally {
            // Runs even if the work above throws, as long as the duplicate check passed.
            notifyListenersOfTest(testId);
        }
    }

    /**
     * Adds the value to the named metric and passes it to the tracker and the listeners in an
     * argument map under a single key, then schedules a sync.
     */
    public void recordMetric(String metricName, double value) {
        if (shutdownFlag.get()) return;
        synchronized (this) {
            metricsStore.addValue(metricName, value);
            Map<String,Object> args = new HashMap<>();
            args.put(strings[18], value);
            eventTracker.trackEvent(metricName, EventPayload.METRIC, args);
            notifyTrackingListeners(metricName, EventPayload.METRIC, args);
            syncScheduler.scheduleSync();
        }
    }

    /**
     * Counts as 1.0 with an empty argument map; unlike recordEventCount, the listeners are
     * notified inside the lock.
     */
    public void incrementCounter(String metricName) {
        if (shutdownFlag.get()) return;
        synchronized (this) {
            metricsStore.addValue(metricName, 1.0);
            Map<String,Object> args = new HashMap<>();
            eventTracker.trackEvent(metricName, EventPayload.METRIC, args);
            notifyTrackingListeners(metricName, EventPayload.METRIC, args);
            syncScheduler.scheduleSync();
        }
    }

    /**
     * The verbose log runs before the null check, so a null name is logged with a placeholder and
     * then raises NullPointerException.
     */
    public void logEvent(String metricName, EventPayload eventType, Map<String, Object> args)
    {
        if (shutdownFlag.get()) return;
        if(VerboseLogger.output != null) {
            String displayName = metricName == null ? strings[49] : metricName;
            VerboseLogger.log(strings[47] + eventType + strings[48] + displayName + "");
        }
        if (metricName == null) {
            throw new NullPointerException(strings[50]);
        }
        // Before any metadata update every type is accepted and the tracker is resumed; afterwards
        // types outside the allowed set are dropped silently.
        if (allowedEventTypes == null) {
            eventTracker.resume();
        } else if (!allowedEventTypes.contains(eventType)) {
            return;
        }
        // Listeners hear about the event before it is counted and outside the lock.
        notifyTrackingListeners(metricName, eventType, args);
        synchronized (this) {
            // ATTRIBUTE and LIFECYCLE events are tracked but not counted; every other type is
            // counted under its V3 prefix plus the name built by buildMetricName.
            if (eventType != EventPayload.ATTRIBUTE && eventType != EventPayload.LIFECYCLE) {
                metricsStore.addValue(eventType.getV3Prefix() + buildMetricName(metricName, eventType, args), 1.0);
            }
            eventTracker.trackEvent(metricName, eventType, args);
            syncScheduler.scheduleSync();
        }
    }

    // Interaction and state events are keyed by values taken from their arguments
    private static String buildMetricName(String name, EventPayload eventPayload, Map<String, Object> args) {
        // Types other than INTERACTION and STATE keep their name unchanged; for these two the
        // result is built only from argument values, so the name parameter never appears in it,
        // and args must be non-null.
        if (eventPayload != EventPayload.INTERACTION && eventPayload != EventPayload.STATE) {
            return name;
        }
        String modifier = "";
        if (args.containsKey(strings[25])) {
            modifier += args.get(strings[32]);
        }
        if(strings[26].equals(args.get(strings[35]))) {
            if(args.containsKey(strings[28])) {
                // A separator goes in only when something was already collected, so the result
                // never starts with one.
                if (modifier.length() > 0) {
                    modifier += strings[34];
                }
                modifier += args.get(strings[30]);
            }
        } else if (strings[23].equals(args.get(strings[22]))) {
            if(args.containsKey(strings[31])) {
                if (modifier.length() > 0) {
                    modifier += strings[33];
                }
                modifier += args.get(strings[29]);
            }
        }
        // Without this key the collected values are returned as they are, possibly empty.
        if (!args.containsKey(strings[21])) {
            return modifier;
        }
        if (modifier.length() > 0) {
            modifier += strings[36] + args.get(strings[24]) + "";
        } else {
            modifier += args.get(strings[27]);
        }
        return modifier;
    }

    /**
     * Goes straight to the tracker: there is no allowed-type check, no metrics count and no
     * listener notification.
     */
    public void trackEventWithAttributes(String metricName, Map<String, Object> args)
    {
        if (shutdownFlag.get()) return;
        eventTracker.trackCustomEvent(metricName, args);
        syncScheduler.scheduleSync();
    }

    public void recordEventCount(String metricName)
    {
        if (shutdownFlag.get()) return;
        Map<String, Object> fields = new HashMap<>();
        // Listeners are notified before the lock is taken, and the count is then added as 1.0
        // under the lock.
        notifyTrackingListeners(metricName, EventPayload.METRIC, fields);
        synchronized (this) {
            metricsStore.addValue(metricName, 1.0);
            eventTracker.trackEvent(metricName, EventPayload.METRIC, fields);
            syncScheduler.scheduleSync();
        }
    }

    public void recordMetricDelta(String metricName, double value)
    {
        if (shutdownFlag.get()) return;
        synchronized (this) {
            // Uses recordValue rather than the addValue used by recordMetric; the argument map
            // carries the value under its own key.
            metricsStore.recordValue(metricName, value);
            Map<String,Object> args = new HashMap<>();
            args.put(strings[19], value);
            eventTracker.trackEvent(metricName, EventPayload.METRIC, args);
            notifyTrackingListeners(metricName, EventPayload.METRIC, args);
            syncScheduler.scheduleSync();
        }
    }


    public void uploadPendingData() {
        if (shutdownFlag.get()) return;
        SessionData sessionData;
        MetadataResponse results;
        Map<String, Object> userAttributes;
        Map<String, Object> appAttributes;
        long snapshotVersion;
        List<JSONObject> events;
        List<String> sinkNames;
        // Every input to the upload is read under the lock, and the network call runs after the
        // lock is released so other calls are not blocked.
        synchronized(this) {
            sessionData = sessionManager.getCurrentSession();

            if (sessionData == null) {
                DebugLogger.logWarning(TAG, strings[7]);
                return;
            }

            results = metricsStore.getCurrentResponse();
            userAttributes = eventRecorder.getUserProperties();
            appAttributes = eventRecorder.getDeviceProperties();
            snapshotVersion = metricsStore.getLastUploadTime();
            events = eventTracker.loadPendingJson();
            // Pending events are filtered against the allowed types before they are sent.
            removeDisallowedMetrics(events);

            sinkNames = sessionData.getExperimentData().getDataSinkNames();
            // Without a session or configured sink names nothing is uploaded, and the pending
            // events stay with the tracker.
            if (sinkNames == null || sinkNames.size() == 0) {
                DebugLogger.logWarning(TAG, strings[8]);
                return;
            }
        }

        HttpURLConnection connection = syncScheduler.upload(sinkNames, sessionData, results, userAttributes, appAttributes, snapshotVersion, events, getMetadata());
        // Only an opened connection marks the response as uploaded and hands the events to it; a
        // null connection leaves everything pending.
        if (connection != null) {
            metricsStore.markUploaded(results);
            eventTracker.uploadJson(events, connection);
        }
    }

    /**
     * Each metric key is classified by its first character; keys whose letter maps to no type, or
     * any key while allowedEventTypes is null, are kept. Keys must be non-empty because
     * substring(0,1) throws on an empty one. Removal goes through the JSONObject's key iterator.
     */
    protected void removeDisallowedMetrics(List<JSONObject> events) {
        for (JSONObject event : events) {
            JSONObject metrics = event.optJSONObject(strings[81]);
            if(metrics != null) {
                Iterator<?> keys = metrics.keys();
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    String letterCode = key.substring(0,1);
                    EventPayload type = EventTypeCodes.byLetter.get(letterCode);
                    if(type == null || allowedEventTypes == null || allowedEventTypes.contains(type)) {
                        continue;
                    }
                    keys.remove();
                }
            }
        }
    }

    public synchronized void shutdown() {
        // compareAndSet makes only the first call stop the tracker's sending, close the metrics
        // store and shut down the scheduler; later calls do nothing.
        if (shutdownFlag.compareAndSet(false, true)) {
            eventTracker.startSending();
            metricsStore.close();
            syncScheduler.shutdown();
        }
    }

    public List<LoggableItem> getActiveTests() {
        // Returns a new empty list after shutdown or when there is no metadata.
        if(shutdownFlag.get()) return new ArrayList<>();
        MetadataSnapshot result = sessionManager.getMetadata();
        if (result == null) {
            return new ArrayList<>();
        } else {
            return result.getActiveTests();
        }
    }

    public SessionData getCurrentSession() {
        return sessionManager.getCurrentSession();
    }

    public synchronized void updateUserAttributes(Map<String, Object> userAttributes)
    {
        // Goes through setAttributes, so a non-empty map requests a metadata refresh.
        setAttributes(AttributeType.USER, userAttributes);
    }

    public synchronized Object getAttribute(AttributeType attributeType, String key)
    {
        return eventRecorder.getValue(attributeType, key);
    }

    public synchronized void setAttribute(AttributeType attributeType, String key, Object value)
    {
        // Wraps the single key and value in an AttributeMap so the map-based path handles it.
        setAttributes(attributeType, new AttributeMap(this, key, value));
    }

    public synchronized void setAttributes(AttributeType attributeType, Map<String, Object> properties)
    {
        if (shutdownFlag.get()) return;
        // A refresh is requested whenever the map is non-empty, even if nothing changed, and never
        // for ENROLLMENT_COUNT; properties must be non-null.
        boolean attributesChanged = eventRecorder.tryRecordEvent(attributeType, properties);
        if (attributesChanged || !properties.isEmpty()) {
            if (attributeType != AttributeType.ENROLLMENT_COUNT) {
                postStateUpdate(strings[64]);
            }
        }
    }

    public synchronized void applyAttributeType(AttributeType attributeType) {
        applyAttributeTypes(Arrays.asList(attributeType));
    }

    public synchronized void applyAttributeTypes(List<AttributeType> attributeTypes) {
        if (shutdownFlag.get()) return;
        // Each type is added before a single state update is posted for the whole list.
        for (AttributeType attributeType : attributeTypes) {
            eventRecorder.addEvent(attributeType);
        }
        postStateUpdate(strings[20]);
    }

    // requests metadata again when the current session holds a view event
    private synchronized void postStateUpdate(final String updateName) {
        // The refresh runs with a PostStateTask callback carrying updateName, and only if the
        // current experiment data is a ViewEvent.
        SessionData sessionData = sessionManager.getCurrentSession();
        if(sessionData != null && sessionData.getExperimentData() instanceof ViewEvent) {
            requestMetadata(new PostStateTask(this, updateName));
        }
    }

    /**
     * Keeps the order of dataSinks and includes only active sinks whose token matches a name; the
     * break stops a sink from being added twice when a name is repeated.
     */
    private List<EventSink> filterDataSinks(List<String> sinks)
    {
        List<EventSink> filteredList = new ArrayList<>();
        for (EventSink sink : dataSinks) {
            if (sink.isActive()) {
                for (String name : sinks) {
                    if (name.contentEquals(sink.getToken())) {
                        filteredList.add(sink);
                        break;
                    }
                }
            }
        }
        return filteredList;
    }

    public synchronized void sendEnrollmentToSinks(ImageVisitable v) {
        // Returns early if no configured sink is active, or if the test or variant name is empty.
        final List<EventSink> filteredSinks = filterDataSinks(configProvider.getConfig().getEnrollmentSinkNames());
        if (filteredSinks.isEmpty()) {
            return;
        }

        final String testName = v.getTestName();
        final String variantName = v.getVariantName();
        if (TextUtils.isEmpty(testName) || TextUtils.isEmpty(variantName)) {
            return;
        }
        final String enrollmentKey = strings[3];

        Map<String, String> data = new HashMap<>();
        data.put(strings[2], v.getTestName());
        data.put(strings[0], v.getVariantName());
        data.put(strings[1], testName + "" + variantName);

        // Attaches the full list of tests the user participated in, each as test name joined with
        // variant name, to every matching sink.
        Map<String, ApptimizeTestInfo> tests = getTestInfos();
        List<String> enrollments = new ArrayList<>();
        for (String name : tests.keySet()) {
            ApptimizeTestInfo testInfo = tests.get(name);
            if (testInfo.userHasParticipated()) {
                enrollments.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
            }
        }

        String[] enrollmentsArray = enrollments.toArray(new String[enrollments.size()]);
        for (EventSink sink : filteredSinks) {
            sink.recordEvent(strings[5], data);
            sink.recordAttributes(strings[4], enrollmentsArray);
        }
    }

    /**
     * Builds the ApptimizeTestInfo for an enrolled test variant.
     * @param v the enrolled test variant
     * @return the test info
     */
    private ApptimizeTestInfo buildTestInfo(ImageVisitable v) {
        Long testId = v.getTestId();

        // Start and reach dates are optional; the reach date comes from the persisted reach map
        // keyed by test ID.
        Date startDate = null;
        if (v.getEnrolledTime() != null) {
            startDate = ApptimizeUtils.toDate(v.getEnrolledTime());
        }
        Date reachDate = null;
        Map<Long,Long> persistedDates = enrollmentStore.getReachDates();
        if (persistedDates.containsKey(testId)) {
            reachDate = ApptimizeUtils.toDate(persistedDates.get(testId));
        }

        // Same test-and-cycle key that reportEnrollment writes, so the count is the stored phase
        // or 0 if nothing was stored yet.
        String lookupKey = "" + testId + "" + v.getCycle();
        Integer count = (Integer) eventRecorder.getValue(AttributeType.ENROLLMENT_COUNT, lookupKey);
        if (count == null) {
            count = 0;
        }
        boolean isActive = enrollmentStore.isActive(testId.longValue());

        return new ApptimizeTestInfo(
                                            v.getTestName(),
                                            v.getVariantId(),
                                            v.getExperimentKey(),
                                            v.getVariantName(),
                                            testId,
                                            startDate,
                                            reachDate,
                                            isActive,
                                            v.getCycle(),
                                            v.getPhase(),
                                            count,
                                            getCustomerUserId(),
                                            getEnvironmentName());
    }

    /**
     * Returns an ApptimizeTestInfo for each enrolled test, keyed by test name.
     * The result is cached until the cache is cleared.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        // A cache hit is returned as is; the empty maps returned below for a missing session or
        // non-ViewEvent data are not cached, so later calls try again.
        Map<String, ApptimizeTestInfo> testInfos = testInfoCache.get();
        if (testInfos != null) {
            DebugLogger.logVerbose(TAG, strings[9]);
            return testInfos;
        }

        testInfos = new HashMap<>();
        SessionData sessionData = sessionManager.getCurrentSession();
        if (sessionData == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        ExperimentData baseEvent = sessionData.getExperimentData();
        if (!(baseEvent instanceof ViewEvent)) {
            return Collections.unmodifiableMap(testInfos);
        }
        ViewEvent viewEvent = (ViewEvent)baseEvent;

        // Enrolled tests without a variant are skipped with a warning; results are keyed by test
        // name, so two tests with the same name keep the later one.
        for (Long testId : getEnrolledTestIds()) {
            ImageVisitable v = viewEvent.getVariant(testId);

            if (v == null) {
                DebugLogger.logWarning(TAG, strings[10] + testId + strings[12]);
                continue;
            }

            ApptimizeTestInfo testInfo = buildTestInfo(v);
            testInfos.put(v.getTestName(), testInfo);
        }

        DebugLogger.logVerbose(TAG, strings[11]);
        return Utils.setAndReturn(testInfoCache, Collections.unmodifiableMap(testInfos));
    }

    /**
     * Returns an ApptimizeInstantUpdateOrWinnerInfo for each instant update and winner
     * currently in effect, keyed by variable name. The result is cached until the cache is cleared.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        // Same cache rule as getTestInfos; the result needs both a live session holding a
        // ViewEvent and a metadata snapshot.
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateInfos = instantUpdateCache.get();
        if (instantUpdateInfos != null) {
            DebugLogger.logVerbose(TAG, strings[46]);
            return instantUpdateInfos;
        }

        instantUpdateInfos = new HashMap<>();
        SessionData sessionData = sessionManager.getCurrentSession();
        if (sessionData == null) {
            return Collections.unmodifiableMap(instantUpdateInfos);
        }

        MetadataSnapshot metadata = sessionManager.getMetadata();
        if (metadata == null) {
            return Collections.unmodifiableMap(instantUpdateInfos);
        }

        ExperimentData baseEvent = sessionData.getExperimentData();
        if (!(baseEvent instanceof ViewEvent)) {
            return Collections.unmodifiableMap(instantUpdateInfos);
        }
        ViewEvent viewEvent = (ViewEvent)baseEvent;

        Collection<Variable> instantUpdates = metadata.getInstantUpdates().values();
        List<LoggableItem> activeTests = metadata.getActiveTests();
        String variableName;
        List<NetworkEvent> networkedEvents = viewEvent.getNetworkEvents();

        for(NetworkEvent networkEvent : networkedEvents){
            List<Experiment> experiments = networkEvent.getExperiments();
            if (experiments == null)
                continue;
            for (Experiment experiment: experiments){
                // A network event qualifies when one of its experiments is a plain Variable listed
                // among the instant updates, or a ComputedVariable whose source is an active test.
                if ((experiment instanceof Variable && instantUpdates.contains(experiment))
                        || (experiment instanceof ComputedVariable
                                && activeTests.contains(((ComputedVariable) experiment).getSource()))) {
                    variableName = networkEvent.getName();
                    InfoKind infoKind;
                    // The entry is an instant update if the network event says so and a winner
                    // otherwise; each kind fills only its own ID and name fields and leaves the
                    // other pair null.
                    if (networkEvent.isInstantUpdate()) {
                        infoKind = InfoKind.INSTANT_UPDATE;
                    } else {
                        infoKind = InfoKind.WINNER;
                    }
                    // Keyed by network event name, so a later event with the same name replaces an
                    // earlier one.
                    instantUpdateInfos.put(variableName, new ApptimizeInstantUpdateOrWinnerInfo(
                            infoKind,
                            networkEvent.isInstantUpdate() ? networkEvent.getInstantUpdateId() : null,
                            networkEvent.isInstantUpdate() ? networkEvent.getName() : null,
                            networkEvent.isWinner() ? networkEvent.getWinnerTestId() : null,
                            networkEvent.isWinner() ? networkEvent.getName() : null,
                            networkEvent.getVariantId(),
                            networkEvent.getVariantName(),
                            getCustomerUserId(),
                            getEnvironmentName()
                    ));
                    // one entry per network event
                    break;
                }
            }
        }

        DebugLogger.logVerbose(TAG, strings[45]);
        return Utils.setAndReturn(instantUpdateCache, Collections.unmodifiableMap(instantUpdateInfos));
    }

    /**
     * Gets a map from each enrolled test ID to a map with the test and variant IDs and names.
     * @return A map containing all enrolled tests and variants for this user
     */
    public synchronized Map<Long, Map<String,Object>> getEnrollmentData() {
        // Not cached: rebuilt on each call, with one read-only map of four entries per enrolled
        // variant, keyed by test ID.
        Map<Long, Map<String,Object>> testInfos = new HashMap<>();
        SessionData sessionData = sessionManager.getCurrentSession();
        if(sessionData == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        ExperimentData baseEvent = sessionData.getExperimentData();
        if(!(baseEvent instanceof ViewEvent)) {
            return Collections.unmodifiableMap(testInfos);
        }
        ViewEvent event = (ViewEvent)baseEvent;

        List<ImageVisitable> enrolledVariants = event.getEnrolledVariants();
        for(ImageVisitable variant : enrolledVariants) {
            Map<String,Object> testInfo = new HashMap<>();
            testInfo.put(strings[66], variant.getTestId());
            testInfo.put(strings[68], variant.getVariantName());
            testInfo.put(strings[69], variant.getVariantId());
            testInfo.put(strings[67], variant.getTestName());
            testInfos.put(variant.getTestId(), Collections.unmodifiableMap(testInfo));
        }

        return Collections.unmodifiableMap(testInfos);
    }

    public synchronized void setCustomerUserId(String userId) {
        // The same ID, including null followed by null, changes nothing.
        if (!Utils.nullSafeEquals(customerUserId, userId)) {
            // Old variants are reported as unenrolled from the previous snapshot before the ID
            // changes, and the caches are cleared so no stale info survives.
            unenrollAllTests(sessionManager.getMetadata());
            clearCache();
            customerUserId = userId;
            eventTracker.enqueue(userId);
            sessionManager.setCustomerUserId(userId);
            // Re-applying the user attribute types may request a metadata refresh; afterwards the
            // current snapshot is announced against a null old snapshot.
            applyAttributeTypes(
                    Arrays.asList(
                            AttributeType.USER,
                            AttributeType.USER_PROFILE,
                            AttributeType.USER_SEGMENT,
                            AttributeType.USER_TARGETING,
                            AttributeType.USER_DERIVED));
            swapMetadata(null, sessionManager.getMetadata());
        }
    }

    // The user, as the live editor evaluates records for them.
    public String getUserId() {
        // Returns the same field as getCustomerUserId.
        return customerUserId;
    }

    public String getAnonymousId() {
        return userContext.getAnonymousId();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return eventRecorder.getUserProperties();
    }

    public Set<String> getGroupIds() {
        return userContext.getGroupIds();
    }

    Configuration getConfiguration() {
        return configProvider.getConfig();
    }

    // Marks the test of the enrolled variant reached.
    public void trackVariant(long variantId) {
        // Every variant in the metadata is compared, and each match goes through enrollInTest,
        // which does its own shutdown check and duplicate suppression.
        MetadataSnapshot metadata = getMetadata();
        if (metadata == null) {
            return;
        }
        for (ImageVisitable variant : metadata.getVariants(metadata.getTestIds())) {
            if (variant.getVariantId() == variantId) {
                enrollInTest(variant.getTestId());
            }
        }
    }

    // Forgets the tests reached and the ones enrolled on request.
    public void reset() {
        // reportedTestIds is cleared under the lock; clearEnrolledTests then returns early after
        // shutdown, so in that case only this first step happens.
        synchronized (this) {
            reportedTestIds.clear();
        }
        clearEnrolledTests();
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setExperimentRunListener(Apptimize.OnExperimentRunListener runListener)
    {
        // The setters replace the listener atomically; notifications already handed off keep the
        // listener captured when they started.
        experimentRunListener.set(runListener);
    }

    public void setTestRunListener(Apptimize.OnTestRunListener runListener)
    {
        testRunListener.set(runListener);
    }

    public void setEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener enrollmentListener)
    {
        this.enrollmentListener.set(enrollmentListener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // A listener added after notifyProcessed copied the list is not notified in that round.
        experimentsProcessedListeners.add(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    public void addMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.add(listener);
    }

    public void removeMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledTestIds() {
        // Returns sessionManager's enrolled set, not the explicit enrolledTestIds field.
        return sessionManager.getEnrolledTestIds();
    }

    public synchronized CustomAttributeProvider getCustomAttributesProvider() {
        return customAttributes;
    }

    /**
     * Not synchronized; it reads whatever snapshot sessionManager holds at that moment.
     */
    public MetadataSnapshot getMetadata() {
        return sessionManager.getMetadata();
    }

    public synchronized Map<String, Object> getAttributes() {
        // Only device properties, behind a read-only view; getAllAttributes returns every
        // category.
        return Collections.unmodifiableMap(eventRecorder.getDeviceProperties());
    }

    public synchronized Map<String, Object> getAllAttributes() {
        return eventRecorder.getAllProperties();
    }

    public synchronized Map<String,Object> getAttributesByType(PropertyFilter propertyFilter) {
        return eventRecorder.getPropertiesFor(propertyFilter);
    }

    public synchronized Map<String, Object> getAttributeMap(AttributeType type) {
        return eventRecorder.getByCategory(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        // Read-only views over the stores' own maps, used when building an EvaluationContext.
        return Collections.unmodifiableMap(featureFlagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getCustomDataSets() {
        return Collections.unmodifiableMap(providerRegistry.getDataSets());
    }

    /**
     * Static form of getAttributeMap for callers that hold only an EventRecorder.
     */
    public static Map<String, Object> getAttributeValues(EventRecorder eventRecorder, AttributeType attributeType) {
        return eventRecorder.getByCategory(attributeType);
    }

    /**
     * After this runs, the next getTestInfos or getInstantUpdateInfos call rebuilds its map.
     */
    private void clearCache() {
        DebugLogger.logVerbose(TAG, strings[44]);
        testInfoCache.set(null);
        instantUpdateCache.set(null);
    }

    static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Indexed by fixed positions throughout this class, so every index used must stay below the 82
     * entries created below.
     */
    private static final String[] strings;

    static {
        // Fills all 82 entries once, when the class is loaded, by passing each through decode.
        String[] decoded = new String[82];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // XORs each character with one of five key values chosen by position modulo 5, so the
        // pattern repeats every five characters and running it twice restores the input. The
        // result is interned, so equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
