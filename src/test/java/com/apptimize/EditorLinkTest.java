package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditorLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EditorServerStub editor;

    @After
    public void forget() throws Exception {
        ExperimentsTest.forget();
        editor.close();
    }

    @Test
    public void setupConnectsAndTheOfflineModeAndResetFollow() throws Exception {
        editor = new EditorServerStub();
        ExperimentsTest.storeSession(app, ModelTest.metadata());
        ExperimentsTest.setup(app, new ApptimizeOptions().setEditorUrl(editor.url()));
        // The link starts when the app is ready (an activity is current), through start()'s checks:
        // offline, neither that nor a reset connects; back online, it does.
        assertNull(editor.nextRequest(300));
        Apptimize.setOffline(true);
        Robolectric.buildActivity(Activity.class).setup();
        Apptimize.reset();
        assertNull(editor.nextRequest(300));
        Apptimize.setOffline(false);
        String request = editor.nextRequest(5000);
        assertTrue(request, request.startsWith("GET /default HTTP/1.1\r\n"));
        assertTrue(request.contains("\r\nApp-Key: " + ExperimentsTest.APP_KEY + "\r\n"));
        assertTrue(request.contains("\r\nDevice-Id: " + Apptimize.core.getExperiments().getAnonymousId() + "\r\n"));
        // An empty ping is answered at once.
        editor.send(LiveLinkTest.frame(0x89, null, new byte[0]));
        EditorServerStub.Frame pong = editor.nextFrame(5000);
        assertEquals(0xA, pong.opcode);
        assertEquals(0, pong.payload.length);
        assertTrue(Apptimize.core.getSessionManager().isReady());

        // The variables, events and time are text, encoded with the hidden charset (""): none
        // leaves the device, each is dropped with a log.
        Apptimize.declareVariable(new ApptimizeVar<>("color", "black"));
        Apptimize.core.getExperiments().logEvent("tap", EventPayload.INTERACTION, Collections.<String, Object>emptyMap());
        assertNull(editor.nextFrame(300));

        // The editor closes the link: the session closes its side, and connects again once back online.
        editor.send(LiveLinkTest.frame(0x88, null, new byte[]{0x03, (byte) 0xe8}));
        assertEquals(0x8, editor.nextFrame(5000).opcode);
        assertEquals(-1, editor.nextFrame(5000).opcode);
        Apptimize.setOffline(true);
        Apptimize.setOffline(false);
        assertNotNull(editor.nextRequest(5000));

        Apptimize.setOffline(true);
        assertEquals(0x8, editor.nextFrame(5000).opcode);
        assertEquals(-1, editor.nextFrame(5000).opcode);
        Apptimize.setOffline(false);
        assertTrue(editor.nextRequest(5000) != null);
        Apptimize.reset();
        assertEquals(0x8, editor.nextFrame(5000).opcode);
        assertEquals(-1, editor.nextFrame(5000).opcode);
        assertTrue(editor.nextRequest(5000) != null);

        // A command is text too: the codec cannot decode it (hidden charset), so it never reaches
        // handleCommand; the link fails, and the session closes its side.
        editor.send(LiveLinkTest.frame(0x81, null, LiveLinkTest.bytes("{}")));
        assertEquals(0x8, editor.nextFrame(5000).opcode);
    }
}
