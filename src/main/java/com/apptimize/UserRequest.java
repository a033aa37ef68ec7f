package com.apptimize;

class UserRequest extends UserBuilder<UserRequest> {
    protected UserRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override // com.apptimize.BaseBuilder
    protected UserRequest self() {
        return this;
    }
}
