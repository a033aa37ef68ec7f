package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private EditorServerStub editor;

    @After
    public void forget() throws Exception {
        ExperimentsTest.forget();
        if (server != null) {
            server.stop(0);
        }
        if (editor != null) {
            editor.close();
        }
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    // An image's URL on a loopback server of the test's, which counts the requests.
    private String serve() throws Exception {
        byte[] png = png();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
    }

    // ModelTest's metadata at the version, as the server sends it (no variant enrolled in); its first
    // variant also names the image (under the key "": an image property's key is hidden like the built-in ones).
    private static JSONObject withImage(int version, String url) throws JSONException {
        JSONObject metadata = ModelTest.metadata().put("version", version);
        metadata.getJSONArray("tests").getJSONObject(0).getJSONArray("variants").getJSONObject(0).getJSONArray("changes")
                .getJSONObject(0).getJSONArray("items").put(new JSONObject().put("key", "").put("type", "uri").put("value", url));
        return metadata;
    }

    private static int version() {
        return Apptimize.core.getExperiments().getCurrentSession().getExperimentData().getVersion();
    }

    private static void track(JSONObject metadata) throws Exception {
        Apptimize.core.getExperiments().trackEvent(ViewEvent.fromJson(metadata, new SdkContext()), "e", null, true);
        ExperimentsTest.settle();
    }

    @Test
    public void metadataGoesOnWithoutAnImageItCannotLoadAndACachedImageIsNotFetchedAgain() throws Exception {
        String url = serve();
        // Read from the device, metadata whose image is not there goes on without it.
        ExperimentsTest.storeSession(app, withImage(7, url));
        ExperimentsTest.setup(app, new ApptimizeOptions());
        assertEquals(7, version());

        // Fetched metadata waits for the images being loaded; no URI scheme equals the hidden ""
        // (ImageCache.java:167-185), so its image is skipped as unknown and the metadata applies without it.
        track(withImage(8, url));
        assertEquals(8, version());
        assertEquals(0, hits.get());

        // Loaded by the loader meant for http URIs, the image is held.
        ImageCache images = Apptimize.core.images;
        images.bitmapLoader.load(URI.create(url), 1);
        ExperimentsTest.settle();
        assertEquals(1, hits.get());
        assertNotNull(images.createTask().toDrawable(URI.create(url)));

        track(withImage(9, url));
        assertEquals(9, version());
        assertEquals(1, hits.get());
    }

    @Test
    public void theCurrentScreenIsCapturedNumberedAndHandedToTheLinkWhichCannotCarryIt() throws Exception {
        editor = new EditorServerStub();
        ExperimentsTest.setup(app, new ApptimizeOptions().setEditorUrl(editor.url()));
        ActivityMonitor monitor = Apptimize.core.monitor;

        // Resumed before its window is laid out, the activity is not captured: the capture is retried.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertNotNull(editor.nextRequest(5000));
        ExperimentsTest.settle();
        assertEquals(0, monitor.shotCount);
        activity.visible();
        ExperimentsTest.settle();
        assertEquals(1, monitor.shotCount);
        // The numbered message is text, which the hidden charset cannot encode (WebSocketFrameCodec.java:334):
        // the link drops it and nothing reaches the stand-in.
        assertNull(editor.nextFrame(300));
    }

    @Test
    public void aFragmentsViewOrASetterCallOnAFollowedViewReappliesTheActiveChanges() throws Exception {
        // The runtime finds these hook points: a fragment's view creation and a view's setter.
        Method created = Fragment.class.getMethod("onViewCreated", View.class, Bundle.class);
        Method setter = View.class.getMethod("setVisibility", int.class);
        MethodHooks.addHookPoint("fragment", created);
        MethodHooks.addHookPoint("view", setter);
        ExperimentsTest.setup(app, new ApptimizeOptions());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        RatingBar bar = new RatingBar(activity);
        layout.addView(bar);
        activity.setContentView(layout);
        JSONArray path = new JSONArray();
        for (Object step : new Object[] {activity.getClass(), layout.getParent().getClass(), LinearLayout.class, RatingBar.class}) {
            path.put(new JSONObject().put("class", ((Class<?>) step).getName()));
        }
        JSONObject metadata = ModelTest.metadata();
        metadata.getJSONArray("tests").getJSONObject(0).getJSONArray("variants").getJSONObject(0).put("changes", new JSONArray()
                .put(new JSONObject().put("path", path).put("items", new JSONArray().put(new JSONObject().put("key", "rating").put("value", 3)))));
        track(metadata);
        Pipeline pipeline = Apptimize.core.pipeline;
        // The built-in properties' keys are hidden (""): the test registers the one that its change sets.
        pipeline.mirror.factory.getPropertyRegistry().register(ViewFactory.create("rating", Constants.numberType,
                new FloatConverter(), MethodAccessor.of(RatingBar.class, float.class, "rating")));

        // The test plays the runtime: the app's calls reach the handlers installed on the hook points.
        Fragment fragment = new Fragment();
        MethodHooks.call(created, fragment, layout, null);
        ExperimentsTest.settle();
        assertEquals(3f, bar.getRating(), 0f);

        // A setter call on a view that is not followed changes nothing; on the fragment's root, the changes apply again.
        bar.setRating(1f);
        MethodHooks.call(setter, bar, View.VISIBLE);
        ExperimentsTest.settle();
        assertEquals(1f, bar.getRating(), 0f);
        MethodHooks.call(setter, layout, View.VISIBLE);
        ExperimentsTest.settle();
        assertEquals(3f, bar.getRating(), 0f);

        // Where fragments are restricted, one not allowed is skipped; an allowed one takes the changes.
        bar.setRating(1f);
        pipeline.restrictFragments = true;
        Fragment other = new Fragment();
        MethodHooks.call(created, other, layout, null);
        ExperimentsTest.settle();
        assertEquals(1f, bar.getRating(), 0f);
        pipeline.fragmentAllowed.put(other, true);
        MethodHooks.call(created, other, layout, null);
        ExperimentsTest.settle();
        assertEquals(3f, bar.getRating(), 0f);
    }

    @Test
    public void theLinksMessagesReachThePipelineWhichHandsTheEditorsImagesToTheCache() throws Exception {
        editor = new EditorServerStub();
        ExperimentsTest.setup(app, new ApptimizeOptions().setEditorUrl(editor.url()));
        // No text reaches handleCommand (hidden charset, WebSocketFrameCodec.java:326): the test hands the
        // message on as handleCommand would. The image's data and URI are both read under the hidden key "".
        String data = Base64.getEncoder().encodeToString(png());
        Apptimize.core.getSessionManager().handler.handleUpdate(new JSONObject().put("", data));
        ExperimentsTest.settle();
        assertNotNull(Apptimize.core.images.diskCache.get(new URI(data)));
    }

    private static List<LoggableItem> changes(String url) throws JSONException {
        return LoggableItem.fromJsonArray(new JSONArray().put(new JSONObject().put("path", new JSONArray())
                .put("items", new JSONArray().put(new JSONObject().put("key", "").put("type", "uri").put("value", url)))));
    }

    private static CompletionCallback counting(List<String> calls, String name) {
        return new CompletionCallback() {
            public void onComplete() {
                calls.add(name);
            }

            public void onError() {
                calls.add(name + ":error");
            }
        };
    }

    @Test
    public void onlyTheLatestRequestsCallbacksRunAndOnce() throws Exception {
        String url = serve();
        NetworkState network = new NetworkState();
        ImageCache images = new ImageCache(app, new ActivityTracker(), ThreadPools.executor, network, new SdkContext());
        List<String> calls = new ArrayList<>();
        images.load(changes(url).subList(0, 0), counting(calls, "none"));
        assertEquals(List.of("none"), calls);

        images.load(changes(url), counting(calls, "first"));
        images.load(changes(url), counting(calls, "second"));
        // The image's scheme is not known (none equals the hidden ""), so each request completes without it;
        // the second superseded the first, whose callbacks never run, and its own run once.
        ExperimentsTest.settle();
        assertEquals(List.of("none", "second"), calls);
        // A request whose images are all cached completes too.
        images.bitmapLoader.processBatch(URI.create(url), 1);
        images.load(changes(url), counting(calls, "cached"));
        ExperimentsTest.settle();
        assertEquals(List.of("none", "second", "cached"), calls);
        new BatchCompletionTask(images, 3).run();
        assertEquals(List.of("none", "second", "cached"), calls);

        // Offline, an image that is not on the device is not downloaded.
        network.setOffline(true);
        images.bitmapLoader.processBatch(URI.create(url + "?other"), 5);
        assertEquals(1, hits.get());
    }

    @Test
    public void theDiskKeepsTheImagesThisRunUsedAndDeletesTheRestAtCommit() throws Exception {
        String url = serve();
        ImageCache images = new ImageCache(app, new ActivityTracker(), ThreadPools.executor, new NetworkState(), new SdkContext());
        File stale = new File(BitmapLoader.directoryFor(app), "stale");
        assertTrue(stale.createNewFile());
        images.bitmapLoader.processBatch(URI.create(url), 1);
        images.diskCache.commit();
        ExperimentsTest.settle();
        assertFalse(stale.exists());
        assertNotNull(images.diskCache.get(URI.create(url)));

        // Another run reads the image from the device, with metadata read from there, without fetching it.
        ImageCache next = new ImageCache(app, new ActivityTracker(), ThreadPools.executor, new NetworkState(), new SdkContext());
        List<String> calls = new ArrayList<>();
        next.accept(ProcessingMode.LOCAL, ViewEvent.fromJson(withImage(7, url), new SdkContext()), counting(calls, "local"));
        assertEquals(List.of("local"), calls);
        assertTrue(next.isCached(changes(url)));
        assertEquals(1, hits.get());

        // Held as a drawable, the image leaves the disk cache's memory but not the device: the commit keeps its file.
        next.diskCache.commit();
        ExperimentsTest.settle();
        assertTrue(new File(BitmapLoader.directoryFor(app), next.bitmapLoader.fileNameFor(URI.create(url))).exists());
    }
}
