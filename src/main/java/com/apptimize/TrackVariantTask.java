/*
 * Records a variant id with core's experiments, after the same guard check and initialization
 * check that IdentifyUserTask performs.
 */
package com.apptimize;

/**
 * A Runnable to track a variant.
 * @see ApptimizeTask
 */
class TrackVariantTask extends ApptimizeTask {

    final long variantId;

    TrackVariantTask(final long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        // The guard check uses the second string of variantStrings, while the not-initialized
        // message uses the first, the reverse of the order in IdentifyUserTask.
        if (Apptimize.guard != null && Apptimize.guard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, variantStrings[1]))
            return;
        // With no core, the message is logged and the variant id is dropped.
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized(variantStrings[0]);
            return;
        }
        Apptimize.core.getExperiments().trackVariant(variantId);
    }

    /**
     * Each character is XORed with a key picked by its index mod 5; index 6, for example, gives 1
     * and uses 0x2.
     */
    private static final String[] variantStrings;
    static {
        // decode the XOR-masked strings
        String[] strings = { "", "" };
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch(i % 5) {
                    default:
                        chars[i] ^= 0x4d;
                        break;
                    case 0:
                        chars[i] ^= 0x39;
                        break;
                    case 1:
                        chars[i] ^= 0x2;
                        break;
                    case 2:
                        chars[i] ^= 0x32;
                        break;
                    case 3:
                        chars[i] ^= 0x72;
                        break;
                }
            }
            strings[n] = new String(chars).intern();
        }
        variantStrings = strings;
    }

}
