/*
 * Tells registered listeners about a change in metadata state. run logs the class's string
 * constant through TraceLogger. It then calls onMetadataStateChanged with the same flag set on
 * each listener in the manager's metadataListeners collection.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Iterator;

class MetadataStateNotifyTask extends Counter {

    /**
     * Every listener receives this same set instance, so a change one listener makes to it is seen
     * by the listeners after it.
     */
    final EnumSet metadataStateFlags;
    final ExperimentManager manager;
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
                    delta = 26;
                    break;
                case 1:
                    delta = 102;
                    break;
                case 2:
                    delta = 70;
                    break;
                case 3:
                    delta = 118;
                    break;
                default:
                    delta = 1;
                    break;
            }
            chars[i] = (char) (c ^ delta);
            i++;
        }
        LITERAL = (new String(chars)).intern();
    }

    MetadataStateNotifyTask(ExperimentManager manager, EnumSet metadataStateFlags) {
        this.manager = manager;
        this.metadataStateFlags = metadataStateFlags;
    }

    @Override
    public void run() {
        // Read once before the loop. When it is nonzero, the loop stops after the first listener,
        // so later listeners are not told.
        final int counter = EventRecord.flag;
        TraceLogger.log(MetadataStateNotifyTask.LITERAL);
        // Walks the manager's collection directly. Each element is cast to
        // MetadataStateChangedListener, so any other element type fails with ClassCastException.
        for (final Iterator iterator = manager.metadataListeners.iterator(); iterator.hasNext(); ) {
            Apptimize.MetadataStateChangedListener metadatastatechangedlistener =
                    (Apptimize.MetadataStateChangedListener) iterator
                            .next();
            metadatastatechangedlistener
                    .onMetadataStateChanged(metadataStateFlags);
            if (counter != 0)
                break;
        }
    }
}
