/*
 * Hands one analytics item, made of a builder and a send mode, to the analytics sender. When
 * settings report the SDK enabled, run sets up the sender's handler and passes the item to it.
 * Otherwise, or when EventRecord.flag is nonzero after handling, the same builder and mode go to
 * the manager's request chain.
 */
package com.apptimize;

class AppendItemTask extends Counter {

    final SendMode mode;
    final BaseBuilder builder;
    final AnalyticsSender sender;
    /**
     * Built once in the static block and passed to the request chain as its first argument.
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
                    delta = 78;
                    break;
                case 1:
                    delta = 69;
                    break;
                case 2:
                    delta = 105;
                    break;
                case 3:
                    delta = 31;
                    break;
                default:
                    delta = 28;
                    break;
            }
            chars[i] = (char) (c ^ delta);
            i++;
        }
        LITERAL = (new String(chars)).intern();
    }

    AppendItemTask(AnalyticsSender sender, BaseBuilder builder,
                   SendMode mode) {
        this.sender = sender;
        this.builder = builder;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (sender.manager.configProvider.getSettings().isEnabled()) {
            AnalyticsSender.runEnsureHandler(sender);
            AnalyticsSender.runHandleItem(sender, builder, mode);
            // With the flag at zero, an item handled here stops and never reaches the request
            // chain.
            if (EventRecord.flag == 0)
                return;
        }
        sender.manager.requestChain.invoke(LITERAL, builder, mode);
    }

}
