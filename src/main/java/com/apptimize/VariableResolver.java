/*
 * Registers a variable, then, once the SDK core exists, sets its value from the experiments'
 * variable of the same name.
 */
package com.apptimize;

/**
 * Gives a declared variable the metadata's value and registers it.
 */
class VariableResolver {
    static ApptimizeVar resolve(ApptimizeVar variable) {
        VariableRegistry.register(variable);
        // Before the core exists the variable is only registered, and its value is left as it was.
        if (Apptimize.core != null) {
            ExperimentManager experiments = Apptimize.core.getExperiments();
            Variable value = experiments.getVariable(variable.getName());
            // A name the experiments do not know gives the variable a null value.
            variable.setValue(value == null ? null : value.getValue());
            experiments.selectVariant(variable.getName());
        }
        return variable;
    }
}
