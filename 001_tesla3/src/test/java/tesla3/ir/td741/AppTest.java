/*
 * Base class for the app's Robolectric tests: each test gets a fresh TrackingServer holding one
 * account, SERIAL with TOKEN, which is stopped again afterwards. Its helpers type and click on
 * views, drive the main looper until work posted from network threads has run, and turn the intent
 * an activity started into the next live screen.
 */
package tesla3.ir.td741;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tesla3.stubs.TrackingServer;

/** Base of the app's tests: the tracking server's stand-in, and the user's gestures. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * This is the one account each test's server knows; any other pair is unknown to it.
     */
    protected static final String SERIAL = "860000000000001";
    protected static final String TOKEN = "t3-token";

    protected final Context context = RuntimeEnvironment.getApplication();
    protected TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
        server.addAccount(SERIAL, TOKEN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Lets the main looper run what is due. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void await(BooleanSupplier condition) {
        // Each pass idles the main looper, then sleeps 10 ms so worker threads can progress, and
        // the wait gives up after 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main looper.
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen the activity started last, built and shown as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
        }
        // setup() takes the new activity through create, start and resume, as the system would on
        // launch.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
