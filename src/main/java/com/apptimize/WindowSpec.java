package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gap: the clock went back, and the times from start to end came twice; gapStart and gapEnd
 * are the span of the record that went back.
 */
class WindowSpec extends EventRecord {
    final long start;
    final long end;
    final long gapStart;
    final long gapEnd;

    static WindowBuilder<?> newBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    WindowSpec(WindowBuilder<?> builder) {
        super(builder);
        start = WindowBuilder.startOf(builder);
        end = WindowBuilder.endOf(builder);
        gapStart = builder.gapStart;
        gapEnd = builder.gapEnd;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("start", start);
        result.put("end", end);
        result.put("gapStart", gapStart);
        result.put("gapEnd", gapEnd);
    }

    static final class Builder extends WindowBuilder<Builder> {
        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }
    }
}
