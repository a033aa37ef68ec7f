/*
 * Robolectric tests that start the SDK against the test application and follow what it does as
 * activities are created, resumed, paused and destroyed. setup reads the application's registered
 * lifecycle callbacks by reflection and finds the SDK's LifecycleCallbacksWrapper. The small
 * accessors reach the tracker, activity queue, editor monitor and session clock through the first
 * entry of each of its listener lists. Background work is observed with await, which alternates
 * sleeping with draining the main looper. SDK state, the log monitor and static flags are global,
 * so each test's @After undoes them; the last test drives a DelayedTaskScheduler on its own
 * executor without the SDK.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SDK's log monitor fills this from pool and watchdog threads while tests read and clear
     * it, hence the copy-on-write list; each entry is the thrown exception when there is one,
     * otherwise the message.
     */
    private final List<Object> logged = new CopyOnWriteArrayList<>();
    private LifecycleCallbacksWrapper callbacks;
    /**
     * Null when setup ran without the editor, which is why forgetTheSetup checks it before
     * closing.
     */
    private EditorServerStub editor;

    // Sets the SDK up from the context as an app does (with the editor's stand-in, the editor
    // screen is on) and finds the callbacks that it registered.
    private void setup(Context context, boolean withEditor) throws Exception {
        // The editor server must exist before Apptimize.setup so that its URL can go into the
        // options.
        editor = withEditor ? new EditorServerStub() : null;
        Apptimize.setup(context, ExperimentsTest.APP_KEY, new ApptimizeOptions().setServerUrl("http://127.0.0.1:9")
                .setEditorUrl(withEditor ? editor.url() : null).setLogLevel(ApptimizeOptions.LogLevel.VERBOSE));
        // Application keeps its registered callbacks in this private list; get() fails the test if
        // setup registered no LifecycleCallbacksWrapper.
        List<?> registered = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        callbacks = (LifecycleCallbacksWrapper) registered.stream().filter(c -> c instanceof LifecycleCallbacksWrapper)
                .findFirst().get();
        // Installed after setup, so only messages logged from then on are recorded.
        DebugLogger.setMonitor((level, tag, message, thrown) -> logged.add(thrown != null ? thrown : message), true);
    }

    private Tracker tracker() {
        // Each accessor assumes its object is the first entry of a list in the wrapper; a change
        // in registration order shows up as a ClassCastException.
        return ((ActivityLifecycleForwarder) callbacks.lifecycleListeners.get(0)).tracker;
    }

    private ActivityTracker activities() {
        return (ActivityTracker) callbacks.listeners.get(0);
    }

    // The activity that the editor screen shows.
    private static Activity shown() {
        return ReflectionHelpers.<WeakReference<Activity>>getField(Apptimize.core.monitor, "current").get();
    }

    private SessionClock clock() {
        return ((ActivityResumeTimer) callbacks.callbacks.get(0)).clock;
    }

    // Runs the main looper until the condition holds (background threads take their turns).
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of a 10 ms sleep, roughly 30 seconds. Sleeping first gives
        // background threads time to post work, and idling the main looper then runs what they
        // posted.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Each run appends the activity it was handed, so a test can check both how often and with
     * which activity queued actions ran.
     */
    private static PendingAction recordTo(List<Activity> ran) {
        return new PendingAction() {
            @Override
            void onActivity(Activity activity) {
                ran.add(activity);
            }
        };
    }

    // The app's activities run in its own process (see ExperimentsTest.setup).
    @Before
    public void declareTheActivity() {
        ActivityInfo info = new ActivityInfo();
        info.name = Activity.class.getName();
        info.packageName = info.processName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    @After
    public void forgetTheSetup() throws Exception {
        // The static logging and debug flags are reset because tests set them and they outlive the
        // test instance.
        ExperimentsTest.forget();
        if (editor != null) {
            editor.close();
        }
        DebugLogger.setMonitor(null, false);
        Config.diagnosticLogging = false;
        FeatureFlags.debugMode = false;
    }

    @Test
    public void theSdkFollowsAnActivityThroughItsLifecycle() throws Exception {
        // Set up before the activity is built, so the SDK receives every lifecycle callback from
        // creation on.
        setup(app, true);
        // Taken before the resume, so a resumeTime of at least this value shows the clock was
        // stamped during this resume.
        long before = System.currentTimeMillis();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertSame(activity, tracker().scrollNotifier.node.activity.get());
        assertTrue(clock().resumeTime >= before);
        // The editor screen takes the current activity on its scheduled turn.
        await(() -> shown() == activity);

        List<Activity> ran = new CopyOnWriteArrayList<>();
        activities().enqueue(recordTo(ran));
        await(() -> ran.size() == 1);
        // Paused, it is no longer current: a queued action waits until an activity resumes.
        controller.pause();
        activities().enqueue(recordTo(ran));
        // The main looper is not idled during the 200 ms, and the count stays at 1: the second
        // action waited.
        Thread.sleep(200);
        assertEquals(1, ran.size());
        controller.resume();
        await(() -> ran.size() == 2);
        assertEquals(Arrays.asList(activity, activity), ran);

        controller.pause().stop().destroy();
        // Destroying the activity clears the scroll notifier's node.
        assertNull(tracker().scrollNotifier.node);
    }

    @Test
    public void setUpFromAnActivityThatHasResumedTheSdkCatchesUpWithItLater() throws Exception {
        // The activity is resumed before the SDK exists, so the SDK saw none of its callbacks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setup(activity, true);
        assertNull(tracker().scrollNotifier.node);
        // The deferred start replays the activity's creation and resume once the main thread is free.
        await(() -> shown() == activity);
        assertSame(activity, tracker().scrollNotifier.node.activity.get());
        assertTrue(clock().resumeTime > 0);
    }

    @Test
    public void theTrackerRunsItsTasksOnTheFactorysPoolAndWithinOneRunsAtOnce() throws Exception {
        setup(app, false);
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // The outer task dispatches an inner one while it runs. The recorded order is outer,
        // inner, outer again, all on one thread, which shows the nested dispatch ran inline before
        // returning.
        activities().schedule(new ApptimizeTask() {
            @Override
            public void run() {
                threads.add(Thread.currentThread());
                activities().dispatch(new ApptimizeTask() {
                    @Override
                    public void run() {
                        threads.add(Thread.currentThread());
                    }
                });
                threads.add(Thread.currentThread());
            }
        });
        await(() -> threads.size() == 3);
        assertEquals(Arrays.asList(threads.get(0), threads.get(0), threads.get(0)), threads);
        assertNotSame(Thread.currentThread(), threads.get(0));
        // The executor is static and shared across tests, so only a positive count is checked.
        assertTrue(ActivityTracker.executor.getCompletedTaskCount() > 0);
    }

    @Test
    public void aTaskThatHoldsItsThreadPastTheIntervalHasTheWatchdogDumpTheThreads() throws Exception {
        setup(app, false);
        // Blocks the task for up to 30 seconds, past the watchdog's interval, until the test
        // releases it.
        CountDownLatch release = new CountDownLatch(1);
        activities().schedule(new ApptimizeTask() {
            @Override
            public void run() {
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // 20 s into the task the watchdog logs the interval, then the dump.
        await(() -> logged.indexOf("20000") >= 0 && logged.indexOf("20000") < logged.size() - 1);
        // Found by its type among all live threads; get() fails the test if no watchdog is
        // running.
        Thread watchdog = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof RetryPollThread)
                .findFirst().get();
        assertEquals("", watchdog.getName());
        // The task's end stops the watchdog, once it has logged the dump.
        release.countDown();
        // Bounded, so a watchdog that never stops fails the next assertion instead of hanging the
        // test.
        watchdog.join(30_000);
        assertFalse(watchdog.isAlive());
        // The dump is split on "" (RetryPollThread.java:45-46): a character a line.
        List<Object> dump = logged.subList(logged.indexOf("20000") + 1, logged.size());
        StringBuilder text = new StringBuilder();
        dump.forEach(text::append);
        // Every entry holds at most one character, yet joined in order they rebuild a stack trace
        // showing the task blocked on the latch.
        assertTrue(dump.stream().allMatch(line -> ((String) line).length() <= 1));
        assertTrue(text.toString().contains("CountDownLatch.await"));
    }

    @Test
    public void enabledDiagnosticsTickAndFlushButTheHiddenFileNameLetsNoEntryBeWritten() throws Exception {
        Config.diagnosticLogging = true;
        setup(app, false);
        DiagnosticLogger.enable();
        // A tick a second; the second idle tick flushes, then logs the count (the texts are hidden).
        await(() -> ShadowLog.getLogsForTag(DiagnosticLogger.TAG).stream().anyMatch(log -> log.msg.equals("2")));
        assertTrue(ShadowLog.getLogsForTag(DiagnosticLogger.TAG).stream().anyMatch(log -> log.msg.equals("1true")));

        FeatureFlags.debugMode = true;
        // The listing is captured before the write, so comparing it afterwards shows that no file
        // appeared.
        String dir = app.getFilesDir().getAbsolutePath();
        List<String> files = Arrays.asList(app.getFilesDir().list());
        // The file's name is "" (DiagnosticLogger.java:237): the files directory itself, which
        // cannot be opened for writing; the error is logged and nothing is written.
        DiagnosticLogger.logMessage("entry");
        assertTrue(logged.contains(dir));
        assertTrue(logged.stream().anyMatch(line -> line instanceof FileNotFoundException));
        assertEquals(files, Arrays.asList(app.getFilesDir().list()));
        // A value does not get that far: every text contains "" (DiagnosticLogger.java:146).
        logged.clear();
        DiagnosticLogger.logValue("key", "value");
        assertFalse(logged.contains(dir));
    }

    @Test
    public void theDelayedSchedulerRunsOnceKeepsTheEarlierDeadlinePostponesAndCancels() throws Exception {
        // One thread, and cancelled futures leave the queue, so the queue size counts exactly the
        // pending runs.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setRemoveOnCancelPolicy(true);
        AtomicInteger runs = new AtomicInteger();
        DelayedTaskScheduler scheduler = new DelayedTaskScheduler(executor, new ApptimizeTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        List<Long> delays = new ArrayList<>();
        Runnable pending = () -> delays.add(((ScheduledFuture<?>) executor.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS));

        // Requests of 300, 100 and 200 ms yield one run at the 100 ms deadline. A further 300 ms
        // passes with no second run.
        scheduler.scheduleNoLaterThan(300);
        scheduler.scheduleNoLaterThan(100);
        scheduler.scheduleNoLaterThan(200);
        await(() -> runs.get() == 1);
        Thread.sleep(300);
        assertEquals(1, runs.get());

        // After a run a request schedules again; the earlier deadline holds.
        scheduler.scheduleNoLaterThan(10_000);
        scheduler.scheduleNoLaterThan(5_000);
        scheduler.scheduleNoLaterThan(8_000);
        pending.run();
        // Postponing moves the run later, never earlier.
        scheduler.postpone(20_000);
        scheduler.postpone(1_000);
        pending.run();
        // A single queued future after all these requests shows that each replaced run left the
        // queue.
        assertEquals(1, executor.getQueue().size());
        assertEquals(5_000, delays.get(0), 500);
        assertEquals(20_000, delays.get(1), 500);

        // Cancelled, nothing is pending and later requests are ignored.
        scheduler.cancel();
        scheduler.scheduleNow();
        scheduler.postpone(0);
        Thread.sleep(100);
        assertEquals(0, executor.getQueue().size());
        assertEquals(1, runs.get());
    }
}
