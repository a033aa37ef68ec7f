/*
 * Takes its name, source and params from a ParamsBuilder through that class's static accessors,
 * and writes them as three JSON keys. The params are fixed when the record is built.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked event: its name, where it came from and its values.
 */
class ParamsSpec extends EventRecord {
    final String name;
    final EventPayload source;
    final Map<String, Object> params;

    /**
     * The builder handed out is a ConfigRequest over the default context.
     */
    static ParamsBuilder<?> createBuilder() {
        return new ConfigRequest(SdkContext.defaultContext);
    }

    ParamsSpec(ParamsBuilder<?> builder) {
        super(builder);
        name = ParamsBuilder.nameOf(builder);
        source = ParamsBuilder.filterOf(builder);
        Map<String, Object> values = ParamsBuilder.paramsOf(builder);
        // Copying before wrapping means later changes to the builder's map never reach this
        // record; a null map becomes empty, so toJson writes "params":{}.
        params = values == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<>(values));
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("name", name);
        // putOpt leaves out a null value, so an event with no source has no "source" key at all.
        result.putOpt("source", source == null ? null : source.getKey());
        result.put("params", new JSONObject(params));
    }
}
