/*
 * Holds a start and an end set by chained setters, and gap bounds set by package-level setters
 * that return nothing and so cannot be chained. build() passes the builder to WindowSpec. Any
 * field never set stays 0.
 */
package com.apptimize;

public abstract class WindowBuilder<T extends WindowBuilder<T>> extends BaseBuilder<T, WindowSpec> {
    private long end;
    private long start;
    // The start and end of the record whose time went back.
    long gapStart;
    long gapEnd;

    public WindowBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T withStart(long start) {
        this.start = start;
        return self();
    }

    public T withEnd(long end) {
        this.end = end;
        return self();
    }

    void setGapStart(long gapStart) {
        this.gapStart = gapStart;
    }

    void setGapEnd(long gapEnd) {
        this.gapEnd = gapEnd;
    }

    @Override
    public WindowSpec build() {
        return new WindowSpec(this);
    }

    /**
     * Only start and end have static accessors; the gap fields are read directly, since they are
     * package-visible.
     */
    static long startOf(WindowBuilder<?> builder) {
        return builder.start;
    }

    static long endOf(WindowBuilder<?> builder) {
        return builder.end;
    }
}
