package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The service that the app's processes bind to keep the SDK's state in step: it registers
 * them and hands each one the updates and verifications of the others.
 */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    // The registered processes' reply messengers, by process id.
    private final Map<Integer, Messenger> clients = new HashMap<>();

    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new IncomingHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    // An update: relayed to the other registered processes (the client's case 2).
    void handleType1(Message msg) {
        relay(msg, msg.getData().getInt(ServiceClient.strings[9]), 2);
    }

    // A hello: the process is connected.
    void handleType2(Message msg) {
        DebugLogger.logVerboseTagged(TAG, "Connected: " + msg.getData().getInt(ServiceClient.strings[8]));
    }

    // A verification: relayed to the other registered processes (the client's case 1).
    void handleType3(Message msg) {
        relay(msg, msg.getData().getInt(ServiceClient.strings[3]), 1);
    }

    // A registration: kept, and acknowledged (the client's case 4).
    void handleType4(Message msg) {
        clients.put(msg.arg1, msg.replyTo);
        Message reply = Message.obtain();
        reply.what = 4;
        send(msg.replyTo, reply);
    }

    void handleType5(Message msg) {
        clients.remove(msg.arg1);
    }

    // A shutdown: the registered processes are told the SDK is disabled (the client's case 5),
    // and the service stops.
    void handleType6() {
        for (Messenger client : clients.values()) {
            Message disabled = Message.obtain();
            disabled.what = 5;
            send(client, disabled);
        }
        stopSelf();
    }

    private void relay(Message msg, int senderPid, int what) {
        for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            if (client.getKey() != senderPid) {
                Message copy = Message.obtain(msg);
                copy.what = what;
                send(client.getValue(), copy);
            }
        }
    }

    private void send(Messenger to, Message msg) {
        try {
            to.send(msg);
        } catch (RemoteException e) {
            DebugLogger.logWarningTagged(TAG, "Message not delivered", e);
        }
    }

    // Runs the messages on the service's main thread.
    static class IncomingHandler extends Handler {
        final ApptimizeService parent;

        IncomingHandler(ApptimizeService parent) {
            super(Looper.getMainLooper());
            this.parent = parent;
        }

        @Override
        public void handleMessage(Message msg) {
            TaskRunner.execute(TAG, new MessageDispatchTask(this, Message.obtain(msg)));
        }
    }
}
