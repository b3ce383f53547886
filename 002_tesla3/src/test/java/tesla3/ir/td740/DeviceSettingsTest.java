/*
 * Covers the device settings screens of both cars. Car one's commands go out as SMS to the number
 * in car_prefs. Its on/off choices are kept in car_settings_prefs and read back on reopening to
 * colour the buttons green or maroon. With connection_method set to 1, car two sends its commands
 * to the server instead and keeps its state only in car_settings_prefs_2. The last test checks the
 * refusals for a missing car number and for unreachable hosts.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.drawable.GradientDrawable;
import android.widget.GridLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tesla3.stubs.ExampleHosts;

public class DeviceSettingsTest extends AppTest {

    /**
     * Walks car one, its settings menu, then the device screen. Calling it again builds new
     * screens, so the colours checked later must come from saved state.
     */
    private CarSettingsActivity carOneDevice() {
        return open(open(carOne(), R.id.btnSettings, SettingKhodro1.class), R.id.btnSettingsCar, CarSettingsActivity.class);
    }

    /**
     * Reads the solid colour of the button's GradientDrawable background; any other background
     * type throws ClassCastException.
     */
    private static int colour(CarSettingsActivity screen, int button) {
        return ((GradientDrawable) screen.findViewById(button).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void carOnesCommandsGoBySmsAndTheirStateColoursTheButtons() {
        prefs("car_prefs").edit().putString("car_phone", "09120000000").apply();
        grant(Manifest.permission.SEND_SMS);
        CarSettingsActivity device = carOneDevice();
        click(device, R.id.btnCharge);
        assertEquals("09120000000: sharg", lastSms());

        click(device, R.id.btnShockSensor);
        tapInDialog("فعال");
        assertEquals("09120000000: shok1", lastSms());
        // Choosing an option sends the command, closes the dialog and stores the choice under
        // btn_shock_sensor_state.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs("car_settings_prefs").getBoolean("btn_shock_sensor_state", false));

        click(device, R.id.btnRemoteStart);
        // Remote start asks for confirmation before offering the enable/disable choice.
        tapInDialog("تایید و ادامه");
        tapInDialog("غیرفعال");
        assertEquals("09120000000: disablest", lastSms());

        click(device, R.id.btnSounds);
        tapInDialog("ثبت");
        // Submitting with no option chosen only gives a toast.
        assertEquals("لطفاً ابتدا یک گزینه را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        tapInDialog("ملودی");
        tapInDialog("ثبت");
        assertEquals("09120000000: spp3", lastSms());

        click(device, R.id.btnDefaultAlarmSound);
        tapInDialog("صدای سگ");
        tapInDialog("ثبت");
        assertEquals("09120000000: voc3", lastSms());
        assertTrue(dialogShows("راهنمای عملکرد دزدگیر"));

        click(device, R.id.btnSmsCenter);
        typeInDialog("+989110000000");
        tapInDialog("ارسال");
        // The SMS centre number is sent as typed, with a trailing double quote appended.
        assertEquals("09120000000: csms+989110000000\"", lastSms());

        CarSettingsActivity reopened = carOneDevice();
        assertEquals(0xFF008000, colour(reopened, R.id.btnShockSensor));
        assertEquals(0xFF008000, colour(reopened, R.id.btnSounds));
        // Shock sensor and sounds were set, so they show green. Remote start was disabled and the
        // flasher warning was never set, so both show maroon.
        assertEquals(0xFF800000, colour(reopened, R.id.btnRemoteStart));
        assertEquals(0xFF800000, colour(reopened, R.id.btnFlasherWarning));
    }

    @Test
    public void theDeviceInfoSheetReadsTheServersSettingsAndRefreshAsksTheDevice() {
        server.account(SERIAL).majol1 = "3p02110101";
        prefs("car_prefs").edit().putString("car_phone", "09120000000").apply();
        grant(Manifest.permission.SEND_SMS);
        CarSettingsActivity device = carOneDevice();
        click(device, R.id.btnSettings);
        GridLayout grid = dialog().findViewById(R.id.gridLayout);
        // The sheet fills its twelve grid cells from the server's stored settings asynchronously,
        // so the labels are checked only after that.
        await(() -> grid.getChildCount() == 12);
        assertTrue(dialogShows("حالت سوم"));
        assertTrue(dialogShows("هوشمند"));
        tapInDialog("بروزرسانی");
        assertEquals("09120000000: update", lastSms());
    }

    @Test
    public void carTwosCommandsGoOverTheInternetWithItsOwnState() {
        khodro2 car2 = carTwo();
        prefs("car_prefs_2").edit().putInt("connection_method", 1).apply();
        CarSettingsActivity2 device = open(open(car2, R.id.btnSettings, SettingKhodro2.class),
                R.id.btnSettingsCar, CarSettingsActivity2.class);
        click(device, R.id.btnStartKey);
        tapInDialog("تایید");
        click(device, R.id.btnFlasherWarning);
        tapInDialog("فعال");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Commands sent over the internet arrive asynchronously, and the list must keep click
        // order.
        await(() -> commands().size() == 2);
        assertEquals(java.util.List.of("fremote", "rahnemaon"), commands());
        assertTrue(prefs("car_settings_prefs_2").getBoolean("btn_flasher_warning_state_2", false));
        // Car one's settings prefs must stay empty, which shows car two's state is kept apart.
        assertTrue(prefs("car_settings_prefs").getAll().isEmpty());
    }

    @Test
    public void deviceSettingsRefuseWhatCannotBeDone() {
        grant(Manifest.permission.SEND_SMS);
        CarSettingsActivity device = carOneDevice();
        click(device, R.id.btnCharge);
        assertEquals("شماره خودرو ثبت نشده", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());

        ExampleHosts.fail("carservice.example");
        ExampleHosts.fail("gps.carservice.example");
        click(device, R.id.btnSettings);
        // With both hosts set to fail, opening the settings sheet must end in the
        // server-unreachable toast.
        await(() -> "عدم دسترسی به سرور".equals(ShadowToast.getTextOfLatestToast()));
    }
}
