/*
 * Tests the guide screen reached from the home sheet. It covers saving the bundled PDF through
 * MediaStore Downloads, the travel info dialog with its app-sharing button and the biometric lock
 * guarding that dialog. It also covers the update check. The update tests set the server's version
 * and APK bytes: an APK that is not a valid package must be refused and not left in the cache, and
 * an empty version must end in an error state.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GuideTest extends AppTest {

    @Test
    public void theBundledPdfIsSavedToDownloads() throws Exception {
        GuideActivity guide = fromSheet(R.id.btnGuide, GuideActivity.class);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri first = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        // Inserts get id 1, and that row's Uri is bound to an in-memory stream, so the bytes the
        // screen writes can be compared with the asset.
        shadowOf(guide.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(guide.getContentResolver()).registerOutputStream(first, saved);
        click(guide, R.id.btnDownloadPdf);
        // The toast names the saved file, and the same name must be the DISPLAY_NAME of the
        // inserted row.
        assertEquals("PDF در پوشه دانلود ذخیره شد: tesla3.pdf", ShadowToast.getTextOfLatestToast());
        try (InputStream asset = guide.getAssets().open("tesla3.pdf")) {
            assertArrayEquals(asset.readAllBytes(), saved.toByteArray());
        }
        assertEquals("tesla3.pdf", shadowOf(guide.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }

    @Test
    public void theTravelInfoListsCarOneAndShareSendsTheBundledAppThenCloses() {
        GuideActivity guide = fromSheet(R.id.btnGuide, GuideActivity.class);
        click(guide, R.id.btnTravelAuth);
        assertTrue(dialogShows("سریال: " + SERIAL));
        Dialog travel = ShadowDialog.getLatestDialog();
        // Sharing starts a chooser that wraps an ACTION_SEND of the APK MIME type, and closes the
        // travel dialog.
        tapInDialog("ارسال آپ به دوستان");
        Intent chooser = shadowOf(guide).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        assertFalse(travel.isShowing());
    }

    @Test
    public void theLockSwitchedOnGuardsTheTravelInfo() {
        setUpBiometrics();
        GuideActivity guide = fromSheet(R.id.btnGuide, GuideActivity.class);
        click(guide, R.id.btnSecurity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation take effect before the stored flag and the button label are
        // checked.
        idle();
        assertTrue(prefs("login").getBoolean("security_active", false));
        assertEquals("🔒 امنیت: فعال", text(guide, R.id.btnSecurity));

        click(guide, R.id.btnTravelAuth);
        // With the lock on, the info stays hidden until the biometric prompt succeeds.
        assertFalse(dialogShows("سریال: " + SERIAL));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(dialogShows("سریال: " + SERIAL));
    }

    @Test
    public void onAndroid10TheLockStillGuardsTheTravelInfo() {
        setUpBiometrics();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        prefs("login").edit().putString("username", SERIAL).putString("token", TOKEN)
                .putBoolean("security_active", true).apply();
        // SDK_INT is a static field shared by the whole run, so it is lowered to Android 10 only
        // inside try and set back in finally. The activity is built directly, with credentials and
        // the lock flag already stored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
            click(guide, R.id.btnTravelAuth);
            assertFalse(dialogShows("سریال: " + SERIAL));
            // At this level a biometric prompt must still stand in front of the info.
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void anUpdateNotSignedLikeTheAppIsRefused() {
        server.currentVersion = "3.1";
        server.apk = "not an android package".getBytes();
        GuideActivity guide = fromSheet(R.id.btnGuide, GuideActivity.class);
        click(guide, R.id.btnCheckUpdate);
        await(() -> dialogShows("نسخه جدید موجود است"));
        Dialog update = ShadowDialog.getLatestDialog();
        tapInDialog("دانلود");
        assertFalse(update.isShowing());
        await(() -> "خطا در دانلود: فایل دانلود شده معتبر نیست".equals(ShadowToast.getTextOfLatestToast()));
        // The refused download must not be kept in the cache under the file name the screen uses.
        assertFalse(new java.io.File(guide.getCacheDir(), "30tesla3.apk").exists());
    }

    @Test
    public void withNoVersionPublishedTheCheckEndsAfterTheFallback() {
        server.currentVersion = "";
        GuideActivity guide = fromSheet(R.id.btnGuide, GuideActivity.class);
        click(guide, R.id.btnCheckUpdate);
        // An empty published version ends with an error label on the check button and an
        // update-check error toast.
        await(() -> text(guide, R.id.btnCheckUpdate).equals("خطا در اتصال به سرور"));
        assertEquals("خطا در بررسی بروزرسانی", ShadowToast.getTextOfLatestToast());
    }
}
