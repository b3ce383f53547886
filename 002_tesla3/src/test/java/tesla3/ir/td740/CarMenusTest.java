/*
 * Checks that each menu button of the two car screens starts the matching activity, keeping car
 * one's and car two's screen classes apart. Car two first demands a serial and token login; once
 * the server accepts it, the pair is stored in the login_2 prefs and the menu becomes usable.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CarMenusTest extends AppTest {

    @Test
    public void carOnesMenuOpensCarOnesScreens() {
        khodro1 car1 = carOne();
        opens(car1, R.id.btnSettings, SettingKhodro1.class);
        opens(car1, R.id.btnTracking, TrackingMenuActivity.class);
        opens(car1, R.id.btnVoiceControl, VoiceControlActivity.class);
        opens(car1, R.id.btnVoiceCommand, VoiceCommandManagerActivity.class);
        opens(car1, R.id.btnPhoneGooya, PhoneGooyaActivity.class);
        opens(car1, R.id.btnPeriodicServices, PeriodicServicesActivity.class);
        opens(car1, R.id.btnTicket, ChatActivity.class);
    }

    @Test
    public void carTwoLogsInOverTheServerThenItsMenuOpensCarTwosScreens() {
        khodro2 car2 = open(home(), R.id.car2, khodro2.class);
        click(car2, R.id.btnLogin);
        // An empty login must be refused with a toast.
        assertEquals("لطفاً سریال و توکن را وارد کنید", ShadowToast.getTextOfLatestToast());

        type(car2, R.id.edtUsername, SERIAL);
        type(car2, R.id.edtToken, TOKEN);
        click(car2, R.id.btnLogin);
        // The login answer arrives asynchronously and btnCar is only found once it succeeds, so
        // the test polls rather than asserting at once. Only then are the stored serial and token
        // checked.
        await(() -> car2.findViewById(R.id.btnCar) != null);
        assertEquals(SERIAL, prefs("login_2").getString("username", null));
        assertEquals(TOKEN, prefs("login_2").getString("token", null));

        opens(car2, R.id.btnCar, CarManagerActivity2.class);
        opens(car2, R.id.btnSettings, SettingKhodro2.class);
        opens(car2, R.id.btnTracking, TrackingMenuActivity2.class);
        opens(car2, R.id.btnVoiceControl, VoiceControlActivity2.class);
        opens(car2, R.id.btnVoiceCommand, VoiceCommandManagerActivity2.class);
        opens(car2, R.id.btnPhoneGooya, PhoneGooyaActivity2.class);
        opens(car2, R.id.btnPeriodicServices, PeriodicServicesActivity2.class);
        opens(car2, R.id.btnTicket, ChatActivity2.class);
        opens(car2, R.id.btnCamera, CameraWifiActivity2.class);
    }
}
