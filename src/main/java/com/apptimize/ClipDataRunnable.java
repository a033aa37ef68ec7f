/*
 * Looks up the clipboard service from the context on each run and makes the given clip its primary
 * clip.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts a clip on the clipboard; runs on the main thread.
 */
class ClipDataRunnable implements Runnable {
    final Context context;
    final ClipData clipData;
    final String label;

    ClipDataRunnable(Context context, ClipData clipData, String label) {
        this.context = context;
        this.clipData = clipData;
        this.label = label;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The new clip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clipData);
    }
}
