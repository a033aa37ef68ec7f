package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReporter {
    private static final CircularBuffer<JSONObject> pendingCache = new CircularBuffer<>(100);
    private static InfoProvider infoProvider = new InfoProvider();
    private static ErrorListener listener;
    private static final Object lock = new Object();

    public static void setInfoProvider(InfoProvider provider) {
        synchronized (lock) {
            infoProvider = provider;
        }
    }

    public static void setListener(ErrorListener l) {
        synchronized (lock) {
            listener = l;
        }
    }

    public static void clearListener() {
        synchronized (lock) {
            listener = null;
        }
    }

    private static JSONObject buildErrorJson(String sdkKey, String locationTag, String message, Throwable exception) throws JSONException {
        InfoProvider currentInfoProvider;
        synchronized (lock) {
            currentInfoProvider = infoProvider;
        }
        JSONObject errorInfo = new JSONObject();
        errorInfo.put(s[5], s[9]);
        errorInfo.put(s[1], currentInfoProvider.getInfo());
        errorInfo.put(s[4], sdkKey);
        errorInfo.put(s[3], locationTag);
        if (message != null) {
            errorInfo.put(s[6], message);
        }
        if (exception != null) {
            errorInfo.put(s[2], exception.getClass().getCanonicalName() + s[7] + exception.getMessage());
        }

        JSONObject json = new JSONObject();
        json.put(s[10], s[8]);
        json.put(s[11], errorInfo);
        return json;
    }

    private static JSONObject cacheError(String sdkKey, String locationTag, String message, Throwable throwable) {
        try {
            JSONObject json = buildErrorJson(sdkKey, locationTag, message, throwable);
            pendingCache.add(json);
            return json;
        } catch (JSONException ex) {
            DebugLogger.logWarningTaggedLocal(logTag, s[12], ex);
            return null;
        }
    }

    private static boolean sendError(String sdkKey, String locationTag, String message, Throwable throwable) {
        ErrorListener currentListener;
        synchronized (lock) {
            currentListener = listener;
        }
        if (currentListener != null) {
            try {
                JSONObject json = buildErrorJson(sdkKey, locationTag, message, throwable);
                currentListener.onError(json);
                return true;
            } catch (JSONException e) {
                DebugLogger.logWarningTaggedLocal(logTag, s[0], e);
            }
        }
        return false;
    }

    public static boolean reportError(String sdkKey, String locationTag, String message, Throwable throwable) {
        boolean sentImmediately;
        synchronized (lock) {
            cacheError(sdkKey, locationTag, message, throwable);
            sentImmediately = sendError(sdkKey, locationTag, message, throwable);
        }
        return sentImmediately;
    }

    // The SDK context's reporter: an error code, with what it concerns, becomes a report.
    public void report(ErrorCode code) {
        report(code, null);
    }

    public void report(ErrorCode code, Object data) {
        reportError(code.name(), logTag, data == null ? null : String.valueOf(data),
                data instanceof Throwable ? (Throwable) data : null);
    }

    public static void flushCache() {
        boolean dl = DebugLogger.enabled;
        synchronized (lock) {
            if (listener == null) {
                return;
            }
            for (JSONObject json : pendingCache.snapshot()) {
                listener.onError(json);
                if (dl) break;
            }
        }
    }

    public static final String logTag = ErrorReporter.class.getSimpleName();

    //region string pool

    private static final String[] s = new String[13];

    static {
        {
            String s = "\u0019\u003C\u001B\u0063\b\u0015\u001A\u0010\u0001\u000E\f\u0001\u0067\u001A\u000B\u0006\b\u001A\u0018\u0018\u0000\u001A\u0015\f\u000F\u001E\u0059\u0017\u0011\u0004\u001A\u0015\u0016\u0067\u0007\u0012\u001A\u0011\u0001\u0019\u001D\u0018\u0019\u0004\u001B\u001A\u0001\u0007\f\r\u0011\u000B\u001F\u001D\r\u001A\u0018\u0005\u0007\u0012\u0018\f\u0001\u001A\u0011\u0019\u000B\u0003\u0003\u000B\u0004\u0018\f\u001D\u001A\u0000\t\u0001\f";
            ErrorReporter.s[0] = s;
        }
        {
            String s = "\u0019\u003C\u001B\u0063\b\u000F\u000B\u001E\u001A\u0011\bBB";
            ErrorReporter.s[9] = s;
        }
        {
            String s = "\u0010\u000E\u0010\u001D\u0010\u001F\u0005\u0000\u0006\f";
            ErrorReporter.s[5] = s;
        }
        {
            String s = "\u0018\n\u000F\u0001\u001B)\u0019\n\fB\u000BO\u000B\u000B\u0000\b\u0018B\u001C\u001B\u0003\u000BO\u0010\u001F\u001A\u001C\u001B\fB\u0018\u0000\u0010\u0004\u001B\fOM\u0018\u0019\u0004\fB\u001C\f\u001E\u0000\u001E\u001F\b\u000F";
            ErrorReporter.s[12] = s;
        }
        {
            String s = "\b\u0004\u0003\u0015\b\u001C\n";
            ErrorReporter.s[10] = s;
        }
        {
            String s = "\u0019\u003C\u001B\u0063\b\u0015\u001A\u0010\u0001\u000E\f\u0001\u0067\n\u001B\u001D\u000F\b\u000F\u000E\u0007";
            ErrorReporter.s[6] = s;
        }
        {
            String s = "\u0019\u003C\u001B\u0063\b\u0017\r\u0019\u001D\n\u0001\fB\u001D\r\u0014\u0012a";
            ErrorReporter.s[4] = s;
        }
        {
            String s = "\u0018\u0017\u0012\u001E\f\u0001\u0067\u000F\u0010\u000E\u000F";
            ErrorReporter.s[3] = s;
        }
        {
            String s = "\u0015\u001E\b\u001F\r\u001F\u0000\u0011\u0000";
            ErrorReporter.s[7] = s;
        }
        {
            String s = "\u0010\u000E\u0010\u001D\u0010\u000E\b\u0007\n\u001D\u0001\u0000";
            ErrorReporter.s[1] = s;
        }
        {
            String s = "\b\u0005toW\u0011I\u0061h\u0017'\u001F>NR\u0015\'\u001B*[\u00060R'<\u0011K>(\u00013#<\u001D\u0006h\u0016'\u0005t\u0006`\u0018V\u0011R\u001D \u0001";
            ErrorReporter.s[11] = s;
        }
        {
            String s = "\b\u0005toW\u0011I\u0061h\u0017'\u001F>NR\u0015\'\u001B*[\u00060R'<V\u0018K*,\rF2*\baM\u001Bh\u0012$\u0018L(2D5?V\nM)%\u0018b";
            ErrorReporter.s[8] = s;
        }
        {
            String s = "\b\u001F-\u001C\u001F\u0011M#\u001C\u0000\u0000M\u0011\u001D\u000F\u001B\u0004\u001E\u001FM\n\u001D\u0006M#\u001C\u0000\u0004";
            ErrorReporter.s[2] = s;
        }

    }

    //endregion string pool
}
