package com.apptimize;

import android.os.Message;

class MessageRelayTask extends Counter {
    final ServiceClient this$0;
    final Message msg;

    MessageRelayTask(ServiceClient outer, Message msg) {
        this.this$0 = outer;
        this.msg = msg;
    }

    @Override
    public void run() {
        this$0.sendWithRetry(msg);
    }

}
