package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * A messenger end that is told of the messages going in and out and of timed events.
 */
public abstract class MessengerBase {
    public abstract void onIncoming(Message msg);

    public abstract void onOutgoing(Message msg);

    public abstract void onEventTime(String eventName, long eventTime);

    public abstract Messenger getMessenger();
}
