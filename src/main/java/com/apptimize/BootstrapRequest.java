/*
 * A record with no fields of its own: writeTo adds nothing to the JSON, and createBuilder builds
 * against the default SDK context.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A record that the SDK has started in the app.
 */
class BootstrapRequest extends EventRecord {
    static BaseBuilder<?, ?> createBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    BootstrapRequest(Builder builder) {
        super(builder);
    }

    @Override
    protected void writeTo(JSONObject result) {
    }

    static final class Builder extends BaseBuilder<Builder, BootstrapRequest> {
        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }

        @Override
        public BootstrapRequest build() {
            return new BootstrapRequest(this);
        }
    }
}
