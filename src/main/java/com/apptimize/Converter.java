package com.apptimize;

import org.json.JSONException;

/**
 * Converts values between two types both ways: from a JSON value (the source) to the value that
 * a view takes (the target), and back.
 */
public interface Converter<S, T> {
    T convert(S from) throws JSONException;

    S convertBack(T from) throws JSONException;

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
