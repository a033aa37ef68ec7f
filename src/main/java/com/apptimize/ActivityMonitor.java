package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editor screen: it follows the current activity and sends the live editor its screenshot
 * and view hierarchy (from the view mirror), numbered, capturing again shortly when a capture
 * fails; and it asks the editor for the images that visual changes name. Told of resumes (by its
 * LifecycleListener), it takes the activity that is current when its turn comes.
 */
class ActivityMonitor extends ScheduledAction {
    static final String TAG = ActivityMonitor.class.getSimpleName();
    private final SessionManager link;
    private final NodeInitializer mirror;
    final Context snapshotContext;
    int shotCount;
    final DelayedTaskScheduler retryScheduler;
    private WeakReference<Activity> current = new WeakReference<>(null);
    private HierarchyNode root;

    ActivityMonitor(SessionManager link, Context snapshotContext, NodeInitializer mirror) {
        super(mirror.factory.getActivityTracker());
        this.link = link;
        this.snapshotContext = snapshotContext;
        this.mirror = mirror;
        this.retryScheduler = new DelayedTaskScheduler(SharedExecutors.scheduled, new ApptimizeTask() {
            @Override
            public void run() {
                mirror.factory.getActivityTracker().post(() -> capture(current.get()));
            }
        });
    }

    void handleResume() {
        scheduler.scheduleNow();
    }

    @Override
    void perform() {
        new MonitorScheduleTask(this, mirror.factory.getActivityTracker()).run();
    }

    // The activity is the current screen; it is captured, on the main thread, once the mirror has walked it.
    void handleActivity(Activity activity) {
        current = new WeakReference<>(activity);
        root = mirror.start(activity);
        mirror.factory.getActivityTracker().post(() -> capture(activity));
    }

    private void capture(Activity activity) {
        if (activity == null || activity != current.get()) {
            return;
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = null;
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
        }
        JSONArray hierarchy = new JSONArray();
        try {
            hierarchy.put(root.toJson());
        } catch (JSONException e) {
            DebugLogger.logWarningTagged(TAG, "The view hierarchy was not read", e);
        }
        ThreadPools.executor.execute(new ScreenshotTask(this, activity, shot, hierarchy));
    }

    // A screenshot goes out, one at a time and numbered, unless its activity is no longer current.
    void reportScreenshot(Activity activity, Bitmap shot, JSONArray hierarchy, boolean force) {
        if (!force && activity != current.get()) {
            return;
        }
        ThreadPools.taskExecutor.execute(new SnapshotUploadTask(this, shot, hierarchy));
    }

    JSONObject buildUploadMessage(Bitmap shot, Context context, int number, JSONArray hierarchy) throws CaptureException {
        if (shot == null) {
            throw new CaptureException("The screen is not laid out yet");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!shot.compress(Bitmap.CompressFormat.PNG, 100, png)) {
            throw new CaptureException("The screenshot was not compressed");
        }
        try {
            return new JSONObject().put("type", "screenshot").put("number", number)
                    .put("density", context.getResources().getDisplayMetrics().density)
                    .put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).put("views", hierarchy);
        } catch (JSONException e) {
            DebugLogger.logWarningTagged(TAG, "The screenshot message was not built", e);
            return null;
        }
    }

    void sendMessage(JSONObject message) {
        link.send(message);
    }

    // Asks the editor for an image that a visual change names; its reply is ImageCache.onImageReceived's.
    void requestImage(URI uri) {
        ThreadPools.executor.execute(new UriReportTask(this, uri));
    }
}
