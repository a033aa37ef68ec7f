/*
 * Holds the SDK's state in static fields and exposes it through static methods. setup builds every
 * part once, in order: settings and network, the event store and request manager, the stored and
 * downloaded metadata, the experiment manager, the optional live-editor link, the process link,
 * the view mirror and change pipeline; it then activates the experiments and starts the metadata
 * fetcher. The other public methods wrap their work in task objects: calls that return nothing
 * hand one to TaskRunner.execute, and reads either call a result task's get or read an
 * AtomicReference that the task filled.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's facade.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();
    static final String logTag = TAG;

    /**
     * Null until setup has built every part; setup's first check and disable both go by it.
     */
    static SdkState core;
    static NetworkState network;
    // The offline mode set before setup, which setup applies.
    static Boolean pendingOffline;
    // The device-state guard: a call that it logs is skipped.
    static DeviceStateStore guard;
    /**
     * Assigned the same instance as guard in setup.
     */
    static DeviceStateStore apiGuard;
    /**
     * Set by setup after its first check; the value and test methods pass it to their tasks, so
     * before setup they get null.
     */
    static ApptimizeOptions options;
    // The properties of the app's assets that setup read.
    static Properties properties;

    static int flag;
    static int flowFlag;
    static int branchFlag;
    static int flowState;

    /**
     * Reported to MetadataStateChangedListener as a set, so more than one can hold at once.
     */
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

    /**
     * Logs, for instance, "getTestInfo was called before setup" at warning level under TAG.
     */
    static void logNotInitialized(String method) {
        DebugLogger.logWarningTagged(TAG, method + " was called before setup");
    }

    // The SDK was disabled for the app: its experiments stop.
    static void disable() {
        // Before setup core is null and this does nothing.
        if (core != null) {
            core.getExperiments().shutdown();
        }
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
        // The method is synchronized and core is set only near its end, so a second caller waits
        // and then returns here; if a call throws before that point, core stays null and the next
        // call builds everything again.
        if (core != null) {
            DebugLogger.logWarningTagged(TAG, "The SDK is set up already");
            return;
        }
        // Most parts below are given the application context, which outlives the activity that may
        // have called setup.
        Context appContext = context.getApplicationContext();
        Apptimize.options = options;
        DebugLogger.setLevel(options.getLogLevel());
        // LoadPropertiesTask fills this reference; properties gets whatever it holds when execute
        // returns, null if nothing was stored.
        AtomicReference<Properties> loaded = new AtomicReference<>();
        TaskRunner.execute(new LoadPropertiesTask(appContext, loaded));
        properties = loaded.get();
        SdkContext sdk = new SdkContext();
        // Made the default context before the preference store and the device id are read through
        // it.
        SdkContext.defaultContext = sdk;
        PreferenceStore.init(sdk);
        String deviceId = ApptimizeUtils.getStoredValue(appContext, sdk);
        PreferenceStore.getInstance().initStorage(appContext);
        guard = apiGuard = new DeviceStateStore(appContext, sdk, false, true);
        ErrorReporter.setInfoProvider(new InfoProvider(appContext, ApptimizeUtils.isDebuggable(appContext, sdk)));
        network = new NetworkState();
        // An offline mode set before setup is applied before the API client and the editor link,
        // which both read this network state, are built.
        if (pendingOffline != null) {
            network.setOffline(pendingOffline);
        }
        // The server and editor addresses from the options, null when the app set none; the
        // example activity passes its loopback server here.
        sdk.settings = new Settings(options.getServerUrl(), options.getEditorUrl());
        ApiClient api = new ApiClient(sdk.settings, new Random(),
                new NameValuePair(deviceId, ApptimizeUtils.getDeviceName(options, deviceId)), appKey, sdk, network);

        // The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor.
        StorageProvider store = EventStore.getInstance(appContext, StoreType.PRIMARY,
                (ThreadPoolExecutor) Executors.newCachedThreadPool());
        EventRecorder recorder = new EventRecorder(store, sdk);
        sdk.recorder = recorder;
        RequestManager requests = new RequestManager(store, new Stopwatch(), sdk, new SyncLock(store, sdk),
                new TaskQueue(ThreadPools.taskExecutor));
        File files = appContext.getFilesDir();
        // The stored session, the downloaded metadata and the enrollment state each live in their
        // own file in the app's files directory.
        MetadataSource stored = new MetadataSource(new File(files, "apptimize-session.json"), sdk);
        MetadataSource downloaded = new MetadataSource(new File(files, "apptimize-metadata.json"), sdk);
        // The customer user id of the stored session is the user's at this start.
        SessionData last = stored.getSessionData();
        // With no stored session the user context starts with the device id and a null customer
        // user id.
        String customerUserId = last == null ? null : last.getUserId();
        sdk.userContext = new UserContext(customerUserId, deviceId);
        ImageCache images = new ImageCache(appContext, new ActivityTracker(), ThreadPools.executor, network, sdk);
        ExperimentManager experiments = new ExperimentManager(stored, downloaded, requests, new MetricsStore(sdk),
                recorder, new FeatureFlagStore(), new ProviderRegistry(),
                new EnrollmentStore(new StateFile(new File(files, "apptimize-state.json"))), options.getExperimentRunListener(),
                options.getTestRunListener(), options.getEnrollmentChangedListener(),
                options.getProcessedListeners(), options.getMetadataListeners(), new CustomAttributeProvider(recorder),
                appKey, null, customerUserId, new HashMap<String, Object>(), new HashMap<String, Object>(), images,
                new SyncScheduler(sdk, api), appContext, sdk, new ConfigProvider(), false, false, false, true);
        // The fetcher is registered with the experiments here but started only after they are
        // activated.
        MetadataFetcher fetcher = new MetadataFetcher(sdk, downloaded, api, network, appKey);
        experiments.registerMetadataCallbacks(fetcher);
        // Built only when the options name an editor address; otherwise link stays null, and so do
        // the editor screen and the pipeline handler below.
        SessionManager link = options.getEditorUrl() == null ? null : new SessionManager(appKey, deviceId,
                appContext.getPackageName(), AppIdentity.defaultSessionId(), new SocketConnectionFactory(), experiments,
                new Syncer(experiments), sdk, false, !network.isOffline(), FeatureFlags.debugMode);
        Config state = sdk.getState();
        ExperimentStore relays = new ExperimentStore(state.relays, state);
        // An app with an activity in another process gets the bound ServiceClient, which may pause
        // the request manager; a one-process app gets the stub. Both share the relays store.
        if (ApptimizeUtils.hasSeparateProcessActivity(appContext)) {
            ServiceClient client = new ServiceClient(relays, appContext, sdk.getErrorReporter());
            client.pauseController = requests;
            state.processes = client;
        } else {
            state.processes = new StubServiceClient(relays);
        }
        AbstractServiceClient processes = state.processes;
        // Registration marks the state as shared; the listener is set before bind and register so
        // that a registration reported by either is not missed.
        processes.setListener(() -> state.shared = true);
        processes.bind();
        processes.register();
        MethodProbe.probe();
        // The view mirror that the change pipeline and the editor screen use (the items' actions are not carried out here).
        NodeInitializer mirror = new NodeInitializer(new NodeFactory(new ActivityTracker(), action -> { }), experiments::getActiveTests);
        Pipeline pipeline = new Pipeline(mirror, images);
        TaskRunner.execute(new ProxyInitTask(new ProxyDispatcher(requests, recorder, experiments, pipeline)));
        ActivityMonitor monitor = null;
        // The editor screen exists only with a link: it receives the image cache's replies, and
        // the link's handler passes what it gets to the pipeline.
        if (link != null) {
            monitor = new ActivityMonitor(link, appContext, mirror);
            images.setListener(monitor);
            link.setHandler(new PipelineListener(pipeline));
        }
        // core is set only after every part above is built, and before the experiments are
        // activated and the link and fetcher started.
        core = new SdkState(experiments, fetcher, link);
        core.images = images;
        core.pipeline = pipeline;
        core.monitor = monitor;
        experiments.activate();
        if (link != null) {
            link.register(mirror.factory.getActivityTracker());
        }
        fetcher.start();
        RolloutManager.initialize(appContext, appKey, new RolloutRules(true, false));
        AtomicReference<LifecycleManager> lifecycle = new AtomicReference<>();
        // CreateManagerTask fills lifecycle, which is read right after; follow gets the caller's
        // context alongside the mirror, the upload strategy and the editor screen, which may be
        // null.
        new CreateManagerTask(appContext, context, lifecycle).run();
        Tracker tracker = lifecycle.get().follow(context, mirror, requests.getUploadStrategy(), monitor);
        DiagnosticLogger.init(sdk, appContext, experiments, tracker);
        TraceLogger.listener = new WatchdogTimer();
    }

    public static void trackVariant(long variantId) {
        TaskRunner.execute(new TrackVariantTask(variantId));
    }

    // Resolves a declared variable, registers it and sends the variables to the live editor.
    public static <T> ApptimizeVar<T> declareVariable(ApptimizeVar<T> variable) {
        return new ApptimizeVarLoader(variable).load();
    }

    // The enrolled tests, by name.
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return new TestInfoLoader(options).load();
    }

    public static boolean getBooleanValue(String name) {
        return new BooleanResultTask(name, options).get();
    }

    public static double getDoubleValue(String name, double defaultValue) {
        return new DoubleResultTask(defaultValue, name, options).get();
    }

    public static String getStringValue(String name, String defaultValue) {
        return new StringResultTask(defaultValue, name, options).get();
    }

    // Runs the code of the test's enrolled variant (the baseline otherwise); what it threw is thrown again.
    public static void runTest(String testName, ApptimizeTest test) {
        // The task returns what the variant's code threw, or null; it is thrown again here on the
        // caller's thread, so a catch around runTest, as in the example activity, sees it.
        RuntimeException thrown = new ExceptionResultTask(test, testName, options).get();
        if (thrown != null) {
            throw thrown;
        }
    }

    public static Object getUserAttribute(String name) {
        return new AttributeResultTask(name).get();
    }

    // Sets a user attribute, which getUserAttribute reads back.
    public static void setUserAttribute(String attributeName, Object value) {
        TaskRunner.execute(new SetUserAttributeTask(attributeName, value));
    }

    // Tracks a named event.
    public static void track(String eventName) {
        // A null value marks a plain event; the overload below passes the metric's value.
        TaskRunner.execute(new TrackMetricTask(eventName, null));
    }

    // Tracks a named event with a value (a metric).
    public static void track(String eventName, double value) {
        TaskRunner.execute(new TrackMetricTask(eventName, value));
    }

    // The instant updates and winners in effect, by variable name.
    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        // InstantUpdateInfoTask fills this reference; the map is whatever it holds when execute
        // returns, null if nothing was set.
        AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> infos = new AtomicReference<>();
        TaskRunner.execute(new InstantUpdateInfoTask(infos));
        return infos.get();
    }

    public static void setCustomerUserId(String customerUserId) {
        TaskRunner.execute(new IdentifyUserTask(customerUserId));
    }

    public static void setOffline(boolean offline) {
        TaskRunner.execute(new SetOfflineModeTask(offline));
    }

    // Whether the SDK is ready: its method hooks are installed and the guard lets it run.
    public static boolean isReady() {
        // Starts true, so the answer is true unless ReadinessCheckTask sets it false.
        AtomicBoolean ready = new AtomicBoolean(true);
        TaskRunner.execute(new ReadinessCheckTask(ready));
        return ready.get();
    }

    public static void reset() {
        TaskRunner.execute(new ResetManagersTask());
    }
}
