package com.apptimize;

import org.json.JSONException;

/**
 * A converter whose view values are of a wrapper class (Integer, Float, ...), giving the
 * primitive type as its target type: the type that the view's setter takes.
 */
class Wrapper<S, T> implements Converter<S, T> {
    private final Converter<S, T> converter;

    private Wrapper(Converter<S, T> converter) {
        this.converter = converter;
    }

    static <S, T> Wrapper<S, T> of(Converter<S, T> converter) {
        return new Wrapper<>(converter);
    }

    @Override
    public T convert(S from) throws JSONException {
        return converter.convert(from);
    }

    @Override
    public S convertBack(T from) throws JSONException {
        return converter.convertBack(from);
    }

    @Override
    public Class<S> getSourceType() {
        return converter.getSourceType();
    }

    // The primitive type that the wrapper class names in its TYPE field (Integer.TYPE is int).
    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends T> getTargetType() {
        try {
            return (Class<? extends T>) converter.getTargetType().getField("TYPE").get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return converter.getTargetType();
        }
    }
}
