package com.apptimize;

final class PersisterFlushTask extends Counter {

    final SdkContext env;
    final StatePersister persister;

    PersisterFlushTask(SdkContext env, StatePersister persisterArg) {
        super();
        this.env = env;
        persister = persisterArg;
    }

    @Override
    public void run() {
        if (env.getSettings().isEnabled())
            persister.persist();
    }
}
