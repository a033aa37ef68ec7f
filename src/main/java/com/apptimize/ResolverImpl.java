package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Gives the views ImageCache's drawables by URI, and the URI of a drawable that it gave.
 */
class ResolverImpl implements DrawableUriResolver {
    final ImageCache cache;

    ResolverImpl(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public Resources getResources() {
        return cache.getResources();
    }

    @Override
    public URI toUri(Drawable d) {
        synchronized (cache) {
            return cache.drawableUris.get(d);
        }
    }

    // The cache keeps its drawables for the next views that show them: nothing to let go.
    @Override
    public void releaseDrawable(Drawable d) {
    }

    @Override
    public Drawable toDrawable(URI uri) {
        synchronized (cache) {
            return cache.drawables.get(uri);
        }
    }
}
