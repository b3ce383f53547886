/*
 * Exercises car two's remote screen. With SEND_SMS granted and a number in car_prefs_2, each
 * control is checked by the text it sends, read back as "<number>: <command>". The status test
 * seeds readings on the fake server, then checks what the screen shows across a pause and which
 * incoming texts it lists. Without a stored number, nothing may be sent.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RemoteTest extends AppTest {

    /**
     * The car's number in local form; a text from this number in +98 form must still be
     * recognised.
     */
    private static final String CAR = "09120000002";

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the screen
     * itself.
     */
    private ActivityController<CarManagerActivity2> remote() {
        khodro2 car2 = carTwo();
        click(car2, R.id.btnCar);
        return nextScreen(car2, CarManagerActivity2.class);
    }

    @Test
    public void carTwosRemoteSendsEachCommandToTheCar() {
        prefs("car_prefs_2").edit().putString("car_phone", CAR).apply();
        // The background stored in settings must be applied to the main layout by resource id.
        prefs("settings").edit().putInt("background_res", R.drawable.zam2).apply();
        grant(Manifest.permission.SEND_SMS);
        CarManagerActivity2 remote = remote().get();
        assertEquals(R.drawable.zam2, shadowOf(remote.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());

        click(remote, R.id.imgOpenDoor);
        assertEquals(CAR + ": opendoor", lastSms());
        click(remote, R.id.imgCloseDoor);
        assertEquals(CAR + ": closedoor", lastSms());
        // Start and stop are reached through the action button, so it is pressed first.
        click(remote, R.id.imgAction);
        click(remote, R.id.btnStart);
        assertEquals(CAR + ": start", lastSms());
        click(remote, R.id.btnStop);
        assertEquals(CAR + ": stop", lastSms());

        // The trunk command waits for a yes in its popup before sending rdoor.
        click(remote, R.id.imgSandog);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.popupSandog).getVisibility());
        click(remote, R.id.btnSandogYes);
        assertEquals(CAR + ": rdoor", lastSms());

        click(remote, R.id.imgBoxari);
        // Turning it on also stores is_boxari_on and swaps the icon to the boxari drawable.
        click(remote, R.id.btnBoxariOn);
        assertEquals(CAR + ": boxari1", lastSms());
        assertTrue(prefs("car_prefs_2").getBoolean("is_boxari_on", false));
        assertEquals(R.drawable.boxari, shadowOf(((ImageView) remote.findViewById(R.id.imgBoxari)).getDrawable()).getCreatedFromResId());

        click(remote, R.id.imgSpeed);
        click(remote, R.id.btnSpeedLimit);
        // Checked in order: empty, non-numeric, then 50 below the 60 km/h minimum, each giving its
        // toast. Only 80 is then sent, as "spd 80".
        for (String[] entry : new String[][] {{"", "لطفا سرعت را وارد کنید"}, {"5x", "لطفا یک عدد معتبر وارد کنید"},
                {"50", "حداقل سرعت 60km/h"}}) {
            type(remote, R.id.etSpeedValue, entry[0]);
            click(remote, R.id.btnSendSpeed);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
        }
        type(remote, R.id.etSpeedValue, "80");
        click(remote, R.id.btnSendSpeed);
        assertEquals(CAR + ": spd 80", lastSms());
        click(remote, R.id.imgSpeed);
        click(remote, R.id.btnSpeedLock);
        assertEquals(CAR + ": spedgoflon", lastSms());

        click(remote, R.id.imgSpeaker);
        ((SeekBar) remote.findViewById(R.id.sbInternal)).setProgress(5);
        ((SeekBar) remote.findViewById(R.id.sbHorn)).setProgress(12);
        // The popup's first button sends both levels: internal 5 is padded to two characters in
        // "spk  5" while 12 fills them, and the horn level is saved.
        views(remote.findViewById(R.id.popupSpeaker)).stream()
                .filter(v -> v instanceof android.widget.Button).findFirst().get().performClick();
        idle();
        assertEquals(CAR + ": spk  5 shsp 12", lastSms());
        assertEquals(12, prefs("car_prefs_2").getInt("saved_horn_volume", 0));
        click(remote, R.id.ivBogSpeek);
        assertEquals(CAR + ": bogspeek", lastSms());

        click(remote, R.id.btnHelp);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.popupHelp).getVisibility());
        // Search records "k" as the last screen, finishes, and opens the same remote screen again.
        click(remote, R.id.imgSearch);
        assertEquals("k", prefs("screen_prefs_2").getString("last_screen_activity_2", null));
        assertTrue(remote.isFinishing());
        next(remote, CarManagerActivity2.class);
    }

    @Test
    public void theLiveStatusFollowsTheServerEvenAfterAPauseAndTheCarsSmsIsListed() {
        // The readings and the majol1 string seeded here are what the screen turns into its status
        // line and extra lines.
        server.account(SERIAL).readings.put("battery", 12);
        server.account(SERIAL).readings.put("dinam", 14.2);
        server.account(SERIAL).readings.put("speed", 0);
        server.account(SERIAL).majol1 = "3p02110101";
        prefs("car_prefs_2").edit().putString("car_phone", CAR).apply();
        ActivityController<CarManagerActivity2> controller = remote();
        CarManagerActivity2 remote = controller.get();
        await(() -> text(remote, R.id.tvSystemStatusMain).equals("سامانه: فعال"));
        await(() -> shows(remote.findViewById(R.id.mainLayout), "🎵"));
        View engine = remote.findViewById(R.id.imgEngain);
        int shown = engine.getVisibility();
        // After 1.5 s of looper time the engine icon must have changed visibility, showing it
        // blinks on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("the engine blinks", engine.getVisibility() != shown);

        // The 📊 text opens details that list the seeded speed of 0.
        views(remote.findViewById(R.id.mainLayout)).stream()
                .filter(v -> v instanceof android.widget.TextView && "📊".contentEquals(((android.widget.TextView) v).getText()))
                .findFirst().get().performClick();
        idle();
        assertTrue(shows(remote.findViewById(R.id.mainLayout), "🚗 سرعت: 0"));

        // Battery drops to 3 while paused. After resume and 5 s of looper time the status must
        // read inactive, so updates continue after a pause.
        controller.pause();
        server.account(SERIAL).readings.put("battery", 3);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> text(remote, R.id.tvSystemStatusMain).equals("سامانه: غیر فعال"));

        // The car's text is shown, while one from any other sender is left out.
        smsArrives("+989120000002", "درب ها قفل شد");
        assertTrue(shows(remote.findViewById(R.id.mainLayout), "درب ها قفل شد"));
        smsArrives("+989350000000", "تبلیغ");
        assertFalse(shows(remote.findViewById(R.id.mainLayout), "تبلیغ"));
    }

    @Test
    public void withoutTheCarsNumberNothingIsSent() {
        grant(Manifest.permission.SEND_SMS);
        CarManagerActivity2 remote = remote().get();
        click(remote, R.id.imgOpenDoor);
        assertEquals("شماره خودرو ثبت نشده", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }
}
