package tesla3.ir.td740;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.core.content.FileProvider;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import tesla3.stubs.Phone;
import tesla3.stubs.TrackingServer;

/** Base of the app's tests: the tracking server's stand-in, and the user's gestures. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String SERIAL = "860000000000001";
    protected static final String TOKEN = "t3-token";

    /** A 1x1 PNG, as a gallery gives an image. */
    protected static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    protected final Context context = RuntimeEnvironment.getApplication();
    protected TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
        server.addAccount(SERIAL, TOKEN);
        Phone.install();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // FileProvider caches its roots in a static map, and each test's app has new directories
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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

    /** Lets the app run for a while, for answers that change nothing to wait on. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The home screen, reached as a logged-in user of car 1 reaches it: from the launcher. */
    protected VehicleSelectActivity home() {
        prefs("login").edit().putString("username", SERIAL).putString("token", TOKEN).apply();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return next(Robolectric.buildActivity(LoginActivity.class, launcher).setup().get(), VehicleSelectActivity.class);
    }

    /** The dialog on top. */
    protected static Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        throw new AssertionError("no dialog is open");
    }

    protected static java.util.List<View> views(View root) {
        java.util.List<View> all = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>(java.util.List.of(root));
        while (!queue.isEmpty()) {
            View view = queue.poll();
            all.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return all;
    }

    /** Taps the button or list entry of the dialog on top that shows this text. */
    protected static void tapInDialog(String text) {
        tap(dialog().getWindow().getDecorView(), text);
    }

    /** Taps the view or list entry under root that shows this text. */
    protected static void tap(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
                if (view.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, position);
                } else {
                    view.performClick();
                }
                idle();
                return;
            }
        }
        throw new AssertionError("nothing shows \"" + text + "\"");
    }

    /** A single tap on the map at this point, handed to the map's overlays as the map hands it. */
    protected static void tapMap(org.osmdroid.views.MapView map, org.osmdroid.util.GeoPoint point) {
        android.graphics.Point pixel = map.getProjection().toPixels(point, null);
        android.view.MotionEvent tap = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, pixel.x, pixel.y, 0);
        map.getOverlayManager().onSingleTapConfirmed(tap, map);
        idle();
    }

    /** Types into the fields of the dialog on top, in order. */
    protected static void typeInDialog(String... texts) {
        int i = 0;
        for (View view : views(dialog().getWindow().getDecorView())) {
            if (view instanceof EditText && i < texts.length) ((EditText) view).setText(texts[i++]);
        }
    }

    /** Whether a dialog that shows this text is open. */
    protected static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /** Whether a view under root shows this text. */
    protected static boolean shows(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        }
        return false;
    }

    /** Car 1's menu, reached from home. */
    protected khodro1 carOne() {
        return open(home(), R.id.car1, khodro1.class);
    }

    /** Car 2's menu, reached from home after car 2's login with the server. */
    protected khodro2 carTwo() {
        khodro2 car2 = open(home(), R.id.car2, khodro2.class);
        type(car2, R.id.edtUsername, SERIAL);
        type(car2, R.id.edtToken, TOKEN);
        click(car2, R.id.btnLogin);
        await(() -> car2.findViewById(R.id.btnCar) != null);
        return car2;
    }

    /** Clicks a button of a menu: it asks for this screen. */
    protected static void opens(Activity menu, int button, Class<?> screen) {
        click(menu, button);
        org.junit.Assert.assertEquals(screen.getName(), started());
    }

    /** The first view of this type on the screen. */
    protected static <T> T find(Activity screen, Class<T> type) {
        return type.cast(views(screen.getWindow().getDecorView()).stream().filter(type::isInstance).findFirst().get());
    }

    /** Clicks a button and shows the screen it opens. */
    protected static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        click(from, button);
        return next(from, screen);
    }

    protected void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The last SMS handed to the SMS manager, as "number: text", or null. */
    protected static String lastSms() {
        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return sms == null ? null : sms.getDestinationAddress() + ": " + String.join("", sms.getParts());
    }

    /** The car's device answers: an SMS from that number arrives, as the system broadcasts it. */
    protected static void smsArrives(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x52, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}); // time stamp
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        Intent sms = new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        idle();
    }

    /** The commands the server received for the account, as "net" values. */
    protected java.util.List<String> commands() {
        return server.account(SERIAL).commands;
    }

    /** A fingerprint or device credential is set up, as the app lock requires. */
    protected void setUpBiometrics() {
        ShadowBiometricManager biometrics = Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    /** A screen of the home screen's sheet, opened from home. */
    protected <T extends Activity> T fromSheet(int button, Class<T> screen) {
        VehicleSelectActivity home = home();
        sheetButton(home, button);
        return next(home, screen);
    }

    /** Opens the home screen's sheet and clicks one of its buttons. */
    protected static void sheetButton(VehicleSelectActivity home, int id) {
        click(home, R.id.menuAllCars);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** The class of the screen the app asked for last, without showing it. */
    protected static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen the activity started last, built and shown as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextScreen(from, expected).get();
    }

    protected static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }
}
