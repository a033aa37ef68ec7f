/*
 * Forces a fresh metadata fetch. run logs a debug line under the fetcher's tag using the class's
 * string constant. It then resets the fetcher's store and schedules a fetch.
 */
package com.apptimize;

class RefreshTask extends Counter {

    final MetadataFetcher fetcher;
    /**
     * Set once in the static block and used only as the debug message in run.
     */
    private static final String LITERAL;

    // Decodes the obfuscated string literal.
    static {
        String s = "";
        char[] chars = s.toCharArray();
        int i = 0;
        for (int length1 = chars.length; length1 > i; ) {
            char c = chars[i];
            int delta = 0;
            switch (i % 5) {
                case 0:
                    delta = 103;
                    break;
                case 1:
                    delta = 44;
                    break;
                case 2:
                    delta = 74;
                    break;
                case 3:
                    delta = 49;
                    break;
                default:
                    delta = 43;
                    break;
            }
            chars[i] = (char) (c ^ delta);
            i++;
        }
        LITERAL = (new String(chars)).intern();
    }

    RefreshTask(MetadataFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        DebugLogger.logDebugTagged(MetadataFetcher.TAG,
                RefreshTask.LITERAL);
        // The reset comes first, so the fetch scheduled next starts after the store has been
        // reset.
        fetcher.store.reset();
        fetcher.scheduleFetch();
    }
}
