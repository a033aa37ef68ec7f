package com.apptimize;

class EventRequest extends EventBuilder<EventRequest> {
    protected EventRequest(Context2 context2) {
        super(context2);
    }

    @Override // com.apptimize.BaseBuilder
    protected EventRequest self() {
        return this;
    }
}
