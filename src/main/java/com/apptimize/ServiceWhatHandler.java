/*
 * Dispatches one service Message by its what code to the handler's owner. Code 1 goes to
 * verification, 2 to update and 4 to registration. Code 3 pauses or resumes, 5 disables the SDK,
 * and any other code goes to the handler's own handling.
 */
package com.apptimize;

import android.os.Message;

class ServiceWhatHandler extends Counter {
    final ServiceMessageHandler handler;
    final Message msg;

    ServiceWhatHandler(ServiceMessageHandler handler, Message
            msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Read once. With it at zero, every case returns after its own action, so no case runs
        // another.
        final int counter = ControlFlags.flag;
        // While the flag is set, each case falls through into the next one.
        switch (msg.what) {
            case 1:
                handler.owner.handleVerification(msg);
                if (counter == 0)
                    return;
            case 2:
                handler.owner.handleUpdate(msg);
                if (counter == 0)
                    return;
            case 4:
                handler.owner.onRegistered();
                if (counter == 0)
                    return;
            case 3:
                if (handler.owner.pauseController == null)
                    return;
                // A nonzero arg1 pauses and a zero arg1 resumes. With no pause controller, case 3
                // returns without doing anything, even when the flag is set.
                if (msg.arg1 != 0) {
                    handler.owner.pauseController.pause();
                    if (counter == 0)
                        return;
                }
                handler.owner.pauseController.resume();
                if (counter == 0)
                    return;
            case 5:
                // The owner's disabled field is set before the SDK-wide disable call.
                handler.owner.disabled = true;
                Apptimize.disable();
                if (counter == 0)
                    return;
            default:
                handler.handleOwn(msg);
        }
    }
}
