/*
 * Lets the user play speaker sounds on a remote device: each button sends a short command code
 * such as "sp3" or "spstop". The code goes either as an SMS to the stored car number or as an HTTP
 * POST to a server, which is retried once on a second server if the request fails. Settings come
 * from the "car_prefs" preferences and are read in both onCreate and onResume, so changes saved
 * elsewhere apply when the screen returns to the front. Login credentials for the internet path
 * come from the "login" preferences.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

public class SpeakerActivity extends BaseActivity {

    /**
     * -1 means no SIM subscription was chosen, and the default SmsManager is used.
     */
    private int selectedSubId = -1;
    /**
     * The value 1 selects the internet path in sendCommand; 0 or any other value selects SMS.
     */
    private int selectedConnectionIndex = 0;
    /**
     * Stays empty when no user phone was saved, in which case commands are sent without a phone
     * prefix.
     */
    private String userPhoneNumber = "";

    private static final int PERMISSION_REQUEST_SMS = 107;
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    /**
     * Used only as the single retry target after the request to URL_SEND_COMMAND fails.
     */
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.server.example/send-net.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);

        // Sets the inherited mainLayout field from this activity's own layout.
        mainLayout = findViewById(R.id.mainLayout);

        // Settings must be loaded before any button can fire, because sendCommand reads these
        // fields directly.
        loadConnectionSettings();
        loadUserPhoneNumber();

        TextView btnHelp = findViewById(R.id.btnHelp);
        if (btnHelp != null) {
            btnHelp.setOnClickListener(v -> {
                String caption = "با لمس هر کلید، صدای مربوطه به خودرو ارسال می\u200cشود.\n\n" +
                        "صداهای زیر از بلندگوی شیپوری پخش می\u200cشوند.\n\n" +
                        "نکات مهم:\n" +
                        "۱.  برای پخش صداها از بستر پیامک استفاده نمایید تا کلید توقف نیز کار کند .\n" +
                        "۲. پخش تمامی صداها از طریق تماس با تلفن گویا نیز امکان\u200cپذیر است.\n" +
                        "۳. جهت پخش صدای «انتخابی X»، فایل صوتی دلخواه خود را با نام `xxx` و فرمت `mp3` (یعنی `xxx.mp3`) در کارت حافظه داخل ردیاب قرار دهید.\n\n";
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("راهنمای پخش صدا")
                        .setMessage(caption)
                        .setPositiveButton("بستن", (d, w) -> d.dismiss())
                        .create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
                dialog.show();
            });
        }

        Button btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        // Maps each button to the command code it sends. The last three sound buttons and the X
        // button continue the numbering as sp11 to sp14.
        Map<Button, String> commandButtons = new HashMap<>();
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
        commandButtons.put(findViewById(R.id.btnAros1), "sp11");
        commandButtons.put(findViewById(R.id.btnAros2), "sp12");
        commandButtons.put(findViewById(R.id.btnAros3), "sp13");
        commandButtons.put(findViewById(R.id.btnSelectX), "sp14");
        commandButtons.put(findViewById(R.id.btnStop), "spstop");

        // HashMap order does not matter, since every listener only captures its own command.
        // Buttons missing from the layout come back null and get no listener.
        for (Map.Entry<Button, String> entry : commandButtons.entrySet()) {
            final Button btn = entry.getKey();
            final String cmd = entry.getValue();
            if (btn != null) {
                btn.setOnClickListener(v -> {
                    sendCommand(cmd);
                });
            }
        }
    }

    /**
     * Reads the chosen SIM subscription and transport. The stored defaults of -1 and 0 mean the
     * default SIM over SMS.
     */
    private void loadConnectionSettings() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        userPhoneNumber = prefs.getString("user_phone", "");
    }

    /**
     * Reloads both settings so edits made while this screen was paused take effect on the next
     * tap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadConnectionSettings();
        loadUserPhoneNumber();
    }

    /**
     * Sends by internet only when selectedConnectionIndex is 1. Otherwise it needs a saved
     * "car_phone" and aborts with a toast if none is stored.
     */
    private void sendCommand(String cmd) {
        if (selectedConnectionIndex == 1) {
            sendViaInternet(cmd);
        } else {
            SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
            String phone = prefs.getString("car_phone", null);
            if (phone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection(phone, cmd, selectedSubId);
        }
    }

    /**
     * Needs the SEND_SMS permission. Without it, the method asks for the permission and drops this
     * command, so the user must tap again after granting it.
     */
    private void sendSMSWithSimSelection(String phoneNumber, String message, int subId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            SmsManager smsManager;
            try {
                // A subId of -1 uses the default manager. If the subscription lookup throws or
                // returns null, it also falls back to the default.
                if (subId != -1) {
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
                } else {
                    smsManager = SmsManager.getDefault();
                }
            } catch (Exception e) {
                smsManager = SmsManager.getDefault();
            }
            
            if (smsManager == null) smsManager = SmsManager.getDefault();

            try {
                // On Android 12 (API 31) and later, the text is split with divideMessage and each
                // part gets the same immutable "SMS_SENT" broadcast. Older versions send one plain
                // text message with no callbacks.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    ArrayList<String> parts = smsManager.divideMessage(message);
                    ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                    Intent sentIntent = new Intent("SMS_SENT");
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // sendMultipartTextMessage expects one sent intent per part, so the list is
                    // filled to parts.size().
                    for(int i=0; i<parts.size(); i++) sentIntents.add(sentPI);
                    smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
                } else {
                    smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                }
                // This toast means the send call returned, not that delivery was confirmed.
                Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs both "username" (sent as serial) and "token" from the "login" preferences, and stops
     * with a toast if either is missing.
     */
    private void sendViaInternet(String command) {
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);
        if (serial == null || token == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // With userPhoneNumber "U" and command "sp3", the net field becomes "U sp3". With an empty
        // phone, it stays "sp3".
        String combinedCommand = command;
        if (!userPhoneNumber.isEmpty()) {
            combinedCommand = userPhoneNumber + " " + command;
        }

        // Starts on the main server with isMainServer set to true, so a failure can trigger the
        // single fallback attempt.
        sendViaInternetRequest(URL_SEND_COMMAND, serial, token, combinedCommand, true);
    }

    /**
     * Posts serial, token, net and user_phone as form parameters through the shared Volley queue.
     * The isMainServer flag caps the attempts at two: the main URL, then the fallback.
     */
    private void sendViaInternetRequest(String url, String serial, String token, String command, boolean isMainServer) {
        RequestQueue queue = VolleyQueue.get(this);
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();
        
        // The reply must be JSON with a boolean "status". When status is false, "msg" is shown.
        // Non-JSON text or missing keys end in the invalid-response toast.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            loadingToast.cancel();
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean("status")) {
                    Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                loadingToast.cancel();
                Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            loadingToast.cancel();
            // On failure of the main server, retry once through the fallback server
            if (isMainServer) {
                sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
            } else {
                // Reached only after the fallback request has also failed, so no further retry
                // happens.
                Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                // The phone is sent here on its own as well as being prefixed into the net value
                // by sendViaInternet.
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Asks only when the permission is still missing, using request code 107.
     */
    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }
}
