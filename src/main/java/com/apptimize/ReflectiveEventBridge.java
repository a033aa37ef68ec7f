/*
 * Forwards tracking calls to an analytics class that is resolved only at run time. The constructor
 * looks up the class and two of its methods, and the bridge counts as available only when both
 * methods exist. The first record call takes the first instance stored in a static map field of
 * that class as its target, gets a handle from it and caches a method on the handle's class.
 * recordEvent then invokes the tracking method on the target, and recordAttributes invokes the
 * cached method on the handle.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Forwards events to a class and an instance of it that are looked up by reflection.
 */
public class ReflectiveEventBridge implements EventSink {

    /**
     * When set, each construction increments CallCounter.count, instance lookup examines only the
     * first reference, and ensureInitialized reports failure even after it finds a target.
     */
    public static boolean instrumented = false;

    private static final String TAG;
    /**
     * Holds the lookup names, log messages, a format string and the token, each addressed by a
     * fixed index.
     */
    private static final String[] STRINGS;

    static {
        // Each entry is XOR-encoded with a repeating five-value mask.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                // The mask cycles with the character position: positions 0 to 4 use 17, 71, 64, 3
                // and 67, so position 7 uses 64 again.
                switch (index % 5) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    default:
                        mask = 67;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = ReflectiveEventBridge.class.getSimpleName();
    }

    private Class<?> targetClass = null;
    private Method trackMethod = null;
    private Method getHandleMethod = null;
    private Method trackArrayMethod = null;
    private Object handle;
    /**
     * Once this is non-null, ensureInitialized returns true at once, even if the call that set it
     * reported an error.
     */
    private Object target;

    private boolean available = false;
    private boolean errorLogged;

    public ReflectiveEventBridge() {
        boolean counting = instrumented;
        try {

            targetClass = Class.forName(STRINGS[3]);
            trackMethod = targetClass.getDeclaredMethod(STRINGS[5], String.class, Map.class);
            getHandleMethod = targetClass.getDeclaredMethod(STRINGS[6]);
            DebugLogger.logInfoTagged(TAG, STRINGS[4]);

        } catch (ClassNotFoundException e) {
            DebugLogger.logInfoTagged(TAG, STRINGS[2]);

        } catch (NoSuchMethodException e) {
            DebugLogger.logErrorTagged(TAG, STRINGS[7]);
        } finally {
            // Evaluated in finally, so a missing class or either missing method leaves available
            // false.
            this.available = null != trackMethod && null != getHandleMethod;
            errorLogged = false;
        }
        if (counting) {
            CallCounter.count++;
        }
    }

    /**
     * Reads a static field of the target class as a map of maps and returns the first inner value
     * in iteration order, or null if there is none. With instrumented set, only the first outer
     * map is examined, so an empty first bucket yields null even when later buckets hold values.
     */
    private Object findFirstInstance() throws NoSuchFieldException, IllegalAccessException {
        boolean firstOnly = instrumented;
        final List<Object> referenceList = new ArrayList<>();

        Field referencesField = targetClass.getDeclaredField(STRINGS[8]);
        if (!referencesField.isAccessible()) {
            referencesField.setAccessible(true);
        }
        // Reading with get(null) requires the field to be static.
        Map references = (Map) referencesField.get(null);

        for (Object appBucketMap : references.values()) {
            for (Object appReference : ((Map) appBucketMap).values()) {
                referenceList.add(appReference);
                if (firstOnly) {
                    break;
                }
            }
            if (firstOnly) {
                break;
            }
        }

        if (!referenceList.isEmpty()) {
            return referenceList.get(0);
        } else {
            return null;
        }
    }


    /**
     * Looks up the target, fetches its handle and caches the array method. A missing target, the
     * instrumented flag or any exception makes it return false, and the message is logged through
     * the STRINGS[0] format only on the first failure.
     */
    private boolean ensureInitialized() {
        if (target != null) {
            return true;
        }
        String errorMessage = null;
        try {
            target = findFirstInstance();
            if (target != null) {
                handle = getHandleMethod.invoke(target);
                cacheTrackArrayMethod(handle);
            }
            // A found instance still counts as an error while instrumented.
            if (target == null || instrumented) {
                errorMessage = STRINGS[1];
            }
        } catch (Exception ex) {
            errorMessage = ex.getLocalizedMessage();
        }
        if (!TextUtils.isEmpty(errorMessage) && !errorLogged) {
            DebugLogger.logErrorTagged(TAG, String.format(STRINGS[0], errorMessage));
            errorLogged = true;
        }

        // TextUtils.isEmpty treats null as empty, so an exception whose localized message is null
        // is not counted as an error and the result falls back to whether a target was found.
        if (!TextUtils.isEmpty(errorMessage)) {
            return false;
        }
        return target != null;
    }

    /**
     * getDeclaredMethod searches only the handle's own runtime class, not its superclasses; a null
     * handle leaves any cached method unchanged.
     */
    private void cacheTrackArrayMethod(Object handle) throws NoSuchMethodException {
        if (null == handle) {
            return;
        }

        trackArrayMethod = handle.getClass().getDeclaredMethod(STRINGS[12], String.class, Object.class);
    }

    @Override
    public boolean isActive() {
        // Reflects only the constructor's lookups, not whether an instance has been found.
        return available;
    }

    @Override
    public String getToken() {
        return STRINGS[11];
    }

    /**
     * Event Tracking
     */
    @Override
    public void recordEvent(String eventName, Map<String, String> tags) {
        try {
            if (!available || !ensureInitialized()) {
                return;
            }

            trackMethod.invoke(target, eventName, tags);

        } catch (IllegalAccessException illegalAccessExc) {
            DebugLogger.logErrorTagged(TAG, STRINGS[14]);
        } catch (InvocationTargetException invocationTargetException) {
            DebugLogger.logErrorTagged(TAG, STRINGS[13]);
        }
    }

    @Override
    public void recordAttributes(String eventName, String[] attributes) {
        try {
            if (!available || !ensureInitialized()) {
                return;
            }
            // Attributes are flattened by Arrays.toString, so {"a", "b"} arrives as "[a, b]" and a
            // null array arrives as "null".
            trackArrayMethod.invoke(handle, eventName, Arrays.toString(attributes));
        } catch (IllegalAccessException illegalAccessExc) {
            DebugLogger.logErrorTagged(TAG, STRINGS[10]);
        } catch (InvocationTargetException invocationTargetException) {
            DebugLogger.logErrorTagged(TAG, STRINGS[9]);
        }
    }
}
