/*
 * Static helpers that share a nine-entry string table and a TAG, both filled by the static
 * initializer before any helper runs. Several loops read LoopGuard.state once at entry and stop
 * after their first element when it is non-zero. readFileContents briefly lifts StrictMode
 * disk-read checks and restores the previous policy however it exits.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Small general-purpose helpers for collections, files, exceptions and reflection.
 */
public class Utils {
    private static final String TAG;
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[9];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        // Each outer pass XOR-decodes one literal in place, one character per inner pass, with a
        // key chosen by position % 5. The decoded text goes into slots 0 through 8 in turn, and
        // the last step publishes strings and sets TAG.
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
                                key = 113;
                                break;
                            case 1:
                                key = 118;
                                break;
                            case 2:
                                key = 88;
                                break;
                            case 3:
                                key = 68;
                                break;
                            default:
                                key = 96;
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
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[slot] = value;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[slot] = value;
                            strings = decoded;
                            TAG = Utils.class.getSimpleName();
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

    public static String defaultString() {
        // Returns slot 1 of the string table, the same interned String on every call.
        return strings[1];
    }

    // Counts the arguments that are not null.
    public static int countNonNull(Object... values) {
        int guard = LoopGuard.state;
        int count = 0;
        int length = values.length;
        int index = 0;
        while (index < length) {
            // Example: (a, null, b) counts 1 + 0 + 1 = 2 when the guard is 0, and a non-zero guard
            // stops after the first argument. With no arguments the loop never runs and the result
            // is 0.
            count += values[index] != null ? 1 : 0;
            index++;
            if (guard != 0) {
                break;
            }
        }
        return count;
    }

    // Keeps only the entries whose key is an instance of the given type.
    public static <T, U extends T, V> Map<U, V> filterByKeyType(Map<T, V> map, Class<U> type) {
        int guard = LoopGuard.state;
        // Results go into a new HashMap, and the input map is left unchanged.
        Map<U, V> result = new HashMap<>();
        // Keys are tested with isInstance, so null keys never match and are dropped. For {1: a,
        // "x": b} and Integer.class the result is {1: a}.
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (type.isInstance(entry.getKey())) {
                result.put(type.cast(entry.getKey()), entry.getValue());
            }
            if (guard != 0) {
                break;
            }
        }
        return result;
    }

    public static String stackTraceToString(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The header line is the exception class name, a separator from the string table and the
        // message, with a null message printed as "null". The full trace from printStackTrace
        // follows it.
        printWriter.println(e.getClass().getName() + strings[0] + e.getMessage());
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void deleteRecursively(File file) {
        int guard = LoopGuard.state;
        // Children are deleted first so that each directory is empty by the time its own delete
        // runs. listFiles returns null when the directory cannot be read, and then only the delete
        // below is tried.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                int length = files.length;
                int index = 0;
                do {
                    // The exit test sits at the top because a do-while would otherwise index an
                    // empty array. The loop condition stops after one child when guard is
                    // non-zero.
                    if (index >= length) {
                        break;
                    }
                    File child = files[index];
                    if (child != null) {
                        deleteRecursively(child);
                    }
                    index++;
                } while (guard == 0);
            }
        }
        // Runs for plain files and directories alike, and its boolean result is not checked.
        file.delete();
    }

    public static boolean nullSafeEquals(Object first, Object second) {
        // Two nulls count as equal, and a null against a non-null is false without calling equals.
        return first == null ? second == null : first.equals(second);
    }

    // Numbers are compared by value, everything else with equals.
    public static boolean valuesEqual(Object first, Object second) {
        // Number pairs go to NumberUtils.numbersEqual. Mixed or non-number pairs, including a
        // Number against null, fall back to nullSafeEquals.
        return first instanceof Number && second instanceof Number ? NumberUtils.numbersEqual((Number) first, (Number) second) : nullSafeEquals(first, second);
    }

    // Returns the trimmed file content, or null if the file is missing or cannot be read.
    public static String readFileContents(File file) {
        String content = null;
        // allowThreadDiskReads returns the previous policy, which the outer finally restores even
        // if logging or reading throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                DebugLogger.logDebug(TAG, strings[2] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    // Reads only the first token split by the table's delimiter pattern, using the
                    // charset named in slot 7. An empty file gives "" rather than null.
                    scanner = new Scanner(file, strings[7]).useDelimiter(strings[5]);
                    content = scanner.hasNext() ? scanner.next().trim() : "";
                } catch (Exception e) {
                    // Any read failure, including an unsupported charset name, is logged here and
                    // leaves content null.
                    DebugLogger.logException(TAG, strings[6] + file.getAbsolutePath(), e);
                } finally {
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            } else {
                DebugLogger.logDebug(TAG, strings[8] + file.getAbsolutePath());
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        // Logged on every path, so a null content appears as null in the message.
        DebugLogger.logDebug(TAG, strings[4] + file.getAbsolutePath() + strings[3] + content + "");
        return content;
    }

    // Returns null when the class cannot be found.
    public static Class<?> findClass(String className) {
        Class<?> type = null;
        try {
            // Class.forName also initializes the class. Only ClassNotFoundException is caught, so
            // linkage errors still propagate.
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {}
        return type;
    }

    public static <T> T setAndReturn(AtomicReference<T> reference, T value) {
        // Returns the value it just stored, so a caller can set the reference and use the value in
        // one expression.
        reference.set(value);
        return value;
    }
}
