/*
 * Runs a TestInfoTask through TaskRunner with this loader and an AtomicReference that starts at
 * null, then returns whatever ApptimizeTestInfo map the reference holds once execute returns.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoLoader extends ExecutorProvider<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoLoader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> load() {
        AtomicReference<Map<String, ApptimizeTestInfo>> value = new AtomicReference<>(null);

        TaskRunner.execute(new TestInfoTask(this, value));

        return value.get();
    }
}
