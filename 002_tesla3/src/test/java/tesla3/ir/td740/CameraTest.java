/*
 * Drives car two's camera Wi-Fi screen from the khodro2 menu with the car number stored in
 * car_prefs_2. It checks the SMS text each button sends and the browser launch that follows an
 * incoming reply.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CameraTest extends AppTest {

    private static final String CAR = "09120000002";

    @Test
    public void wifiOnWaitsForTheCamerasAddressAndOpensIt() {
        khodro2 car2 = carTwo();
        prefs("car_prefs_2").edit().putString("car_phone", CAR).apply();
        grant(Manifest.permission.SEND_SMS, Manifest.permission.BROADCAST_SMS);
        CameraWifiActivity2 camera = open(car2, R.id.btnCamera, CameraWifiActivity2.class);

        click(camera, R.id.btnWifiOn);
        // Blank credentials must be refused with a toast, so the button is pressed again for a
        // valid attempt.
        typeInDialog("", "");
        tapInDialog("ارسال");
        assertEquals("همه فیلدها را پر کنید", ShadowToast.getTextOfLatestToast());
        click(camera, R.id.btnWifiOn);
        typeInDialog("home", "secret");
        tapInDialog("ارسال");
        assertEquals(CAR + ": user:home,pass:secret", lastSms());
        // The reply comes from the car's number in international form and must still be matched to
        // the car. Its body becomes the http address opened with ACTION_VIEW.
        smsArrives("+989120000002", "192.168.1.50");
        Intent browser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://192.168.1.50", browser.getDataString());

        click(camera, R.id.btnWifiOff);
        assertEquals(CAR + ": wifioff", lastSms());
        click(camera, R.id.btnPhotoFlash);
        assertEquals(CAR + ": yesflash", lastSms());
        click(camera, R.id.btnPhotoNoFlash);
        assertEquals(CAR + ": flashno", lastSms());
        open(camera, R.id.btnEmergencyWifi, EmergencyWifiActivity2.class);
    }
}
