package com.apptimize;

/**
 * Converters that need no class of their own.
 */
final class Converters {
    private Converters() {
    }

    // Values that JSON and the view hold alike: passed through unchanged.
    static <T> Converter<T, T> forClass(final Class<T> type) {
        return new Converter<T, T>() {
            @Override
            public T convert(T from) {
                return from;
            }

            @Override
            public T convertBack(T from) {
                return from;
            }

            @Override
            public Class<T> getSourceType() {
                return type;
            }

            @Override
            public Class<T> getTargetType() {
                return type;
            }
        };
    }
}
