/*
 * Reads a JSON number as an Integer through intValue, and hands an Integer back unchanged as a
 * Number.
 */
package com.apptimize;

/**
 * A JSON number as an int.
 */
class IntConverter implements Converter<Number, Integer> {
    @Override
    public Integer convert(Number from) {
        // intValue drops any fraction, so 2.9 gives 2. A long outside the int range keeps only its
        // low 32 bits.
        return from.intValue();
    }

    @Override
    public Number convertBack(Integer from) {
        return from;
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
