package standin;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.config.SdkConfig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gives a test what a device and the servers give the app: starts the stand-in server and points
 * the SDK at it, and starts the manifest's content provider, which Robolectric leaves unstarted.
 * await waits for replies.
 */
public class AppRule extends ExternalResource {
    public StandInServer server;

    public String url() {
        return "http://127.0.0.1:" + server.port();
    }

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(0, new File("stubs/cdn"));
        SdkConfig.serverUrl = url();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.midenix.dream.FacebookInitProvider");
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
