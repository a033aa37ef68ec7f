/*
 * Holds two immutable lists of Condition objects and their concatenation, and converts them to and
 * from JSON. fromJson reads each list from its own JSON array key and parses the elements with
 * Condition.parse. writeJson writes each non-empty list back under a key from the string table.
 * The static initializer sets up the four keys and the shared EMPTY instance, building EMPTY only
 * after the table is complete.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrLists {

    /**
     * Both lists are empty, so getCombined on this instance returns an empty list.
     */
    public static final PrLists EMPTY;

    private final List<Condition> primary;
    private final List<Condition> secondary;
    /**
     * Primary entries first, then secondary, fixed at construction.
     */
    private final List<Condition> combined;
    private static final String[] strings;

    // Decodes the JSON keys used by this class.
    static {
        String[] decoded = new String[4];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        // Each outer pass XOR-decodes one literal, with a key cycling every five positions. The
        // passes fill slots 0 to 3 in order, and the step counter picks which slot comes next.
        outer:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int cursor = position;
                    while (true) {
                        char c = work[cursor];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 39;
                                break;
                            case 1:
                                key = 111;
                                break;
                            case 2:
                                key = 69;
                                break;
                            case 3:
                                key = 97;
                                break;
                            default:
                                key = 34;
                                break;
                        }
                        work[cursor] = (char) (c ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        cursor = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[slot] = value;
                            strings = decoded;
                            // Created only once all four keys are stored in the table.
                            EMPTY = new PrLists(Collections.<Condition>emptyList(), Collections.<Condition>emptyList());
                            break outer;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Copies both inputs into unmodifiable lists, so later changes to the caller's lists do not
     * reach this object. combined is built from the copies.
     */
    private PrLists(final List<Condition> primary, final List<Condition> secondary) {
        this.primary = Collections.unmodifiableList(new ArrayList<>(primary));
        this.secondary = Collections.unmodifiableList(new ArrayList<>(secondary));
        final List<Condition> combined = new ArrayList<>(this.primary);
        combined.addAll(this.secondary);
        this.combined = Collections.unmodifiableList(combined);
    }

    static PrLists fromJson(final JSONObject json, final SdkContext context) throws JSONException {
        // When LoopSwitch.enabled is true, each loop below stops after its first element, so at
        // most one condition per list is parsed.
        final boolean guard = LoopSwitch.enabled;
        final List<Condition> primary = new ArrayList<>();
        // optJSONArray yields null when the key is missing or is not an array, which leaves that
        // list empty instead of failing.
        JSONArray arr = json.optJSONArray(strings[0]);
        if (arr != null) {
            for (int i = 0; i != arr.length(); ++i) {
                // A non-object element makes getJSONObject throw JSONException, which propagates
                // out of fromJson.
                primary.add(Condition.parse(arr.getJSONObject(i), context));
                if (guard) {
                    break;
                }
            }
        }

        final List<Condition> secondary = new ArrayList<>();
        arr = json.optJSONArray(strings[1]);
        if (arr != null) {
            for (int i = 0; i != arr.length(); ++i) {
                secondary.add(Condition.parse(arr.getJSONObject(i), context));
                if (guard) {
                    break;
                }
            }
        }

        return new PrLists(primary, secondary);
    }

    void writeJson(final JSONObject json) throws JSONException {
        final boolean guard = LoopSwitch.enabled;
        // Empty lists are skipped, so their key is left out of the JSON entirely. Reading that
        // output back gives an empty list again through optJSONArray.
        if (!primary.isEmpty()) {
            final JSONArray arr = new JSONArray();
            for (final Condition condition : primary) {
                arr.put(condition.toJson());
                if (guard) {
                    break;
                }
            }
            // The write keys come from slots 2 and 3, separate from the read keys in slots 0 and
            // 1.
            json.put(strings[2], arr);
        }
        if (!secondary.isEmpty()) {
            final JSONArray arr = new JSONArray();
            for (final Condition condition : secondary) {
                arr.put(condition.toJson());
                if (guard) {
                    break;
                }
            }
            json.put(strings[3], arr);
        }
    }

    /**
     * The same unmodifiable list is returned on every call, so callers cannot change it.
     */
    List<Condition> getCombined() {
        return combined;
    }

}
