package com.apptimize;

import android.os.Message;

class ServiceWhatHandler extends Counter {
    final ServiceMessageHandler this$1;
    final Message msg;

    ServiceWhatHandler(ServiceMessageHandler rs, Message
            msg) {
        this.this$1 = rs;
        this.msg = msg;
    }

    @Override
    public void run() {
        final int counter = ControlFlags.flag;
        // While the flag is set, each case falls through into the next one.
        switch (msg.what) {
            case 1:
                this$1.owner.scheduleTimeoutCheck(msg);
                if (counter == 0)
                    return;
            case 4:
                if (this$1.owner.listener != null)
                    this$1.owner.listener.onRegistered();
                if (counter == 0)
                    return;
            case 3:
                this$1.owner.reportMismatch(msg);
                if (counter == 0)
                    return;
            case 5:
                this$1.owner.disabled = true;
                Apptimize.disable();
                if (counter == 0)
                    return;
            default:
        }
    }
}
