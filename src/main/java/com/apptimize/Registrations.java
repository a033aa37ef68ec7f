/*
 * Registers a view factory for LinearLayout with the given registry, built from a decoded label
 * and a Presenter wrapped by Wrapper.of. The label and className are set during class
 * initialisation, before registerLayout can run.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class Registrations {
    public static void registerLayout(ViewPropertyRegistry registry) {
        registry.register(ViewFactory.create(
                label, Wrapper.of(new Presenter()), LinearLayout.class));
    }

    private static final String label = decode("");
    static final String className = Registrations.class.getSimpleName();

    // Reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        // XORs each character with one of five keys chosen by its index modulo 5, so the keys
        // repeat every five characters, then interns the result. An empty input gives an empty
        // result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
