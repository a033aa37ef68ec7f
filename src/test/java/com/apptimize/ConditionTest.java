/*
 * Checks how condition rules are parsed from JSON, matched against a user's evaluation context and
 * written back. It goes through Condition.parse and the pair of lists that PrLists.fromJson
 * builds. Every parse gets the shared SdkContext, and userContext builds the context that parsed
 * rules are matched against. The tests fix the current behaviour: a rule without the key "" parses
 * to an INVALID condition that matches nothing, any value under that key makes parsing throw, and
 * lists without that key come out empty.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    /**
     * JUnit makes a new test-class instance for each test method, so each test gets its own
     * context.
     */
    private final SdkContext sdk = new SdkContext();

    // A user's context: custom attributes, app attributes, bindings, flags, data sets, key patterns.
    private static EvaluationContext userContext() {
        // The provider answers hasAttribute and getAttribute from this map, so the only custom
        // attribute is age, with the value 30.
        final Map<String, Object> custom = new HashMap<>();
        custom.put("age", 30);
        AttributeProvider provider = new AttributeProvider() {
            public boolean hasAttribute(String key) { return custom.containsKey(key); }
            public Object getAttribute(String key) { return custom.get(key); }
        };
        Map<String, Object> app = Collections.<String, Object>singletonMap("appVersion", "2.1");
        Map<String, Object> bindings = Collections.<String, Object>singletonMap("userId", "u1");
        Map<String, Object> patterns = Collections.<String, Object>singletonMap("vip", "https://example.com/{userId}");
        // Arguments in constructor order: provider, app attributes, bindings, feature flags (beta
        // on), data sets (vip holding u1), a configuration of key patterns, and 3.
        return new EvaluationContext(provider, app, bindings, Collections.singletonMap("beta", true),
                Collections.singletonMap("vip", Collections.singleton("u1")), new Configuration(patterns), 3);
    }

    /**
     * fail throws an AssertionError, which the JSONException catch below does not take, so a parse
     * that succeeds fails the test with the input's JSON text as its message.
     */
    private void assertParseFails(JSONObject json) {
        try {
            Condition.parse(json, sdk);
            fail(json.toString());
        } catch (JSONException e) {
            // the "more than one source" check: the three sources all read the key ""
            assertEquals("", e.getMessage());
        }
    }

    // Every field is read from the hidden key "": a rule without it parses, as INVALID.
    @Test
    public void conditionListsParsedFromJsonAreMatchedAgainstAUsersContext() throws Exception {
        EvaluationContext user = userContext();
        // Neither the empty rule nor the one with only age has the key "", so both parse to
        // INVALID.
        JSONArray rules = new JSONArray().put(new JSONObject())
                .put(new JSONObject().put("age", 18));
        // The array is put under "", so both lists read it.
        PrLists lists = PrLists.fromJson(new JSONObject().put("", rules), sdk);

        // Both lists read the same array.
        List<Condition> all = lists.getCombined();
        // Two rules in each of the two lists makes 4.
        assertEquals(4, all.size());
        for (Condition condition : all) {
            // An INVALID condition gives null, not false, and it has no keys and no resolved form.
            assertNull(condition.matches(user));
            assertEquals("{\"\":\"INVALID\"}", condition.toJson().toString());
            assertTrue(condition.getKeys(user).isEmpty());
            assertNull(condition.toJsonResolved(user));
        }
        assertTrue(Condition.filterMatching(all, user).isEmpty());
        // A null result counts as not matching, so filterNotMatching returns every condition.
        assertEquals(new HashSet<>(all), Condition.filterNotMatching(all, user));
        // toJsonMatching writes only the conditions that match, which here is none, while
        // toJsonArray writes all 4.
        assertEquals(0, Condition.toJsonMatching(all, user).length());
        assertEquals(4, Condition.toJsonArray(all).length());

        // Both lists are written under "": the second replaces the first.
        JSONObject written = new JSONObject();
        lists.writeJson(written);
        assertEquals("{\"\":[{\"\":\"INVALID\"},{\"\":\"INVALID\"}]}", written.toString());
    }

    @Test
    public void anyValueUnderTheHiddenKeyNamesEverySourceAndFailsToParse() throws Exception {
        // Strings, numbers, JSON null and arrays all fail in the same way, so the check does not
        // depend on the value's type.
        assertParseFails(new JSONObject().put("", "EQUALS"));
        assertParseFails(new JSONObject().put("", "AND"));
        assertParseFails(new JSONObject().put("", 5));
        assertParseFails(new JSONObject().put("", JSONObject.NULL));
        assertParseFails(new JSONObject().put("", new JSONArray().put(new JSONObject())));

        // What toJson writes does not parse again.
        assertParseFails(Condition.parse(new JSONObject(), sdk).toJson());

        // A failing rule fails the whole pair of lists.
        try {
            PrLists.fromJson(new JSONObject().put("", new JSONArray().put(new JSONObject().put("", "ONE_OF"))), sdk);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void listsWithoutTheHiddenKeyAreEmptyAndWriteNothing() throws Exception {
        // The array under primary is never parsed, because the lists read only "".
        PrLists lists = PrLists.fromJson(new JSONObject().put("primary", new JSONArray().put(new JSONObject())), sdk);
        assertTrue(lists.getCombined().isEmpty());
        JSONObject written = new JSONObject();
        lists.writeJson(written);
        // With both lists empty, writeJson adds no key at all, not even empty arrays.
        assertEquals(0, written.length());
    }
}
