package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view property, by its key, and the value that a change gives it.
 */
class KeyedItem implements Item {
    private final String key;
    private final Object value;
    // The value's type, as the editor names it (see Constants); null where the item gives none.
    private final String valueType;

    KeyedItem(String key, Object value, String valueType) {
        this.key = key;
        this.value = value;
        this.valueType = valueType;
    }

    static KeyedItem fromJson(JSONObject json) throws JSONException {
        return new KeyedItem(json.getString("key"), json.get("value"), json.optString("type", null));
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    String getValueType() {
        return valueType;
    }

    @Override
    public String describe() {
        return key + "=" + value;
    }

    // A property value acts through the view's binding, not through an action.
    @Override
    public Object getAction() {
        return null;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("key", key).put("value", value).put("type", valueType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyedItem && key.equals(((KeyedItem) o).key) && Utils.valuesEqual(value, ((KeyedItem) o).value);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
