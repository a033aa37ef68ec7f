/*
 * Reports a checksum mismatch seen by a service client. run looks up the current process name from
 * the client's context. It logs a warning formatted from the class's string constant with the
 * name, the process name and both checksums. It then reports CHECKSUM_MISMATCH to the client's
 * scheduler, along with a callback that receives this task and the process name.
 */
package com.apptimize;

class ChecksumMismatchTask extends Counter {

    final ChecksumCheckTask check;
    private static final String LITERAL;

    // Decodes the obfuscated string literal.
    static {
        String s = "";
        char[] chars = s.toCharArray();
        int i = 0;
        for (int length = chars.length; length > i; ) {
            char c = chars[i];
            int delta = 0;
            switch (i % 5) {
                case 0:
                    delta = 73;
                    break;
                case 1:
                    delta = 106;
                    break;
                case 2:
                    delta = 51;
                    break;
                case 3:
                    delta = 48;
                    break;
                default:
                    delta = 83;
                    break;
            }
            chars[i] = (char) (c ^ delta);
            i++;
        }
        LITERAL = (new String(chars)).intern();
    }

    ChecksumMismatchTask(ChecksumCheckTask check) {
        this.check = check;
    }

    @Override
    public void run() {
        // Looked up once, so the warning and the callback carry the same value.
        String processName = ApptimizeUtils.getCurrentProcessName(check.client.context);
        // The format arguments come in the order name, process name, message checksum, local
        // checksum.
        DebugLogger.logWarning(ServiceClient.TAG, String.format(
                LITERAL, check.name,
                processName,
                check.msgChecksum,
                check.myChecksum));
        check.client.scheduler.report(ErrorCode.CHECKSUM_MISMATCH,
                new ChecksumMismatchCallback(this, processName));
    }
}
