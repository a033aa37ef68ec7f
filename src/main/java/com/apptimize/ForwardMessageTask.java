package com.apptimize;

import android.os.Message;

/**
 * A Runnable that passes a message to the ServiceClient.
 * @see ApptimizeTask
 */
class ForwardMessageTask extends ApptimizeTask {

    final ServiceClient client;
    final Message msg;

    ForwardMessageTask(final ServiceClient client, final Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(msg);
    }
}
