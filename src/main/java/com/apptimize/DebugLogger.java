/*
 * Static logging front end that routes each call through one of two logInternal paths, which
 * decide whether to forward it to ErrorReporter, to a registered LogMonitor and to Android logcat.
 * The public wrappers differ only in level and two flags: a tag flag that lets a line through
 * outside FeatureFlags.debugMode under a fixed tag, and a local flag that skips ErrorReporter.
 * setLevel and setMonitor change shared static state read on every call: the threshold filters
 * monitor and logcat output outside debug mode, and the monitor can take over from logcat.
 * Exceptions may be cut down to their top frames first.
 */
package com.apptimize;

import android.util.Log;

import com.apptimize.ApptimizeOptions.LogLevel;

import java.util.concurrent.atomic.AtomicReference;

public class DebugLogger {
    /**
     * Filled once at class initialisation through decode. logInternal reads fixed indices from it:
     * one entry is the tag outside debug mode and one per level is the message prefix, with
     * separate sets for calls with and without a throwable, so each of the twelve entries is read
     * in exactly one place.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    public static boolean enabled = false;

    /**
     * Lowest level passed on to the monitor or logcat outside debug mode, compared by enum
     * ordinal. It starts at VERBOSE and is never consulted for ErrorReporter, which runs before
     * the check.
     */
    private static LogLevel threshold = LogLevel.VERBOSE;

    public static void setLevel(LogLevel level) {
        threshold = level;
    }

    /**
     * Optional external receiver of log lines. dispatchToMonitor reads it once per call through
     * get, so a concurrent setMonitor affects later calls only.
     */
    private static AtomicReference<Apptimize.LogMonitor> monitor =
            new AtomicReference<>(null);
    /**
     * True only after setMonitor was given a non-null monitor together with handleDefaultLogs, in
     * which case a line sent to the monitor is not also written to logcat.
     */
    private static boolean monitorHandled = false;

    // Reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setMonitor(Apptimize.LogMonitor logMonitor, boolean handleDefaultLogs) {
        monitor.set(logMonitor);
        // A null monitor forces this to false, so clearing the monitor brings logcat output back
        // even when handleDefaultLogs was passed as true.
        monitorHandled = handleDefaultLogs && (logMonitor != null);
    }

    /**
     * Rebuilds the cause chain recursively, innermost cause first, so that each copy keeps its
     * message and only its top stack frame. For example, an exception with 40 frames whose cause
     * has 25 becomes two linked Throwables with one frame each. A null input gives null.
     */
    private static Throwable trimThrowable(Throwable exception) {
        if (exception == null) {
            return null;
        } else {
            // The copy is a plain Throwable, so the original exception class does not survive
            // trimming.
            Throwable trimmed = new Throwable(exception.getMessage(), trimThrowable(exception.getCause()));
            // An empty trace has to be tested first, because reading index 0 of an empty array
            // would throw. Such a trace stays empty in the copy.
            if (exception.getStackTrace().length == 0) {
                trimmed.setStackTrace(new StackTraceElement[0]);
            } else {
                trimmed.setStackTrace(new StackTraceElement[]{exception.getStackTrace()[0]});
            }
            return trimmed;
        }
    }

    public static String stackTraceOf(Throwable exception) {
        return Log.getStackTraceString(exception);
    }

    /**
     * Each wrapper below fixes three things: the level, whether the line is flagged, and whether
     * it stays local by skipping ErrorReporter. Plain wrappers are unflagged and not local, so
     * outside debug mode they return before doing anything.
     */
    public static void logDebug(String prefix, String message) {
        logInternal(LogLevel.DEBUG, false, false, prefix, message);
    }

    public static void logDebug(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.DEBUG, false, false, prefix, message, exception);
    }

    public static void logError(String prefix, String message) {
        logInternal(LogLevel.ERROR, false, false, prefix, message);
    }

    public static void logError(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.ERROR, false, false, prefix, message, exception);
    }

    public static void logInfo(String prefix, String message) {
        logInternal(LogLevel.INFO, false, false, prefix, message);
    }

    public static void logInfo(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.INFO, false, false, prefix, message, exception);
    }

    public static void logVerbose(String prefix, String message) {
        logInternal(LogLevel.VERBOSE, false, false, prefix, message);
    }

    public static void logWarning(String prefix, String message) {
        logInternal(LogLevel.WARNING, false, false, prefix, message);
    }

    public static void logWarning(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.WARNING, false, false, prefix, message, exception);
    }

    /**
     * Same behaviour as logError with a throwable: ERROR level, unflagged, not local.
     */
    public static void logException(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.ERROR, false, false, prefix, message, exception);
    }

    /**
     * Logs at WARNING, not ERROR, with the same flags as logException.
     */
    public static void logFailure(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.WARNING, false, false, prefix, message, exception);
    }

    /**
     * Tagged wrappers set the flag, so they still report and print outside debug mode, under a
     * fixed tag that replaces prefix.
     */
    public static void logDebugTagged(String prefix, String message) {
        logInternal(LogLevel.DEBUG, true, false, prefix, message);
    }

    public static void logErrorTagged(String prefix, String message) {
        logInternal(LogLevel.ERROR, true, false, prefix, message);
    }

    public static void logErrorTagged(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.ERROR, true, false, prefix, message, exception);
    }

    public static void logInfoTagged(String prefix, String message) {
        logInternal(LogLevel.INFO, true, false, prefix, message);
    }

    public static void logInfoTagged(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.INFO, true, false, prefix, message, exception);
    }

    public static void logVerboseTagged(String prefix, String message) {
        logInternal(LogLevel.VERBOSE, true, false, prefix, message);
    }

    public static void logWarningTagged(String prefix, String message) {
        logInternal(LogLevel.WARNING, true, false, prefix, message);
    }

    public static void logWarningTagged(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.WARNING, true, false, prefix, message, exception);
    }

    /**
     * Local wrappers never reach ErrorReporter. Because they are also unflagged, outside debug
     * mode they produce no output at all.
     */
    public static void logDebugLocal(String prefix, String message) {
        logInternal(LogLevel.DEBUG, false, true, prefix, message);
    }

    public static void logDebugLocal(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.DEBUG, false, true, prefix, message, exception);
    }

    public static void logErrorLocal(String prefix, String message) {
        logInternal(LogLevel.ERROR, false, true, prefix, message);
    }

    public static void logErrorLocal(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.ERROR, false, true, prefix, message, exception);
    }

    public static void logInfoLocal(String prefix, String message) {
        logInternal(LogLevel.INFO, false, true, prefix, message);
    }

    public static void logInfoLocal(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.INFO, false, true, prefix, message, exception);
    }

    public static void logWarningLocal(String prefix, String message) {
        logInternal(LogLevel.WARNING, false, true, prefix, message);
    }

    public static void logWarningLocal(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.WARNING, false, true, prefix, message, exception);
    }

    /**
     * Tagged and local wrappers are kept outside debug mode but only reach the monitor or logcat,
     * never ErrorReporter.
     */
    public static void logDebugTaggedLocal(String prefix, String message) {
        logInternal(LogLevel.DEBUG, true, true, prefix, message);
    }

    public static void logErrorTaggedLocal(String prefix, String message) {
        logInternal(LogLevel.ERROR, true, true, prefix, message);
    }

    public static void logErrorTaggedLocal(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.ERROR, true, true, prefix, message, exception);
    }

    public static void logInfoTaggedLocal(String prefix, String message) {
        logInternal(LogLevel.INFO, true, true, prefix, message);
    }

    public static void logVerboseTaggedLocal(String prefix, String message) {
        logInternal(LogLevel.VERBOSE, true, true, prefix, message);
    }

    public static void logWarningTaggedLocal(String prefix, String message) {
        logInternal(LogLevel.WARNING, true, true, prefix, message);
    }

    public static void logWarningTaggedLocal(String prefix, String message, Throwable exception) {
        logInternal(LogLevel.WARNING, true, true, prefix, message, exception);
    }

    /**
     * Returns true only when a monitor is set and monitorHandled is true, which tells the caller
     * to skip logcat. If a monitor is set but monitorHandled is false, the line goes to both.
     */
    private static boolean dispatchToMonitor(LogLevel level, String tag, String message, Throwable exception) {
        Apptimize.LogMonitor monitor = DebugLogger.monitor.get();
        if (monitor == null) {
            return false;
        }
        monitor.log(level, tag, message, exception);
        return monitorHandled;
    }

    /**
     * The steps run in a fixed order: the debug and flag gate, the tag choice, ErrorReporter, the
     * level threshold, the monitor, then logcat. Because reporting comes before the threshold, a
     * non-local line below the threshold is still reported even though it is never printed.
     */
    private static void logInternal(LogLevel level, boolean addMissedTag, boolean isLocalLog, String prefix, String message) {
        // Outside debug mode only flagged logs are kept, under a fixed tag
        if(!FeatureFlags.debugMode && !addMissedTag) {
            return;
        }

        String tag;
        // In debug mode the caller's prefix becomes the tag. Otherwise one fixed table entry
        // replaces it for every caller.
        if (!FeatureFlags.debugMode) {
            tag = strings[6];
        } else {
            tag = prefix;
        }

        if (!isLocalLog) {
            // ErrorReporter receives the level's tag string and a null throwable on this path.
            ErrorReporter.reportError(level.getTag(), tag, message, null);
        }

        // Example: if the threshold's ordinal is 3 and the level's ordinal is 1, then 3 > 1 and
        // the line stops here, while equal ordinals pass. In debug mode this check is skipped.
        if (!FeatureFlags.debugMode && threshold.ordinal() > level.ordinal()) {
            return;
        }

        // A monitor that handles default logs takes the line in place of logcat.
        if (dispatchToMonitor(level, tag, message, null)) {
            return;
        }

        // Each level writes through its own Log method, with its own table prefix in front of the
        // message. A level not listed in the switch writes nothing.
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[11] + message);
                break;
            case INFO:
                Log.i(tag, strings[10] + message);
                break;
            case WARNING:
                Log.w(tag, strings[8] + message);
                break;
            case ERROR:
                Log.e(tag, strings[7] + message);
                break;
            case VERBOSE:
                Log.v(tag, strings[9] + message);
                break;
        }
    }

    /**
     * Follows the same steps as the overload above, but passes the throwable on to ErrorReporter,
     * the monitor and logcat, and may trim it before reporting. It reads its own tag and prefix
     * entries from the table.
     */
    private static void logInternal(LogLevel level, boolean addMissingTag, boolean isLocalLog, String prefix, String message, Throwable exception) {
        // Outside debug mode only flagged logs are kept, under a fixed tag
        if (!FeatureFlags.debugMode && !addMissingTag) {
            return;
        }

        String tag;
        if (!FeatureFlags.debugMode) {
            tag = strings[2];
        } else {
            tag = prefix;
        }

        // Reduce the stack traces to their top frames
        if (
                MethodHooks.hasActiveCalls() && !FeatureFlags.debugMode
        ) {
            // The trimmed copy replaces the parameter, so ErrorReporter, the monitor and logcat
            // all see only top frames. Trimming applies only outside debug mode and only while
            // MethodHooks reports active calls.
            exception = trimThrowable(exception);
        }

        if (!isLocalLog) {
            ErrorReporter.reportError(level.getTag(), tag, message, exception);
        }

        if (!FeatureFlags.debugMode && threshold.ordinal() > level.ordinal()) {
            return;
        }

        if (dispatchToMonitor(level, tag, message, exception)) {
            return;
        }

        // The three-argument Log calls add the throwable's stack trace to the written line.
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[0] + message, exception);
                break;
            case INFO:
                Log.i(tag, strings[1] + message, exception);
                break;
            case WARNING:
                Log.w(tag, strings[3] + message, exception);
                break;
            case ERROR:
                Log.e(tag, strings[4] + message, exception);
                break;
            case VERBOSE:
                Log.v(tag, strings[5] + message, exception);
                break;
        }
    }
}
