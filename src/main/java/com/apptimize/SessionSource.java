package com.apptimize;

/**
 * How the current session shows variants: restricted to a preview, showing its images, or forcing all on.
 */
class SessionSource {
    private final boolean restricted;
    private final boolean imagesAllowed;
    private final boolean forced;

    SessionSource(boolean restricted, boolean imagesAllowed, boolean forced) {
        this.restricted = restricted;
        this.imagesAllowed = imagesAllowed;
        this.forced = forced;
    }

    boolean isRestricted() {
        return restricted;
    }

    boolean allowsImages() {
        return imagesAllowed;
    }

    boolean isForced() {
        return forced;
    }
}
