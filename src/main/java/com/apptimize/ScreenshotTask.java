/*
 * Runnable wrapper that, when run, passes the captured activity, screenshot bitmap and
 * view-hierarchy JSON to monitor.reportScreenshot, with the last flag fixed at false.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotTask extends ApptimizeTask {
    final ActivityMonitor monitor;
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotTask(
            ActivityMonitor monitor,
            Activity activity,
            Bitmap shotBitmap,
            JSONArray viewHierarchy) {
        this.monitor = monitor;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        monitor.reportScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
