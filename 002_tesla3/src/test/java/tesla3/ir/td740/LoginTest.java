/*
 * Drives the login screen under Robolectric: the test types a serial and token and checks where
 * each path leads. A good login leads to the biometric lock or to vehicle selection. Wrong pairs
 * count down until the screen closes, and a debuggable build also accepts the demo pair. The
 * assertions read the "login" preferences to see whether credentials were saved.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import tesla3.stubs.ExampleHosts;

public class LoginTest extends AppTest {

    /**
     * Starts from the package's launcher intent, as a user would, and setup() takes the screen
     * through create, start and resume.
     */
    private LoginActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /**
     * Submits without waiting, so a caller that expects a rejection can check the toast itself.
     */
    private LoginActivity logIn(String serial, String token) {
        LoginActivity login = launch();
        type(login, R.id.edtUsername, serial);
        type(login, R.id.edtToken, token);
        click(login, R.id.btnLogin);
        return login;
    }

    /**
     * The security popup is what follows an accepted pair, so seeing it marks the login as done.
     */
    private LoginActivity logIn() {
        LoginActivity login = logIn(SERIAL, TOKEN);
        await(() -> login.findViewById(R.id.popupSecurity).getVisibility() == View.VISIBLE);
        return login;
    }


    @Test
    public void withTheLockOnASuccessfulScanOpensHomeAndAPromptTheSystemCancelsShowsAgain() {
        setUpBiometrics();
        LoginActivity login = logIn();
        // Saying yes stores security_active in the login preferences before the lock screen opens.
        click(login, R.id.btnSecurityYes);
        assertTrue(prefs("login").getBoolean("security_active", false));

        ActivityController<SecurityActivity> security = nextScreen(login, SecurityActivity.class);
        idle();
        // A canceled prompt must not count as a failed scan. The pause-to-resume cycle then has to
        // show the prompt again, or the success below has no session.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_CANCELED, "canceled");
        idle();
        security.pause().stop().restart().start().resume();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        next(security.get(), VehicleSelectActivity.class);
    }

    @Test
    public void withTheLockOnThreeFailedScansReturnToLogin() {
        setUpBiometrics();
        LoginActivity login = logIn();
        SecurityActivity security = open(login, R.id.btnSecurityYes, SecurityActivity.class);
        idle();
        // Each of the three rejected scans is followed by idle(). After the third, the toast says
        // the failed attempts are used up and the screen finishes back to login.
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
        // With the primary tracker failing, the pair must still be accepted through another host
        // and saved.
        ExampleHosts.fail("tracker.example");
        logIn();
        assertEquals(SERIAL, prefs("login").getString("username", null));
        assertEquals(TOKEN, prefs("login").getString("token", null));
    }

    @Test
    public void threeUnknownPairsCloseTheLogin() {
        LoginActivity login = launch();
        // The toasts count down 2, then 1, then say the app closes, so the screen must stay open
        // until the third wrong token and the username stays unsaved.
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
    public void theHelpClosesAndTheDemoPairLogsInOnlyInADebuggableBuild() {
        LoginActivity first = launch();
        // The help popup shows on first launch, and pressing login with both fields empty asks for
        // them.
        assertEquals(View.VISIBLE, first.findViewById(R.id.popupHelp).getVisibility());
        click(first, R.id.btnCloseHelp);
        assertEquals(View.GONE, first.findViewById(R.id.popupHelp).getVisibility());
        click(first, R.id.btnLogin);
        assertEquals("لطفاً سریال و توکن را وارد کنید", ShadowToast.getTextOfLatestToast());

        // While the build is not debuggable, demo/demo is rejected like any wrong pair.
        LoginActivity login = logIn("demo", "demo");
        await(() -> "سریال یا توکن اشتباه است. 2 تلاش باقی مانده".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs("login").getString("username", null));
        // Setting FLAG_DEBUGGABLE on the live ApplicationInfo lets the same typed pair pass.
        // Declining the lock then goes straight to vehicle selection and saves demo as both
        // username and token.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        click(login, R.id.btnLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.popupSecurity).getVisibility());
        click(login, R.id.btnSecurityNo);

        next(login, VehicleSelectActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("demo", prefs("login").getString("username", null));
        assertEquals("demo", prefs("login").getString("token", null));
    }
}
