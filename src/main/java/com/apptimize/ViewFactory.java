package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed view property of views of type V: its key and value type, the reflective accessor that
 * reads and writes it, and the converter between its JSON value (S) and the view's value (T).
 */
class ViewFactory<V, S, T> {
    static final String TAG = ViewFactory.class.getSimpleName();

    private final String key;
    private final String type;
    private final Converter<S, T> converter;
    private final MethodAccessor accessor;
    // The setters hooked so that the app's calls to them reach the view mirror.
    private final List<Method> methods = new ArrayList<>();

    private ViewFactory(String key, String type, Converter<S, T> converter, MethodAccessor accessor) {
        this.key = key;
        this.type = type;
        this.converter = converter;
        this.accessor = accessor;
    }

    static <V, S, T> ViewFactory<V, S, T> create(String key, String type, Converter<S, T> converter, MethodAccessor accessor) {
        return new ViewFactory<>(key, type, converter, accessor);
    }

    // A property of the view class named by its key, whose values the wrapper converts.
    static <V, S, T> ViewFactory<V, S, T> create(String key, Wrapper<S, T> wrapper, Class<V> viewClass) {
        return create(key, null, wrapper, MethodAccessor.of(viewClass, wrapper.getTargetType(), key));
    }

    String getKey() {
        return key;
    }

    String getName() {
        return accessor.getTargetClass().getSimpleName() + "." + key;
    }

    Converter<S, T> getConverter() {
        return converter;
    }

    MethodAccessor getAccessor() {
        return accessor;
    }

    void attachMethod(Method method) {
        methods.add(method);
    }

    // The view's value, as JSON gives it.
    @SuppressWarnings("unchecked")
    Object getValue(View view) throws PropertyReadException, JSONException {
        return converter.convertBack((T) accessor.get(view));
    }

    void setValue(View view, Object value) throws PropertyAccessException, JSONException {
        Class<S> source = converter.getSourceType();
        if (!source.isInstance(value)) {
            throw new JSONException(getName() + " takes " + source.getSimpleName() + ", not " + value);
        }
        accessor.set(view, converter.convert(source.cast(value)));
    }

    // The property and its value on the view, for the editor, under the keys that ViewTreeNode
    // reads them by; null if the view holds none.
    JSONObject toJson(View view) throws PropertyReadException, JSONException {
        Object value = getValue(view);
        return value == null ? null : new JSONObject().put(ViewTreeNode.strings[15], key).put("type", type).put(ViewTreeNode.strings[14], value);
    }

    // Hooks another setter that changes this property (by name, taking the given type), so that
    // the app's calls to it reach the view mirror too.
    void registerAlias(ViewPropertyRegistry registry, String name, Class<?> type) {
        try {
            registry.bind(this, accessor.getTargetClass().getMethod(name, type));
        } catch (NoSuchMethodException e) {
            DebugLogger.logWarning(TAG, "No setter " + name + " for " + getName(), e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
