package com.apptimize;

/**
 * {@link StateStack} whose current value is the innermost pushed {@code ImageVisitable}.
 */
class IdentityFilter extends StateStack<ImageVisitable, ImageVisitable> {
    public IdentityFilter() {
        super(ImageVisitable.class, null);
    }

    @Override
    protected ImageVisitable transform(ImageVisitable value) {
        return value;
    }
}
