/*
 * Loads an ApptimizeVar by handing this loader and an empty AtomicReference to a VariableValueTask
 * run through TaskRunner, then returns whatever the reference holds once execute returns, which
 * may be null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarLoader extends ExecutorProvider<ApptimizeVar> {
    final ApptimizeVar apptimizeVar;

    ApptimizeVarLoader(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar load() {
        AtomicReference<ApptimizeVar> value = new AtomicReference<>();

        TaskRunner.execute(new VariableValueTask(this, value));

        return value.get();
    }
}
