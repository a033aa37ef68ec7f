/*
 * Holds the dropped-record count. build copies that count into a new OverflowSpec, so calling
 * setCount afterwards leaves that spec unchanged.
 */
package com.apptimize;

class OverflowBuilder extends BaseBuilder<OverflowBuilder, OverflowSpec> {
    long count;

    OverflowBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    void setCount(long count) {
        this.count = count;
    }

    @Override
    public OverflowSpec build() {
        return new OverflowSpec(this);
    }
}
