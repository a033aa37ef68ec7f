package com.apptimize;

/**
 * A key: its data set is the value, and its URL is built from the configuration's pattern for it.
 */
class KeySource extends Source {
    KeySource(String key) {
        super(key, Condition.STRINGS[66]);
    }

    String getKey() {
        return name;
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getDataSets().get(name);
    }
}
