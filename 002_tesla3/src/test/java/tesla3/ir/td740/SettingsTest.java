/*
 * Tests the vehicle settings screens: phone numbers and the connection method are stored in
 * car_prefs for car one and car_prefs_2 for car two. User, accident and birth-date entries become
 * device commands. Over the internet they reach the fake server prefixed with the user phone; car
 * two sends them by SMS to the car number. The last test walks through each refusal.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    /**
     * Phone buttons confirm with "ذخیره" and store locally; every other entry confirms with
     * "ارسال".
     */
    private static void enter(SettingKhodro1 settings, int button, String... texts) {
        click(settings, button);
        typeInDialog(texts);
        tapInDialog(button == R.id.btnRegisterPhone || button == R.id.btnUserPhone ? "ذخیره" : "ارسال");
    }

    @Test
    public void carOnesSettingsAreStoredAndReachTheDeviceOverTheInternet() {
        SettingKhodro1 settings = open(carOne(), R.id.btnSettings, SettingKhodro1.class);
        enter(settings, R.id.btnRegisterPhone, "09120000000");
        assertEquals("09120000000", prefs("car_prefs").getString("car_phone", null));
        enter(settings, R.id.btnUserPhone, "09350000000");
        assertEquals("09350000000", prefs("car_prefs").getString("user_phone", null));

        // Choosing internet stores connection_method 1 and relabels the button.
        click(settings, R.id.btnSelectSim);
        tapInDialog("اینترنت");
        tapInDialog("تایید");
        assertEquals(1, prefs("car_prefs").getInt("connection_method", 0));
        assertEquals("🌐 بستر ارتباطی: اینترنت", text(settings, R.id.btnSelectSim));

        enter(settings, R.id.btnDefineUser, "1234567890");
        enter(settings, R.id.btnAccidentUser, "09121234567");
        // 1370/1/1 converts to 1991/03/21, and only the month and day go into the command.
        click(settings, R.id.btnBirthDate);
        typeInDialog("1370", "1", "1");
        tapInDialog("تبدیل و ثبت");
        assertTrue(dialogShows("تاریخ میلادی ثبت شده: 1991/03/21"));
        tapInDialog("تایید و ارسال");
        assertEquals("🎂 تاریخ تولد: 1991/03/21", text(settings, R.id.btnBirthDate));
        // The three commands arrive in entry order, each after the user phone; 09121234567 loses
        // its leading 0 after tms.
        await(() -> commands().size() == 3);
        assertEquals(java.util.List.of("09350000000 1234567890", "09350000000 tms9121234567",
                "09350000000 birth03/21"), commands());

        click(settings, R.id.btnHelp);
        assertTrue(dialogShows("راهنمای تنظیمات"));
    }

    @Test
    public void carTwosSettingsReachTheDeviceBySms() {
        grant(Manifest.permission.SEND_SMS);
        SettingKhodro2 settings = open(carTwo(), R.id.btnSettings, SettingKhodro2.class);
        click(settings, R.id.btnRegisterPhone);
        typeInDialog("09120000002");
        tapInDialog("ذخیره");
        assertEquals("09120000002", prefs("car_prefs_2").getString("car_phone", null));
        // Car two's number must not leak into car one's preferences.
        assertNull(prefs("car_prefs").getString("car_phone", null));
        assertEquals("📶 بستر ارتباطی: پیامک", text(settings, R.id.btnSelectSim));
        click(settings, R.id.btnSelectSim);
        tapInDialog("اینترنت");
        // Canceling keeps SMS as the method, so the commands below go out as texts.
        tapInDialog("لغو");

        click(settings, R.id.btnAccidentUser);
        typeInDialog("09121234567");
        tapInDialog("ارسال");
        // Over SMS the same command text goes to the car number with no user-phone prefix.
        assertEquals("09120000002: tms9121234567", lastSms());
        click(settings, R.id.btnBirthDate);
        typeInDialog("1370", "1", "1");
        tapInDialog("تبدیل و ثبت");
        tapInDialog("تایید و ارسال");
        assertEquals("09120000002: birth03/21", lastSms());
    }

    @Test
    public void settingsRefuseWhatCannotBeSent() {
        SettingKhodro1 settings = open(carOne(), R.id.btnSettings, SettingKhodro1.class);
        // Refusals in turn: month 13, then no car number, then the SMS method without permission
        // (asks for it, sends nothing), then internet with the login cleared.
        click(settings, R.id.btnBirthDate);
        typeInDialog("1370", "13", "1");
        tapInDialog("تبدیل و ثبت");
        assertEquals("ماه یا روز وارد شده نامعتبر است", ShadowToast.getTextOfLatestToast());

        enter(settings, R.id.btnDefineUser, "1234567890");
        assertEquals("شماره خودرو ثبت نشده است", ShadowToast.getTextOfLatestToast());

        enter(settings, R.id.btnRegisterPhone, "09120000000");
        enter(settings, R.id.btnDefineUser, "1234567890");
        assertEquals("⛔ مجوز ارسال پیامک داده نشده، در حال درخواست مجوز...", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());

        click(settings, R.id.btnSelectSim);
        tapInDialog("اینترنت");
        tapInDialog("تایید");
        prefs("login").edit().clear().apply();
        enter(settings, R.id.btnDefineUser, "1234567890");
        assertEquals("خطا در اطلاعات احراز هویت", ShadowToast.getTextOfLatestToast());
    }
}
