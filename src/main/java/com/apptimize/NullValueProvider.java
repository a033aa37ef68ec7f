/*
 * A ValueProvider that ignores the requested name and returns null for every lookup.
 */
package com.apptimize;

public class NullValueProvider implements ValueProvider {
    @Override
    public Object getValue(String valueName) {
        return null;
    }
}
