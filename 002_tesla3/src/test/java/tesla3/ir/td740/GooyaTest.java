/*
 * Checks the PhoneGooya screens. Car one's call button dials the stored car number with
 * ACTION_CALL, and its password is set by SMS. Car two, with connection_method 1, sends the same
 * pass: command to the server.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GooyaTest extends AppTest {

    @Test
    public void carOnesVoicePhoneIsCalledAndItsPasswordSetBySms() {
        prefs("car_prefs").edit().putString("car_phone", "09120000001").apply();
        grant(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        PhoneGooyaActivity gooya = open(carOne(), R.id.btnPhoneGooya, PhoneGooyaActivity.class);
        click(gooya, R.id.btnCallGooya);
        Intent call = shadowOf(gooya).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09120000001", call.getDataString());

        click(gooya, R.id.btnSetGooyaPass);
        typeInDialog("123");
        tapInDialog("ارسال");
        // A three-digit password is refused with the four-digit toast, so the button is pressed
        // again for a valid one.
        assertEquals("رمز باید 4 رقم باشد", ShadowToast.getTextOfLatestToast());
        click(gooya, R.id.btnSetGooyaPass);
        typeInDialog("1234");
        tapInDialog("ارسال");
        // The accepted password goes out by SMS with a pass: prefix.
        assertEquals("09120000001: pass:1234", lastSms());
    }

    @Test
    public void carTwosVoicePhonePasswordGoesOverTheInternet() {
        khodro2 car2 = carTwo();
        prefs("car_prefs_2").edit().putString("car_phone", "09120000002").putInt("connection_method", 1).apply();
        PhoneGooyaActivity2 gooya = open(car2, R.id.btnPhoneGooya, PhoneGooyaActivity2.class);
        click(gooya, R.id.btnSetGooyaPass);
        typeInDialog("4321");
        tapInDialog("ارسال");
        // Server commands are sent asynchronously, so the test waits for exactly one command
        // before comparing.
        await(() -> commands().size() == 1);
        assertEquals(List.of("pass:4321"), commands());
    }
}
