/*
 * Sends the SDK's HTTP requests and passes each outcome to a typed callback. Every public request
 * method wraps its arguments in a request spec and hands it to performRequest. performRequest
 * checks the network, opens a connection with openConnection, adds headers, writes an optional
 * body and then acts on the response code. The request methods and performRequest are all
 * synchronized on the client, so each instance runs one request at a time. Header names, header
 * values and log text come from the strings table, which decode builds once when the class loads.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();
    final String appKey;
    private final NetworkState network;
    private final NameValuePair deviceInfo;
    final Random random;
    final Settings settings;
    private final SdkContext sdkContext;
    /**
     * Static, so it applies to every client; performRequest reads it once at the start of each
     * request.
     */
    public static boolean skipRetry = false;
    /**
     * Entries are looked up by index throughout this class, so their order must not change.
     */
    private static final String[] strings = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    });

    public ApiClient(Settings settings, Random random, NameValuePair deviceInfo, String appKey, SdkContext sdkContext, NetworkState network) {
        this.settings = settings;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.sdkContext = sdkContext;
        this.network = network;
    }

    // Each stored string is masked character by character with a repeating five-value key.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                // XOR is its own inverse, so applying the same key at the same positions again
                // restores the input.
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    private JSONArray parseJsonArray(InputStream inputStream) {
        try {
            // Reads the whole stream into memory before parsing; the charset name comes from the
            // strings table.
            return new JSONArray(new String(StreamUtil.toByteArray(inputStream), strings[36]));
        } catch (JSONException e) {
            DebugLogger.logDebug(TAG, strings[35], e);
            // Malformed JSON is logged and gives null, so callers must handle a null array.
            return null;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked; if this runs inside performRequest's try block,
            // they reach its IOException handler.
            throw sneakyThrow(e);
        }
    }

    /**
     * Four headers are set on every connection, and a fifth only when headerValue is not null; the
     * first header joins the device info value with Utils.defaultString().
     */
    private void addHeaders(HttpURLConnection httpURLConnection, String headerValue) {
        String clientHeader = strings[0] + this.deviceInfo.value + strings[2] + Utils.defaultString();
        httpURLConnection.setRequestProperty(strings[6], clientHeader);
        httpURLConnection.setRequestProperty(strings[3], this.appKey);
        httpURLConnection.setRequestProperty(strings[8], strings[1]);
        httpURLConnection.setRequestProperty(strings[4], strings[7]);
        if (headerValue != null) {
            httpURLConnection.setRequestProperty(strings[5], headerValue);
        }
    }

    private synchronized <T> void performRequest(Request<T> request, Callback<T> callback) {
        // Copied once, so changing skipRetry during this call does not change how this response is
        // handled; while it is false, a successful callback marks the response as handled.
        boolean fallThrough = skipRetry;
        // An offline request ends here: no connection is opened and no timing line is logged.
        if (this.network.isOffline()) {
            callback.onUnavailable();
            return;
        }
        long start = this.sdkContext.getClock().now();
        DebugLogger.logDebug(TAG, strings[29] + request.name + strings[23] + request.url);
        HttpURLConnection connection = null;
        // 0: completed, 1: malformed URL, 2: I/O failure; each path logs its own timing message.
        int outcome;
        try {
            try {
                // A malformed URL throws before connection is assigned, so onFailure receives
                // null; an IOException rethrown unchecked by openConnection still matches the
                // IOException handler below, because catch matches the runtime type.
                connection = openConnection(new URL(request.url));
                addHeaders(connection, request.optionalHeader);
                connection.setRequestMethod(strings[9]);
                if (request.body != null) {
                    connection.setDoOutput(true);
                    // A body replaces the default method set just above, and it must be written
                    // before getResponseCode, which sends the request.
                    connection.setRequestMethod(strings[32]);
                    connection.setRequestProperty(strings[21], strings[28]);
                    DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    byte[] bytes = StreamUtil.toByteArray(request.body);
                    if (bytes.length == 0) {
                        // An empty body is reported but still sent.
                        this.sdkContext.getErrorReporter().report(ErrorCode.EMPTY_REQUEST_BODY);
                    }
                    dataOutputStream.write(bytes);
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                int responseCode = connection.getResponseCode();
                boolean handled = false;
                // 304 calls onNotModified; 200 parses the body and calls onResponse; any other
                // code, such as 404, logs a warning and calls onFailure with the open connection.
                if (responseCode == 304) {
                    DebugLogger.logDebugTagged(TAG, strings[10] + request.name);
                    callback.onNotModified();
                    handled = !fallThrough;
                }
                if (!handled && responseCode == 200) {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                    callback.onResponse(request.parseResponse(bufferedInputStream), connection);
                    handled = !fallThrough;
                }
                if (!handled) {
                    DebugLogger.logWarningTagged(TAG, strings[25] + request.name + strings[22] + request.url + strings[13] + responseCode);
                    callback.onFailure(connection);
                }
                outcome = 0;
            } catch (MalformedURLException e) {
                DebugLogger.logWarning(TAG, strings[12] + request.name + strings[24], e);
                callback.onFailure(connection);
                outcome = 1;
            } catch (IOException e) {
                DebugLogger.logWarning(TAG, strings[15] + request.name + strings[30], e);
                callback.onFailure(connection);
                outcome = 2;
            }
        } catch (Throwable th) {
            // Reached only by throwables the inner handlers don't catch, such as runtime
            // exceptions from callbacks; the connection is still disconnected and the timing is
            // logged before the rethrow.
            if (connection != null) {
                connection.disconnect();
            }
            TraceLogger.log(strings[31] + this.sdkContext.getClock().elapsedSince(start) + strings[27] + request.name + strings[26] + request.url);
            throw th;
        }
        // Disconnect runs after every callback has returned, so callbacks must finish using the
        // connection before they return.
        if (connection != null) {
            connection.disconnect();
        }
        // Each outcome logs the time elapsed since start with its own message.
        if (outcome == 1) {
            TraceLogger.log(strings[17] + this.sdkContext.getClock().elapsedSince(start) + strings[16] + request.name + strings[19] + request.url);
        } else if (outcome == 2) {
            TraceLogger.log(strings[11] + this.sdkContext.getClock().elapsedSince(start) + strings[18] + request.name + strings[33] + request.url);
        } else {
            TraceLogger.log(strings[14] + this.sdkContext.getClock().elapsedSince(start) + strings[34] + request.name + strings[20] + request.url);
        }
    }

    /**
     * Tags thread traffic stats before opening; an IOException is rethrown unchecked instead of
     * being declared.
     */
    public HttpURLConnection openConnection(URL url) {
        try {
            ApptimizeUtils.tagThreadStats();
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Blocks until performRequest finishes, then returns whatever the callback stored in the
     * reference, or null if nothing was stored; by then performRequest has already called
     * disconnect on that connection.
     */
    public synchronized HttpURLConnection requestConnection(String path, String version, ConnectionListener connectionListener) {
        AtomicReference atomicReference = new AtomicReference();
        performRequest(new ConfigRequestSpec(this, path, version), new ConnectionCallback(this, atomicReference, connectionListener));
        return (HttpURLConnection) atomicReference.get();
    }

    // The same request with a JSON body, which sends it by POST.
    public synchronized HttpURLConnection requestConnection(String path, String version, JSONObject body, ConnectionListener connectionListener) {
        AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        Request<byte[]> request = new ConfigRequestSpec(this, path, version);
        // The JSON text is encoded as UTF-8 before it is sent.
        request.body = new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8));
        performRequest(request, new ConnectionCallback(this, connection, connectionListener));
        return connection.get();
    }

    /**
     * The keys, config and events requests all follow this pattern: the caller's callback receives
     * the result as parsed by the spec.
     */
    public synchronized void requestKeys(String path, Callback<Set<String>> callback) {
        performRequest(new KeysRequestSpec(this, path), callback);
    }

    public synchronized void requestConfig(String path, String version, Callback<JSONObject> callback) {
        performRequest(new JsonConfigRequestSpec(this, path, version), callback);
    }

    public synchronized void requestEvents(String path, String version, String query, Callback<JSONArray> callback) {
        performRequest(new EventsRequestSpec(this, path, version, query), callback);
    }

    // Lets the request specs parse a response body with this client.
    static JSONArray readJsonArray(ApiClient client, InputStream stream) {
        return client.parseJsonArray(stream);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
