package com.apptimize;

/**
 * A value of the app's context (its attributes, such as versions); a missing one is reported
 * to the SDK context that parsed the condition.
 */
class ContextSource extends Source {
    private final SdkContext context;

    ContextSource(String name, SdkContext context) {
        super(name, Condition.STRINGS[70]);
        this.context = context;
    }

    @Override
    Object getValue(EvaluationContext evaluationContext) {
        return evaluationContext.getAttributes().get(name);
    }

    @Override
    boolean evaluate(EvaluationContext evaluationContext) {
        return true;
    }

    @Override
    void onValueMissing() {
        super.onValueMissing();
        context.getErrorReporter().report(ErrorCode.MISSING_CONTEXT_VALUE, name);
    }
}
