package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServiceMessageHandler extends Handler {
    final ServiceClient owner;

    ServiceMessageHandler(ServiceClient owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskRunner.execute(ServiceClient.TAG, new ServiceWhatHandler(this, Message.obtain(msg)));
    }

    // The handler's own handling, for a message that the client has no case for.
    void handleOwn(Message msg) {
        super.handleMessage(msg);
    }
}
