/*
 * SequenceBuilder subclass whose self() returns this, so chained setters keep this type.
 */
package com.apptimize;

class SessionRequest extends SequenceBuilder<SessionRequest> {
    protected SessionRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected SessionRequest self() {
        return this;
    }
}
