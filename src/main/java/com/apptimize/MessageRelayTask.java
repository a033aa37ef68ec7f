/*
 * Passes one captured Message to the service client's sendWithRetry when run, adding no logic of
 * its own.
 */
package com.apptimize;

import android.os.Message;

class MessageRelayTask extends Counter {
    final ServiceClient client;
    final Message msg;

    MessageRelayTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(msg);
    }

}
