/*
 * Sets one user attribute on the running SDK's experiment manager when it is run.
 */
package com.apptimize;

/**
 * A Runnable to set a user attribute.
 * @see ApptimizeTask
 */
final class SetUserAttributeTask extends ApptimizeTask {

    final String attributeName;
    final Object value;

    SetUserAttributeTask(final String attributeName, final Object value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    @Override
    public void run() {
        // When the guard's logWithLevel returns true, the task stops here and sets nothing.
        if (Apptimize.guard != null && Apptimize.guard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "setUserAttribute"))
            return;
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("setUserAttribute");
            return;
        }
        // AttributeType.USER files the name and value as a user attribute, apart from the other
        // attribute kinds.
        Apptimize.core.getExperiments().setAttribute(AttributeType.USER, attributeName, value);
    }
}
