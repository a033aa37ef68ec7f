package com.apptimize;

class SessionRequest extends SequenceBuilder<SessionRequest> {
    protected SessionRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override // com.apptimize.BaseBuilder
    protected SessionRequest self() {
        return this;
    }
}
