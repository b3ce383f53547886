/*
 * Checks the voice screens of both cars: recording, speaker and spoken-phrase actions become car
 * commands, as SMS for car one and as server commands for car two. carOneBySms and
 * carTwoByInternet set up the transport a test needs. say() registers a speech recogniser, clicks
 * listen and feeds one phrase back as the result of the recognition intent.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VoiceTest extends AppTest {

    /**
     * Car one's SMS number; lastSms() prefixes each body with it.
     */
    private static final String CAR = "09120000001";

    private void carOneBySms() {
        prefs("car_prefs").edit().putString("car_phone", CAR).apply();
        grant(Manifest.permission.SEND_SMS);
    }

    private void carTwoByInternet() {
        prefs("car_prefs_2").edit().putInt("connection_method", 1).apply();
    }

    @Test
    public void carOnesSoundsAndRecordingsGoBySms() {
        carOneBySms();
        VoiceControlActivity voice = open(carOne(), R.id.btnVoiceControl, VoiceControlActivity.class);
        click(voice, R.id.btnRec1);
        assertEquals(CAR + ": 1rec", lastSms());
        click(voice, R.id.btnRes3);
        // Button ids do not spell the bodies: btnRes3 sends re3c, and btnStop sends rec0.
        assertEquals(CAR + ": re3c", lastSms());
        click(voice, R.id.btnStop);
        assertEquals(CAR + ": rec0", lastSms());

        SpeakerActivity speaker = open(voice, R.id.btnSpeaker, SpeakerActivity.class);
        click(speaker, R.id.btnSp3);
        assertEquals(CAR + ": sp3", lastSms());
        // btnAros2 sends sp12.
        click(speaker, R.id.btnAros2);
        assertEquals(CAR + ": sp12", lastSms());
        click(speaker, R.id.btnStop);
        assertEquals(CAR + ": spstop", lastSms());
    }

    @Test
    public void withoutTheSmsPermissionNothingIsSent() {
        // The number is set but SEND_SMS is not granted: the click must toast the
        // missing-permission text and send nothing.
        prefs("car_prefs").edit().putString("car_phone", CAR).apply();
        VoiceControlActivity voice = open(carOne(), R.id.btnVoiceControl, VoiceControlActivity.class);
        click(voice, R.id.btnRec1);
        assertEquals("مجوز ارسال پیامک داده نشده است", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }

    @Test
    public void carTwosSoundsAndRecordingsGoOverTheInternet() {
        khodro2 car2 = carTwo();
        carTwoByInternet();
        VoiceControlActivity2 voice = open(car2, R.id.btnVoiceControl, VoiceControlActivity2.class);
        click(voice, R.id.btnRec2);
        SpeakerActivity2 speaker = open(voice, R.id.btnSpeaker, SpeakerActivity2.class);
        // Clicks on two screens must reach the server in click order: 2rec, then sp14.
        click(speaker, R.id.btnSelectX);
        await(() -> commands().size() == 2);
        assertEquals(List.of("2rec", "sp14"), commands());
    }

    /** A speech recogniser is installed, and it heard the phrase. */
    private static void say(Activity screen, int listenButton, String phrase) {
        // A service answering RecognitionService.SERVICE_INTERFACE is registered with the package
        // manager, so the screen finds a recogniser installed.
        ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
        shadowOf(screen.getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(screen.getPackageManager()).addIntentFilterForService(recogniser,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        click(screen, listenButton);
        Intent listen = shadowOf(screen).getNextStartedActivity();
        // The listen click must start ACTION_RECOGNIZE_SPEECH for the language "fa".
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        assertEquals("fa", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> heard = new ArrayList<>(List.of(phrase));
        // The phrase comes back as the single entry of EXTRA_RESULTS with RESULT_OK; idle()
        // follows so the screen's handling has run before the asserts.
        shadowOf(screen).receiveResult(listen, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        idle();
    }

    @Test
    public void carOnesSpokenPhrasesBecomeCommands() {
        carOneBySms();
        VoiceCommandManagerActivity voice = open(carOne(), R.id.btnVoiceCommand, VoiceCommandManagerActivity.class);
        say(voice, R.id.btnListenVoice, "صندوق عقب رو باز کن");
        assertEquals(CAR + ": rdoor", lastSms());
        assertEquals("آخرین فرمان صوتی: صندوق عقب رو باز کن", text(voice, R.id.txtLastCommand));
        say(voice, R.id.btnListenVoice, "درب هارو باز کن");
        assertEquals(CAR + ": opendoor", lastSms());
        // An unknown phrase toasts the not-recognised text, yet it is still stored as
        // last_voice_command in car_prefs.
        say(voice, R.id.btnListenVoice, "سلام");
        assertEquals("فرمان معتبر تشخیص داده نشد", ShadowToast.getTextOfLatestToast());
        assertEquals("سلام", prefs("car_prefs").getString("last_voice_command", null));
    }

    @Test
    public void carTwosSpokenPhrasesBecomeCommands() {
        khodro2 car2 = carTwo();
        carTwoByInternet();
        // SEND_SMS is granted even though car two uses the internet, so the server command shows
        // that the connection method picks the route.
        grant(Manifest.permission.SEND_SMS);
        VoiceCommandManagerActivity2 voice = open(car2, R.id.btnVoiceCommand, VoiceCommandManagerActivity2.class);
        // This phrase must map to rdoor, the body that car one's first phrase also sends.
        say(voice, R.id.btnListenVoice, "دال صاندغی آچ");
        await(() -> commands().size() == 1);
        assertEquals(List.of("rdoor"), commands());
        assertEquals("دال صاندغی آچ", prefs("car_prefs_2").getString("last_voice_command", null));
    }
}
