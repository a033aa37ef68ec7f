/*
 * Turns a proxied method call into a tracked event. Positional arguments are paired with attrKeys
 * to build an attribute map, and an optional extra map argument adds more attributes. The result
 * goes to the owner's request manager under the fixed standard event name and source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class AttributeInvocationHandler extends InvocationHandlerBase {
    final ProxyDispatcher owner;
    final String[] attrKeys;
    final String standardEventName;
    final EventPayload source;

    AttributeInvocationHandler(ProxyDispatcher owner, String[] attrKeys, String standardEventName, EventPayload source) {
        this.owner = owner;
        this.attrKeys = attrKeys;
        this.standardEventName = standardEventName;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] methodArgs) {
        int flag = ProxyDispatcher.debugFlag;
        Map<String, Object> attrs = new HashMap<>();
        // The argument just after the last keyed one, when present and non-null, is read as a map
        // of extra attributes. It is copied first, so keyed arguments put later override entries
        // with the same key: keys {"a"} with arguments ("x", {"a":"y","b":1}) yield {a:"x", b:1}.
        if (methodArgs.length > attrKeys.length && methodArgs[attrKeys.length] != null) {
            attrs.putAll((Map<String, Object>)methodArgs[attrKeys.length]);
        }
        for (int i = 0; i < attrKeys.length; i++) {
            Object value = methodArgs[i];
            // A null argument or a null key adds no entry.
            if (value != null && attrKeys[i] != null) {
                attrs.put(attrKeys[i], value);
            }
            if (flag != 0) {
                break;
            }
        }
        owner.requestManager.trackEvent(standardEventName, source, attrs);
    }
}
