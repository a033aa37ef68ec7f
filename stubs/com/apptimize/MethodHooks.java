package com.apptimize;

import android.os.Build;

/**
 * Stand-in for the method-hooking runtime that the SDK loads into the app's process
 * (no served package hooks methods inside Android's runtime). Without that runtime no
 * hooked call is ever running; it only lets the SDK's code run.
 */
public class MethodHooks {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasActiveCalls() {
        return false;
    }

    public static void stopManager() {
    }
}
