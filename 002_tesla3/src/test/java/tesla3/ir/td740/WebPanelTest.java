/*
 * Checks the credentials dialog of the web entry opened from car one's tracking menu. The dialog
 * lists each car's serial, tapping one copies it to the clipboard, and the panel entry opens the
 * browser. With security_active set in the login prefs, the dialog shows nothing until a biometric
 * scan succeeds, then lists both cars, car two's coming from login_2.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class WebPanelTest extends AppTest {

    private TrackingMenuActivity menu() {
        return open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
    }

    @Test
    public void theCredentialsAreListedCopiedAndThePanelOpens() {
        WebViewActivity web = open(menu(), R.id.btnWebEntry, WebViewActivity.class);
        assertTrue(dialogShows("سریال: " + SERIAL));
        // With no login_2 credentials, no second-car entry is listed.
        assertFalse(dialogShows("خودروی دوم"));
        tapInDialog("سریال: " + SERIAL);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SERIAL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapInDialog("ورود به پنل کاربری سامانه کارپنل");
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://carpanel.example/", browser.getDataString());
    }

    @Test
    public void withTheLockOnTheCredentialsOfBothCarsShowAfterAScan() {
        // Biometrics are set up first, and the lock flag is set only after the menu is open, so
        // the menu opens freely and the web entry must ask for the scan.
        setUpBiometrics();
        TrackingMenuActivity menu = menu();
        prefs("login").edit().putBoolean("security_active", true).apply();
        prefs("login_2").edit().putString("username", "860000000000002").putString("token", "t3-token-2").apply();
        open(menu, R.id.btnWebEntry, WebViewActivity.class);
        // Before the scan the serial must not be listed; a successful session plus idle() makes it
        // appear.
        assertFalse(dialogShows("سریال: " + SERIAL));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(dialogShows("سریال: " + SERIAL));
        assertTrue(dialogShows("سریال: 860000000000002"));
    }
}
