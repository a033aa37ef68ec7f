package com.apptimize;

import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends BaseBuilder<T, ParamsSpec> {
    private String name;
    private EventPayload filter = null;
    private Map<String, Object> params = null;

    public ParamsBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T withName(String str) {
        this.name = str;
        return (T) self();
    }

    public T withFilter(EventPayload eventPayload) {
        this.filter = eventPayload;
        return (T) self();
    }

    public T withParams(Map<String, Object> map) {
        this.params = map;
        return (T) self();
    }

    @Override // com.apptimize.BaseBuilder
    public ParamsSpec build() {
        return new ParamsSpec(this);
    }

    @Override // com.apptimize.BaseBuilder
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
