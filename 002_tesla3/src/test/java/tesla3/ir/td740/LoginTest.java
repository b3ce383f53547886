package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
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

public class LoginTest extends AppTest {

    private LoginActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private LoginActivity demoLogin() {
        LoginActivity login = launch();
        type(login, R.id.edtUsername, "demo");
        type(login, R.id.edtToken, "demo");
        click(login, R.id.btnLogin);
        return login;
    }

    /** A fingerprint or device credential is set up, as SecurityActivity requires. */
    private void setUpBiometrics() {
        ShadowBiometricManager biometrics = Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    @Test
    public void withTheLockOnASuccessfulScanOpensHome() {
        setUpBiometrics();
        LoginActivity login = demoLogin();
        click(login, R.id.btnSecurityYes);
        assertTrue(prefs("login").getBoolean("security_active", false));

        SecurityActivity security = next(login, SecurityActivity.class);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        next(security, VehicleSelectActivity.class);
    }

    @Test
    public void withTheLockOnThreeFailedScansReturnToLogin() {
        setUpBiometrics();
        LoginActivity login = demoLogin();
        click(login, R.id.btnSecurityYes);
        SecurityActivity security = next(login, SecurityActivity.class);
        idle();
        for (int i = 0; i < 3; i++) {
            ShadowBiometricPrompt.failCurrentSessionOnce();
            idle();
        }
        assertEquals("تعداد تلاش‌های ناموفق تمام شد", ShadowToast.getTextOfLatestToast());
        next(security, LoginActivity.class);
        assertTrue(security.isFinishing());
    }

    @Test
    public void demoLoginAsksForTheLockThenOpensHome() {
        click(launch(), R.id.btnLogin);
        assertEquals("لطفاً سریال و توکن را وارد کنید", ShadowToast.getTextOfLatestToast());

        LoginActivity login = demoLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.popupSecurity).getVisibility());
        click(login, R.id.btnSecurityNo);

        next(login, VehicleSelectActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("demo", prefs("login").getString("username", null));
        assertEquals("demo", prefs("login").getString("token", null));
    }
}
