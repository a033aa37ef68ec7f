package com.apptimize;

/**
 * Carries out the actions of the visual changes' items (see Item.getAction), for the SDK.
 */
interface ActionDispatcher {
    // The action may be null: an item without one.
    void dispatch(Object action);
}
