/*
 * Shows a screen of fifteen sound buttons and sends each button's fixed command word to the
 * vehicle, either as an SMS to the stored car number or as a POST request to a web endpoint. The
 * connection method, SIM subscription and user phone number come from the "car_prefs_2"
 * preferences and are reread in onCreate and onResume, so each tap uses the latest stored values.
 * Every tap goes through sendCommand_2, which picks the SMS path or the internet path. The
 * internet path tries the primary URL first and, if Volley reports an error, repeats the same
 * request once against the fallback URL.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpeakerActivity2 extends BaseActivity {

    /**
     * -1 means no SIM was chosen; the SMS path then uses the default SmsManager.
     */
    private int selectedSubId_2 = -1;
    /**
     * 1 selects the internet path; 0, the default, and any other value select SMS.
     */
    private int selectedConnectionIndex_2 = 0;
    /**
     * An empty string means no number is stored, so sendViaInternet_2 sends the bare command word.
     */
    private String userPhoneNumber_2 = "";

    /**
     * Request code passed along with the SEND_SMS permission request.
     */
    private static final int PERMISSION_REQUEST_SMS = 107;
    // آدرس‌های سایت شما
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    /**
     * Used only for the single retry after the primary request fails.
     */
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.server.example/send-net.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);

        // Stores the root view in the field inherited from BaseActivity.
        mainLayout = findViewById(R.id.mainLayout);

        // Preferences are loaded before any button can be tapped, so the fields hold stored values
        // rather than the initial defaults.
        loadConnectionSettings_2();
        loadUserPhoneNumber_2();

        TextView btnHelp = findViewById(R.id.btnHelp);
        if (btnHelp != null) {
            btnHelp.setOnClickListener(v -> {
                // The dialog is built anew on each tap, and its window exists once create returns,
                // so the rounded background is applied before show.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("راهنمای پخش صدا")
                        .setMessage("با لمس هر کلید، صدای مربوطه به خودرو ارسال می‌شود.\n\nصداهای زیر از بلندگوی شیپوری پخش می‌شوند.\n\nنکات مهم:\n۱.  برای پخش صداها از بستر پیامک استفاده نمایید تا کلید توقف نیز کار کند .\n۲. پخش تمامی صداها از طریق تماس با تلفن گویا نیز امکان‌پذیر است.\n۳. جهت پخش صدای «انتخابی X»، فایل صوتی دلخواه خود را با نام `xxx` و فرمت `mp3` (یعنی `xxx.mp3`) در کارت حافظه داخل ردیاب قرار دهید.\n\n")
                        .setPositiveButton("بستن", (d, w) -> d.dismiss())
                        .create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
                dialog.show();
            });
        }

        Button btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // لیست 15 دکمه پخش صدا
        Map<Button, String> commandButtons = new HashMap<>();
        // Maps each button to the command word it sends, with stop last. A view that is not found
        // gives a null key, which the loop below skips; HashMap keeps only one null entry.
        // Iteration order is irrelevant because each entry only sets a listener.
        commandButtons.put(findViewById(R.id.btnSp1), "sp1");
        commandButtons.put(findViewById(R.id.btnSp2), "sp2");
        commandButtons.put(findViewById(R.id.btnSp3), "sp3");
        commandButtons.put(findViewById(R.id.btnSp4), "sp4");
        commandButtons.put(findViewById(R.id.btnSp5), "sp5");
        commandButtons.put(findViewById(R.id.btnSp6), "sp6");
        commandButtons.put(findViewById(R.id.btnSp7), "sp7");
        commandButtons.put(findViewById(R.id.btnSp8), "sp8");
        commandButtons.put(findViewById(R.id.btnSp9), "sp9");
        commandButtons.put(findViewById(R.id.btnSp10), "sp10");
        // These three ids and btnSelectX continue the numbering as sp11 to sp14.
        commandButtons.put(findViewById(R.id.btnAros1), "sp11");
        commandButtons.put(findViewById(R.id.btnAros2), "sp12");
        commandButtons.put(findViewById(R.id.btnAros3), "sp13");
        commandButtons.put(findViewById(R.id.btnSelectX), "sp14");
        commandButtons.put(findViewById(R.id.btnStop), "spstop");

        for (Map.Entry<Button, String> entry : commandButtons.entrySet()) {
            Button btn = entry.getKey();
            // cmd is a fresh variable on each iteration, so each lambda captures its own command
            // word.
            String cmd = entry.getValue();
            if (btn != null) {
                // استفاده از متد sendCommand_2 که هم پیامک و هم اینترنت را پشتیبانی می‌کند
                btn.setOnClickListener(v -> sendCommand_2(cmd));
            }
        }
    }

    private void loadConnectionSettings_2() {
        // Both loaders read the same file; the defaults -1 and 0 mean the default SIM and SMS.
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSubId_2 = prefs_2.getInt("selected_sub_id", -1);
        selectedConnectionIndex_2 = prefs_2.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = prefs_2.getString("user_phone", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading here picks up settings changed on another screen while this one was paused.
        loadConnectionSettings_2();
        loadUserPhoneNumber_2();
    }

    // متد هوشمند ارسال (انتخاب بین پیامک و اینترنت)
    private void sendCommand_2(String cmd) {
        if (selectedConnectionIndex_2 == 1) {
            sendViaInternet_2(cmd);
        } else {
            // The car number is read fresh on every SMS tap instead of being cached. A missing key
            // stops here with a toast, while an empty value is caught later in
            // sendSMSWithSimSelection_2.
            String phone_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE).getString("car_phone", null);
            if (phone_2 == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection_2(phone_2, cmd, selectedSubId_2);
        }
    }

    // --- بخش ارسال پیامک ---
    private void sendSMSWithSimSelection_2(String phoneNumber, String message, int subId) {
        // Without permission the tap is dropped: the user sees a toast and a permission prompt,
        // and must tap again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;
        try {
            // For example, subId 2 asks for the manager bound to that subscription; -1, an
            // exception or a null result all fall back to the default manager.
            if (subId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } else {
                smsManager = SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = SmsManager.getDefault();
        }

        if (smsManager == null) {
            smsManager = SmsManager.getDefault();
        }

        try {
            // On Android 12 and later the message is split into parts and sent as multipart, with
            // the same sent PendingIntent repeated once per part. FLAG_IMMUTABLE satisfies the
            // mutability flag required there. Short commands such as sp1 give one part.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                        new Intent("SMS_SENT"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                // Older versions send the message as one text with no status intents.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // Shown as soon as the send call returns without throwing; it does not wait for any
            // sent broadcast.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // --- بخش ارسال اینترنت (Volley) ---
    private void sendViaInternet_2(String command) {
        // For example, a stored number N and command sp3 give "N sp3"; with no stored number it
        // stays "sp3".
        String combinedCommand = command;
        if (!userPhoneNumber_2.isEmpty()) {
            combinedCommand = userPhoneNumber_2 + " " + command;
        }

        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        // Both login values are required, and a missing one stops before any request is queued.
        if (serial_2 == null || token_2 == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // شروع با لینک اصلی (تلاش دوم: فالبک)
        sendViaInternetRequest_2(URL_SEND_COMMAND, serial_2, token_2, combinedCommand, true);
    }

    /**
     * isMainServer limits retries to one: the fallback call passes false, so its failure ends in a
     * toast instead of another request.
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, boolean isMainServer) {
        RequestQueue queue = VolleyQueue.get(this);
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    try {
                        // The response must be JSON with a boolean "status". False shows "msg",
                        // and any parse failure or missing key lands in the catch.
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("status")) {
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = obj.getString("msg");
                            Toast.makeText(this, "خطا: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Volley calls this for network failures, timeouts and HTTP error statuses, so
                    // any of these triggers the fallback on the first attempt.
                    loadingToast.cancel();
                    if (isMainServer) {
                        // تلاش دوم (سرور جایگزین)
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields posted with the request. "net" already holds the phone prefix when a
                // number is stored, and "user_phone" takes the field's value at the moment Volley
                // builds the body.
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber_2);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Rechecked here so that a prompt is only raised while the permission is still
            // missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }
}
