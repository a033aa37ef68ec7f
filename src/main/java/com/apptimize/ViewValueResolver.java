/*
 * Resolves named values for one view. The property is found in the registry, and its value comes
 * from the overrides map if present there, otherwise from the view itself. A failed read is logged
 * with the name and the view, and yields null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class ViewValueResolver implements ValueProvider {
    private static final String tag;
    private static final String[] strings;
    private ViewPropertyRegistry registry;
    private Map<ViewFactory<?, ?, ?>, Object> overrides;
    private View view;

    public ViewValueResolver(ViewPropertyRegistry registry, View view, Map<ViewFactory<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object getValue(String name) {
        ViewFactory<?, ?, ?> property = registry.find(view, name);
        // An unknown name returns Boolean false, which differs from the null returned after a
        // failed read.
        if (property == null) {
            return false;
        }

        try {
            // containsKey is checked instead of testing get() for null, so an override mapped to
            // null is returned as null rather than falling back to the view.
            if (overrides.containsKey(property)) {
                return overrides.get(property);
            } else {
                return property.getValue(view);
            }
        } catch (PropertyAccessException e) {
            // Each format message receives the property name and the view as its two arguments.
            DebugLogger.logInfoTagged(tag, String.format(strings[0], name, view), e);
        } catch (JSONException e) {
            DebugLogger.logInfoTagged(tag, String.format(strings[1], name, view), e);
        }

        return null;
    }

    // Decodes the string table.
    static {
        // Each entry is XOR-ed character by character with a key chosen by position mod 5, then
        // interned.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 88;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 67;
                        break;
                    default:
                        key = 42;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;

        // The log tag is the simple name of ValueProvider, not of this class.
        tag = ValueProvider.class.getSimpleName();
    }
}
