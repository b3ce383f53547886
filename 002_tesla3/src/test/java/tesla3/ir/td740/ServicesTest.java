/*
 * Tests the periodic-service screens of both cars, which keep their data in separate preference
 * files. An item is edited in a dialog and shown with its next service mileage. It is then written
 * to a backup, restored from files and cleared. Files pass through content URIs registered on the
 * shadow resolver, and each picker result is handed back by hand.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends AppTest {

    /**
     * Dialog buttons are tapped by label, so the label of the button with the given id is read
     * first; then name, range and mileage are typed and saved.
     */
    private static void editService(Activity services, int button, String name, String range, String km) {
        click(services, R.id.menuAllCars);
        tapInDialog(((android.widget.Button) dialog().findViewById(button)).getText().toString());
        typeInDialog(name, range, km);
        tapInDialog("ثبت");
    }

    /** The user picks a file in the system's picker: the screen gets it back. */
    private static void pick(Activity screen, String sheetButton, Uri file) {
        click(screen, R.id.menuAllCars);
        tapInDialog(sheetButton);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

    @Test
    public void carOnesServicesAreEditedBackedUpRestoredAndCleared() throws Exception {
        PeriodicServicesActivity services = open(carOne(), R.id.btnPeriodicServices, PeriodicServicesActivity.class);
        assertEquals("روغن موتور: ---", text(services, R.id.tvService1));
        // Empty fields are refused and the dialog stays open, so the next lines can type into it
        // again; "5 2" is then rejected as not a number.
        editService(services, R.id.btnService1, "", "", "");
        assertEquals("لطفا کارکرد و کیلومتر خودرو را وارد کنید.", ShadowToast.getTextOfLatestToast());
        typeInDialog("", "10000", "5 2");
        tapInDialog("ثبت");
        assertEquals("لطفاً عدد معتبر برای کیلومتر وارد کنید", ShadowToast.getTextOfLatestToast());
        // A plain range adds to the mileage: 52000 + 10000 gives 62000.
        typeInDialog("ایرانول 6000", "10000", "52000");
        tapInDialog("ثبت");
        assertEquals("ایرانول 6000\nسرویس بعدی: 62000 کیلومتر", text(services, R.id.tvService1));

        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        Uri backupFile = Uri.parse("content://com.android.externalstorage.documents/document/backup");
        shadowOf(services.getContentResolver()).registerOutputStream(backupFile, backup);
        click(services, R.id.menuAllCars);
        tapInDialog("بک آپ گیری اطلاعات");
        // The backup asks for a new octet-stream document. Its text holds one key=value per line,
        // in the order asserted.
        Intent create = shadowOf(services).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/octet-stream", create.getType());
        shadowOf(services).receiveResult(create, Activity.RESULT_OK, new Intent().setData(backupFile));
        idle();
        assertEquals("oil_filter_km_1=52000\noil_filter_name_1=ایرانول 6000\noil_filter_range_1=10000\n",
                backup.toString(StandardCharsets.UTF_8));

        Uri restoreFile = Uri.parse("content://com.android.externalstorage.documents/document/restore");
        // Restore takes keys for another item. With a range written as "40,000 - 100,000", the
        // next service shown is its upper figure, 100000, and the missing name falls back to the
        // item's label.
        shadowOf(services.getContentResolver()).registerInputStream(restoreFile, new ByteArrayInputStream(
                "oil_filter_km_2=40000\noil_filter_range_2=40,000 - 100,000\n".getBytes(StandardCharsets.UTF_8)));
        pick(services, "بازنشانی اطلاعات", restoreFile);
        await(() -> "بازیابی انجام شد. (2 رکورد موفق)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("روغن گیربکس\nسرویس بعدی: 100000 کیلومتر", text(services, R.id.tvService2));

        // A file with no known keys still reports success, with 0 records.
        Uri otherFile = Uri.parse("content://com.android.externalstorage.documents/document/other");
        shadowOf(services.getContentResolver()).registerInputStream(otherFile,
                new ByteArrayInputStream("colour=red\n".getBytes(StandardCharsets.UTF_8)));
        pick(services, "بازنشانی اطلاعات", otherFile);
        await(() -> "بازیابی انجام شد. (0 رکورد موفق)".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing resets both items and removes their keys from car one's preferences.
        click(services, R.id.menuAllCars);
        tapInDialog("پاک کردن اطلاعات");
        tapInDialog("بله، پاک شود");
        assertEquals("روغن موتور: ---", text(services, R.id.tvService1));
        assertEquals("روغن گیربکس: ---", text(services, R.id.tvService2));
        assertNull(prefs("periodic_services_data_1").getString("oil_filter_km_1", null));
    }

    @Test
    public void carTwoKeepsItsOwnServices() {
        PeriodicServicesActivity2 services = open(carTwo(), R.id.btnPeriodicServices, PeriodicServicesActivity2.class);
        // Item 14 goes to periodic_services_data_2 only. Its next service, 80000, is again the
        // range's upper figure, not 30000 + 40000.
        editService(services, R.id.btnService14, "", "40,000 - 80,000", "30000");
        assertEquals("وایر\nسرویس بعدی: 80000 کیلومتر", text(services, R.id.tvService14));
        assertEquals("30000", prefs("periodic_services_data_2").getString("wire_km_14", null));
        assertNull(prefs("periodic_services_data_1").getString("wire_km_14", null));
    }
}
