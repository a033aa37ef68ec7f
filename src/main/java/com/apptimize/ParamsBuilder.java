/*
 * Gathers a name, an optional filter and an optional parameter map through chained setters, then
 * build() passes the builder to ParamsSpec. The filter and params start as null, and the name is
 * null until withName is called. The static accessors expose the private fields to code in the
 * package.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends BaseBuilder<T, ParamsSpec> {
    private String name;
    private EventPayload filter = null;
    private Map<String, Object> params = null;

    public ParamsBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T withName(String name) {
        this.name = name;
        return self();
    }

    public T withFilter(EventPayload filter) {
        this.filter = filter;
        return self();
    }

    /**
     * Stores the caller's map reference, so later changes to that map show through paramsOf.
     */
    public T withParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public ParamsSpec build() {
        return new ParamsSpec(this);
    }

    @Override
    public EventPayload getFilter() {
        return this.filter;
    }

    static String nameOf(ParamsBuilder<?> builder) {
        return builder.name;
    }

    static EventPayload filterOf(ParamsBuilder<?> builder) {
        return builder.filter;
    }

    static Map paramsOf(ParamsBuilder<?> builder) {
        return builder.params;
    }
}
