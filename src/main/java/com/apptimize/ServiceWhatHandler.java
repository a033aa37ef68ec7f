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
                this$1.owner.handleConnect(msg);
                if (counter == 0)
                    return;
            case 2:
                this$1.owner.handleUpdate(msg);
                if (counter == 0)
                    return;
            case 4:
                this$1.owner.refresh();
                if (counter == 0)
                    return;
            case 3:
                if (this$1.owner.pauseController == null)
                    return;
                if (msg.arg1 != 0) {
                    this$1.owner.pauseController.pause();
                    if (counter == 0)
                        return;
                }
                this$1.owner.pauseController.resume();
                if (counter == 0)
                    return;
            case 5:
                this$1.owner.disabled = true;
                Apptimize.disable();
                if (counter == 0)
                    return;
            default:
                this$1.handleOwn(msg);
        }
    }
}
