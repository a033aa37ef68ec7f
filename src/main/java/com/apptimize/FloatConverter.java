/*
 * Reads a JSON number as a Float through floatValue, and hands a Float back unchanged as a Number.
 */
package com.apptimize;

/**
 * A JSON number as a float.
 */
class FloatConverter implements Converter<Number, Float> {
    @Override
    public Float convert(Number from) {
        // Doubles and large longs are rounded to the nearest float, so 0.1 comes back slightly
        // off.
        return from.floatValue();
    }

    @Override
    public Number convertBack(Float from) {
        return from;
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Float> getTargetType() {
        return Float.class;
    }
}
