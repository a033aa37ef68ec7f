package com.apptimize;

/**
 * A segment: the flag that says whether the user is in it.
 */
class SegmentSource extends Source {
    SegmentSource(String name) {
        super(name, Condition.STRINGS[75]);
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getFeatureFlags().get(name);
    }
}
