package com.apptimize;

import android.app.Activity;

/**
 * Hears the app's activities come to the front.
 */
interface ActivityCallbacks {
    void onIdle();

    void onActivityResumed(Activity activity);

    void onActivityStarted(Activity activity);
}
