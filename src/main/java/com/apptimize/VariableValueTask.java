/*
 * Runs as a task that resolves the variable held by an ApptimizeVarLoader through VariableResolver
 * and stores the result in a caller-supplied AtomicReference. When core and its session manager
 * both exist, the task asks the manager to send variables before storing the result. If the API
 * guard refuses the call, the loader's unresolved variable is stored instead, so the reference is
 * set on every path through run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Resolves a variable and stores it in the shared return reference
class VariableValueTask extends Counter {

    final ApptimizeVarLoader loader;
    final AtomicReference returnValue;

    VariableValueTask(ApptimizeVarLoader loader, final AtomicReference returnValue) {
        this.loader = loader;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {

        // On the guard path the original variable is stored as is, and both resolution and
        // sendVariables are skipped.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, key)) {
            returnValue.set(loader.apptimizeVar);
            return;
        }

        ApptimizeVar var = VariableResolver.resolve(loader.apptimizeVar);
        if (Apptimize.core != null) {
            final SessionManager sessionManager = Apptimize.core.getSessionManager();
            if (sessionManager != null) {
                // sendVariables runs before the resolved variable is stored, so a caller that
                // reads the reference after run sees a value set after the send.
                sessionManager.sendVariables();
            }
        }
        returnValue.set(var);
    }

    /**
     * The single string passed to the guard, built once by the static block below.
     */
    private static final String key;

    // Decodes the XOR-encoded string constant
    static {
        char[] stringChars = "".toCharArray();
        int length = stringChars.length;
        int i = 0;
        // Each character is XORed with one of five key values chosen by its position modulo 5;
        // this class uses its own key values.
        while (length > i) {
            char currentChar = stringChars[i];
            int xorByte;
            switch (i % 5) {
                case 0:
                    xorByte = 37;
                    break;
                case 1:
                    xorByte = 7;
                    break;
                case 2:
                    xorByte = 122;
                    break;
                case 3:
                    xorByte = 17;
                    break;
                default:
                    xorByte = 60;
                    break;
            }
            stringChars[i] = (char) (currentChar ^ xorByte);
            i++;
        }
        key = new String(stringChars).intern();
    }
}
