/*
 * Reads a named attribute from the context's provider; an absent key yields null without calling
 * getAttribute.
 */
package com.apptimize;

/**
 * A custom attribute of the user.
 */
class CustomSource extends Source {
    CustomSource(String name) {
        super(name, Condition.STRINGS[64]);
    }

    @Override
    Object getValue(EvaluationContext context) {
        AttributeProvider provider = context.getAttributeProvider();
        return provider.hasAttribute(name) ? provider.getAttribute(name) : null;
    }
}
