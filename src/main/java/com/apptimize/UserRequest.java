package com.apptimize;

class UserRequest extends UserBuilder<UserRequest> {
    protected UserRequest(Context2 context2) {
        super(context2);
    }

    @Override // com.apptimize.BaseBuilder
    protected UserRequest self() {
        return this;
    }
}
