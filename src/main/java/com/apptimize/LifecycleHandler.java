package com.apptimize;

/**
 * A handler of the chain that experiment data goes through (see EventHandler) which also keeps
 * something of its own across the app's life: a cache, with its size.
 */
interface LifecycleHandler extends EventHandler {
    long getCacheSize();

    void initialize();

    void onStop();

    void onDestroy();
}
