/*
 * Holds start, end and interval times in milliseconds, set by chained setters that each return
 * self(). build() passes the builder itself to RequestSpec, which can read the private fields
 * through the static accessors. Any value never set stays 0.
 */
package com.apptimize;

public abstract class IntervalBuilder<T extends IntervalBuilder<T>> extends BaseBuilder<T, RequestSpec> {
    private long endMillis;
    private long intervalMillis;
    private long startMillis;

    public IntervalBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T startAt(long millis) {
        this.startMillis = millis;
        return self();
    }

    public T endAt(long millis) {
        this.endMillis = millis;
        return self();
    }

    public T interval(long millis) {
        this.intervalMillis = millis;
        return self();
    }

    @Override
    public RequestSpec build() {
        return new RequestSpec(this);
    }

    /**
     * Static package-level accessors expose the private fields without adding public getters.
     */
    static long startMillisOf(IntervalBuilder<?> builder) {
        return builder.startMillis;
    }

    static long endMillisOf(IntervalBuilder<?> builder) {
        return builder.endMillis;
    }

    static long intervalMillisOf(IntervalBuilder<?> builder) {
        return builder.intervalMillis;
    }
}
