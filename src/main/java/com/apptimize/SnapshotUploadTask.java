/*
 * Builds an upload message from the bitmap, the view hierarchy and the monitor's snapshot context,
 * sends it, and advances the monitor's shot count. A CaptureException instead asks the retry
 * scheduler to run again through scheduleNoLaterThan(200).
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class SnapshotUploadTask extends ApptimizeTask {
    final ActivityMonitor monitor;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    SnapshotUploadTask(
            ActivityMonitor monitor,
            Bitmap shotBitmap,
            JSONArray viewHierarchy) {
        this.monitor = monitor;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // shotCount advances only after sendMessage returns, so a null message or a failure
            // leaves it unchanged and the next attempt reuses the number; for example, a count of
            // 4 builds shot 5.
            int shotNumber = monitor.shotCount + 1;
            JSONObject uploadReportMessage =
                    monitor.buildUploadMessage(shotBitmap, monitor.snapshotContext, shotNumber, viewHierarchy);
            if (uploadReportMessage == null) {
                return;
            }
            monitor.sendMessage(uploadReportMessage);
            monitor.shotCount = shotNumber;
        } catch (CaptureException e) {
            monitor.retryScheduler.scheduleNoLaterThan(200L);
        }
    }
}
