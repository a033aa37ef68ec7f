/*
 * Holds a cursor, which defaults to 0, and an identity, which defaults to null, both set through
 * chained setters that return self(). build() passes the builder to SequenceSpec, and the static
 * accessors expose both private fields to code in the package.
 */
package com.apptimize;

public abstract class SequenceBuilder<T extends SequenceBuilder<T>> extends BaseBuilder<T, SequenceSpec> {
    private long cursor = 0;
    private EnrollmentDataPoint identity = null;

    public SequenceBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T withCursor(long cursor) {
        this.cursor = cursor;
        return self();
    }

    public T withIdentity(EnrollmentDataPoint identity) {
        this.identity = identity;
        return self();
    }

    @Override
    public SequenceSpec build() {
        return new SequenceSpec(this);
    }

    static long cursorOf(SequenceBuilder<?> builder) {
        return builder.cursor;
    }

    static EnrollmentDataPoint identityOf(SequenceBuilder<?> builder) {
        return builder.identity;
    }
}
