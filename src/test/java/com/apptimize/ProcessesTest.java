package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProcessesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> logged = new CopyOnWriteArrayList<>();
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    // A replicated object: counts its refreshes, and is at the version it is set to.
    static class Entry implements ExperimentLifecycle {
        final AtomicInteger refreshed = new AtomicInteger();
        volatile long version;

        public void refresh() {
            refreshed.incrementAndGet();
        }

        public void pause() {
        }

        public void upload() {
        }

        public long getTimestamp() {
            return version;
        }
    }

    // The app's methods that the hooking runtime finds.
    public static class App {
        public void logEvent(String name, Map<String, Object> data) {
        }

        public void setProperty(String key, String value) {
        }

        public void purchase(Double price, Map<String, Object> extra) {
        }

        public void ping() {
        }
    }

    @After
    public void reset() throws Exception {
        ExperimentsTest.forget();
        DebugLogger.setMonitor(null, false);
        ErrorReporter.clearListener();
        FeatureFlags.debugMode = false;
    }

    private void listen() {
        FeatureFlags.debugMode = true;
        DebugLogger.setMonitor((level, tag, message, t) -> logged.add(new Object[]{tag, message, t}), true);
        ErrorReporter.setListener(reports::add);
    }

    private int loggedFrom(String tag, Class<?> thrown) {
        int count = 0;
        for (Object[] entry : logged) {
            if (tag.equals(entry[0]) && (thrown == null ? entry[2] == null : thrown.isInstance(entry[2]))) {
                count++;
            }
        }
        return count;
    }

    private boolean reported(ErrorCode code) {
        for (JSONObject report : reports) {
            if (report.toString().contains(code.name())) {
                return true;
            }
        }
        return false;
    }

    private ExperimentStore store(Entry entry, boolean shared) {
        Config state = new Config();
        state.shared = shared;
        RemoteLogger relay = new RemoteLogger(entry, new HashMap<>(), state);
        return new ExperimentStore(Collections.singletonMap("prefs", relay), state);
    }

    // The messages that reached the handler's own handling.
    private final List<Integer> own = new CopyOnWriteArrayList<>();

    // Hands the client a message through its handler's cases.
    private void deliver(ServiceClient client, Message msg) {
        new ServiceMessageHandler(client, Looper.getMainLooper()) {
            @Override
            void handleOwn(Message m) {
                own.add(m.what);
            }
        }.handleMessage(msg);
    }

    private static Message message(int what, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        return msg;
    }

    // Runs the main looper (the service's and the connection's) until the condition holds.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    @Test
    public void oneProcessMarksTheEntryUpdatedAndAcknowledgesAtOnce() {
        Entry entry = new Entry();
        StubServiceClient client = new StubServiceClient(store(entry, false));
        client.sendUpdate("prefs", null, 3, new Object[0]);
        assertEquals(1, entry.refreshed.get());
        AtomicInteger registered = new AtomicInteger();
        client.setListener(registered::incrementAndGet);
        client.register();
        assertEquals(1, registered.get());
    }

    @Test
    public void processesMeetThroughTheBoundService() throws Exception {
        listen();
        ShadowProcess.setPid(1234);
        ApptimizeService service = Robolectric.buildService(ApptimizeService.class).create().get();
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);

        // Another process's client, registered under its own process id.
        List<Message> peer = new CopyOnWriteArrayList<>();
        Messenger peerMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                peer.add(Message.obtain(msg));
            }
        });
        Message join = Message.obtain();
        join.what = 4;
        join.arg1 = Process.myPid() + 1;
        join.replyTo = peerMessenger;
        new Messenger(binder).send(join);

        Entry entry = new Entry();
        Config state = new Config();
        state.shared = true;
        RemoteLogger relay = new RemoteLoggerBuilder(entry).build(state);
        ServiceClient client = new ServiceClient(new ExperimentStore(state.relays, state), app, new SdkContext().getErrorReporter());
        state.processes = client;
        AtomicInteger registered = new AtomicInteger();
        client.setListener(registered::incrementAndGet);
        client.bind();
        client.register();
        // Hello, then the registration, acknowledged to both.
        await(() -> registered.get() == 1 && peer.size() == 1);
        assertEquals(4, peer.get(0).what);
        // The hello's one value is the process id.
        assertEquals("Connected: 1234", logged.get(0)[1]);

        // The relay keeps its call until the state's sync hands it over, once.
        relay.invoke("set", "x");
        state.sync();
        state.sync();
        client.sendVerification("prefs", "set", 7, new Object[]{"y"});
        await(() -> peer.size() == 3);
        // Every Bundle key is the hidden "": a message carries only the arguments, put last.
        Bundle update = peer.get(1).getData();
        assertEquals(2, peer.get(1).what);
        assertEquals(Collections.singleton(""), update.keySet());
        assertArrayEquals(new Object[]{"x"}, (Object[]) update.getSerializable(""));
        assertEquals(1, peer.get(2).what);
        // The sender's process id reads 0, so the service relays to the sender as well; there
        // the name reads null: the store holds no relay for the update, and the verification
        // stops in reportMismatch, so neither check reaches the reporter.
        await(() -> loggedFrom(ServiceClient.TAG, NullPointerException.class) == 2);
        List<String> stopped = new ArrayList<>();
        for (Object[] line : logged) {
            if (line[2] instanceof NullPointerException) {
                stopped.add(((Throwable) line[2]).getStackTrace()[0].getMethodName());
            }
        }
        assertEquals(Arrays.asList("handleUpdate", "reportMismatch"), stopped);
        assertEquals(0, entry.refreshed.get());
        assertFalse(reported(ErrorCode.VERSION_MISMATCH));

        // Shutdown stops the service, which tells each process that the SDK is disabled.
        client.shutdown();
        await(() -> shadowOf(service).isStoppedBySelf() && client.disabled);
        assertEquals(4, peer.size());
        assertEquals(5, peer.get(3).what);
    }

    @Test
    public void hookedCallsBecomeEventsAttributesReportsAndProperties() throws Exception {
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        // A METHOD_CALL event goes through the experiments, which tell their tracking listeners.
        ExperimentsTest.setup(app, new ApptimizeOptions());
        ExperimentManager experiments = Apptimize.core.getExperiments();
        experiments.addTrackingListener(new SessionListener() {
            public void onEvent(String name, EventPayload payload, Map<String, Object> data) { heard.add(new Object[]{name, payload, data}); }
            public void onTick(long id) { }
        });
        listen();
        // The probe hooks the runtime's Throwable method; the Thread method's name is hidden.
        MethodProbe.probe();
        assertEquals(1, loggedFrom(MethodProbe.tag, null));
        Method stackTrace = Throwable.class.getDeclaredMethod(MethodHooks.lookupKey);
        MethodHooks.call(stackTrace, new Throwable());
        assertEquals("Hooked call: " + MethodHooks.lookupKey, logged.get(logged.size() - 1)[1]);

        SdkContext sdk = new SdkContext();
        StorageProvider storage = EventStore.getInstance(app, StoreType.PRIMARY,
                (ThreadPoolExecutor) Executors.newCachedThreadPool());
        List<Object[]> events = new CopyOnWriteArrayList<>();
        RequestManager requests = new RequestManager(storage, new Stopwatch(), sdk,
                new SyncLock(storage, sdk), new TaskQueue(Executors.newSingleThreadExecutor())) {
            @Override
            protected void trackEvent(String name, EventPayload source, Map<String, Object> props) {
                events.add(new Object[]{name, source, props});
            }
        };
        ProxyDispatcher dispatcher = new ProxyDispatcher(requests, new EventRecorder(storage, sdk), experiments, null);
        MethodHooks.addHookPoint("activity", App.class.getMethod("logEvent", String.class, Map.class));
        MethodHooks.addHookPoint("window", App.class.getMethod("setProperty", String.class, String.class));
        MethodHooks.addHookPoint("menu", App.class.getMethod("purchase", Double.class, Map.class));
        MethodHooks.addHookPoint("layout", App.class.getMethod("ping"));
        new ProxyInitTask(dispatcher).run();

        App target = new App();
        MethodHooks.call(App.class.getMethod("logEvent", String.class, Map.class), target, "opened", map("screen", "home"));
        // The source goes under the hidden key "".
        assertArrayEquals(new Object[]{"opened", EventPayload.METHOD_CALL, map("screen", "home", "", "activity")}, heard.get(0));
        MethodHooks.call(App.class.getMethod("purchase", Double.class, Map.class), target, 2.5, map("sku", "a"));
        assertArrayEquals(new Object[]{"purchase", EventPayload.ATTRIBUTE, map("arg0", 2.5, "sku", "a")}, events.get(0));
        MethodHooks.call(App.class.getMethod("setProperty", String.class, String.class), target, "plan", "gold");
        assertEquals(map("plan", "gold"), dispatcher.properties.get(target));
        // CALLED reaches the recorder, whose relay is null (its method name is hidden).
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> MethodHooks.call(App.class.getMethod("ping"), target));
        assertEquals("addEvent", e.getStackTrace()[0].getMethodName());

        // A runtime proxy: its handler's names are never decoded, so no call reaches the host.
        AtomicInteger callbacks = new AtomicInteger();
        Runnable proxy = (Runnable) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Runnable.class}, new ProxyHandler(callbacks::incrementAndGet));
        proxy.run();
        assertEquals(0, callbacks.get());
        assertEquals(1, loggedFrom(ProxyHost.logTag, null));
    }

    @Test
    public void messageThreePausesAndResumesTheMainProcessRequests() throws Exception {
        // An app with an activity in a second process, whose service binding the run plays.
        ApptimizeService service = Robolectric.buildService(ApptimizeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), service.onBind(null));
        ActivityInfo remote = new ActivityInfo();
        remote.name = "Remote";
        remote.packageName = app.getPackageName();
        remote.processName = app.getPackageName() + ":remote";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        ExperimentsTest.setup(app, new ApptimizeOptions());
        Config state = SdkContext.defaultContext.getState();
        await(() -> state.shared);
        // No relay is built in a whole run (their method names are hidden): the store is empty.
        assertTrue(state.relays.isEmpty());

        ServiceClient client = (ServiceClient) state.processes;
        RequestManager requests = client.pauseController;
        AnalyticsSender sender = (AnalyticsSender) requests.getUploadStrategy();
        // 3 with arg1 set pauses: the flush that held the sending is released.
        requests.flushQueue();
        deliver(client, message(3, 1));
        assertNull(AnalyticsSender.getFlushLatch(sender).get());
        // 3 without resumes: the sender batches again.
        deliver(client, message(3, 0));
        CountDownLatch drained = new CountDownLatch(1);
        requests.connectionInfo.post(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        Field batching = AnalyticsSender.class.getDeclaredField("batching");
        batching.setAccessible(true);
        assertTrue(batching.getBoolean(sender));
        // Any other number goes to the handler's own handling.
        deliver(client, message(9, 0));
        assertEquals(Collections.singletonList(9), own);
    }

    // A binder that refuses the next `failures` transactions as too large.
    static class Refusing extends Binder {
        final AtomicInteger calls = new AtomicInteger();
        volatile int failures;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            calls.incrementAndGet();
            if (failures > 0) {
                failures--;
                throw new TransactionTooLargeException();
            }
            return true;
        }
    }

    @Test
    public void aTooLargeTransactionIsTriedThreeTimes() throws Exception {
        Refusing binder = new Refusing();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        ServiceClient client = new ServiceClient(store(new Entry(), true), app, new SdkContext().getErrorReporter());
        // The hello goes through at its third try, which lets the other messages go.
        binder.failures = 2;
        client.bind();
        await(() -> binder.calls.get() == 3);
        // Three refusals: the registration is dropped.
        binder.failures = 3;
        client.register();
        await(() -> binder.calls.get() == 6);
        binder.failures = 1;
        client.unregister();
        await(() -> binder.calls.get() == 8);
        Thread.sleep(100);
        assertEquals(8, binder.calls.get());

        // A hello refused three times does not hold the other messages back.
        binder.failures = 3;
        ServiceClient other = new ServiceClient(store(new Entry(), true), app, new SdkContext().getErrorReporter());
        other.bind();
        await(() -> binder.calls.get() == 11);
        other.register();
        await(() -> binder.calls.get() == 12);
    }

    @Test
    public void anUpdateLeftUnmatchedForTwoSecondsIsReported() throws Exception {
        listen();
        Entry entry = new Entry();
        entry.version = 9;
        Config state = new Config();
        state.shared = true;
        RemoteLogger relay = new RemoteLoggerBuilder(entry).build(state);
        ServiceClient client = new ServiceClient(new ExperimentStore(state.relays, state), app, new SdkContext().getErrorReporter());
        // An update for the relay that the builder put in the store: the one value a message
        // carries is read under every key, the name, and version 0.
        Message update = message(2, 0);
        Bundle data = new Bundle();
        data.putString("", relay.name);
        update.setData(data);

        // The store marks it updated, and the version check refreshes it.
        deliver(client, update);
        assertEquals(2, entry.refreshed.get());
        Thread.sleep(2500);
        // The report needs the process name, whose system service name is hidden: it stops there.
        assertEquals(1, loggedFrom(ServiceClient.TAG, NullPointerException.class));
        assertFalse(reported(ErrorCode.CHECKSUM_MISMATCH));

        // A later update that the entry matches calls the timer off.
        deliver(client, update);
        entry.version = 0;
        deliver(client, update);
        Thread.sleep(2500);
        assertEquals(1, loggedFrom(ServiceClient.TAG, NullPointerException.class));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
