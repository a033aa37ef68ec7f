package com.apptimize;

/**
 * A variable: the value bound to a name, as key placeholders are filled.
 */
class VariableSource extends Source {
    VariableSource(String name) {
        super(name, Condition.STRINGS[63]);
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getBindings().get(name);
    }
}
