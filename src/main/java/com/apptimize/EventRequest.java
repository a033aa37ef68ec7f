package com.apptimize;

class EventRequest extends EventBuilder<EventRequest> {
    protected EventRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override // com.apptimize.BaseBuilder
    protected EventRequest self() {
        return this;
    }
}
