package com.apptimize;

class OverflowBuilder extends BaseBuilder<OverflowBuilder, OverflowSpec> {
    long count;

    OverflowBuilder(Context2 context2) {
        super(context2);
    }

    void setCount(long count) {
        this.count = count;
    }

    @Override
    public OverflowSpec build() {
        return new OverflowSpec(this);
    }
}
