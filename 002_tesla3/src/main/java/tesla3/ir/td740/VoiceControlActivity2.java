/*
 * Sends fixed command strings to a car device from a set of buttons, either as an SMS to a stored
 * car number or as an HTTP POST with stored login credentials, depending on a saved connection
 * method. Connection method, SIM subscription and user phone number are read from
 * SharedPreferences in onCreate and again in onResume, so the fields always hold the latest saved
 * values before a tap. The internet path tries a primary endpoint and, on a request error, repeats
 * the same request once on a fallback endpoint. One loading toast is shared across both attempts
 * and cancelled when a final result is shown.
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
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VoiceControlActivity2 extends BaseActivity{

    /**
     * -1 means no subscription was saved; sendSMSWithSimSelection_2 then uses the default
     * SmsManager.
     */
    private int selectedSubId_2 = -1;
    /**
     * Only the value 1 selects the internet path in sendCommand_2; any other value, including the
     * default 0, sends an SMS.
     */
    private int selectedConnectionIndex_2 = 0;

    /**
     * An empty value means sendViaInternet_2 sends the command without a number prefix.
     */
    private String userPhoneNumber_2 = "";

    /**
     * The fallback endpoint below is used only after the request to this one fails with an error
     * response.
     */
    private static final String URL_SEND_COMMAND = "https://service.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.service.example/send-net.php";
    /**
     * Request code handed to ActivityCompat.requestPermissions when SEND_SMS is missing.
     */
    private static final int PERMISSION_REQUEST_SMS = 106;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control);

        mainLayout= findViewById(R.id.mainLayout);

        // Pads the layout top and bottom by the system bar insets so content is not drawn under
        // the status and navigation bars; left and right padding are left unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            final int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            final int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
            return insets;
        });

        TextView btnRec1_2 = findViewById(R.id.btnRec1);
        TextView btnRec2_2 = findViewById(R.id.btnRec2);
        TextView btnRec3_2 = findViewById(R.id.btnRec3);
        TextView btnRes1_2 = findViewById(R.id.btnRes1);
        TextView btnRes2_2 = findViewById(R.id.btnRes2);
        TextView btnRes3_2 = findViewById(R.id.btnRes3);
        TextView btnStop_2  = findViewById(R.id.btnStop);
        TextView btnSpeaker_2 = findViewById(R.id.btnSpeaker);
        Button btnBack_2 = findViewById(R.id.btnBack);
        TextView btnHelp_2 = findViewById(R.id.btnHelp);

        loadConnectionSettings_2();
        loadUserPhoneNumber_2();

        btnHelp_2.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("راهنما")
                    .setMessage("کاربر گرامی، شما امکان ضبط سه فایل و پخش آن\u200cها از طریق بلندگوی داخلی خودرو را دارید. خواهشمند است این قابلیت را صرفا\u064c در مواقع اضطراری مورد استفاده قرار دهید، زیرا با هر بار ضبط جدید، فایل قبلی حذف و جایگزین می\u200cگردد (مثلا\u064c ضبط فایل اول، منجر به حذف فایل موجود و جایگزینی آن می\u200cشود). چنانچه فایلی در حال ضبط یا پخش است، می\u200cتوانید با استفاده از کلید توقف، فرآیند را متوقف نمایید. در نهایت، در صورت نیاز به فایل\u200cهای ضبط شده، لطفا\u064c با احتیاط کارت حافظه ردیاب را جدا کرده و فایل مورد نظر را از پوشه REC موجود در کارت حافظه، به گوشی یا رایانه خود منتقل کنید.")
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();

            // The dialog window exists once create() has run, so its background can be replaced
            // before show().
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);

            dialog.show();
        });


        btnBack_2.setOnClickListener(v -> finish());

        // Each button sends one literal command string; these literals are the only place the
        // button-to-command mapping is defined.
        btnRec1_2.setOnClickListener(v -> sendCommand_2("1rec"));
        btnRec2_2.setOnClickListener(v -> sendCommand_2("2rec"));
        btnRec3_2.setOnClickListener(v -> sendCommand_2("3rec"));
        btnRes1_2.setOnClickListener(v -> sendCommand_2("re1c"));
        btnRes2_2.setOnClickListener(v -> sendCommand_2("re2c"));
        btnRes3_2.setOnClickListener(v -> sendCommand_2("re3c"));

        btnStop_2.setOnClickListener(v -> sendCommand_2("rec0"));

        btnSpeaker_2.setOnClickListener(v -> {
            Intent intent = new Intent(this, SpeakerActivity2.class);
            startActivity(intent);
        });
    }

    /**
     * Both settings share the "car_prefs_2" file with loadUserPhoneNumber_2 and sendCommand_2.
     */
    private void loadConnectionSettings_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSubId_2 = prefs_2.getInt("selected_sub_id", -1);
        selectedConnectionIndex_2 = prefs_2.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = prefs_2.getString("user_phone", "");
    }

    /**
     * Reloading here picks up settings changed in another activity while this one was in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadConnectionSettings_2();
        loadUserPhoneNumber_2();
    }

    private void sendCommand_2(String cmd) {
        // Routing is decided per tap from the field, so a change saved elsewhere applies after the
        // next onResume.
        if (selectedConnectionIndex_2 == 1) {
            sendViaInternet_2(cmd);
        } else {
            SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
            String phone = prefs_2.getString("car_phone", null);
            // Only a missing key stops here; an empty stored number passes through and is rejected
            // inside sendSMSWithSimSelection_2.
            if (phone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection_2(phone, cmd, selectedSubId_2);
        }
    }

    private void sendSMSWithSimSelection_2(String phoneNumber, String message, int subId) {
        // Without SEND_SMS the command is not queued: the user is asked for permission and must
        // tap the button again after granting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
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
            // If looking up the subscription throws, the catch below falls back to the default
            // manager so the send still proceeds.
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
            // On Android 12 and later the text is split with divideMessage and each part gets the
            // same immutable "SMS_SENT" broadcast intent; a short command such as "1rec" gives a
            // single part. Older versions send one text with no sent callback.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                for (int i = 0; i < parts.size(); i++) sentIntents.add(sentPI);
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // This toast means only that the send call returned without an exception, not that the
            // message was delivered.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void sendViaInternet_2(String command) {
        String combinedCommand = command;
        // With a stored number N and command "1rec", the value sent as "net" becomes "N 1rec";
        // with no stored number it stays "1rec".
        if (!userPhoneNumber_2.isEmpty()) {
            combinedCommand = userPhoneNumber_2 + " " + command;
        }

        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        // Both credentials must be present; a missing one ends the send before any request is
        // made.
        if (serial_2 == null || token_2 == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // The toast object is passed through both attempts so whichever callback reports the final
        // result can cancel it.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();
        sendViaInternetRequest_2(URL_SEND_COMMAND, serial_2, token_2, combinedCommand, loadingToast, false);
    }

    /**
     * isFallback is false for the first call and true for the retry, which limits each command to
     * at most two requests.
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, Toast loadingToast, boolean isFallback) {
        RequestQueue queue = VolleyQueue.get(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A reply must be JSON with a boolean "status"; when false, its "msg" text
                        // is shown, and a missing key or non-JSON body lands in the catch below.
                        if (obj.getBoolean("status")) {
                            loadingToast.cancel();
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            loadingToast.cancel();
                            Toast.makeText(this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        loadingToast.cancel();
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Only a transport or HTTP error triggers the retry; a reply with status false
                    // is a final answer and is not retried.
                    if (!isFallback) {
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK, serial, token, command, loadingToast, true);
                    } else {
                        loadingToast.cancel();
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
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
        // Checks again so no permission dialog is shown if the permission was granted in the
        // meantime.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }
}
