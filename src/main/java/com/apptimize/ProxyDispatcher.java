package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts the SDK's handlers on the app's methods that the hooking runtime finds for each kind of
 * hook point, so that the app's calls of them become the SDK's events and attributes. The
 * handler follows the method's parameters: a call (name, data) becomes a METHOD_CALL event,
 * (key, value) a property recorded for the object called, values and then a map an event named
 * after the method with those values as attributes, and any other call a CALLED report.
 */
class ProxyDispatcher {
    static int debugFlag;
    static int flag;

    final RequestManager requestManager;
    final EventRecorder target;
    final ExperimentManager eventLogger;
    // The properties that the app set on each object, by key.
    final Map<Object, Map<String, String>> properties = new HashMap<>();

    ProxyDispatcher(RequestManager requestManager, EventRecorder target, ExperimentManager eventLogger) {
        this.requestManager = requestManager;
        this.target = target;
        this.eventLogger = eventLogger;
    }

    void installInstrumentationProxy() {
        install("instrumentation");
    }

    void installActivityProxy() {
        install("activity");
    }

    void installFragmentProxy() {
        install("fragment");
    }

    void installViewProxy() {
        install("view");
    }

    void installWindowProxy() {
        install("window");
    }

    void installDialogProxy() {
        install("dialog");
    }

    void installMenuProxy() {
        install("menu");
    }

    void installListenerProxy() {
        install("listener");
    }

    void installResourcesProxy() {
        install("resources");
    }

    void installLayoutProxy() {
        install("layout");
    }

    private void install(String kind) {
        for (Method method : MethodHooks.lookup(kind)) {
            MethodHooks.install(method, handlerFor(kind, method));
        }
    }

    private InvocationHandlerBase handlerFor(String kind, Method method) {
        Class<?>[] types = method.getParameterTypes();
        int last = types.length - 1;
        if (types.length == 2 && types[0] == String.class) {
            if (Map.class.isAssignableFrom(types[1])) {
                return new MethodSourceHandler(this, kind);
            }
            if (types[1] == String.class) {
                return new PropertyRecorder(this, properties);
            }
        }
        if (last > 0 && Map.class.isAssignableFrom(types[last])) {
            String[] keys = new String[last];
            for (int i = 0; i < last; i++) {
                keys[i] = method.getParameters()[i].getName();
            }
            return new AttributeInvocationHandler(this, keys, method.getName(), EventPayload.ATTRIBUTE);
        }
        return new ProxyInterceptor(this);
    }
}
