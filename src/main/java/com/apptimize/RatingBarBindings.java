/*
 * Registers RatingBar properties with a ViewPropertyRegistry, each as a ViewFactory combining a
 * key, a value type, a converter and a reflective method accessor. Keys and method names come from
 * the labels table that the static block builds when the class loads, before register can run. Two
 * properties go through register, which stores and binds a method; the other two use store alone
 * and then call registerAlias on the returned factory with an int type.
 */
package com.apptimize;

import android.widget.RatingBar;

public class RatingBarBindings {
    public static void register(ViewPropertyRegistry registry) {
        // Integer-valued property: IntConverter paired with an int-typed accessor.
        registry.register(ViewFactory.create(labels[3], Constants.numberType, new IntConverter(), MethodAccessor.of(RatingBar.class, int.class, labels[7])));

        // store rather than register, so no method is bound here; the alias call gets the
        // registry, another label and int.class.
        registry.store(ViewFactory.create(labels[9], Constants.numberType, new FloatConverter(), MethodAccessor.of(RatingBar.class, float.class, labels[6])))
                .registerAlias(registry, labels[0], int.class);

        registry.store(ViewFactory.create(labels[5], Constants.numberType, new FloatConverter(), MethodAccessor.of(RatingBar.class, float.class, labels[2])))
                .registerAlias(registry, labels[1], int.class);

        // Boolean property whose accessor is given three method names, where the others get one.
        registry.register(ViewFactory.create(labels[10], Constants.booleanType, Converters.forClass(Boolean.class), MethodAccessor.of(RatingBar.class, boolean.class, labels[4], labels[11], labels[8])));
    }

    static {
        // Twelve slots, one for each labels index used in register.
        String[] decoded = new String[12];
        String encoded = "";
        // State -1 selects the default branch first, which fills slot 0; each state n then fills
        // slot n+1 and advances, until state 10 fills slot 11.
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int index = 0, length = chars.length; length > index; ++index) {
                char c = chars[index];
                // Each character is XORed with a key picked by its index mod 5, so the key
                // sequence repeats every five characters.
                switch (index % 5) {
                    case 0:
                        chars[index] = (char)(c ^ 26);
                        break;
                    case 1:
                        chars[index] = (char)(c ^ 93);
                        break;
                    case 2:
                        chars[index] = (char)(c ^ 68);
                        break;
                    case 3:
                        chars[index] = (char)(c ^ 64);
                        break;
                    default:
                        chars[index] = (char)(c ^ 3);
                        break;
                }
            }
            // Interned so equal strings share one instance.
            String value = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[1] = value;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    decoded[2] = value;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    decoded[3] = value;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    decoded[4] = value;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    decoded[5] = value;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    decoded[6] = value;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    decoded[7] = value;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    decoded[8] = value;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    decoded[9] = value;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    decoded[10] = value;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    decoded[11] = value;
                    // The array is published only after all twelve slots are filled, so labels
                    // never holds a partial table.
                    labels = decoded;
                    break;
                default:
                    decoded[0] = value;
                    encoded = "";
                    state = 0;
                    continue;
            }
            // Reached only after case 10 leaves the switch with break; every other case continues
            // the loop.
            break;
        }
    }

    /**
     * Final and assigned exactly once, by the static block.
     */
    private static final String[] labels;
}
