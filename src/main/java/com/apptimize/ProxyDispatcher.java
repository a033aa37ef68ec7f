package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the SDK's handlers on the app's methods that the hooking runtime finds for each kind of
 * hook point, so that the app's calls of them become the SDK's events and attributes. The
 * handler follows the method's parameters: a call (name, data) becomes a METHOD_CALL event,
 * (key, value) a property recorded for the object called, values and then a map an event named
 * after the method with those values as attributes, and any other call a CALLED report. The
 * fragments' and views' hook points go to the change pipeline instead.
 */
class ProxyDispatcher {
    static int debugFlag;
    static int flag;

    final RequestManager requestManager;
    final EventRecorder target;
    final ExperimentManager eventLogger;
    // The change pipeline, which the fragments' views and the views' setter calls reach.
    final Pipeline pipeline;
    // The properties that the app set on each object, by key.
    final Map<Object, Map<String, String>> properties = new HashMap<>();

    ProxyDispatcher(RequestManager requestManager, EventRecorder target, ExperimentManager eventLogger, Pipeline pipeline) {
        this.requestManager = requestManager;
        this.target = target;
        this.eventLogger = eventLogger;
        this.pipeline = pipeline;
    }

    void installInstrumentationProxy() {
        install("instrumentation");
    }

    void installActivityProxy() {
        install("activity");
    }

    // A fragment's view creation, the call that hands the fragment its view (the first argument):
    // the view takes the active changes (FragmentUpdateTask, on the main thread).
    void installFragmentProxy() {
        for (Method method : MethodHooks.lookup("fragment")) {
            MethodHooks.install(method, new InvocationHandlerBase() {
                @Override
                public void invoke(Method called, Object fragment, Object[] args) {
                    pipeline.tasks.post(new FragmentUpdateTask(pipeline, fragment, (View) args[0], null));
                }
            });
        }
    }

    // A view's setters, by their index: a call on an object that the pipeline follows applies
    // the active changes again (ChangeNotifier).
    void installViewProxy() {
        List<Method> setters = MethodHooks.lookup("view");
        for (int i = 0; i < setters.size(); i++) {
            final int index = i;
            MethodHooks.install(setters.get(i), new InvocationHandlerBase() {
                @Override
                public void invoke(Method called, Object view, Object[] args) {
                    pipeline.listener.onChanged(view, index);
                }
            });
        }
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
