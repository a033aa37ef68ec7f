package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private final List<Object[]> logged = new CopyOnWriteArrayList<>();
    private final SdkContext context = new SdkContext();
    private final TaskQueue queue = new TaskQueue(Executors.newSingleThreadExecutor());
    private final StorageProvider store = EventStore.getInstance(RuntimeEnvironment.getApplication(),
            StoreType.PRIMARY, (ThreadPoolExecutor) Executors.newCachedThreadPool());
    private final SyncLock lock = new SyncLock(store, context);
    private long now = 1_000_000L;
    private final Stopwatch clock = new Stopwatch() {
        @Override
        long timestampFor(long reading) {
            return now;
        }
    };

    @After
    public void reset() {
        DebugLogger.setMonitor(null, false);
        FeatureFlags.debugMode = false;
    }

    // Debug mode keeps each log's own tag.
    private void listen() {
        FeatureFlags.debugMode = true;
        DebugLogger.setMonitor((level, tag, message, t) -> logged.add(new Object[]{tag, t}), true);
    }

    private RequestManager manager() throws InterruptedException {
        listen();
        RequestManager manager = new RequestManager(store, clock, context, lock, queue);
        drain();
        return manager;
    }

    // Waits until the sender's queue has run what was posted before.
    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        queue.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private boolean loggedFrom(String tag, Class<?> thrown) {
        for (Object[] entry : logged) {
            if (tag.equals(entry[0]) && thrown.isInstance(entry[1])) {
                return true;
            }
        }
        return false;
    }

    // The store's first open failed under the given method, and a queue logged it.
    private boolean storeFailedIn(String method) {
        for (Object[] entry : logged) {
            if (entry[1] instanceof StringIndexOutOfBoundsException) {
                for (StackTraceElement frame : ((Throwable) entry[1]).getStackTrace()) {
                    if (frame.getMethodName().equals(method)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    @Test
    public void attributesAreKeptByKindUntilTheNullRelay() {
        listen();
        EventRecorder recorder = new EventRecorder(store, context);
        // getDeclaredMethod("") fails: logged, and the relay stays null.
        assertTrue(loggedFrom(EventRecorder.TAG, NoSuchMethodException.class));

        // A change is kept, then handed to the null relay.
        assertThrows(NullPointerException.class, () -> recorder.tryRecordEvent(AttributeType.USER, map("plan", "gold", "age", 30)));
        assertThrows(NullPointerException.class, () -> recorder.tryRecordEvent(AttributeType.DEVICE, map("os", "x")));
        assertEquals(map("plan", "gold", "age", 30), recorder.getUserProperties());
        assertEquals(map("os", "x"), recorder.getDeviceProperties());
        assertEquals(map("plan", "gold", "age", 30, "os", "x"), recorder.getAllProperties());
        assertEquals(map("os", "x"), recorder.getPropertiesFor(type -> type == AttributeType.DEVICE));
        assertEquals("gold", recorder.getValue(AttributeType.USER, "plan"));
        // The same values (a number by value) are no change, and reach no relay.
        assertFalse(recorder.tryRecordEvent(AttributeType.USER, map("plan", "gold", "age", 30L)));
        // Without other processes the state has no version.
        assertEquals(0, recorder.getTimestamp());

        // A kind started afresh is emptied before the relay is reached.
        assertThrows(NullPointerException.class, () -> recorder.addEvent(AttributeType.USER));
        assertTrue(recorder.getByCategory(AttributeType.USER).isEmpty());
        // The scheduled report, a minute on, hands the version to the null relay too.
        assertThrows(NullPointerException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)));
    }

    @Test
    public void trackedRecordsAreStampedAndNumberedButTheStoreNeverOpens() throws Exception {
        RequestManager manager = manager();
        // Loading the sender's state met the store's hidden name ("") at its first open.
        assertTrue(storeFailedIn("loadState"));

        manager.trackEvent("tap", EventPayload.INTERACTION, map("x", 1));
        manager.trackCustomEvent("buy", map("sku", "a"));
        manager.trackResult(new EnrollmentDataPoint(7, 2, 3));
        drain();
        List<EventRecord> records = new ArrayList<>(lock.pending);
        assertEquals(3, records.size());
        for (int i = 0; i < 3; i++) {
            // The clock stood still: each record is a millisecond after the last.
            assertEquals(i + 1, records.get(i).sequence);
            assertEquals(now + i, records.get(i).timestamp);
            assertEquals(context.getSessionInfo().getStartTime(), records.get(i).startTime);
        }
        ParamsSpec event = (ParamsSpec) records.get(0);
        assertEquals("tap", event.name);
        assertEquals(EventPayload.INTERACTION, event.source);
        assertEquals(map("x", 1), event.params);
        // The custom event's keys are hidden (""): its name is written over by its values.
        JSONObject custom = records.get(1).toJson();
        assertEquals("a", custom.getJSONObject("").getString("sku"));
        SequenceSpec result = (SequenceSpec) records.get(2);
        assertEquals(3, result.cursor);
        assertEquals(7, result.identity.id);

        // Counting, reading and removing all stop at the store's first open; the records stay pending.
        assertThrows(StringIndexOutOfBoundsException.class, manager::countPendingEvents);
        assertThrows(StringIndexOutOfBoundsException.class, manager::loadPendingJson);
        List<JSONObject> sent = new ArrayList<>();
        sent.add(records.get(0).toJson());
        manager.uploadJson(sent, null);
        drain();
        assertTrue(storeFailedIn("processBatch"));
        assertEquals(3, lock.size());
    }

    @Test
    public void theCapAddsOneOverflowRecordAndDropsTheRest() throws Exception {
        RequestManager manager = manager();
        for (int i = 0; i < 1005; i++) {
            manager.trackCustomEvent("e" + i, map());
        }
        drain();
        assertEquals(1000, lock.size());
        OverflowSpec overflow = (OverflowSpec) lock.pending.get(999);
        assertEquals(999, overflow.count);
        assertEquals(1000, overflow.sequence);
    }

    @Test
    public void theClockGoingBackAMinuteOrMoreAddsAGapRecord() throws Exception {
        RequestManager manager = manager();
        manager.trackEvent("a", EventPayload.METRIC, map());
        now -= 30_000;
        manager.trackEvent("b", EventPayload.METRIC, map());
        drain();
        // Less than a minute back: clamped after the last record, no gap.
        assertEquals(2, lock.size());
        assertEquals(1_000_001L, lock.pending.get(1).timestamp);

        now = 880_000L;
        manager.trackEvent("c", EventPayload.METRIC, map());
        drain();
        assertEquals(4, lock.size());
        WindowSpec gap = (WindowSpec) lock.pending.get(2);
        assertEquals(1_000_002L, gap.start);
        assertEquals(880_000L, gap.end);
        assertEquals(880_000L, gap.timestamp);
        // It carries the start and end of the record that went back.
        assertEquals(880_000L, gap.toJson().getLong("gapStart"));
        assertEquals(880_000L, gap.toJson().getLong("gapEnd"));
        assertEquals(880_001L, lock.pending.get(3).timestamp);
        assertEquals("c", ((ParamsSpec) lock.pending.get(3)).name);
    }

    @Test
    public void aNewUserIdClosesTheOldUserAndOpensTheNew() throws Exception {
        RequestManager manager = manager();
        manager.enqueue("u1");
        manager.enqueue("u1");
        manager.trackEvent("a", EventPayload.METRIC, map());
        drain();
        assertEquals(3, lock.size());
        EventSpec last = (EventSpec) lock.pending.get(0);
        assertNull(last.id);
        assertEquals("u1", last.newId);
        UserSpec first = (UserSpec) lock.pending.get(1);
        assertEquals("u1", first.id);
        assertNull(first.previousId);
        assertEquals("u1", lock.pending.get(2).id);
    }

    @Test
    public void flowControl() throws Exception {
        RequestManager manager = manager();
        // A flush holds the sender's queue until it is released.
        manager.flushQueue();
        manager.trackEvent("held", EventPayload.METRIC, map());
        Thread.sleep(200);
        assertEquals(0, lock.size());
        manager.pause();
        drain();
        assertEquals(1, lock.size());

        // A heartbeat straight after a heartbeat is dropped.
        manager.sendHeartbeat();
        manager.sendHeartbeat();
        manager.sendBootstrap();
        manager.sendHeartbeat();
        drain();
        assertEquals(4, lock.size());

        // While batching, records wait; the released sources go out, the others are dropped.
        manager.resume();
        manager.trackEvent("kept", EventPayload.METRIC, map());
        manager.trackEvent("dropped", EventPayload.INTERACTION, map());
        manager.trackCustomEvent("unfiltered", map());
        drain();
        assertEquals(4, lock.size());
        manager.setSources(EnumSet.of(EventPayload.METRIC));
        drain();
        assertEquals(6, lock.size());
        assertEquals("kept", ((ParamsSpec) lock.pending.get(4)).name);
        assertEquals(6, lock.pending.get(5).sequence);

        // Once closed, nothing more is taken.
        manager.startSending();
        manager.trackEvent("late", EventPayload.METRIC, map());
        drain();
        assertEquals(6, lock.size());
    }
}
