package com.apptimize;

import java.util.EnumSet;

/**
 * What the metadata fetcher tells the experiment manager: the metadata's state, whether it
 * is refreshing, and that new metadata has arrived.
 */
class MetadataCallbackAdapter {
    final ExperimentManager manager;

    MetadataCallbackAdapter(ExperimentManager manager) {
        this.manager = manager;
    }

    void onFlagsChanged(EnumSet<MetadataFlag> flags) {
        manager.updateFlags(flags);
    }

    void onRefreshing(boolean refreshing) {
        manager.notifyRefreshing(refreshing);
    }

    void onMetadataChanged() {
        manager.refresh();
    }
}
