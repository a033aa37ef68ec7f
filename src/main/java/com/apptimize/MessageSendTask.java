package com.apptimize;

import android.os.Message;

class MessageSendTask extends Counter {

    final ServiceClient client;
    final Message msg;

    MessageSendTask(ServiceClient outer, Message msg) {
        this.client = outer;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(msg);
    }

}
