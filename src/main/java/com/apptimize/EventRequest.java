/*
 * EventBuilder subclass whose self() returns this, so chained setters keep this type.
 */
package com.apptimize;

class EventRequest extends EventBuilder<EventRequest> {
    protected EventRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected EventRequest self() {
        return this;
    }
}
