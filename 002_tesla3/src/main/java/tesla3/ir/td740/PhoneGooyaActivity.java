/*
 * Lets the user dial the car's stored number and send it a four-digit "pass:" command, either as
 * an SMS or as an HTTP POST. The car number, SIM subscription id and connection mode come from the
 * "car_prefs" preferences in onCreate, and the user's own number is reloaded there on every
 * resume. The password dialog hands its command to sendCommandWithConnection, which picks the
 * route by connection mode. The internet route posts with the login serial and token to a main URL
 * and, on any Volley error, retries once at a fallback URL. The SMS route sends through the chosen
 * SIM or the default one.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class PhoneGooyaActivity extends BaseActivity {

    /**
     * Only the error callback of a request sent with isMainServer true posts to the fallback, so
     * each command makes at most two attempts.
     */
    private static final String URL_SEND_COMMAND = "https://vehicle-server.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.vehicle-server.example/send-net.php";

    Button btnCallGooya, btnSetGooyaPass, btnBack, btnCloseHelp;
    LinearLayout popupHelp;
    /**
     * Stays null until onCreate reads "car_phone"; a null or empty value blocks both the call
     * button and the password dialog.
     */
    String gooyaPhone = null;
    TextView btnHelp;

    /**
     * -1 means no subscription was chosen, and the default SmsManager is used.
     */
    private int selectedSubId = -1;
    /**
     * 1 selects the internet route; any other stored value, including the default 0, selects SMS.
     */
    private int selectedConnectionIndex = 0;
    /**
     * Defaults to "" rather than null, so the isEmpty checks and the form parameter never see
     * null.
     */
    private String userPhoneNumber = ""; // شماره کاربر

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_gooya);

        mainLayout = findViewById(R.id.mainLayout);

        btnHelp = findViewById(R.id.btnHelp);
        popupHelp = findViewById(R.id.popupHelp);
        btnCloseHelp = findViewById(R.id.btnCloseHelp);
        btnCallGooya = findViewById(R.id.btnCallGooya);
        btnSetGooyaPass = findViewById(R.id.btnSetGooyaPass);
        btnBack = findViewById(R.id.btnBack);

        // The car number, SIM and connection mode are read only here, so changes made elsewhere
        // while this screen is paused are not picked up until it is recreated.
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        gooyaPhone = prefs.getString("car_phone", null);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);

        // دریافت شماره کاربر از حافظه
        loadUserPhoneNumber();

        btnHelp.setOnClickListener(v -> showStandardHelpDialog());
        btnCloseHelp.setOnClickListener(v -> popupHelp.setVisibility(View.GONE));

        btnCallGooya.setOnClickListener(v -> {
            if (gooyaPhone != null && !gooyaPhone.isEmpty()) {
                // Code 102 is matched in onRequestPermissionsResult, which only shows a toast, so
                // the user must press the button again after granting.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + gooyaPhone));
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 102);
                }
            } else {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            }
        });

        btnSetGooyaPass.setOnClickListener(v -> showPassDialog());

        btnBack.setOnClickListener(v -> finish());
    }

    // تابع بارگذاری شماره کاربر
    private void loadUserPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        userPhoneNumber = prefs.getString("user_phone", "");
    }

    // بارگذاری مجدد شماره کاربر هنگام بازگشت به صفحه
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the number is loaded twice on first start;
        // this call keeps it current after another screen edits it.
        loadUserPhoneNumber();
    }

    private void showStandardHelpDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنمای رمز عبور تلفن گویا")
                .setMessage("تعیین رمز عبور تلفن گویا جهت احراز هویت کاربران مجاز خودرو می‌باشد.\n" +
                        "در صورت تماس از شماره‌ای غیر از کاربران تعریف ‌شده، کنترل خودروصرفابا ورود رمز عبورانجام خواهد شد.\n" +
                        "خدمات شامل شنود، مکالمه دوطرفه و پخش اعلان‌های دزدگیر از طریق تلفن گویا و شبکه وای‌فای نیزقابل دسترسی است.\n" +
                        "توجه: با هر بار ثبت رمز عبور جدید، رمز قبلی جایگزین شده و غیرفعال خواهد شد.")
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        // The null check guards the background call in case the dialog has no window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_bg);
        }
        dialog.show();
    }

    private void showPassDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("رمز عبور تلفن گویا");

        EditText input = new EditText(this);
        // LengthFilter caps input at four characters but allows fewer, so the click handler must
        // still check the length: "123" is rejected and "1234" becomes "pass:1234".
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setHint("رمز 4 رقمی");
        input.setPadding(16, 16, 16, 16);
        builder.setView(input);

        builder.setPositiveButton("ارسال", (dialog, which) -> {
            String pass = input.getText().toString();
            // Both connection modes require a stored car number at this point, before the mode is
            // looked at.
            if (gooyaPhone != null && !gooyaPhone.isEmpty()) {
                if (pass.length() == 4) {
                    // استفاده از متد مرکزی ارسال با رعایت تنظیمات
                    sendCommandWithConnection("pass:" + pass);
                } else {
                    Toast.makeText(this, "رمز باید 4 رقم باشد", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("لغو", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_bg);
        dialog.show();
    }

    private void sendCommandWithConnection(String command) {
        if (selectedConnectionIndex == 1) {
            sendCommandViaInternet(command);
        } else {
            // Reached for every mode value other than 1.
            if (gooyaPhone != null && !gooyaPhone.isEmpty()) {
                sendSMSWithSimSelection(this, gooyaPhone, command, selectedSubId);
            } else {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendCommandViaInternet(String command) {
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        // The serial sent to the server is the value stored under "username" in the "login"
        // preferences.
        String serial = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);

        if (serial != null && token != null) {
            String combinedCommand = command;
            // ترکیب شماره کاربر با دستور
            if (!userPhoneNumber.isEmpty()) {
                combinedCommand = userPhoneNumber + " " + command;
            }
            sendViaInternetRequest(URL_SEND_COMMAND, serial, token, combinedCommand, true);
        } else {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت (Serial یا Token)", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendViaInternetRequest(String url, String serial, String token, String command, boolean isMainServer) {
        // The app's one request queue takes every call, including the fallback retry.
        RequestQueue queue = VolleyQueue.get(this);
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        // A response counts as success only if it parses as JSON with a true "status". A false
        // status shows "msg". Non-JSON text or a missing key throws and shows the invalid-response
        // toast.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("status")) {
                            Toast.makeText(PhoneGooyaActivity.this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PhoneGooyaActivity.this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PhoneGooyaActivity.this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingToast.cancel();
                    if (isMainServer) {
                        sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
                    } else {
                        Toast.makeText(PhoneGooyaActivity.this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                // ارسال جداگانه شماره کاربر
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Static and given a Context, so it shows toasts only when that Context is an Activity;
     * otherwise it fails or succeeds silently.
     */
    private static void sendSMSWithSimSelection(Context context, String phoneNumber, String message, int subId) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                Toast.makeText(context, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            if (context instanceof Activity) Toast.makeText(context, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;
        try {
            // A subscription lookup that throws, or returns null below, falls back to the default
            // manager, so a stale SIM id still sends through the default SIM.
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
            // On Android 12 and later the text is split into parts, and one shared immutable
            // PendingIntent broadcasting "SMS_SENT" is attached once per part; FLAG_IMMUTABLE is
            // required from that level on. Older versions send a single message with no sent
            // intent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }

                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }

            // This toast reports only that the message was handed to SmsManager, not that it was
            // sent or delivered.
            if (context instanceof Activity) {
                Toast.makeText(context, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Exceptions such as a SecurityException or bad arguments are printed and shown in a
            // long toast with their message.
            e.printStackTrace();
            if (context instanceof Activity) {
                Toast.makeText(context, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 is handled alongside 102, and both branches only show a toast. A denial or an
        // empty grantResults array, which can happen if the request is interrupted, counts as not
        // granted.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز ارسال پیامک داده شد", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "مجوز ارسال پیامک داده نشد", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز تماس داده شد", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "مجوز تماس داده نشد", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
