package com.apptimize;

import org.json.JSONObject;

/**
 * A record that the app still runs; one straight after another says nothing new.
 */
class HeartbeatRequest extends Record2 {
    static BaseBuilder<?, ?> createBuilder() {
        return new Builder(Context2.defaultContext);
    }

    HeartbeatRequest(Builder builder) {
        super(builder);
    }

    @Override
    protected void writeTo(JSONObject result) {
    }

    static final class Builder extends BaseBuilder<Builder, HeartbeatRequest> {
        Builder(Context2 context2) {
            super(context2);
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
