/*
 * Builds a LifecycleManager from the application context and the class loader of a second context,
 * and publishes it through a shared AtomicReference, where the code that scheduled this task can
 * read it once run has finished.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable to create a LifecycleManager instance.
 * @see ApptimizeTask
 */
final class CreateManagerTask extends ApptimizeTask {

    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    CreateManagerTask(final Context appCtx, final Context ctx, final AtomicReference managerReference) {
        this.appCtx = appCtx;
        this.ctx = ctx;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        managerReference.set(new LifecycleManager((Application)appCtx, ctx.getClassLoader()));
    }
}
