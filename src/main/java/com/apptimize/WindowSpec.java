package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gap: the clock went back, and the times from start to end came twice.
 */
class WindowSpec extends Record2 {
    final long start;
    final long end;

    static WindowBuilder<?> newBuilder() {
        return new Builder(Context2.defaultContext);
    }

    WindowSpec(WindowBuilder<?> builder) {
        super(builder);
        start = WindowBuilder.startOf(builder);
        end = WindowBuilder.endOf(builder);
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("start", start);
        result.put("end", end);
    }

    static final class Builder extends WindowBuilder<Builder> {
        Builder(Context2 context2) {
            super(context2);
        }
    }
}
