package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Converts Android Drawable instances to and from URIs.
 */
public interface DrawableUriResolver {
    Resources getResources();

    URI toUri(Drawable d);

    void releaseDrawable(Drawable d);

    Drawable toDrawable(URI uri);
}
