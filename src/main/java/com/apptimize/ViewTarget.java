package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A path step that selects a view by its class, id name and index among its siblings, and by the
 * values of its properties that the step names.
 */
class ViewTarget extends PathElement {
    final String className;
    final String id;
    final int index;
    // The property values that the view must hold, by key; null for none.
    JSONObject properties;

    ViewTarget(String className, String id, int index) {
        this.className = className;
        this.id = id;
        this.index = index;
    }

    // The step that a view gives: its class, id and index among its siblings.
    static ViewTarget create(Class<?> viewClass, String id, Integer index) {
        return new ViewTarget(viewClass.getName(), id, index == null ? -1 : index);
    }

    static JSONArray serialize(List<ViewTarget> path) throws JSONException {
        JSONArray json = new JSONArray();
        for (ViewTarget target : path) {
            json.put(target.toJson());
        }
        return json;
    }

    static ViewTarget fromJson(JSONObject json) throws JSONException {
        ViewTarget target = new ViewTarget(json.getString("class"), json.optString("id", null), json.optInt("index", -1));
        target.properties = json.optJSONObject("properties");
        return target;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("class", className).put("id", id).put("index", index).put("properties", properties);
    }

    // The class must be the view's; an index or id that the step gives must be the view's too,
    // and each that it leaves open costs one. The provider reads the view's properties that the
    // step names, which must hold the step's values.
    @Override
    int matchCost(PathElement matcher, ValueProvider provider) {
        if (!(matcher instanceof ViewTarget) || !className.equals(((ViewTarget) matcher).className)) {
            return -1;
        }
        ViewTarget view = (ViewTarget) matcher;
        if (index >= 0 && index != view.index || id != null && !id.equals(view.id)) {
            return -1;
        }
        for (Iterator<String> keys = properties == null ? null : properties.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            if (!Utils.valuesEqual(provider.getValue(key), properties.opt(key))) {
                return -1;
            }
        }
        return (index < 0 ? 1 : 0) + (id == null ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewTarget && className.equals(((ViewTarget) o).className)
                && Objects.equals(id, ((ViewTarget) o).id) && index == ((ViewTarget) o).index
                && String.valueOf(properties).equals(String.valueOf(((ViewTarget) o).properties));
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, id, index);
    }
}
