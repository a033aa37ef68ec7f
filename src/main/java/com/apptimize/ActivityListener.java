package com.apptimize;

import android.app.Activity;

/**
 * Hears the app's activities start, resume and pause.
 */
interface ActivityListener {
    void onStart();

    void onResume(Activity activity);

    void onPause(Activity activity);
}
