package com.apptimize;

import java.util.List;

/**
 * The values the SDK has handed to the app's declared variables.
 */
class ResourceManager {
    // Takes the resolved values back: each variable shows its default until resolved again.
    void reset() {
        for (List<ApptimizeVar> named : VariableRegistry.getAll().values()) {
            for (ApptimizeVar variable : named) {
                variable.setValue(null);
            }
        }
    }
}
