/*
 * Tests for LoginActivity and SecurityActivity, driven through the login form as a user fills it.
 * They cover logging in when the primary host fails, closing after three rejected pairs, a
 * test-looking pair in release and debuggable builds, and the biometric lock before the map. Each
 * test checks the outcome through the "login" preferences, the screen started next, or the toasts
 * shown.
 */
package tesla3.ir.td741;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tesla3.stubs.ExampleHosts;

public class LoginTest extends AppTest {

    /**
     * Builds the login from the launcher intent, as a tap on the app icon would, then submits the
     * given pair.
     */
    private LoginActivity login(String serial, String token) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        type(login, R.id.edtUsername, serial);
        type(login, R.id.edtToken, token);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void aKnownPairLogsInOverTheFallbackHostWhenThePrimaryIsDown() {
        // With the primary host failing, the security popup and the saved serial can only come
        // from the fallback host.
        ExampleHosts.fail("service.example");
        LoginActivity login = login(SERIAL, TOKEN);
        await(() -> login.findViewById(R.id.popupSecurity).getVisibility() == View.VISIBLE);
        assertEquals(SERIAL, prefs("login").getString("username", null));
    }

    @Test
    public void threeUnknownPairsCloseTheLogin() {
        LoginActivity login = login(SERIAL, "wrong");
        // The toast carries the number of tries left, 2 after the first wrong pair and 1 after the
        // second; the third closes the screen without saving anything.
        await(() -> "سریال یا توکن اشتباه است. 2 تلاش باقی مانده".equals(ShadowToast.getTextOfLatestToast()));
        click(login, R.id.btnLogin);
        await(() -> "سریال یا توکن اشتباه است. 1 تلاش باقی مانده".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        click(login, R.id.btnLogin);
        await(login::isFinishing);
        assertNull(prefs("login").getString("username", null));
    }

    @Test
    public void testCredentialsGoToTheServerUnlessTheBuildIsDebuggable() {
        LoginActivity login = login("YOUR_TEST_SERIAL", "YOUR_TEST_TOKEN");
        await(() -> "سریال یا توکن اشتباه است. 2 تلاش باقی مانده".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs("login").getString("username", null));

        // Setting FLAG_DEBUGGABLE on the running app's info makes the same pair be accepted
        // without the server, so no await is needed before the check.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        click(login, R.id.btnLogin);
        assertEquals("YOUR_TEST_SERIAL", prefs("login").getString("username", null));
        // Declining the security popup goes straight to the map and finishes the login.
        click(login, R.id.btnSecurityNo);
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    private void setUpBiometrics() {
        ShadowBiometricManager biometrics = Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        // Reporting strong biometrics and device credential as available lets the app lock be
        // offered and its prompt shown.
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    @Test
    public void theLockAsksForAScanBeforeTheMapAndAsksAgainAfterTheSystemCancelsIt() {
        setUpBiometrics();
        LoginActivity login = login(SERIAL, TOKEN);
        await(() -> login.findViewById(R.id.popupSecurity).getVisibility() == View.VISIBLE);
        click(login, R.id.btnSecurityYes);
        Intent lock = shadowOf(login).getNextStartedActivity();
        ActivityController<SecurityActivity> security = Robolectric.buildActivity(SecurityActivity.class, lock).setup();
        idle();
        // The first prompt is cancelled as the system would cancel it. Bringing the screen back
        // through stop, restart and resume must show a new prompt, and its success opens the map.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_CANCELED, "canceled");
        idle();
        security.pause().stop().restart().start().resume();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        next(security.get(), MainActivity.class);
    }

    @Test
    public void onAndroid10TheLockShowsItsPromptToo() {
        setUpBiometrics();
        prefs("login").edit().putString("username", SERIAL).putString("token", TOKEN).apply();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // SDK_INT is a static field, so it is put back in finally even when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            Robolectric.buildActivity(SecurityActivity.class).setup();
            idle();
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
