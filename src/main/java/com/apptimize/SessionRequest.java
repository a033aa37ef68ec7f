package com.apptimize;

class SessionRequest extends SequenceBuilder<SessionRequest> {
    protected SessionRequest(Context2 context2) {
        super(context2);
    }

    @Override // com.apptimize.BaseBuilder
    protected SessionRequest self() {
        return this;
    }
}
