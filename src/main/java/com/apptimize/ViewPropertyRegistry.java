/*
 * Keeps view property factories in a two-level map from declaring class name to property key, and
 * hooks their accessor methods so that a PropertyHost is told of calls. register stores a factory,
 * then resolves its method and binds it, while store alone only files it. find and
 * collectViewProperties walk up from an object's runtime class through its superclasses. Hooks are
 * attached only if setHost ran before binding, so the host must be set before register or bind.
 * Log text comes from the messages table built in the static block.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry of view properties, keyed by declaring class name and property key.
 */
public class ViewPropertyRegistry {
    /**
     * Simple class name used as the log tag; assigned by the static block.
     */
    public static final String className;
    /**
     * The outer key is getName of the accessor's target class and the inner key is the factory
     * key; storing the same pair again replaces the earlier factory.
     */
    private final Map<String, Map<String, ViewFactory<?, ?, ?>>> bindingsByClass = new HashMap<>();
    /**
     * Null until setHost is called; bindMethod hooks methods only when it is set.
     */
    private PropertyHost host;

    /**
     * Only logs, and the factory is still stored; applies when the converter targets a Drawable or
     * DrawableSource subtype and ImageCache does not know the key.
     */
    private static void warnIfUnsupported(ViewFactory<?, ?, ?> f) {
        Class<?> targetType = f.getConverter().getTargetType();
        boolean isDrawable = Drawable.class.isAssignableFrom(targetType) || DrawableSource.class.isAssignableFrom(targetType);
        if (isDrawable && !ImageCache.isKnownKey(f.getKey())) {
            DebugLogger.logError(className, messages[3] + f.getKey() + messages[2]);
        }
    }
    /**
     * Returns the same factory so callers can chain on it, as RatingBarBindings does with
     * registerAlias.
     */
    public ViewFactory store(ViewFactory<?, ?, ?> f) {
        int mode = Constants.mode;
        String declaredClass = f.getAccessor().getTargetClass().getName();
        warnIfUnsupported(f);
        // Creates the inner map the first time a class name is seen.
        if (!bindingsByClass.containsKey(declaredClass)) {
            bindingsByClass.put(declaredClass, new HashMap<String, ViewFactory<?, ?, ?>>());
        }

        bindingsByClass.get(declaredClass).put(f.getKey(), f);

        // Counter.count grows only when Constants.mode is nonzero.
        if (mode != 0) {
            Counter.count++;
        }

        return f;
    }
    /**
     * Associate a property with a method
     * @param viewFactory Factory to associate
     * @param method Java method to hook, or null if none was found
     */
    private void bindMethod(ViewFactory<?, ?, ?> viewFactory, Method method) {
        // A null method, meaning resolution found nothing, is logged at debug level and nothing is
        // bound.
        if (method == null) {
            DebugLogger.logDebugLocal(className, messages[1] + viewFactory);
            return;
        }
        // With no host, the method is neither hooked nor attached, and control falls through to
        // the error log.
        if (host  != null) {
            MethodHooks.addListener(method, new MethodCallListener(host, viewFactory, method));
            viewFactory.attachMethod(method);
            // With mode 0 a successful bind returns here; any other mode falls through to the
            // error log too.
            if (Constants.mode == 0) {
                return;
            }
        }
        DebugLogger.logError(className, messages[0]);
    }

    /**
     * Store a property and bind it to the method its accessor resolves
     */

    public <S, T, V> ViewFactory<S, T, V> register(ViewFactory<S, T, V> f) {
        // Stored before the method lookup, so the factory stays findable even when findMethod
        // throws.
        store(f);

        // A missing method is logged as a warning and not rethrown; the factory is returned either
        // way.
        try {
            bindMethod(f, f.getAccessor().findMethod());
        } catch (NoSuchMethodException e) {
            DebugLogger.logWarning(className,
                    messages[4] + f.getKey(), e);
        }

        return f;
    }

    /**
     * Bind a registered property to a single method
     *
     * @param viewFactory Factory to register
     * @param method      method to bind
     */

    public void bind(ViewFactory<?, ?, ?> viewFactory, Method method) {
        bindMethod(viewFactory, method);
    }

