package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    @Test
    public void aNewMiddleVersionNumberOnTheServerShowsTheNotice() {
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
        assertEquals("خودروی دوم", text(home, R.id.car2));

        click(home, R.id.menuAllCars);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editCar2)).setText("سمند");
        sheet.findViewById(R.id.saveButton).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertEquals("سمند", prefs("cars").getString("car2", null));
        assertEquals("سمند", text(home, R.id.car2));

        click(home, R.id.car1);
        next(home, khodro1.class);
        click(home, R.id.car2);
        next(home, khodro2.class);
    }
}
