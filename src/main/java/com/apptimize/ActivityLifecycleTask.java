package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends Counter {

    final Activity activity;
    final LifecycleCallbacksWrapper wrapper;
    final ActivityMonitor this$0;

    ActivityLifecycleTask(ActivityMonitor outer, LifecycleCallbacksWrapper callbacks,
                          Activity activity) {
        this.this$0 = outer;
        wrapper = callbacks;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(ActivityLifecycleTask
                .this.activity, null);
        wrapper.onActivityResumed(ActivityLifecycleTask
                .this.activity);
    }

}
