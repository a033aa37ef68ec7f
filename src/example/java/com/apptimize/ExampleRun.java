/*
 * Registers the example activity with Robolectric's package manager, opens a loopback server
 * socket on a free port and starts the activity with that address as the SDK's server. It then
 * lets the main looper run in 25 rounds, 20 ms apart, so the SDK's posted work can happen, and
 * checks that the processed-experiments listener printed its line.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Runs the example activity under Robolectric: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // The app's manifest, as the package manager holds it: the activity in the app's process.
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.name = ExampleActivity.class.getName();
        // A process name equal to the package name is the app's default process.
        info.packageName = info.processName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // Port 0 lets the system pick a free port; the socket is never accepted from and closes
        // when the try block ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.SERVER, "http://127.0.0.1:" + server.getLocalPort());
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            // 25 rounds of 20 ms give the SDK about 500 ms.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Assert.assertTrue(activity.printed.contains("experiments processed"));
        }
    }
}
