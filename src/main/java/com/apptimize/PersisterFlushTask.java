/*
 * Runs the state persister's persist step, but only while settings report the SDK enabled; when
 * disabled, the task does nothing.
 */
package com.apptimize;

final class PersisterFlushTask extends Counter {

    final SdkContext env;
    final StatePersister persister;

    PersisterFlushTask(SdkContext env, StatePersister persister) {
        super();
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getSettings().isEnabled())
            persister.persist();
    }
}
