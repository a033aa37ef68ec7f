/*
 * Maps the editor's orientation names to LinearLayout's orientation constants and back, so a
 * layout's orientation travels as a string.
 */
package com.apptimize;

import android.widget.LinearLayout;

import org.json.JSONException;

/**
 * Presents a LinearLayout's layout (its orientation) to the editor by name.
 */
class Presenter implements Converter<String, Integer> {
    private static final String HORIZONTAL = "horizontal";
    private static final String VERTICAL = "vertical";

    @Override
    public Integer convert(String from) throws JSONException {
        // Matching is exact and case-sensitive, so "Horizontal" or null both fall through to the
        // JSONException.
        if (HORIZONTAL.equals(from)) {
            return LinearLayout.HORIZONTAL;
        }
        if (VERTICAL.equals(from)) {
            return LinearLayout.VERTICAL;
        }
        throw new JSONException("Not an orientation: " + from);
    }

    @Override
    public String convertBack(Integer from) {
        // Any value other than VERTICAL, including an unknown int, comes back as "horizontal", so
        // convert(convertBack(x)) gives a valid orientation.
        return from == LinearLayout.VERTICAL ? VERTICAL : HORIZONTAL;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
