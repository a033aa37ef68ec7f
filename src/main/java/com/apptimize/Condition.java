/*
 * Parses JSON rules into a tree of conditions and evaluates each against an EvaluationContext to
 * true, false or null, where null means the result could not be decided. parse picks a source from
 * the name fields present, maps the operator to an operand shape through operatorTypes, and stores
 * the operand in that shape: child conditions, a list, a string set or a single scalar. matches
 * dispatches on that shape. Value, list and set conditions evaluate their source and then compare
 * through the number, string, version, regex and boolean helpers. Group conditions combine their
 * children with three-valued logic, and attribute conditions ask an AttributeProvider. toJson
 * writes a condition back out, and getKeys turns KeySource conditions into URLs by filling
 * placeholders from bindings and appending a version parameter; everything reads field names and
 * log texts from STRINGS, so the static initializer must have run first.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{
    static final String logTag = Condition.class.getSimpleName();

    /**
     * Filled once at class load; every JSON field name and log text is fetched by a fixed index,
     * so moving an entry in the table changes the meaning of every index after it.
     */
    static final String[] STRINGS;
    /**
     * Operand shape for each supported operator; operators missing from this map make typeOf
     * return OperandType.INVALID.
     */
    private static final Map<Operator, OperandType> operatorTypes;
    /**
     * Pattern whose successive matches compareVersions reads as integer components; it is compiled
     * after STRINGS is ready because it is built from a decoded string.
     */
    private static final Pattern numberPattern;

    /**
     * Selects the branch taken in matches, toJson and resolveValue, and the cast applied to value;
     * parse sets it from typeOf, so it always agrees with the operand shape stored in value.
     */
    private OperandType valueType;
    /**
     * Stays null when the JSON had none of the source name fields; value, list and set conditions
     * then evaluate to null.
     */
    private Source source;
    private Operator operator;
    /**
     * Holds a List<Condition> for GROUP (entries may be null), a List<Object> for LIST, a
     * Set<String> for SET, and a String, Number or null for VALUE and ATTRIBUTE; parse wraps the
     * collections as unmodifiable.
     */
    private Object value;
    private SdkContext context;

    static public boolean interrupted;

    static {
        // strings are stored XOR-encoded
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Sized from the encoded table so each decoded entry keeps the same index as its encoded
        // form.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }

        operatorTypes = new HashMap<>();
        operatorTypes.put(Operator.EQUALS, OperandType.VALUE);
        operatorTypes.put(Operator.NOT_EQUALS, OperandType.VALUE);
        operatorTypes.put(Operator.MATCHES_REGEX, OperandType.VALUE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, OperandType.VALUE);

        // Ordering operators share the VALUE shape, so compareValues sends them to numeric,
        // version or boolean comparison depending on the runtime types.
        operatorTypes.put(Operator.GREATER_THAN, OperandType.VALUE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, OperandType.VALUE);
        operatorTypes.put(Operator.LESS_THAN, OperandType.VALUE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, OperandType.VALUE);
        // IS_TRUE also uses the VALUE shape; compareValues lets a Boolean source with no operand
        // match on its own value.
        operatorTypes.put(Operator.IS_TRUE, OperandType.VALUE);

        operatorTypes.put(Operator.IN_LIST, OperandType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, OperandType.LIST);

        // ONE_OF is the only operator mapped to SET, and parse checks for it explicitly before
        // reading a set.
        operatorTypes.put(Operator.ONE_OF, OperandType.SET);

        // Group operators hold child conditions; matchesGroup accepts any number of children for
        // AND and OR but exactly one for NOT, IS_UNDEFINED and IS_DEFINED.
        operatorTypes.put(Operator.AND, OperandType.GROUP);
        operatorTypes.put(Operator.OR, OperandType.GROUP);
        operatorTypes.put(Operator.NOT, OperandType.GROUP);
        operatorTypes.put(Operator.IS_UNDEFINED, OperandType.GROUP);
        operatorTypes.put(Operator.IS_DEFINED, OperandType.GROUP);

        // Attribute operators ignore the source and use value as the name looked up in the
        // AttributeProvider, or, for the validity operators, as an operator string to test.
        operatorTypes.put(Operator.ATTRIBUTE_IS_NULL, OperandType.ATTRIBUTE);
        operatorTypes.put(Operator.ATTRIBUTE_IS_NOT_NULL, OperandType.ATTRIBUTE);
        operatorTypes.put(Operator.HAS_ATTRIBUTE, OperandType.ATTRIBUTE);
        operatorTypes.put(Operator.NOT_HAS_ATTRIBUTE, OperandType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_VALID_OPERATOR, OperandType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_INVALID_OPERATOR, OperandType.ATTRIBUTE);

        numberPattern = Pattern.compile(decode(""));
    }

    /**
     * XORs each character with one of five fixed keys chosen by position modulo 5; for example,
     * position 0 uses 115 and position 6 uses 56 (6 % 5 = 1). Applying XOR again with the same key
     * restores the input, and an empty input yields an empty string.
     */
    private static String decode(final String encodedString) {
        char[] chars = encodedString.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 80;
                    break;
            }
            // The keys are all below 128, so only the low seven bits of each character can change.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    /**
     * Private, so conditions are only created through parse.
     */
    private Condition(final OperandType valueType, final Source source, final Operator operator, final Object value, final SdkContext context) {
        this.valueType = valueType;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Builds one condition from JSON, recursing for group children. Source fields are checked in a
     * fixed order and each one found replaces the previous one, so with several present, the last
     * present of segment, custom, variable, context and key wins. Missing operand fields leave
     * value null. A missing field read with json.get, or more than one of the three counted source
     * names, makes parse throw JSONException.
     */
    static public Condition parse(final JSONObject json, final SdkContext context) throws JSONException {
        Source source = null;

        // optString with a null default returns null for an absent field, which leaves the source
        // unchanged.
        final String segmentName = json.optString(STRINGS[75], null);
        if (segmentName != null) {
            source = new SegmentSource(segmentName);
        }

        final String customSourceName = json.optString(STRINGS[64], null);
        if (customSourceName != null) {
            source = new CustomSource(customSourceName);
        }

        final String variableName = json.optString(STRINGS[63], null);
        if (variableName != null) {
            source = new VariableSource(variableName);
        }

        final String contextName = json.optString(STRINGS[70], null);
        if (contextName != null) {
            source = new ContextSource(contextName, context);
        }

        // Checked last, so a KeySource overrides every other source in the same object.
        final String key = json.optString(STRINGS[66], null);
        if (key != null) {
            source = new KeySource(key);
        }

        // Without a default, optString returns an empty string for a missing operator field, and
        // that string goes to parseOperator unchanged.
        final Operator operator = parseOperator(json.optString(STRINGS[62]));
        // Operators not present in operatorTypes get OperandType.INVALID and reach the final else
        // branch below.
        final OperandType operandType = typeOf(operator);

        Object value;
        if (operandType == OperandType.GROUP) {
            // A missing or non-array children field leaves value null, and matchesGroup then
            // returns null.
            JSONArray conditionsArray = json.optJSONArray(STRINGS[69]);

            List<Condition> grouped;
            if (conditionsArray == null) {
                grouped = null;
            } else {
                grouped = new ArrayList<>();
                for(int index = 0; index != conditionsArray.length(); index++) {
                    // Each child is parsed recursively with the same context. A child that throws
                    // is stored as a null placeholder, which keeps the positions and makes AND, OR
                    // and NOT treat it as unknown.
                    try {
                        final Condition condition = Condition.parse(conditionsArray.getJSONObject(index), context);
                        grouped.add(condition);
                    } catch (Exception e) {
                        grouped.add(null);
                    }
                }

                grouped = Collections.unmodifiableList(grouped);
            }
            value = grouped;
        } else if (operandType == OperandType.LIST) {
            // Only String and Number entries are kept. JSON nulls, booleans, objects and arrays
            // become null entries, which make matchesList return null unless a later entry
            // matches.
            final JSONArray valuesJson = json.optJSONArray(STRINGS[67]);
            List<Object> v = null;
            if (valuesJson != null) {
                v = new ArrayList<>();
                for(int index = 0; index != valuesJson.length(); index++) {
                    if (valuesJson.isNull(index)) {
                        v.add(null);
                    } else {
                        final Object newValue = valuesJson.get(index);
                        if (newValue instanceof String || newValue instanceof Number) {
                            v.add(valuesJson.get(index));
                        } else {
                            v.add(null);
                        }
                    }
                }
                v = Collections.unmodifiableList(v);
            }
            value = v;
        } else if (operandType == OperandType.SET && operator == Operator.ONE_OF) {
            final JSONArray oneofValuesJson = json.optJSONArray(STRINGS[73]);

            Set<String> v = null;
            if (oneofValuesJson != null) {
                v = new HashSet<>();
                for(int index = 0; index != oneofValuesJson.length(); index++) {
                    if (oneofValuesJson.isNull(index)) {
                        v.add(null);
                    } else {
                        if (oneofValuesJson.get(index) instanceof String) {
                            v.add((String) oneofValuesJson.get(index));
                        } else if (oneofValuesJson.get(index) instanceof Integer ||
                                oneofValuesJson.get(index) instanceof Number) {
                            // allow setting numbers as values for one-of condition
                            v.add(oneofValuesJson.get(index).toString());
                        } else {
                            v.add(null);
                        }
                    }
                }
                v = Collections.unmodifiableSet(v);
            }
            value = v;
        } else if (operandType == OperandType.VALUE || (operandType == OperandType.ATTRIBUTE)) {
            // org.json's isNull is true both for an absent field and for an explicit JSON null,
            // and either case leaves the operand null.
            if (json.isNull(STRINGS[71])) {
                value = null;
            } else {
                // json.get throws JSONException when this field is absent, and the exception
                // leaves parse.
                value = json.get(STRINGS[65]);
                // Booleans, objects and arrays are dropped to null, so a Boolean source can only
                // be compared with a string operand or through IS_TRUE with no operand.
                if (!(value instanceof String || value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // gracefully handle unknown operator types
            DebugLogger.logInfo(logTag, STRINGS[68]);
            // For an unknown shape the raw field, whatever its JSON type, is kept as is; matches
            // returns null for INVALID conditions, so the value is only echoed by toJson.
            value = json.opt(STRINGS[72]);
        }

        // Only the segment, custom and context names are passed to Utils.countNonNull; a variable
        // or key name alongside one of them is not counted.
        int nullCount = Utils.countNonNull(segmentName, customSourceName, contextName);

        //basic check for an invalid source
        if (nullCount > 1) {
            throw new JSONException(STRINGS[74]);
        }

        return new Condition(operandType, source, operator, value, context);
    }

    /**
     * Writes the source's own fields, the operator name, and the operand under a field name chosen
     * by valueType. A null operand writes no operand field at all.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        if (source != null) {
            source.writeTo(result);
        }

        result.put(STRINGS[6], operatorName(operator));
        // The labeled block acts as an early exit: each break value skips the remaining shape
        // checks once one shape has been written.
        value: {
            if (value == null) {
                break value;
            }

            if (valueType == OperandType.GROUP) {
                // Unchecked cast; it holds because parse only stores a List<Condition> when
                // valueType is GROUP.
                List<Condition> grouped = (List<Condition>) value;
                JSONArray conditionsJsonArray = new JSONArray();

                for(Condition condition: grouped) {
                    if (condition == null) {
                        // Null placeholders are written as JSON null; parsing that JSON again
                        // fails on getJSONObject for that entry, which restores the null
                        // placeholder.
                        conditionsJsonArray.put(JSONObject.NULL);
                    } else {
                        conditionsJsonArray.put(condition.toJson());
                    }
                }

                result.put(STRINGS[5], conditionsJsonArray);
                break value;
            }

            if (valueType == OperandType.LIST) {
                List values = (List) value;
                JSONArray array = new JSONArray();

                for(Object item: values) {
                    array.put(item);
                }

                result.put(STRINGS[7], array);
                break value;
            }

            if (valueType == OperandType.SET) {
                Set values = (Set) value;
                JSONArray array = new JSONArray();

                // Entries come out in HashSet iteration order, not in the order they were read.
                for(Object item: values) {
                    array.put(item);
                }

                result.put(STRINGS[4], array);
                break value;
            }

            // Scalars (String or Number), and the raw value kept for unknown operand types, are
            // written under a single field.
            result.put(STRINGS[3], value);
        }

        return result;
    }

    /**
     * Calls toJson on every element, so a null element in the list throws NullPointerException.
     */
    public static JSONArray toJsonArray(final List<Condition> conditions) throws JSONException {
        JSONArray array = new JSONArray();
        for(Condition condition: conditions) {
            array.put(condition.toJson());
        }

        return array;
    }

    /**
     * Returns the plain JSON plus the current source value, but only for VALUE and LIST conditions
     * that have a source. Every other condition yields null, and toJsonMatching skips it.
     */
    public JSONObject toJsonResolved(final EvaluationContext context) throws JSONException
    {
        if (source == null || !(valueType == OperandType.VALUE || valueType == OperandType.LIST)) {
            return null;
        }

        JSONObject json = toJson();
        // resolveValue reads the value without calling source.evaluate first, unlike matches; a
        // missing value still triggers onValueMissing and is written as null.
        json.put(STRINGS[8], resolveValue(context));

        return json;
    }

    /**
     * Only definite true results are kept, and null (undecided) counts as not matching. The set
     * uses Object identity, because Condition does not override equals or hashCode.
     */
    public static Set<Condition> filterMatching(final List<Condition> conditions, final EvaluationContext context) {
        Set<Condition> set = new HashSet<>();
        for(Condition condition: conditions) {
            Boolean matches = condition.matches(context);
            if (matches != null && matches) {
                set.add(condition);
            }
        }

        return set;
    }

    /**
     * Complement of filterMatching, so it also contains conditions whose result was null.
     * Duplicate references in the input collapse to one entry.
     */
    public static Set<Condition> filterNotMatching(final List<Condition> conditions, final EvaluationContext context) {
        Set<Condition> notMatchedSet = new HashSet<>(conditions);
        notMatchedSet.removeAll(filterMatching(conditions, context));

        return notMatchedSet;
    }

    /**
     * Does not call matches; it emits the resolved JSON of every condition that toJsonResolved
     * accepts.
     */
    public static JSONArray toJsonMatching(final Collection<Condition> conditions, final EvaluationContext context) throws JSONException {
        JSONArray array = new JSONArray();
        for(Condition condition: conditions) {
            JSONObject json = condition.toJsonResolved(context);
            if (json != null) {
                array.put(json);
            }
        }

        return array;
    }

    /**
     * Returns true, false or null. Null means invalid, missing or uncomparable data, and callers
     * such as filterMatching treat it as not matching.
     */
    public Boolean matches(final EvaluationContext context)
    {
        if (valueType == OperandType.INVALID) {
            DebugLogger.logInfo(logTag, STRINGS[11]);
            return null;
        }

        if (valueType == OperandType.VALUE || valueType == OperandType.LIST || valueType == OperandType.SET) {
            if (source == null) {
                DebugLogger.logWarningTagged(logTag, STRINGS[12]);
                return null;
            }

            // evaluate the source before reading its value
            boolean hasEvaluated = source.evaluate(context);
            Object actualValue = resolveValue(context);

            // A source with no value makes VALUE, LIST and SET conditions all undecided, rather
            // than false.
            if (actualValue == null) {
                return null;
            }

            if (valueType == OperandType.VALUE) {
                return matchesValue(actualValue, hasEvaluated);
            }

            if (valueType == OperandType.LIST) {
                return matchesList(actualValue, hasEvaluated);
            }

            if (valueType == OperandType.SET) {
                return matchesSet(actualValue);
            }

            return false;
        }

        if (valueType == OperandType.GROUP) {
            return matchesGroup(context);
        }

        if (valueType == OperandType.ATTRIBUTE) {
            // Attribute conditions read from the context's AttributeProvider and never touch the
            // source.
            return matchesAttribute(context.getAttributeProvider());
        }

        DebugLogger.logError(logTag, STRINGS[13] + valueType);

        return null;
    }

    /**
     * Throws IllegalStateException if called on a condition of any other shape.
     */
    private Boolean matchesValue(Object actualValue, final boolean hasEvaluated)
    {
        if (valueType != OperandType.VALUE) {
            throw new IllegalStateException();
        }

        if (actualValue == null) {
            DebugLogger.logInfo(logTag, STRINGS[30]);
            return null;
        }

        return compareValues(actualValue, operator, value, hasEvaluated);
    }

    /**
     * Coerces mismatched types first, then compares by the runtime type of the actual value:
     * String, Number, or Boolean. Any other actual type, or any operand that still does not fit,
     * yields null.
     */
    private static Boolean compareValues(Object actualValue, Operator operator, Object conditionValue, final boolean hasEvaluated) {
        if (actualValue == null) {
            return null;
        }

        //early type casting
        if (actualValue instanceof Number && conditionValue instanceof String) {
            // A numeric actual value with a string operand parses the operand, so actual 3 and
            // operand "2.5" are compared as 3.0 and 2.5. An unparseable operand stays a String and
            // later returns null.
            try {
                conditionValue = Double.valueOf((String)conditionValue);
            } catch (NumberFormatException nfe) {
            }
        }

        //early type casting
        if (actualValue instanceof String && conditionValue instanceof Number) {
            // A string actual value with a numeric operand parses the actual value, so "10"
            // against 10 compares as 10.0 with 10.0. If parsing fails, the mismatch returns null
            // in the String branch.
            try {
                actualValue = Double.valueOf((String)actualValue);
            } catch (NumberFormatException nfe) {
            }
        }

        if (actualValue instanceof String) {
            if (conditionValue == null) {
                DebugLogger.logWarning(logTag, STRINGS[34]);
                return null;
            }
            if (!(conditionValue instanceof String)) {
                DebugLogger.logWarning(logTag, STRINGS[35] + conditionValue + STRINGS[38] + conditionValue.getClass() + STRINGS[40]);
                return null;
            }

            return compareStrings((String)actualValue, operator, (String)conditionValue, hasEvaluated);
        }

        // Both sides are widened to double, so an Integer 3 and a Double 3.0 are equal.
        if (actualValue instanceof Number) {
            if (conditionValue == null) {
                DebugLogger.logWarning(logTag, STRINGS[33]);
                return null;
            }
            if (!(conditionValue instanceof Number)) {
                DebugLogger.logWarning(logTag, STRINGS[41] + conditionValue + STRINGS[36] + conditionValue.getClass() + STRINGS[37]);
                return null;
            }

            return compareDoubles(((Number)actualValue).doubleValue(), operator, ((Number)conditionValue).doubleValue());
        }

        if (actualValue instanceof Boolean && conditionValue == null && operator == Operator.IS_TRUE) {
            // a boolean source without an expected value matches by its own value
            return (Boolean)actualValue;
        }

        // Only two recognised operand strings map to true and false; any other string, or a
        // non-string operand, yields null.
        if (actualValue instanceof Boolean) {
            if (!(conditionValue instanceof String)) {
                return null;
            }

            if (conditionValue.equals(STRINGS[32])) {
                conditionValue = true;
            } else if (conditionValue.equals(STRINGS[39])) {
                conditionValue = false;
            } else {
                DebugLogger.logWarning(logTag, STRINGS[42] + conditionValue);
                return null;
            }

            return compareBooleans((Boolean)actualValue, operator, (Boolean)conditionValue);
        }

        return null;
    }

    /**
     * Only EQUALS is supported for booleans; NOT_EQUALS and every ordering operator yield null.
     */
    private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
        DebugLogger.logVerboseTagged(logTag, STRINGS[26] + operatorName(operator) + STRINGS[24] + actual + STRINGS[25] + expected);

        if (operator != Operator.EQUALS) {
            DebugLogger.logWarning(logTag, STRINGS[27] + operator);
            return null;
        }

        return actual == expected;
    }

    private static Boolean compareDoubles(double actual, Operator operator, double expected) {
        DebugLogger.logVerboseTagged(logTag, STRINGS[60] + operatorName(operator) + STRINGS[61] + actual + STRINGS[59] + expected);

        // Tolerance of 1e-8. For actual 1.000000001 and expected 1, delta is 1e-9: EQUALS,
        // GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL are true, while GREATER_THAN and NOT_EQUALS
        // are false.
        final double EPSILON = 0.00000001;
        final double delta = actual - expected;

        if (operator == Operator.EQUALS) {
            return Math.abs(delta) < EPSILON;
        }

        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(delta) > EPSILON;
        }

        if (operator == Operator.GREATER_THAN) {
            return delta > EPSILON;
        }

        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return delta > -EPSILON;
        }

        if (operator == Operator.LESS_THAN) {
            return delta < -EPSILON;
        }

        if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return delta < EPSILON;
        }

        // Regex, list and other non-ordering operators reach here and yield null; a NaN delta
        // makes every branch above false.
        return null;
    }

    private static Boolean compareStrings(String actual, Operator operator, String expected, boolean hasEvaluated) {
        DebugLogger.logVerboseTagged(logTag, STRINGS[17] + operatorName(operator) + STRINGS[15] + actual + STRINGS[14] + expected);

        // Regex operators are handled before hasEvaluated is checked, so they behave the same for
        // evaluated and unevaluated sources.
        if (operator == Operator.MATCHES_REGEX) {
            return regexMatches(actual, expected);
        }

        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean result = regexMatches(actual, expected);
            if (result != null) {
                return !result;
            }

            return null;
        }

        // For a source that did not report evaluation, only case-insensitive equality and
        // inequality are defined, and ordering operators yield null. toLowerCase uses the default
        // locale.
        if (!hasEvaluated) {
            if (operator == Operator.EQUALS) {
                return actual.toLowerCase().equals(expected.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !actual.toLowerCase().equals(expected.toLowerCase());
            } else {
                return null;
            }
        }

        // For evaluated sources, every operator, including EQUALS, compares numberPattern
        // components rather than the raw text. If components a give 1,10 and b give 1,9, the first
        // pair ties and 10 > 9 decides it.
        try {
            if (operator == Operator.EQUALS) {
                return compareVersions(actual, expected) == 0;
            } else if (operator == Operator.NOT_EQUALS) {
                return compareVersions(actual, expected) != 0;
            } else if (operator == Operator.GREATER_THAN) {
                return compareVersions(actual, expected) > 0;
            } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(actual, expected) >= 0;
            } else if (operator == Operator.LESS_THAN) {
                return compareVersions(actual, expected) < 0;
            } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                return compareVersions(actual, expected) <= 0;
            }
        } catch (NumberFormatException nfe) {
            // Integer.parseInt failing on a component ends up here, and the comparison is
            // undecided.
            DebugLogger.logException(logTag, STRINGS[16], nfe);
            return null;
        }

        return null;
    }

    /**
     * Whole-string, case-insensitive match, compiled on every call. An invalid pattern gives null,
     * which NOT_MATCHES_REGEX passes on rather than inverting.
     */
    private static Boolean regexMatches(String actual, String expected) {
        try {
            Pattern regex = Pattern.compile(expected, Pattern.CASE_INSENSITIVE);
            return regex.matcher(actual).matches();
        } catch (PatternSyntaxException pse) {
            DebugLogger.logErrorTagged(logTag, STRINGS[31] + expected);
            return null;
        }
    }

    /**
     * Recurses through group children and adds every non-empty resolved key. Because keys is a
     * set, duplicates from several conditions appear once.
     */
    private void collectKeys(final Set<String> keys, final EvaluationContext context) {
        if (value != null && valueType == OperandType.GROUP) {
            List<Condition> conditions = (List<Condition>) value;
            for(Condition condition: conditions) {
                // sub-conditions that failed to parse are stored as null
                if (condition != null) {
                    condition.collectKeys(keys, context);
                }
            }
        } else {
            // A group with a null child list also reaches this branch; resolveKey then returns
            // null unless the source is a KeySource.
            final String key = resolveKey(context);
            if (key == null || "".compareTo(key) == 0) {
                return;
            }

            keys.add(key);
        }
    }

    /**
     * Maps the KeySource's key through the configuration's key patterns and builds a URL from it.
     * A missing pattern, a cast failure or a URL error is rethrown unchecked through sneakyThrow.
     */
    private String resolveKey(final EvaluationContext context) {
        try {
            if (!(source instanceof KeySource)) {
                return null;
            }

            String keyPlaceHolder = ((KeySource)source).getKey();
            String keyPattern = null;
            if (keyPlaceHolder != null) {
                // The pattern map entry is cast to String, so a non-string entry throws
                // ClassCastException.
                keyPattern = (String) context.getConfiguration().getKeyPatterns().get(keyPlaceHolder);
            }

            if (keyPattern == null) {
                throw new EvaluationException(STRINGS[52]);
            }

            return buildUrl(keyPattern, context.getBindings(), context.getVersion());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when fillPlaceholders finds an unbound placeholder. new URL may throw
     * MalformedURLException, which sneakyThrow passes on undeclared, and the version is appended
     * as a query parameter.
     */
    public static String buildUrl(final String keyPattern, final Map<String, Object> bindings, final int version) {
        try {
            String key = fillPlaceholders(keyPattern, bindings);
            if (key == null) {
                return null;
            }

            URL url = new URL(key);

            url = appendQuery(url, STRINGS[51], Integer.toString(version));

            return url.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /* package */ static String fillPlaceholders(final String keyPattern, final Map<String, Object> bindings) {
        try {
            String result = keyPattern;
            // Group 1 of each match names a binding; its value is URL-encoded and substituted, one
            // placeholder at a time.
            Pattern placeholderRegex = Pattern.compile(STRINGS[29]);
            Matcher m = placeholderRegex.matcher(result);
            while(m.find()) {
                String k = m.group(1);
                Object value = bindings.get(k);
                if (value == null) {
                    // Any placeholder whose binding is absent or null aborts the whole fill with
                    // null, rather than leaving that placeholder in place.
                    return null;
                }

                // URLEncoder escapes $ and \, so the encoded text cannot be read as a group
                // reference by replaceFirst.
                String valueString = URLEncoder.encode(value.toString(), STRINGS[28]);
                // replaceFirst resets the matcher before replacing, so it acts on the first match
                // in the whole current string.
                result = m.replaceFirst(valueString);

                // continue searching after the inserted value
                int offset = m.start(0) + valueString.length();
                m = placeholderRegex.matcher(result);
                // The region confines the next find to the text after the offset.
                m.region(offset, result.length());
            }

            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /* package */ static URL appendQuery(final URL url, final String paramName, final String paramValue) {
        try {
            String query = url.getQuery();

            String joinString = (query != null && query.length() != 0) ? "" : "";
            // Parameter name and value are URL-encoded separately and appended to the full URL
            // text. An unsupported charset name would throw, and that exception is rethrown.
            String encodedForm = joinString + URLEncoder.encode(paramName.toString(), STRINGS[53]) + "" + URLEncoder.encode(paramValue.toString(), STRINGS[54]);

            // Re-parses the combined text; MalformedURLException is rethrown undeclared.
            return new URL(url.toString() + encodedForm);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses a fresh set on each call, and exceptions from key resolution leave this method
     * unchecked.
     */
    public Set<String> getKeys(final EvaluationContext context) {
        Set<String> keys = new HashSet<>();
        collectKeys(keys, context);

        return keys;
    }

    /* package */ static int compareVersions(String a, String b) {
        // Walks both strings' numberPattern matches in step. A side with no further match
        // contributes 0, so extra zero components on the longer side do not change the result.
        Matcher aMatcher = numberPattern.matcher(a);
        Matcher bMatcher = numberPattern.matcher(b);
        boolean aCompoenntFound = true;
        boolean bCompoenntFound = true;
        // Continues while either side still finds a component, and returns 0 once both run out
        // with every pair equal.
        while(aCompoenntFound || bCompoenntFound) {
            int aComponentInt = 0;
            aCompoenntFound = aMatcher.find();
            if (aCompoenntFound) {
                // A component Integer.parseInt cannot read throws NumberFormatException to the
                // caller, which compareStrings catches.
                aComponentInt = Integer.parseInt(aMatcher.group());
            }

            int bComponentInt = 0;
            bCompoenntFound = bMatcher.find();
            if (bCompoenntFound) {
                bComponentInt = Integer.parseInt(bMatcher.group());
            }

            if (aComponentInt < bComponentInt) {
                return -1;
            }
            if (aComponentInt > bComponentInt) {
                return 1;
            }
        }

        return 0;
    }

    private Boolean matchesList(Object actualValueMaybeString, final boolean hasEvaluated)
    {
        if (valueType != OperandType.LIST) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        List<Object> valuesList = (List<Object>)value;

        if (actualValueMaybeString == null) {
            DebugLogger.logInfo(logTag, STRINGS[44]);
            return null;
        }

        DebugLogger.logVerboseTagged(logTag, STRINGS[49] + operatorName(operator) + STRINGS[50] + actualValueMaybeString + STRINGS[48] + valuesList);

        // Starts at false. Null entries and undecided comparisons set it to null but the loop goes
        // on, so a later match still wins. With [null, "a"] and actual "A" from an unevaluated
        // source, the first entry gives null and the second gives true.
        Boolean result = false;
        for(Object expectedValue: valuesList) {
            if (expectedValue == null) {
                result = null;
                DebugLogger.logVerboseTagged(logTag, STRINGS[43] + actualValueMaybeString + STRINGS[47]);
                continue;
            }

            // Exact equals is a fast path; compareValues then handles case-insensitive, numeric
            // and version equality.
            if (actualValueMaybeString.equals(expectedValue)) {
                result = true;
                DebugLogger.logVerboseTagged(logTag, STRINGS[46] + actualValueMaybeString + STRINGS[45] + expectedValue);
                break;
            }

            Boolean matches = compareValues(actualValueMaybeString, Operator.EQUALS, expectedValue, hasEvaluated);
            if (matches == null) {
                result = null;
                continue;
            }

            if (matches) {
                result = true;
                break;
            }
        }

        // An undecided scan stays null for both operators instead of being inverted by
        // NOT_IN_LIST.
        if (result == null) {
            return null;
        }

        if (operator == Operator.NOT_IN_LIST) {
            return !result;
        }

        if (operator == Operator.IN_LIST) {
            return result;
        }

        return null;
    }

    /**
     * The operator is not checked, since ONE_OF is the only SET operator.
     */
    private Boolean matchesSet(Object actual)
    {
        if (valueType != OperandType.SET) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        Set<String> values = (Set<String>)value;

        if (actual == null) {
            DebugLogger.logInfo(logTag, STRINGS[21]);
            return null;
        }

        DebugLogger.logVerboseTagged(logTag, STRINGS[19] + operatorName(operator) + STRINGS[20] + actual + STRINGS[18] + values);

        // The source value must be a Set of strings, or the cast throws ClassCastException. The
        // copy keeps the source's set unmodified. For {"a","b"} against {"b","c"} the intersection
        // is {"b"}, so the result is true, and an empty actual set gives false.
        Set<String> result = new HashSet<>((Set<String>)actual);
        result.retainAll(values);

        return !result.isEmpty();
    }

    private Boolean matchesGroup(EvaluationContext context)
    {
        if (valueType != OperandType.GROUP) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        List<Condition> grouped = (List<Condition>)value;

        // An empty group is undecided for every group operator.
        if (grouped.size() < 1) {
            DebugLogger.logDebugTagged(logTag, STRINGS[56]);
            return null;
        }

        // A definite false wins over earlier unknowns: [true, null, false] gives false, while
        // [true, null] gives null.
        if (operator == Operator.AND) {
            Boolean result = true;
            for(Condition condition: grouped) {
                if (condition == null) {
                    result = null;
                    continue;
                }

                Boolean conditionResult = condition.matches(context);
                if (conditionResult == null) {
                    result = null;
                    continue;
                }

                if (!conditionResult) {
                    result = false;
                    break;
                }
            }

            return result;
        }

        // A definite true wins over earlier unknowns: [null, true] gives true, while [false, null]
        // gives null.
        if (operator == Operator.OR) {
            Boolean result = false;
            for(Condition condition: grouped) {
                if (condition == null) {
                    result = null;
                    continue;
                }

                Boolean conditionResult = condition.matches(context);
                if (conditionResult == null) {
                    result = null;
                    continue;
                }

                if (conditionResult) {
                    result = true;
                    break;
                }
            }

            return result;
        }

        // Exactly one child is required; an undecided child stays undecided rather than being
        // inverted.
        if (operator == Operator.NOT) {
            if (grouped.size() != 1) {
                DebugLogger.logError(logTag, STRINGS[57]);
                return null;
            }

            Condition condition = grouped.get(0);
            if (condition == null) {
                return null;
            }

            Boolean result = condition.matches(context);
            if (result == null) {
                return null;
            }

            return !result;
        }

        // A child that failed to parse or is undecided counts as undefined, and any definite true
        // or false counts as defined. A child evaluating to false therefore makes IS_DEFINED true.
        if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            if (grouped.size() != 1) {
                DebugLogger.logError(logTag, STRINGS[55] + operatorName(operator) + STRINGS[58]);
                return null;
            }

            Condition condition = grouped.get(0);
            if (condition == null) {
                return operator == Operator.IS_UNDEFINED;
            }

            Boolean result = condition.matches(context);
            if (result == null) {
                return operator == Operator.IS_UNDEFINED;
            }

            return operator != Operator.IS_UNDEFINED;
        }

        return null;
    }

    /**
     * With a String value it checks the named attribute, or for the validity operators whether
     * that string parses to a known operator.
     */
    private Boolean matchesAttribute(AttributeProvider attributeProvider)
    {
        if (value instanceof String) {
            if (operator == Operator.ATTRIBUTE_IS_NULL) {
                return lookupValue((String)value, attributeProvider) == null;
            }

            if (operator == Operator.ATTRIBUTE_IS_NOT_NULL) {
                return lookupValue((String)value, attributeProvider) != null;
            }

            if (operator == Operator.HAS_ATTRIBUTE) {
                return hasAttribute((String)value, attributeProvider);
            }

            if (operator == Operator.NOT_HAS_ATTRIBUTE) {
                return !hasAttribute((String)value, attributeProvider);
            }

            if (operator == Operator.IS_VALID_OPERATOR) {
                return parseOperator((String)value) != Operator.INVALID;
            }

            if (operator == Operator.IS_INVALID_OPERATOR) {
                return parseOperator((String)value) == Operator.INVALID;
            }

            DebugLogger.logWarning(logTag, STRINGS[22] + operatorName(operator));
            return null;
        }

        // A null or numeric value is treated as an absent attribute: the negative operators give
        // true and the positive ones give false.
        if (operator == Operator.ATTRIBUTE_IS_NULL || operator == Operator.NOT_HAS_ATTRIBUTE || operator == Operator.IS_INVALID_OPERATOR) {
            return true;
        }
        if (operator == Operator.ATTRIBUTE_IS_NOT_NULL || operator == Operator.HAS_ATTRIBUTE || operator == Operator.IS_VALID_OPERATOR) {
            return false;
        }

        DebugLogger.logWarning(logTag, STRINGS[23] + operatorName(operator));

        return null;
    }

    /**
     * Expects a non-null source; matches and toJsonResolved both check this before calling it.
     */
    private Object resolveValue(final EvaluationContext context) {
        if (valueType != OperandType.VALUE &&
                valueType != OperandType.LIST &&
                valueType != OperandType.SET) {
            throw new IllegalStateException(STRINGS[0]);
        }

        Object actualValue = source.getValue(context);
        if (actualValue == null) {
            // The source is notified of the missing value, and null is still returned so callers
            // treat the result as undecided.
            source.onValueMissing();
        }

        return actualValue;
    }

    /**
     * Returns null for an absent attribute without calling getAttribute, and also when the
     * provider returns null or throws a RuntimeException. ATTRIBUTE_IS_NULL is therefore true in
     * all three cases.
     */
    private static Object lookupValue(final String key, AttributeProvider attributeProvider)
    {
        if (!hasAttribute(key, attributeProvider)) {
            return null;
        }

        try {
            final Object value = attributeProvider.getAttribute(key);
            if (value == null) {
                DebugLogger.logDebugTagged(logTag, STRINGS[77] + key);
            }

            return value;
        } catch (RuntimeException re) {
            DebugLogger.logException(logTag, STRINGS[78] + key, re);
            DebugLogger.logDebugTagged(logTag, STRINGS[76] + key);
            return null;
        }
    }

    private static boolean hasAttribute(final String key, AttributeProvider attributeProvider) {
        final boolean hasAttribute = attributeProvider.hasAttribute(key);
        if (!hasAttribute) {
            DebugLogger.logDebugTagged(logTag, STRINGS[10] + key + STRINGS[9]);
        }

        return hasAttribute;
    }

    /**
     * Logs unknown operator strings but still returns INVALID, and callers compare against it.
     */
    static Operator parseOperator(final String operatorString) {
        final Operator operator = Operator.fromString(operatorString);
        if (operator == Operator.INVALID) {
            DebugLogger.logWarningTagged(logTag, STRINGS[80] + operatorString + STRINGS[79]);
        }

        return operator;
    }

    /**
     * Still returns the name of INVALID after logging, so serialization goes on.
     */
    static String operatorName(final Operator operator) {
        if (operator == Operator.INVALID) {
            DebugLogger.logWarning(logTag, STRINGS[82] + operator + STRINGS[81]);
        }

        return operator.toString();
    }

    /**
     * Unmapped operators, including INVALID itself, get OperandType.INVALID after a warning.
     */
    static OperandType typeOf(final Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }

        DebugLogger.logWarning(logTag, STRINGS[2] + operator + STRINGS[1]);
        return OperandType.INVALID;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates unchanged. The declared return type lets callers write throw sneakyThrow(...)
        // so the compiler sees the method end.
        throw (T) thrown;
    }
}
