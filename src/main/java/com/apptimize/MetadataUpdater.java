/*
 * Chooses which metadata to apply, runs it through a linked chain of event handlers and applies
 * the result. refresh and the trackEvent variants feed process, which nests a MetaDataCallback
 * inside the chain twice: first under the requested mode, then under APPLIED. applyMetadataResults
 * builds the new snapshot, updates feature flags and stores the session in dataSource. The current
 * snapshot, its version counter, the recorded editor event and the customer user id are shared
 * state guarded by this object's lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies metadata to the session: the newest of the stored session, the downloaded metadata
 * and the event that the editor recorded goes through the handler chain, is evaluated for the
 * user, kept as the stored session, and reported to the session callback.
 */
class MetadataUpdater {
    static final String TAG = MetadataUpdater.class.getSimpleName();

    private final MetadataSource dataSource;
    private final MetadataSource cacheSource;
    private PreprocessorHolder handlers;
    private final FeatureFlagStore featureFlagStore;
    private String customerUserId;
    private SessionCallback callback;
    private MetadataSnapshot metadata;
    private ViewEvent recordedEvent;
    private long snapshotVersion;

    MetadataUpdater(SdkContext context, MetadataSource dataSource, MetadataSource cacheSource, List<EventHandler> handlers,
                    ConfigProvider configProvider, FeatureFlagStore featureFlagStore, String environmentName,
                    String customerUserId, String appKey, ProviderRegistry dataSetSource) {
        this.dataSource = dataSource;
        this.cacheSource = cacheSource;
        // Walking the list backwards and prepending builds the chain in list order while skipping
        // nulls, so handlers [A, null, B] give A then B. An empty or all-null list leaves handlers
        // null.
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i) != null) {
                this.handlers = new PreprocessorHolder(handlers.get(i), this.handlers);
            }
        }
        this.featureFlagStore = featureFlagStore;
        this.customerUserId = customerUserId;
    }

    // The handler chain from the given holder on, ending in the completion.
    static CompletionCallback wrapCallback(ProcessingMode mode, ExperimentData data, PreprocessorHolder preprocessors,
                                           CompletionCallback completion) {
        // A null chain means there are no handlers, so the completion is returned unwrapped.
        return preprocessors == null ? completion : new PreprocessingCallback(preprocessors, completion, mode, data);
    }

    synchronized void setCallback(SessionCallback callback) {
        this.callback = callback;
    }

    /**
     * Applies the newest metadata there is: the editor's recorded event, else downloaded metadata
     * newer than the stored session, else the stored session. Without any the callback fails.
     */
    synchronized void refresh(MetadataResponse results, Set<Long> forced, boolean showHotfixes, EvaluationContext filterState,
                              CompletionCallback completion) {
        SessionData stored = dataSource.getSessionData();
        SessionData cached = cacheSource.getSessionData();
        if (recordedEvent != null) {
            process(ProcessingMode.LOCAL, recordedEvent, dataSource, results, stored, forced, showHotfixes, filterState, completion);
        } else if (cached != null && (stored == null || cached.getMetadataVersion() > stored.getMetadataVersion())) {
            process(ProcessingMode.FETCH, cached.getExperimentData(), cacheSource, results, stored, forced, showHotfixes, filterState, completion);
        } else if (stored != null) {
            process(ProcessingMode.LOCAL, stored.getExperimentData(), dataSource, results, stored, forced, showHotfixes, filterState, completion);
        } else {
            // With no recorded event, no cache and no stored session, there is nothing to apply.
            completion.onError();
        }
    }

    // Applies an event's metadata, keeping the event's name and category with the session.
    synchronized void trackEvent(ViewEvent event, String eventName, String category, boolean runTest, MetadataResponse results,
                                 Set<Long> forced, boolean showHotfixes, EvaluationContext filterState, CompletionCallback completion) {
        process(runTest ? ProcessingMode.FETCH : ProcessingMode.LOCAL, event, dataSource, results,
                session(event, eventName, category, forced), forced, showHotfixes, filterState, completion);
    }

    // The same, with what is on the device only.
    synchronized void trackLocalEvent(ViewEvent event, String eventName, String category, MetadataResponse results,
                                      Set<Long> forced, boolean showHotfixes, EvaluationContext filterState, CompletionCallback completion) {
        process(ProcessingMode.LOCAL, event, dataSource, results, session(event, eventName, category, forced), forced,
                showHotfixes, filterState, completion);
    }

    private SessionData session(ViewEvent event, String eventName, String category, Set<Long> forced) {
        // The session passed in carries the event's own version and the current customer user id,
        // and its user attributes are null.
        return new SessionData(event, forced, customerUserId, null, event.getVersion(), eventName, category);
    }

    private void process(ProcessingMode mode, ExperimentData data, MetadataSource source, MetadataResponse results,
                         SessionData session, Set<Long> forced, boolean showHotfixes, EvaluationContext filterState,
                         CompletionCallback completion) {
        CompletionCallback apply = new MetaDataCallback(this, data, source, results, session, forced, showHotfixes,
                filterState, completion);
        // The outer wrap runs the chain under the requested mode and completes into the inner
        // wrap, which runs it again under APPLIED before reaching apply. With no handlers, both
        // wraps return apply itself, which then completes directly.
        wrapCallback(mode, data, handlers, wrapCallback(ProcessingMode.APPLIED, data, handlers, apply)).onComplete();
    }

    /**
     * Enrolls the user in the processed metadata, keeps it as the stored session and reports it.
     */
    void applyMetadataResults(MetadataSource source, ExperimentData data, MetadataResponse results, SessionData session,
                              Set<Long> forced, boolean showHotfixes, EvaluationContext filterState) {
        // The new state is built under the lock, but the session callback is called after the lock
        // is released, so the callback runs without this object's lock held.
        MetadataSnapshot oldSnapshot;
        MetadataSnapshot newSnapshot;
        SessionCallback sessionCallback;
        synchronized (this) {
            // User attributes, event name and category come from the session passed in, if any.
            // The user id and forced tests come from the current values.
            SessionData applied = new SessionData(data, forced, customerUserId,
                    session == null ? null : session.getUserAttributes(), data.getVersion(),
                    session == null ? null : session.getEventName(), session == null ? null : session.getCategory());
            if (data instanceof ViewEvent) {
                featureFlagStore.update(((ViewEvent) data).getData());
            }
            oldSnapshot = metadata;
            newSnapshot = new MetadataSnapshot(applied, filterState);
            metadata = newSnapshot;
            // snapshotVersion rises by one for each applied snapshot, so callers can tell whether
            // the snapshot changed since they last read it.
            snapshotVersion++;
            // Whichever source the data came from, it is written to dataSource, so the next
            // refresh compares the cache with this session.
            dataSource.setSessionData(applied);
            sessionCallback = callback;
        }
        if (sessionCallback != null) {
            // The third argument is true only for the first snapshot this updater applies.
            sessionCallback.onMetadataApplied(oldSnapshot, newSnapshot, oldSnapshot == null, results);
        }
    }

    synchronized void recordEvent(ViewEvent event) {
        // While set, refresh applies this event ahead of any stored or cached metadata.
        recordedEvent = event;
    }

    // Drops the editor's recorded event: the server's metadata applies again.
    synchronized void resetModifiedTests() {
        recordedEvent = null;
    }

    synchronized SessionData getCurrentSession() {
        return metadata == null ? null : metadata.getSessionData();
    }

    synchronized MetadataSnapshot getMetadata() {
        return metadata;
    }

    synchronized Set<Long> getEnrolledTestIds() {
        Set<Long> ids = new HashSet<>();
        if (metadata != null) {
            // Ids come only from variants the snapshot can find, so a test without an enrolled
            // variant is left out. The result is a fresh unmodifiable copy.
            for (ImageVisitable variant : metadata.getVariants(metadata.getTestIds())) {
                ids.add(variant.getTestId());
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    synchronized long getSnapshotVersion() {
        return snapshotVersion;
    }

    synchronized void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    void onPendingCleared() {
        DebugLogger.logVerbose(TAG, "No other process has updates pending");
    }
}
