package com.apptimize;

/**
 * Whether the SDK may use the network: the app can take it offline.
 */
class NetworkState {
    private volatile boolean offline;

    void setOffline(boolean offline) {
        this.offline = offline;
    }

    boolean isOffline() {
        return offline;
    }
}
