/*
 * Stand-in for the device and the network that the app runs on here, under Robolectric: it starts
 * the API stand-in on loopback once and points the app's endpoint setting at it (before the app's
 * ServiceHelper loads), gives the device an id, and runs the main looper while the app waits for
 * the network.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiServer;

public final class Host {
    private static ApiServer server;

    private Host() {
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("pishkhan.endpoint", server.endpoint());
        }
        return server;
    }

    /** The API stand-in, and a device with an id and the network on, as a phone would give. */
    public static ApiServer device() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        return server();
    }

    /**
     * Runs the main looper, its clock included, until the condition holds; fails after 600 rounds
     * of at least 25 ms (the looper's clock is Robolectric's, so real time is counted in rounds).
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int round = 0; !condition.call(); round++) {
            if (round == 600) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }
}
