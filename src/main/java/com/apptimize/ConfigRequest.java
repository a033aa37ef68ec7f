/*
 * ParamsBuilder subclass whose self() returns this, which ends the self-typed chain.
 */
package com.apptimize;

class ConfigRequest extends ParamsBuilder<ConfigRequest> {
    protected ConfigRequest(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected ConfigRequest self() {
        return this;
    }
}
