package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's facade.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    static SdkState core;
    static NetworkState network;

    static int flag;
    static int flowFlag;
    static int branchFlag;
    static int flowState;

    public enum ApptimizeMetadataStateFlags {
        AVAILABLE, REFRESHING, UP_TO_DATE
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);
    }

    /**
     * Receives the SDK's log lines.
     */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    static void logMessage(String message) {
        DebugLogger.logInfoTagged(TAG, message);
    }

    // The device was chosen for remote logging: log everything.
    static void onLoggingEnabled() {
        DebugLogger.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    /**
     * Sets the SDK up: builds its parts, starts the experiments from the stored session and
     * downloads the metadata. A second call leaves the SDK as it is.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        if (core != null) {
            DebugLogger.logWarningTagged(TAG, "The SDK is set up already");
            return;
        }
        Context appContext = context.getApplicationContext();
        DebugLogger.setLevel(options.getLogLevel());
        Context2 sdk = new Context2();
        Context2.defaultContext = sdk;
        PreferenceStore.init(sdk);
        String deviceId = ApptimizeUtils.getStoredValue(appContext, sdk);
        PreferenceStore.getInstance().initStorage(appContext);
        ErrorReporter.setInfoProvider(new InfoProvider(appContext, ApptimizeUtils.isDebuggable(appContext, sdk)));
        sdk.userContext = new UserContext(null, deviceId);
        network = new NetworkState();
        ApiClient api = new ApiClient(new Settings(options.getServerUrl()), new Random(),
                new NameValuePair(deviceId, ApptimizeUtils.getDeviceName(options, deviceId)), appKey, sdk, network);

        StorageProvider store = EventStore.getInstance(appContext, StoreType.PRIMARY,
                (ThreadPoolExecutor) Executors.newCachedThreadPool());
        EventRecorder recorder = new EventRecorder(store, sdk);
        sdk.recorder = recorder;
        RequestManager requests = new RequestManager(store, new POSIXStopwatch2(), sdk, new SyncLock(store, sdk),
                new TaskQueue(ThreadPools.taskExecutor));
        File files = appContext.getFilesDir();
        MetadataSource stored = new MetadataSource(new File(files, "apptimize-session.json"), sdk);
        MetadataSource downloaded = new MetadataSource(new File(files, "apptimize-metadata.json"), sdk);
        ExperimentManager experiments = new ExperimentManager(stored, downloaded, requests, new MetricsStore(sdk),
                recorder, new FeatureFlagStore(), new ProviderRegistry(),
                new EnrollmentStore(new StateFile(new File(files, "apptimize-state.json"))), null, null, null,
                options.getProcessedListeners(), options.getMetadataListeners(), new CustomAttributeProvider(recorder),
                appKey, null, null, new HashMap<String, Object>(), new HashMap<String, Object>(), new NoOpListener(),
                new SyncScheduler(sdk, api), appContext, sdk, new ConfigProvider(), false, false, false, true);
        MetadataFetcher fetcher = new MetadataFetcher(sdk, downloaded, api, network, appKey);
        experiments.registerMetadataCallbacks(fetcher);
        core = new SdkState(experiments, fetcher);
        experiments.activate();
        fetcher.start();
        RolloutManager.initialize(appContext, appKey, new RolloutRules(true, false));
        AtomicReference<LifecycleManager> lifecycle = new AtomicReference<>();
        new CreateManagerTask(appContext, context, lifecycle).run();
        Tracker tracker = lifecycle.get().follow(context, experiments, requests.getUploadStrategy());
        DiagnosticLogger.init(sdk, appContext, experiments, tracker);
        Logger2.listener = new WatchdogTimer();
    }
}
