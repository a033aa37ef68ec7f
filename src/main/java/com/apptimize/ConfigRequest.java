package com.apptimize;

class ConfigRequest extends ParamsBuilder<ConfigRequest> {
    protected ConfigRequest(Context2 context2) {
        super(context2);
    }

    @Override // com.apptimize.BaseBuilder
    protected ConfigRequest self() {
        return this;
    }
}
