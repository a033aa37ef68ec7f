/*
 * Tests ApiClient and its callers against a loopback ServerSocket whose accept waits at most 200
 * ms, so any request that reaches it can be detected. setUp turns on debug mode and installs a
 * DebugLogger monitor that keeps every logged throwable in failures, and the tests count and
 * type-check those to see how many requests failed and why. Recorder keeps the order of callbacks
 * and the connection each was handed. Answering is returned by an ApiClient subclass so the upload
 * body can be read back. The first and last tests end by checking that the server accepted
 * nothing.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    // Records which callback a request ended in, and with which connection.
    static class Recorder<T> implements Callback<T> {
        /**
         * Entries are added in callback order, so a test checks both which callbacks ran and how
         * often, e.g. [unavailable, failure] after an offline attempt and then an online one.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Only onResponse and onFailure set this; it stays null after onUnavailable or
         * onNotModified, which the offline test relies on.
         */
        HttpURLConnection connection;

        public void onResponse(T response, HttpURLConnection c) { calls.add("response"); connection = c; }
        public void onNotModified() { calls.add("notModified"); }
        public void onFailure(HttpURLConnection c) { calls.add("failure"); connection = c; }
        public void onUnavailable() { calls.add("unavailable"); }
    }

    /**
     * Adds no members; it joins Recorder's callbacks with ConnectionListener so requestConnection
     * can take it.
     */
    static class ConnectionRecorder extends Recorder<byte[]> implements ConnectionListener {
    }

    private ServerSocket server;
    private String base;
    private final NetworkState network = new NetworkState();
    private final List<Throwable> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, and the backlog of 1 on the loopback address
        // keeps the server local; nothing accepts from it except assertNothingReachedTheServer.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Each accept call gives up after 200 ms, which is how an idle server is told apart from
        // one that received a request.
        server.setSoTimeout(200);
        base = "http://127.0.0.1:" + server.getLocalPort();
        // In debug mode the untagged warnings with their exceptions reach the monitor.
        FeatureFlags.debugMode = true;
        // Only log calls that carry a throwable are kept, so failures.size() counts
        // throwable-carrying logs and not plain messages.
        DebugLogger.setMonitor((level, tag, message, t) -> {
            if (t != null) {
                failures.add(t);
            }
        }, true);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // The monitor and the debug flag are static state, so they are reset here to keep them out
        // of later tests in the same JVM.
        DebugLogger.setMonitor(null, false);
        FeatureFlags.debugMode = false;
    }

    /**
     * Stores metadata in metadata.json under the Robolectric app's files directory and shares this
     * test's NetworkState, so setOffline reaches the fetcher and the client alike.
     */
    private MetadataFetcher fetcher(ApiClient client) {
        SdkContext sdk = new SdkContext();
        return new MetadataFetcher(sdk, new MetadataSource(new java.io.File(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "metadata.json"), sdk), client, network, "app-key");
    }

    /**
     * The fixed seed 1 gives the Random the same sequence on every run.
     */
    private ApiClient client() {
        return new ApiClient(new Settings(base), new Random(1), new NameValuePair("device", "test-device"),
                "app-key", new SdkContext(), network);
    }

    /**
     * A SocketTimeoutException after the 200 ms wait means no connection was queued; an accepted
     * socket fails the test.
     */
    private void assertNothingReachedTheServer() throws Exception {
        try {
            server.accept().close();
            fail("a request reached the server");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void everyRequestAndTheMetadataDownloadEndInFailureAtTheHiddenRequestMethod() throws Exception {
        ApiClient client = client();
        Recorder<org.json.JSONObject> config = new Recorder<>();
        Recorder<java.util.Set<String>> keys = new Recorder<>();
        Recorder<org.json.JSONArray> events = new Recorder<>();
        ConnectionRecorder listener = new ConnectionRecorder();

        client.requestConfig("/config", "etag-1", config);
        client.requestKeys("/keys", keys);
        client.requestEvents("/events", "etag-2", "?since=1", events);
        // A failure hands back no connection.
        assertNull(client.requestConnection("/raw", "etag-3", listener));

        // Each of the four request kinds must end in exactly one onFailure call that was still
        // handed the opened connection.
        for (Recorder<?> recorder : List.of(config, keys, events, listener)) {
            assertEquals(List.of("failure"), recorder.calls);
            assertNotNull(recorder.connection);
        }
        // The connection was opened at the address that Settings holds.
        assertEquals(base + "/raw", listener.connection.getURL().toString());
        assertEquals(base + "/events?since=1", events.connection.getURL().toString());
        // Each failure is the hidden request method "" that the JVM refuses.
        assertEquals(4, failures.size());
        for (Throwable t : failures) {
            assertTrue(t instanceof ProtocolException);
        }

        // The metadata download asks for each URL; each request ends in a failed upload.
        MetadataFetcher uploads = fetcher(client);
        // run completes before returning here, so pending and lastSucceeded can be read straight
        // after it.
        new UploadUrlsTask(uploads, List.of("/meta/a", "/meta/b"), client, "hash").run();
        assertEquals(0, uploads.pending);
        assertFalse(uploads.lastSucceeded);
        assertEquals(EnumSet.of(MetadataFlag.OUTDATED), uploads.getFlags());
        // One more throwable for each of the two metadata URLs raises the count from 4 to 6.
        assertEquals(6, failures.size());

        assertNothingReachedTheServer();
    }

    // A connection that takes any request method and answers 200.
    static class Answering extends HttpURLConnection {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        Answering(URL url) { super(url); }
        /**
         * Writes the inherited method field directly, so any method string is accepted.
         */
        @Override public void setRequestMethod(String m) { method = m; }
        /**
         * The upload writes its body into this buffer, which the test then decodes as UTF-8 JSON.
         */
        @Override public OutputStream getOutputStream() { return sent; }
        @Override public int getResponseCode() { return 200; }
        /**
         * Readers of the response get an empty body.
         */
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    @Test
    public void theResultsUploadPostsWhatItIsHandedAndKeepsOnlyAConnectionThatAnswered() throws Exception {
        SdkContext sdk = new SdkContext();
        SessionData session = new SessionData(ViewEvent.fromJson(ModelTest.metadata(), sdk),
                Collections.<Long>emptySet(), null, null, 7, null, null);
        MetadataResponse results = new MetadataResponse(5, "s", 6, Map.of("revenue", 2.5), Set.of(1L));
        // One function builds the same upload for both clients, so the two halves of the test
        // differ only in how connections are opened.
        Function<ApiClient, HttpURLConnection> upload = client -> new SyncScheduler(sdk, client).upload(List.of("warehouse"),
                session, results, Map.of("age", 30), Map.of("os", "android"), 7, List.of(new JSONObject(Map.of("name", "tap"))), null);
        // At the hidden request method the upload fails, and no connection comes back.
        assertNull(upload.apply(client()));
        // Index 0 is the first throwable logged in this test, the one from the failed upload.
        assertTrue(failures.get(0) instanceof ProtocolException);

        // A connection that takes the method shows the JSON body, sent by the POST branch.
        List<Answering> opened = new ArrayList<>();
        ApiClient answering = new ApiClient(new Settings(base), new Random(1), new NameValuePair("device", "d"),
                "app-key", sdk, network) {
            @Override
            public HttpURLConnection openConnection(URL url) {
                opened.add(new Answering(url));
                return opened.get(0);
            }
        };
        assertSame(upload.apply(answering), opened.get(0));
        // The sink list travels as the sinks query parameter on the /results path.
        assertEquals(base + "/results?sinks=warehouse", opened.get(0).getURL().toString());
        assertTrue(opened.get(0).getDoOutput());
        JSONObject body = new JSONObject(opened.get(0).sent.toString("UTF-8"));
        assertEquals(2.5, body.getJSONObject("results").getJSONObject("values").getDouble("revenue"), 0);
        assertEquals(30, body.getJSONObject("userAttributes").getInt("age"));
        assertEquals("android", body.getJSONObject("appAttributes").getString("os"));
        assertEquals("tap", body.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals(7, body.getJSONObject("session").getInt("metadataVersion"));
    }

    @Test
    public void offlineRequestsAreUnavailableWithoutAConnectionUntilTheNetworkIsBack() throws Exception {
        // Set before the client is built; the client and the fetcher share this NetworkState, so
        // switching it back later affects both.
        network.setOffline(true);
        ApiClient client = client();
        Recorder<org.json.JSONObject> config = new Recorder<>();
        ConnectionRecorder listener = new ConnectionRecorder();

        client.requestConfig("/config", "", config);
        assertNull(client.requestConnection("/raw", "", listener));
        assertEquals(List.of("unavailable"), config.calls);
        assertEquals(List.of("unavailable"), listener.calls);
        assertNull(listener.connection);

        // Offline, the metadata download completes without an error.
        MetadataFetcher uploads = fetcher(client);
        new UploadUrlsTask(uploads, List.of("/meta/a"), client, "hash").run();
        assertEquals(0, uploads.pending);
        // Offline, the task leaves lastSucceeded true and logs no throwable, unlike the online run
        // in the first test, where the same task leaves it false.
        assertTrue(uploads.lastSucceeded);
        assertTrue(failures.isEmpty());

        // Back online, the same request is tried and fails at the request method.
        network.setOffline(false);
        client.requestConfig("/config", "", config);
        // config is reused, so its calls list grows: the second entry is the online attempt, which
        // ends in onFailure.
        assertEquals(List.of("unavailable", "failure"), config.calls);
        assertNothingReachedTheServer();
    }
}
