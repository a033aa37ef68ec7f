/*
 * A task whose execute writes a single info log entry, passing STRINGS[1] and STRINGS[0] to
 * DebugLogger.logInfo.
 */
package com.apptimize;

public class ShutdownTask implements Task {

  public static int counter = 0;

  // Obfuscated strings, decoded when the class is loaded.
  private static final String[] STRINGS = {
      decode(""),
      decode(""),
  };

  @Override
  public void execute() {
    DebugLogger.logInfo(STRINGS[1], STRINGS[0]);
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Each char is XORed with a key chosen by its index modulo 5, e.g. index 4 falls to the
      // default case and uses 63; the rebuilt string is interned.
      switch (i % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 118;
          break;
        case 3:
          key = 21;
          break;
        default:
          key = 63;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
