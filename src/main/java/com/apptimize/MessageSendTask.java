/*
 * Sends one captured Message through the service client's sendWithRetry when run, with no added
 * steps.
 */
package com.apptimize;

import android.os.Message;

class MessageSendTask extends Counter {

    final ServiceClient client;
    final Message msg;

    MessageSendTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(msg);
    }

}
