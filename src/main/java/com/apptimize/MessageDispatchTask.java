package com.apptimize;

import android.os.Message;

/**
 * A Runnable for forwarding messages to the handler.
 * @see ApptimizeTask
 */
class MessageDispatchTask extends ApptimizeTask {

    final ApptimizeService.IncomingHandler handler;
    final Message msg;

    MessageDispatchTask(final ApptimizeService.IncomingHandler handler, final Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int flag = ControlFlags.flag;
        // each case only falls through to the next one while the flag is set
        switch (msg.what) {
            case 0x1:
                handler.parent.handleType1(msg);
                if (flag == 0) {
                    return;
                }

            case 0x2:  // fall through
                handler.parent.handleType2(msg);
                if (flag == 0) {
                    return;
                }

            case 0x3:  // fall through
                handler.parent.handleType3(msg);
                if (flag == 0) {
                    return;
                }

            case 0x4:  // fall through
                handler.parent.handleType4(msg);
                if (flag == 0) {
                    return;
                }

            case 0x5:  // fall through
                handler.parent.handleType5(msg);
                if (flag == 0) {
                    return;
                }

            case 0x6:  // fall through
                handler.parent.handleType6();
                if (flag == 0) {
                    return;
                }

             default:
        }
    }
}
