package com.apptimize;

/**
 * Chooses kinds of attribute.
 */
interface PropertyFilter {
    boolean accepts(AttributeType type);
}
