/*
 * Connects Android service binding to a ServiceClient. On connect it wraps the binder in a
 * Messenger, stores it on the client and sends the hello message. On disconnect it logs the
 * component name after a fixed prefix and resets the client. The prefix is built once in the
 * static initializer.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {

	private static final String logPrefix;

    // Decodes the log message prefix.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        if (length == 1) {
            mode = 0;
        } else {
            mode = 1;
        }
        // Alternates between a check and a single-character XOR pass. Each pass flips one char in
        // place with a key picked by position % 5, and the check interns the buffer as logPrefix
        // once position reaches the length.
        while (true) {
            if (mode == 0) {
                char[] work = buffer;
                int cursor = position;
                while (true) {
                    char c = work[cursor];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 106;
                            break;
                        case 1:
                            key = 21;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 86;
                            break;
                        default:
                            key = 5;
                            break;
                    }
                    work[cursor] = (char) (c ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    cursor = limit;
                }
                mode = 1;
                continue;
            }
            if (limit <= position) {
                String value = new String(buffer).intern();
                logPrefix = value;
                break;
            }
            mode = 0;
        }
    }

    final ServiceClient client;

    MessengerConnection(final ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The messenger is stored before sendHello, so that call runs with the new connection
        // already on the client.
        client.messenger = new Messenger(service);
        client.sendHello();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        DebugLogger.logErrorTagged(ServiceClient.TAG, logPrefix + name);
        client.reset();
    }

}
