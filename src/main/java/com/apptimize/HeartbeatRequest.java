/*
 * A record with only the shared fields. Its builder reports the NO_REPEAT entry type.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A record that the app still runs; one straight after another says nothing new.
 */
class HeartbeatRequest extends EventRecord {
    static BaseBuilder<?, ?> createBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    HeartbeatRequest(Builder builder) {
        super(builder);
    }

    /**
     * Adds nothing, so its JSON holds only the shared keys and the type "HeartbeatRequest".
     */
    @Override
    protected void writeTo(JSONObject result) {
    }

    static final class Builder extends BaseBuilder<Builder, HeartbeatRequest> {
        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }

        @Override
        public HeartbeatRequest build() {
            return new HeartbeatRequest(this);
        }

        @Override
        EntryType getType() {
            return EntryType.NO_REPEAT;
        }
    }
}
