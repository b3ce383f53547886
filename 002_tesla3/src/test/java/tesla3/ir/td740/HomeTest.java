/*
 * Covers VehicleSelectActivity, the home screen: the update notice, car slot names kept in the
 * cars prefs and edited in the all-cars sheet, the one-time disclaimer, the exit menu and the
 * background choice. exitEntry opens the exit dialog, checks it has three entries and clicks one.
 * The background test then reopens car one to see the chosen image applied.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    @Test
    public void aNewMiddleVersionNumberOnTheServerShowsTheNotice() {
        // A server version of 3.0.7 must leave the notice hidden while 3.1 shows it. settle waits
        // a fixed time because the absence of a dialog cannot be polled for.
        server.currentVersion = "3.0.7";
        home();
        settle(1000);
        assertFalse(dialogShows("نسخه جدیدی موجود است"));

        server.currentVersion = "3.1";
        home();
        await(() -> dialogShows("نسخه جدیدی موجود است"));
    }

    @Test
    public void carSlotsAreNamedFromPrefsRenamedInTheSheetAndOpenTheirCars() {
        prefs("cars").edit().putString("car1", "پژو").apply();
        VehicleSelectActivity home = home();
        assertEquals("پژو", text(home, R.id.car1));
        // A slot with no stored name falls back to its default label.
        assertEquals("خودروی دوم", text(home, R.id.car2));

        click(home, R.id.menuAllCars);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editCar2)).setText("سمند");
        ((EditText) sheet.findViewById(R.id.editCar3)).setText("");
        // Saving an empty name stores the empty string rather than removing the key, and the slot
        // then shows blank.
        sheet.findViewById(R.id.saveButton).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertEquals("سمند", text(home, R.id.car2));
        assertEquals("", prefs("cars").getString("car3", null));
        assertEquals("", text(home, R.id.car3));

        open(home, R.id.car1, khodro1.class);
        open(home, R.id.car2, khodro2.class);
    }

    @Test
    public void theDisclaimerShowsOnceAndExitCloses() {
        VehicleSelectActivity home = home();
        assertTrue(dialogShows("شماره سیم‌کارت ردیاب"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Clearing the recorded dialogs means the next check sees only dialogs raised by the new
        // home screen, which shows the disclaimer is remembered.
        ShadowDialog.reset();
        home = home();
        assertFalse(dialogShows("شماره سیم‌کارت ردیاب"));
        click(home, R.id.btnExit);
        assertTrue(home.isFinishing());
    }

    /**
     * Clicks an entry of the ListView inside the dialog's android.R.id.custom frame. Position 0
     * logs car one out, 1 logs car two out, and 2 asks to clear everything.
     */
    private void exitEntry(VehicleSelectActivity home, int position) {
        click(home, R.id.btnExitMenu);
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ListView list = (ListView) custom.getChildAt(0);
        assertEquals(3, list.getCount());
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling lets the activity or dialog the click starts appear before callers inspect it.
        idle();
    }

    @Test
    public void theExitDialogLogsACarOutOrClearsEverythingAfterConfirming() {
        prefs("login_2").edit().putString("username", SERIAL).putString("token", TOKEN).apply();
        VehicleSelectActivity home = home();
        exitEntry(home, 1);
        // Logging car two out returns to its login form, with the stored username removed.
        khodro2 car2 = next(home, khodro2.class);
        assertNull(prefs("login_2").getString("username", null));
        assertTrue(car2.findViewById(R.id.edtUsername) != null);

        home = home();
        exitEntry(home, 0);
        next(home, LoginActivity.class);
        assertNull(prefs("login").getString("username", null));

        prefs("cars").edit().putString("car1", "پژو").apply();
        prefs("car_prefs").edit().putString("car_phone", "09120000000").apply();
        home = home();
        exitEntry(home, 2);
        // Clearing everything asks for confirmation first, so the home screen is still open here.
        assertFalse(home.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(home, LoginActivity.class);
        // After confirming, every named prefs file is emptied and the login screen opens.
        for (String name : new String[] {"login", "cars", "car_prefs"}) {
            assertTrue(name, prefs(name).getAll().isEmpty());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPresetOrAGalleryImageBecomesTheBackgroundOfTheNextScreens() throws Exception {
        VehicleSelectActivity home = home();
        sheetButton(home, R.id.btnChangeBackground);
        BackgroundSelectActivity select = next(home, BackgroundSelectActivity.class);
        // Choosing preset bg3 finishes the picker, and the next car screen is built with drawable
        // zam3.
        click(select, R.id.bg3);
        assertTrue(select.isFinishing());
        khodro1 car1 = carOne();
        assertEquals(R.drawable.zam3, shadowOf(car1.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());

        sheetButton(home, R.id.btnChangeBackground);
        select = next(home, BackgroundSelectActivity.class);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ContentResolver resolver = select.getContentResolver();
        // The picked Uri is served from the PNG bytes; native graphics mode lets that image
        // decode.
        shadowOf(resolver).registerInputStream(picked, new ByteArrayInputStream(PNG));
        click(select, R.id.bgGallery);
        Intent pick = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's reply is fed back here. The image is copied to custom_background.jpg, and
        // the next car screen shows it as a BitmapDrawable.
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertTrue(select.isFinishing());
        assertTrue(new File(select.getFilesDir(), "custom_background.jpg").exists());
        car1 = carOne();
        assertTrue(car1.findViewById(R.id.mainLayout).getBackground() instanceof BitmapDrawable);
    }
}
