/*
 * Looks up a value by attribute name; an implementation may return null, as NullValueProvider does
 * for every name.
 */
package com.apptimize;

public interface ValueProvider {
    public Object getValue(String attributeName);
}
