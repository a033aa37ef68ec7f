package com.apptimize;

import android.os.Message;

class MessageRelayTask extends Counter {
    final ServiceClient client;
    final Message msg;

    MessageRelayTask(ServiceClient outer, Message msg) {
        this.client = outer;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(msg);
    }

}
