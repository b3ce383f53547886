package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import tesla3.stubs.ExampleHosts;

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
        SecurityActivity security = open(login, R.id.btnSecurityYes, SecurityActivity.class);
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
    public void aKnownPairLogsInOverTheFallbackHostWhenThePrimaryIsDown() {
        ExampleHosts.fail("tracker.example");
        LoginActivity login = launch();
        type(login, R.id.edtUsername, SERIAL);
        type(login, R.id.edtToken, TOKEN);
        click(login, R.id.btnLogin);
        await(() -> login.findViewById(R.id.popupSecurity).getVisibility() == View.VISIBLE);
        assertEquals(SERIAL, prefs("login").getString("username", null));
        assertEquals(TOKEN, prefs("login").getString("token", null));
    }

    @Test
    public void threeUnknownPairsCloseTheLogin() {
        LoginActivity login = launch();
        String[] toasts = {"سریال یا توکن اشتباه است. 2 تلاش باقی مانده",
                "سریال یا توکن اشتباه است. 1 تلاش باقی مانده", "تعداد تلاش‌ها تمام شد. برنامه بسته می‌شود"};
        for (String toast : toasts) {
            assertFalse(login.isFinishing());
            type(login, R.id.edtUsername, SERIAL);
            type(login, R.id.edtToken, "wrong");
            click(login, R.id.btnLogin);
            await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertTrue(login.isFinishing());
        assertNull(prefs("login").getString("username", null));
    }

    @Test
    public void theHelpClosesAndDemoLoginAsksForTheLockThenOpensHome() {
        LoginActivity first = launch();
        assertEquals(View.VISIBLE, first.findViewById(R.id.popupHelp).getVisibility());
        click(first, R.id.btnCloseHelp);
        assertEquals(View.GONE, first.findViewById(R.id.popupHelp).getVisibility());
        click(first, R.id.btnLogin);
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
