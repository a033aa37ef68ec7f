package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the method-hooking runtime that the SDK loads into the app's process
 * (no served package hooks methods inside Android's runtime). Without that runtime no
 * hooked call is ever running; it only lets the SDK's code run. A listener added on a method is
 * called when the app calls that method through invoke(), as the runtime calls it on every call;
 * a test tells it the app's hook points (addHookPoint) and makes the calls of hooked methods (call).
 */
public class MethodHooks {
    private static final Map<Method, List<MethodCallListener>> listeners = new HashMap<>();

    public static synchronized void addListener(Method method, MethodCallListener listener) {
        listeners.computeIfAbsent(method, m -> new ArrayList<>()).add(listener);
    }

    public static Object invoke(Method method, Object receiver, Object... args) throws IllegalAccessException, InvocationTargetException {
        Object result = method.invoke(receiver, args);
        List<MethodCallListener> called;
        synchronized (MethodHooks.class) {
            called = new ArrayList<>(listeners.getOrDefault(method, new ArrayList<>()));
        }
        for (MethodCallListener listener : called) {
            listener.onCall(receiver);
        }
        return result;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // Installed once a handler is installed on a hooked method.
    public static synchronized boolean isInstalled() {
        return !handlers.isEmpty();
    }

    // The stand-in has no start of its own to wait for.
    public static boolean isWaitingForInit() {
        return false;
    }

    public static boolean hasActiveCalls() {
        return false;
    }

    public static void stopManager() {
    }

    // The runtime's own Throwable method, which the SDK hooks to probe it.
    public static final String lookupKey = "getStackTrace";

    private static final Map<Method, List<InvocationHandlerBase>> handlers = new HashMap<>();
    private static final Map<String, List<Method>> hookPoints = new HashMap<>();

    public static synchronized void install(Method method, InvocationHandlerBase handler) {
        handlers.computeIfAbsent(method, m -> new ArrayList<>()).add(handler);
    }

    // The app's methods that the runtime found for a kind of hook point.
    public static synchronized List<Method> lookup(String kind) {
        return new ArrayList<>(hookPoints.getOrDefault(kind, new ArrayList<>()));
    }

    public static synchronized void addHookPoint(String kind, Method method) {
        hookPoints.computeIfAbsent(kind, k -> new ArrayList<>()).add(method);
    }

    // A call of a method by the app: each handler installed on it gets the call.
    public static void call(Method method, Object target, Object... args) {
        List<InvocationHandlerBase> installed;
        synchronized (MethodHooks.class) {
            installed = new ArrayList<>(handlers.getOrDefault(method, new ArrayList<>()));
        }
        for (InvocationHandlerBase handler : installed) {
            handler.invoke(method, target, args);
        }
    }
}
