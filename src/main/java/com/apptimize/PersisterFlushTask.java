package com.apptimize;

final class PersisterFlushTask extends Counter {

    final Context2 env;
    final StatePersister persister;

    PersisterFlushTask(Context2 env, StatePersister persisterArg) {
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
