package com.apptimize;

import android.app.Activity;

/**
 * An action that waits for the current activity (see ActivityTracker.enqueue).
 */
abstract class PendingAction {
    abstract void onActivity(Activity activity);
}
