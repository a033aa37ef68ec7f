/*
 * Builds an upload record from an IntervalBuilder's start, end and interval millis, and writes
 * them as the JSON fields first, last and serverTime.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload that the server took: the first and last record it held, and the server's time.
 */
class RequestSpec extends EventRecord {
    final long start;
    final long end;
    final long serverTime;

    /**
     * Records built here use the default context; Builder adds nothing to IntervalBuilder except a
     * concrete type.
     */
    static IntervalBuilder<?> newBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    RequestSpec(IntervalBuilder<?> builder) {
        super(builder);
        start = IntervalBuilder.startMillisOf(builder);
        end = IntervalBuilder.endMillisOf(builder);
        // serverTime is taken from the builder's interval millis, not from a clock reading here.
        serverTime = IntervalBuilder.intervalMillisOf(builder);
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("first", start);
        result.put("last", end);
        result.put("serverTime", serverTime);
    }

    static final class Builder extends IntervalBuilder<Builder> {
        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }
    }
}
