package com.apptimize;

import org.json.JSONObject;

/**
 * A record that the SDK has started in the app.
 */
class BootstrapRequest extends Record2 {
    static BaseBuilder<?, ?> createBuilder() {
        return new Builder(Context2.defaultContext);
    }

    BootstrapRequest(Builder builder) {
        super(builder);
    }

    @Override
    protected void writeTo(JSONObject result) {
    }

    static final class Builder extends BaseBuilder<Builder, BootstrapRequest> {
        Builder(Context2 context2) {
            super(context2);
        }

        @Override
        public BootstrapRequest build() {
            return new BootstrapRequest(this);
        }
    }
}
