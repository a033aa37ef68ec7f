/*
 * MessengerBase variant whose message and event-time hooks do nothing; it only supplies a
 * Messenger, created lazily on first request and reused afterwards.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerChannel extends MessengerBase {

    private Messenger messenger = null;

    @Override
    public void onIncoming(Message msg) {
    }

    @Override
    public void onOutgoing(Message msg) {
    }

    @Override
    public void onEventTime(String eventName, long eventTime) {
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // A Handler built without a Looper binds to the calling thread's Looper, so the first
            // getMessenger call must come from a thread that has one.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }
}
