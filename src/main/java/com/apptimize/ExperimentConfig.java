/*
 * Builds an experiment description from a JSON object: a variant list parsed by
 * LoggableItem.fromJsonArray plus a name and key, each read under a field name taken from STRINGS.
 * When RuntimeFlags.enabled is true, every successful fromJson call increments the shared
 * ApptimizeTask.counter.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig {
  public final List<LoggableItem> variants;
  public final String name;
  public final String key;

  // Obfuscated strings, decoded when the class is loaded.
  private static final String[] STRINGS = {
      decode(""),
      decode(""),
      decode(""),
  };

  private ExperimentConfig(List<LoggableItem> variants, String name, String key) {
    // Wrapped read-only, so the variant list cannot be changed through this object.
    this.variants = Collections.unmodifiableList(variants);
    this.name = name;
    this.key = key;
  }

  public static ExperimentConfig fromJson(JSONObject json) throws JSONException {
    // A missing or mistyped field throws JSONException here, before the object exists or the
    // counter moves.
    List<LoggableItem> variants = LoggableItem.fromJsonArray(json.getJSONArray(STRINGS[2]));
    String name = json.getString(STRINGS[0]);
    String key = json.getString(STRINGS[1]);
    ExperimentConfig experimentConfig = new ExperimentConfig(variants, name, key);
    if (RuntimeFlags.enabled) {
      ApptimizeTask.counter++;
    }
    return experimentConfig;
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key depends on the index modulo 5, e.g. index 7 gives 2 and so key 7.
      switch (i % 5) {
        case 0:
          key = 65;
          break;
        case 1:
          key = 21;
          break;
        case 2:
          key = 7;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 8;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
