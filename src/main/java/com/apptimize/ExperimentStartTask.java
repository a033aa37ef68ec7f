/*
 * Starts a metadata fetch while the SDK is enabled. run marks metadata as fetching, outdated and
 * not available. If the fetcher reports no connection, it logs a warning and falls back to cached
 * metadata. It then schedules the fetch and clears the fetching flag.
 */
package com.apptimize;

class ExperimentStartTask extends Counter {
    final SdkContext env;
    final MetadataFetcher fetcher;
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
                    delta = 32;
                    break;
                case 1:
                    delta = 88;
                    break;
                case 2:
                    delta = 66;
                    break;
                case 3:
                    delta = 44;
                    break;
                default:
                    delta = 80;
                    break;
            }
            chars[i] = (char) (c ^ delta);
            i++;
        }
        LITERAL = (new String(chars)).intern();
    }

    ExperimentStartTask(MetadataFetcher fetcher, SdkContext env) {
        this.fetcher = fetcher;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getSettings().isEnabled())
            return;

        fetcher.setFlags(MetadataFlag.FETCHING, true,
                MetadataFlag.OUTDATED, true, MetadataFlag.AVAILABLE, false);
        // Kept in a local, so the final flag update uses the same answer as the cache decision.
        final boolean connected = fetcher.isConnected();
        if (!connected) {
            DebugLogger.logWarning(MetadataFetcher.TAG, LITERAL);
            fetcher.useCachedMetadata();
        }
        fetcher.scheduleFetch();
        // OUTDATED stays true only when offline: connected sets it false, while disconnected
        // leaves it true. AVAILABLE is not changed here, so it stays false from the first update.
        fetcher.setFlags(MetadataFlag.FETCHING, false,
                MetadataFlag.OUTDATED, !connected);
    }
}
