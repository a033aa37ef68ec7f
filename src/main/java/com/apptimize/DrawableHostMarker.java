package com.apptimize;

import java.util.HashSet;

/**
 * The keys of the view properties whose values are images, whose URIs ImageCache resolves. The
 * built-in properties' keys are hidden strings, empty here like RatingBarBindings' keys, so the
 * set holds the empty key.
 */
class DrawableHostMarker extends HashSet<String> {
    DrawableHostMarker() {
        add("");
    }
}