    /**
     * Locate property registered for an object
     *
     * @param o   object to search property for
     * @param key property key in class registry
     * @return property or null
     */
    public ViewFactory<?, ?, ?> find(Object o, String key) {
        // Uses the runtime class, so an instance of a subclass finds properties registered on any
        // ancestor; o must not be null, since getClass is called on it.
        return findInHierarchy(o.getClass(), key);
    }

    /**
     * The nearest class wins: a key registered on both a subclass and its parent resolves to the
     * subclass entry, and recursion returns null once it passes Object.
     */
    private ViewFactory<?, ?, ?> findInHierarchy(Class<?> cls, String key) {
        if (cls == null) {
            return null;
        }

        Map<String, ViewFactory<?, ?, ?>> properties = bindingsByClass.get(cls.getName());

        if (properties != null && properties.containsKey(key))
            return properties.get(key);

        return findInHierarchy(cls.getSuperclass(), key);
    }

    /**
     * Read the properties registered for a view's class hierarchy
     *
     * @param v View to scan
     * @return JSON array with the values of all registered properties
     */
    public JSONArray collectViewProperties(View v) {
        // Walks from the view's class up to Object and appends one JSON object per registered
        // property; with mode 0, classes without entries are skipped.
        int mode = Constants.mode;
        Class<?> cls = v.getClass();
        JSONArray result = new JSONArray();

        while (cls != null) {
            Map<String, ViewFactory<?, ?, ?>> properties = bindingsByClass.get(cls.getName());

            if (mode != 0 || ( properties != null )) {
                for (ViewFactory<?, ?, ?> p : properties.values()) {
                    try {
                        JSONObject json = p.toJson(v);

                        // With mode 0, a null result is logged and skipped, so the array holds
                        // only non-null entries.
                        if (json == null) {
                            DebugLogger.logInfo(className, String.format(messages[5], p.getKey(), v));
                            if (mode == 0)
                                continue;
                        }
                        result.put(json);
                    } catch (JSONException e) {
                        // A JSON failure for one property is logged with its key and the view, and
                        // the loop moves on.
                        DebugLogger.logFailure(className, String.format(messages[7], p.getKey(), v), e);
                    } catch (PropertyReadException e) {
                        // Unsupported properties are skipped silently unless verbose logging is on
                        if (e instanceof UnsupportedPropertyException && (!DebugSettings.verbose && mode == 0))
                            continue;
                        // Other read failures, and unsupported ones when verbose logging is on,
                        // are logged at debug level with the exception.
                        DebugLogger.logDebug(className, String.format(messages[6], p.getKey(), v), e);
                    }
                    if (mode != 0)
                        break;
                }
            }

            // Moves to the parent class; with mode 0 the loop ends after Object, whose superclass
            // is null.
            cls = cls.getSuperclass();
            if (mode != 0)
                break;
        }

        return result;
    }

    public void setHost(PropertyHost host) {
        this.host = host;
    }

    static {
        // Eight slots for the messages indices used by the log calls above.
        String[] decoded = new String[8];
        String encoded = "";
        // Same state machine as in RatingBarBindings: state -1 fills slot 0, each state n fills
        // slot n+1, and state 6 fills the last slot.
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int index = 0, length = chars.length; length > index; ++index) {
                char c = chars[index];
                switch (index % 5) {
                    case 0:
                        chars[index] = (char)(c ^ 90);
                        break;
                    case 1:
                        chars[index] = (char)(c ^ 46);
                        break;
                    case 2:
                        chars[index] = (char)(c ^ 36);
                        break;
                    case 3:
                        chars[index] = (char)(c ^ 61);
                        break;
                    default:
                        chars[index] = (char)(c ^ 106);
                        break;
                }
            }
            String value = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[1] = value;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    decoded[2] = value;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    decoded[3] = value;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    decoded[4] = value;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    decoded[5] = value;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    decoded[6] = value;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    decoded[7] = value;
                    // messages and className are both assigned only on the final state, once every
                    // slot is filled.
                    messages = decoded;
                    className = ViewPropertyRegistry.class.getSimpleName();
                    break;
                default:
                    decoded[0] = value;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    /**
     * Indexed by the log calls in this class; final and assigned once by the static block.
     */
    private static final String[] messages;
}
