package com.apptimize;

/**
 * Answers the user's attributes by name.
 */
public interface AttributeProvider {
    boolean hasAttribute(String key);

    Object getAttribute(String key);
}
