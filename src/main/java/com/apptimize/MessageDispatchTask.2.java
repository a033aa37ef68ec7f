package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Counter {
    final ServiceClient this$0;
    final Message msg;

    MessageDispatchTask(ServiceClient outer, Message msg) {
        this.this$0 = outer;
        this.msg = msg;
    }

    @Override
    public void run() {
        ServiceClient.access$900(MessageDispatchTask.this.this$0, MessageDispatchTask
                .this.msg);
    }

}
