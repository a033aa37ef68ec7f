/*
 * Completion callback that carries everything one metadata update needs. When the wrapped step
 * finishes, it applies the results through the MetadataUpdater owner and then forwards completion
 * to the next callback. Errors are logged and forwarded without applying anything. All fields are
 * set once in the constructor; onComplete reads them.
 */
package com.apptimize;

import java.util.Set;

class MetaDataCallback extends CompletionCallback {
    private static final String[] strings = decode(new String[] {"", ""});

    final ExperimentData metaData;
    final MetadataSource metadataSource;
    final MetadataResponse resultsV3;
    final SessionData metaMetaData;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final EvaluationContext filterState;
    final CompletionCallback completionCallback;
    final MetadataUpdater owner;

    MetaDataCallback(
            MetadataUpdater owner,
            ExperimentData metaData,
            MetadataSource metadataSource,
            MetadataResponse resultsV3,
            SessionData metaMetaData,
            Set variantsForced,
            boolean variantsForcedShowHotfixes,
            EvaluationContext filterState,
            CompletionCallback completionCallback
            ) {
        this.owner = owner;
        this.metaData = metaData;
        this.metadataSource = metadataSource;
        this.resultsV3 = resultsV3;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void onComplete() {
        DebugLogger.logDebug(MetadataUpdater.TAG, strings[0]);
        // Results are applied only when metaData is a SessionEnrollments. For any other
        // ExperimentData the apply step is skipped, but completion is still forwarded.
        if (metaData instanceof SessionEnrollments) {
            owner.applyMetadataResults(metadataSource, metaData, resultsV3, metaMetaData, variantsForced, variantsForcedShowHotfixes, filterState);
        }
        // Called after applyMetadataResults returns, so the downstream callback is reached only
        // once the apply step has run.
        completionCallback.onComplete();
    }

    @Override
    public void onError() {
        DebugLogger.logDebug(MetadataUpdater.TAG, strings[1]);
        // Errors end at the same downstream callback, so the chain is closed on both paths.
        completionCallback.onError();
    }

    // strings are stored XOR-masked and unmasked on class load
    private static String[] decode(String[] encoded) {
        // Each character is combined with the key entry at its index modulo the key length, so the
        // five-entry key repeats along strings of any length.
        final int[] key = {55, 123, 25, 37, 95};
        String[] result = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            // Interned so equal strings share one instance.
            result[i] = new String(chars).intern();
        }
        return result;
    }
}
