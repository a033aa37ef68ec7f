/*
 * Passes a customer user id to the core instance, unless a guard intercepts the call first or the
 * SDK has not been initialized.
 */
package com.apptimize;

/**
 * A Runnable to set the customer user id.
 * @see ApptimizeTask
 */
class IdentifyUserTask extends ApptimizeTask {

    final String customerUserId;

    IdentifyUserTask(final String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        // A null guard skips this check; a guard whose logWithLevel returns true ends the task
        // before core is touched.
        if (Apptimize.guard != null && Apptimize.guard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, identifyStrings[0]))
            return;
        // With no core, only the second message is logged and the id is dropped, since this task
        // stores it nowhere else.
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized(identifyStrings[1]);
            return;
        }
        Apptimize.core.setCustomerUserId(customerUserId);
    }

    /**
     * Built once by the static block, which XORs each character with one of five keys chosen by
     * its index mod 5; index 7, for example, gives 2 and so uses 0x4a.
     */
    private static final String[] identifyStrings;
    static {
        // decode the XOR-masked strings
        String[] strings = { "", "" };
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch(i % 5) {
                    default:
                        chars[i] ^= 0x5a;
                        break;
                    case 0:
                        chars[i] ^= 0x2f;
                        break;
                    case 1:
                        chars[i] ^= 0x71;
                        break;
                    case 2:
                        chars[i] ^= 0x4a;
                        break;
                    case 3:
                        chars[i] ^= 0x29;
                        break;
                }
            }
            strings[n] = new String(chars).intern();
        }
        identifyStrings = strings;
    }

}
