/*
 * Sends fixed command strings to a vehicle unit, either as an SMS through a chosen SIM or as an
 * HTTP POST, depending on a stored connection choice. onCreate wires each button to sendCommand,
 * which branches on selectedConnectionIndex: 1 goes to sendViaInternet, and any other value goes
 * to the SMS path using the stored car phone. Settings come from the "car_prefs" preferences in
 * onCreate and again in onResume, so choices changed on other screens apply on return. The
 * internet path reads credentials from the "login" preferences and posts to a primary endpoint,
 * retrying once on a secondary endpoint after a network error.
 */
package tesla3.ir.td740;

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
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VoiceControlActivity extends BaseActivity {

    /**
     * -1 means no SIM was chosen, and sendSMSWithSimSelection then uses the system default
     * SmsManager.
     */
    private int selectedSubId = -1;
    /**
     * sendCommand tests only for 1, so any stored value other than 1, including unexpected ones,
     * takes the SMS path.
     */
    private int selectedConnectionIndex = 0; // 0 = SIM, 1 = Internet
    private String userPhoneNumber = "";

    // 🟢 لینک‌های مدیریت ضبط صدا
    private static final String URL_SEND_COMMAND = "https://vehicle-service.example/send-net.php";
    /**
     * Used only after the primary request fails with a Volley error; a reply that parses but
     * reports a false status is not retried here.
     */
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.vehicle-service.example/send-net.php";

    // کد درخواست مجوز پیامک
    private static final int PERMISSION_REQUEST_SMS = 106;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control);

        mainLayout = findViewById(R.id.mainLayout);
        // Applies the system bar insets as top and bottom padding while keeping the existing left
        // and right padding, so content is not drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), bottomInset);
            return insets;
        });

        TextView btnRec1 = findViewById(R.id.btnRec1);
        TextView btnRec2 = findViewById(R.id.btnRec2);
        TextView btnRec3 = findViewById(R.id.btnRec3);
        TextView btnRes1 = findViewById(R.id.btnRes1);
        TextView btnRes2 = findViewById(R.id.btnRes2);
        TextView btnRes3 = findViewById(R.id.btnRes3);
        TextView btnStop = findViewById(R.id.btnStop);

        TextView btnSpeaker = findViewById(R.id.btnSpeaker);

        Button btnBack = findViewById(R.id.btnBack);
        TextView btnHelp = findViewById(R.id.btnHelp);

        // Loads preferences before any button can be tapped, so sendCommand never sees the field
        // defaults instead of the stored values.
        loadConnectionSettings();
        loadUserPhoneNumber();

        btnHelp.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("راهنما")
                    .setMessage("\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc\u060c \u0634\u0645\u0627 \u0627\u0645\u06a9\u0627\u0646 \u0636\u0628\u0637 \u0633\u0647 \u0641\u0627\u06cc\u0644 \u0648 \u067e\u062e\u0634 \u0622\u0646\u200c\u0647\u0627 \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0628\u0644\u0646\u062f\u06af\u0648\u06cc \u062f\u0627\u062e\u0644\u06cc \u062e\u0648\u062f\u0631\u0648 \u0631\u0627 \u062f\u0627\u0631\u06cc\u062f. \u062e\u0648\u0627\u0647\u0634\u0645\u0646\u062f \u0627\u0633\u062a \u0627\u06cc\u0646 \u0642\u0627\u0628\u0644\u06cc\u062a \u0631\u0627 \u0635\u0631\u0641\u0627\u064c\u064f" +
                            " \u062f\u0631 \u0645\u0648\u0627\u0642\u0639 \u0627\u0636\u0637\u0631\u0627\u0631\u06cc \u0645\u0648\u0631\u062f \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0642\u0631\u0627\u0631 \u062f\u0647\u06cc\u062f\u060c \u0632\u06cc\u0631\u0627 \u0628\u0627 \u0647\u0631 \u0628\u0627\u0631 \u0636\u0628\u0637 \u062c\u062f\u06cc\u062f\u060c \u0641\u0627\u06cc\u0644 \u0642\u0628\u0644\u06cc \u062d\u0630\u0641 \u0648 \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u0645\u06cc\u200c\u06af\u0631\u062f\u062f (\u0645\u062b\u0644\u0627\u064c\u064f" +
                            " \u0636\u0628\u0637 \u0641\u0627\u06cc\u0644 \u0627\u0648\u0644\u060c \u0645\u0646\u062c\u0631 \u0628\u0647 \u062d\u0630\u0641 \u0641\u0627\u06cc\u0644 \u0645\u0648\u062c\u0648\u062f \u0648 \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646\u06cc \u0622\u0646 \u0645\u06cc\u200c\u0634\u0648\u062f). \u0686\u0646\u0627\u0646\u0686\u0647 \u0641\u0627\u06cc\u0644\u06cc \u062f\u0631 \u062d\u0627\u0644 \u0636\u0628\u0637 \u06cc\u0627 \u067e\u062e\u0634 \u0627\u0633\u062a\u060c " +
                            "\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u06a9\u0644\u06cc\u062f \u062a\u0648\u0642\u0641\u060c \u0641\u0631\u0622\u06cc\u0646\u062f \u0631\u0627 \u0645\u062a\u0648\u0642\u0641 \u0646\u0645\u0627\u06cc\u06cc\u062f. \u062f\u0631 \u0646\u0647\u0627\u06cc\u062a\u060c \u062f\u0631 \u0635\u0648\u0631\u062a \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0636\u0628\u0637 \u0634\u062f\u0647\u060c \u0644\u0637\u0641\u0627\u064c\u064f \u0628\u0627 \u0627\u062d\u062a\u06cc\u0627\u0637 \u06a9\u0627\u0631\u062a \u062d\u0627\u0641\u0638\u0647 \u0631\u062f\u06cc\u0627\u0628 \u0631\u0627 \u062c\u062f\u0627 \u06a9\u0631\u062f\u0647 \u0648 \u0641\u0627\u06cc\u0644 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0627\u0632 \u067e\u0648\u0634\u0647 REC \u0645\u0648\u062c\u0648\u062f \u062f\u0631 \u06a9\u0627\u0631\u062a \u062d\u0627\u0641\u0638\u0647\u060c \u0628\u0647 \u06af\u0648\u0634\u06cc \u06cc\u0627 \u0631\u0627\u06cc\u0627\u0646\u0647 \u062e\u0648\u062f \u0645\u0646\u062a\u0642\u0644 \u06a9\u0646\u06cc\u062f.")
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();
            // The window exists once create() has run, so the rounded background is set before
            // show().
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            dialog.show();
        });

        btnBack.setOnClickListener(v -> {
            finish();
        });

        // Each button passes a fixed string unchanged through sendCommand; the same string is used
        // whether it travels by SMS or by HTTP.
        btnRec1.setOnClickListener(v -> sendCommand("1rec"));
        btnRec2.setOnClickListener(v -> sendCommand("2rec"));
        btnRec3.setOnClickListener(v -> sendCommand("3rec"));
        btnRes1.setOnClickListener(v -> sendCommand("re1c"));
        btnRes2.setOnClickListener(v -> sendCommand("re2c"));
        btnRes3.setOnClickListener(v -> sendCommand("re3c"));
        btnStop.setOnClickListener(v -> sendCommand("rec0"));

        // Opens a separate screen and sends no command itself.
        btnSpeaker.setOnClickListener(v -> {
            Intent intent = new Intent(this, SpeakerActivity.class);
            startActivity(intent);
        });
    }

    /**
     * With the keys absent, this falls back to -1 and 0, meaning the default SIM and the SMS path.
     */
    private void loadConnectionSettings() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        // An empty default makes sendViaInternet send the bare command with no phone prefix.
        userPhoneNumber = prefs.getString("user_phone", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading here picks up settings changed while this screen was paused, for example a
        // switch from SMS to internet.
        loadConnectionSettings();
        loadUserPhoneNumber();
    }

    private void sendCommand(String cmd) {
        if (selectedConnectionIndex == 1) {
            sendViaInternet(cmd);
        } else {
            SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
            // Read fresh on every send rather than cached; null means only that the key is absent,
            // and an empty stored string passes this check and is rejected inside
            // sendSMSWithSimSelection.
            String phone = prefs.getString("car_phone", null);

            if (phone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection(phone, cmd, selectedSubId);
        }
    }

    private void sendSMSWithSimSelection(String phoneNumber, String message, int subId) {
        // بررسی دقیق مجوز در لحظه ارسال
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns after asking for permission, so the command is dropped and the user must tap
            // again once the permission is granted.
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;

        // 1. تلاش برای دریافت مدیریت کننده پیامک بر اساس سیم کارت انتخاب شده
        try {
            // An exception from looking up the subscription-specific manager is caught below and
            // replaced by the default manager.
            if (subId != -1) {
                // اگر کاربر سیم کارت خاصی را انتخاب کرده باشد
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } else {
                // اگر هیچ سیم کارتی انتخاب نشده باشد، سیم کارت پیش‌فرض اصلی سیستم را می‌گیریم
                smsManager = SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = SmsManager.getDefault();
        }

        // Guards against a null manager from either lookup so the send step below always has an
        // instance.
        if (smsManager == null) {
            smsManager = SmsManager.getDefault();
        }

        try {
            // On Android 12 and later, the text is split with divideMessage and sent as a
            // multipart message with one sent-intent per part; a short command such as "1rec"
            // yields one part and one intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<android.app.PendingIntent> sentIntents = new ArrayList<>();

                // ایجاد PendingIntent ایمن برای ارسال
                android.app.PendingIntent sentPI = android.app.PendingIntent.getBroadcast(
                        this, 0, new android.content.Intent("SMS_SENT"),
                        android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT
                );

                // The same PendingIntent is reused for every part, so the list length matches
                // parts.size() as the multipart call expects.
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }

                // متود دقیق برای ارسال پیامک‌های چند بخشی
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                // متود استاندارد برای اندرویدهای پایین‌تر
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }

            // This only means the platform accepted the send without throwing; delivery is not
            // confirmed, since no delivery intents are passed.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void sendViaInternet(String command) {
        final String finalCommand;
        // With userPhoneNumber "N", the command "1rec" becomes "N 1rec"; with an empty number, it
        // stays "1rec".
        if (!userPhoneNumber.isEmpty()) {
            finalCommand = userPhoneNumber + " " + command;
        } else {
            finalCommand = command; // 🟢 بدون فاصله اضافی
        }

        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);

        // Both values are required; if either is missing, nothing is sent and no loading toast
        // appears.
        if (serial == null || token == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading toast is passed down so that success, failure and the fallback attempt can
        // all cancel the same instance.
        final Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        sendViaInternetRequest(URL_SEND_COMMAND, serial, token, finalCommand, loadingToast, false);
    }

    /**
     * The first call passes isFallback false, and the error handler calls again with true, so each
     * command makes at most two requests.
     */
    private void sendViaInternetRequest(String url, String serial, String token, String command, Toast loadingToast, boolean isFallback) {
        RequestQueue queue = VolleyQueue.get(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // getBoolean and getString throw when the key is missing or has the wrong
                        // type; the catch below reports that as an invalid server reply.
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
                    // The retry reuses the same credentials, command and toast, so the user sees a
                    // single loading message across both attempts.
                    if (!isFallback) {
                        sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, command, loadingToast, true);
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
                // The phone is also sent on its own, read from the field when Volley builds the
                // request body, in addition to any prefix already in command.
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };

        queue.add(stringRequest);
    }

    private void requestSmsPermission() {
        // Re-checks the permission so the system dialog is requested only when SEND_SMS is still
        // denied; the request code identifies this request in the permission result.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.SEND_SMS},
                    PERMISSION_REQUEST_SMS);
        }
    }
}
