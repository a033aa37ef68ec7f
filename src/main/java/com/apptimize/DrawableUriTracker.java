package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Records every URI requested through toDrawable, in order and with duplicates, and answers each
 * request with the same shared 1x1 placeholder drawable. getUris returns a copy of the record and
 * clearUris empties it. Only the URI-to-drawable direction works; the other two resolver methods
 * throw UnsupportedOperationException.
 */
class DrawableUriTracker implements DrawableUriResolver {

    final ImageCache cache;
    private List<URI> uris;
    private Bitmap bitmap;
    private BitmapDrawable drawable;

    DrawableUriTracker(final ImageCache cache) {
        this.cache = cache;
        this.uris = new ArrayList<>();
        this.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads cache, so cache must already be assigned when this line runs.
        this.drawable = new BitmapDrawable(getResources(), bitmap);
    }

    public synchronized void clearUris() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<>(uris);
    }

    @Override
    public void releaseDrawable(final Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri(final Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable toDrawable(final URI uri) {
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return cache.getResources();
    }

}
