package tesla3.ir.td741;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.biometric.BiometricManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import tesla3.stubs.ExampleHosts;

public class LoginTest extends AppTest {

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
        ExampleHosts.fail("service.example");
        LoginActivity login = login(SERIAL, TOKEN);
        await(() -> login.findViewById(R.id.popupSecurity).getVisibility() == View.VISIBLE);
        assertEquals(SERIAL, prefs("login").getString("username", null));
    }

    @Test
    public void threeUnknownPairsCloseTheLogin() {
        LoginActivity login = login(SERIAL, "wrong");
        await(() -> "سریال یا توکن اشتباه است. 2 تلاش باقی مانده".equals(ShadowToast.getTextOfLatestToast()));
        click(login, R.id.btnLogin);
        await(() -> "سریال یا توکن اشتباه است. 1 تلاش باقی مانده".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        click(login, R.id.btnLogin);
        await(login::isFinishing);
        assertNull(prefs("login").getString("username", null));
    }

    @Test
    public void testCredentialsLogInAndNoLockOpensTheMap() {
        LoginActivity login = login("YOUR_TEST_SERIAL", "YOUR_TEST_TOKEN");
        assertEquals("YOUR_TEST_SERIAL", prefs("login").getString("username", null));
        click(login, R.id.btnSecurityNo);
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void theLockAsksForAScanBeforeTheMap() {
        ShadowBiometricManager biometrics = Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        LoginActivity login = login("YOUR_TEST_SERIAL", "YOUR_TEST_TOKEN");
        click(login, R.id.btnSecurityYes);
        SecurityActivity security = next(login, SecurityActivity.class);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        next(security, MainActivity.class);
    }
}
