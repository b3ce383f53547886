package tesla3.ir.td741;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.biometric.BiometricManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class LoginTest extends AppTest {

    private LoginActivity testLogin() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        type(login, R.id.edtUsername, "YOUR_TEST_SERIAL");
        type(login, R.id.edtToken, "YOUR_TEST_TOKEN");
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void testCredentialsLogInAndNoLockOpensTheMap() {
        LoginActivity login = testLogin();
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
        LoginActivity login = testLogin();
        click(login, R.id.btnSecurityYes);
        SecurityActivity security = next(login, SecurityActivity.class);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        next(security, MainActivity.class);
    }
}
