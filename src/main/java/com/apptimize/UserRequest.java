/*
 * UserBuilder subclass whose self() returns this, so chained setters keep this type.
 */
package com.apptimize;

class UserRequest extends UserBuilder<UserRequest> {
    protected UserRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected UserRequest self() {
        return this;
    }
}
