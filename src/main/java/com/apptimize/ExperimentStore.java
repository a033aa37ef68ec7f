package com.apptimize;

import android.os.Message;

import java.util.Map;

/**
 * The objects whose state the app's processes keep in step, each by its name: its relay, which
 * holds the object and its methods. While the state is not shared with other processes the
 * store is local, and the link hands it its own messages.
 */
class ExperimentStore {
    private final Map<String, RemoteLogger> entries;
    private final Config state;

    ExperimentStore(Map<String, RemoteLogger> entries, Config state) {
        this.entries = entries;
        this.state = state;
    }

    RemoteLogger getRelay(String name) {
        return entries.get(name);
    }

    boolean isLocal() {
        return !state.isActive();
    }

    // An update marks the named object updated (the link then checks another process's version).
    void handleUpdate(Message message) {
        getRelay(message.getData().getString(ServiceClient.strings[11])).getLifecycle().refresh();
    }

    // Nor is there another process's version to check a verification against.
    void handleVerification(Message message) {
    }
}
