package com.apptimize;

/**
 * One handler of the chain that experiment data goes through, and the rest of the chain.
 */
class PreprocessorHolder {
    private final EventHandler handler;
    private final PreprocessorHolder next;

    PreprocessorHolder(EventHandler handler, PreprocessorHolder next) {
        this.handler = handler;
        this.next = next;
    }

    EventHandler getHandler() {
        return handler;
    }

    PreprocessorHolder getPreprocessors() {
        return next;
    }
}
