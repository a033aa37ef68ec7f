package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parser for JSON objects that encode their contents as a map of one of a restricted set of keys
 * to values of the corresponding type.
 */
public abstract class JsonKeyedParser<T> implements Converter<JSONObject, T> {

    /**
     * An immutable map of key names to Json parsers.
     */
    private Map<String,Converter<?, ? extends T>> parsersByKey;

    // -CONSTRUCTION------------------------------------------------------------------------------

    protected JsonKeyedParser(Map<String,Converter<?, ? extends T>> parsers) {
        if (parsers.size() == 0) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.parsersByKey = Collections.unmodifiableMap(new HashMap<>(parsers));
    }

    // -VALUE PARSING-----------------------------------------------------------------------------

    /**
     * Cast a Json value using a parser, if possible. Return the result parsed by the given parser.
     */
    private <S> T parseValue(Converter<S, ? extends T> parser, Object value)
            throws JSONException {
        Class<S> type = parser.getSourceType();
        try {
            if (!type.isInstance(value)) {
                throw new JSONException(strings[3] + type + strings[4] + value);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return parser.convert(type.cast(value));
    }

    protected JSONObject buildEnvelope(String key, Object value) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(strings[6], key);
        JSONObject entry = new JSONObject();
        entry.put(strings[5], value);
        result.put(key, entry);
        return result;
    }

    // -CONVERSION--------------------------------------------------------------------------------

    @Override
    public T convert(JSONObject data) throws JSONException {
        String key = data.getString(strings[1]);
        JSONObject value = data.getJSONObject(key);
        Converter<?, ? extends T> parser = parsersByKey.get(key);
        if (parser == null) {
            throw new JSONException("No parser for " + key);
        }
        Object parsed = value.get(strings[0]);
        return parseValue(parser, parsed);
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends T> getTargetType() {
        Converter<?, ? extends T> parser = parsersByKey.entrySet().iterator().next().getValue();
        return parser.getTargetType();
    }

    private static final String[] strings = decode(new String[] {"kosou", "", "", "", "", "kosou", ""});

    // strings are stored XOR-masked and unmasked on class load
    private static String[] decode(String[] encoded) {
        final int[] key = {29, 14, 31, 26, 16};
        String[] result = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            result[i] = new String(chars).intern();
        }
        return result;
    }
}
