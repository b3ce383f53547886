/*
 * Screen that lets the user phone the car's voice-response line and set its four-digit password by
 * sending a "pass:" command. Settings in the "car_prefs_2" preferences give the car number, the
 * SIM subscription and whether commands go by SMS or by an HTTP POST. The internet path takes
 * serial and token from the "login_2" preferences, puts the user's phone number in front of the
 * command, and retries once on a second server if the first request fails. The user's phone number
 * is reloaded on every resume, so the latest stored value is used for the next send.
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
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class PhoneGooyaActivity2 extends BaseActivity {

    // --- تعریف UI ---
    Button btnCallGooya_2, btnSetGooyaPass_2, btnBack_2, btnCloseHelp_2;
    TextView btnHelp_2;
    LinearLayout popupHelp_2;

    /**
     * Car number from "car_phone", read only in onCreate. If it is null or empty, the call button
     * and the password dialog both stop with a toast instead of acting.
     */
    String gooyaPhone_2 = null;

    // --- متغیرهای سیم‌کارت و اینترنت ---
    private int selectedSubId_2 = -1;
    /**
     * The connection method is 1 for internet, and any other value means SMS, because only == 1 is
     * tested when routing. A subscription id of -1 means the default SMS manager is used.
     */
    private int selectedConnectionIndex_2 = 0;

    // --- متغیر شماره کاربر ---
    private String userPhoneNumber_2 = "";

    // --- سرورها ---
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    /**
     * This server is tried only when the main request ends in a Volley error. A reply from the
     * main server with status false is not retried.
     */
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.server.example/send-net.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_gooya);

        mainLayout = findViewById(R.id.mainLayout);

        // --- Bind Views ---
        btnHelp_2 = findViewById(R.id.btnHelp);
        popupHelp_2 = findViewById(R.id.popupHelp);
        btnCloseHelp_2 = findViewById(R.id.btnCloseHelp);
        btnCallGooya_2 = findViewById(R.id.btnCallGooya);
        btnSetGooyaPass_2 = findViewById(R.id.btnSetGooyaPass);
        btnBack_2 = findViewById(R.id.btnBack);

        // --- SharedPreferences ---
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        // This is read once per activity creation, not in onResume, so a number saved while the
        // screen stays open is not seen until the activity is created again.
        gooyaPhone_2 = prefs_2.getString("car_phone", null);

        // بازیابی سیم‌کارت انتخابی
        selectedSubId_2 = prefs_2.getInt("selected_sub_id", -1);
        // بازیابی روش اتصال (0=سیم‌کارت, 1=اینترنت)
        selectedConnectionIndex_2 = prefs_2.getInt("connection_method", 0);

        loadUserPhoneNumber_2();

        // --- Events ---
        btnHelp_2.setOnClickListener(v -> showStandardHelpDialog_2());
        btnCloseHelp_2.setOnClickListener(v -> popupHelp_2.setVisibility(View.GONE));

        // تماس با گویا
        btnCallGooya_2.setOnClickListener(v -> {
            if (gooyaPhone_2 != null && !gooyaPhone_2.isEmpty()) {
                // The call is placed only if CALL_PHONE is already granted. Otherwise permission
                // is requested with code 102, and the user must tap again after granting, since
                // the permission result handler only shows a toast.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {

                    // ACTION_CALL starts dialing at once, without the dialer confirmation step
                    // that ACTION_DIAL would show.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + gooyaPhone_2));
                    startActivity(callIntent);

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE}, 102);
                }
            } else {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            }
        });

        btnSetGooyaPass_2.setOnClickListener(v -> showPassDialog_2());

        btnBack_2.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first open the number is read twice.
        // Repeating the read here picks up a value changed while the activity was paused.
        loadUserPhoneNumber_2();
    }

    private void loadUserPhoneNumber_2() {
        SharedPreferences loginPrefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = loginPrefs_2.getString("user_phone", "");
    }

    private void showStandardHelpDialog_2() {
        AlertDialog dialog_2 = new AlertDialog.Builder(this)
                .setTitle("راهنمای رمز عبور تلفن گویا")
                .setMessage("تعیین رمز عبور تلفن گویا جهت احراز هویت کاربران مجاز خودرو می\u200cباشد.\n" +
                        "در صورت تماس از شماره\u200cای غیر از کاربران تعریف \u200cشده، کنترل خودروصرفابا ورود رمز عبورانجام خواهد شد.\n" +
                        "خدمات شامل شنود، مکالمه دوطرفه و پخش اعلان\u200cهای دزدگیر از طریق تلفن گویا و شبکه وای\u200cفای نیزقابل دسترسی است.\n" +
                        "توجه: با هر بار ثبت رمز عبور جدید، رمز قبلی جایگزین شده و غیرفعال خواهد شد.")
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        // اعمال استایل
        if (dialog_2.getWindow() != null) {
            dialog_2.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_bg);
        }
        dialog_2.show();
    }

    private void showPassDialog_2() {
        AlertDialog.Builder builder_2 = new AlertDialog.Builder(this);
        builder_2.setTitle("رمز عبور تلفن گویا");

        // استفاده مستقیم از یک فیلد ورودی متنی بدون ایجاد چیدمان اضافی
        EditText input_2 = new EditText(this);
        // Combining the number class with the password variation shows a numeric keypad and masks
        // the digits typed.
        input_2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // محدود کردن به 4 کاراکتر
        input_2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        input_2.setHint("رمز 4 رقمی");
        input_2.setPadding(16, 16, 16, 16);

        builder_2.setView(input_2);

        builder_2.setPositiveButton("ارسال", (dialog_2, which) -> {
            String pass_2 = input_2.getText().toString();

            // The car number is checked before the password length. With no number stored, even a
            // valid four-digit password only produces the missing-number toast.
            if (gooyaPhone_2 != null && !gooyaPhone_2.isEmpty()) {
                // چک کردن طول رمز
                if (pass_2.length() == 4) {
                    // For example, input 1234 becomes the command "pass:1234".
                    sendCommandWithConnection_2("pass:" + pass_2);
                } else {
                    Toast.makeText(this, "رمز باید 4 رقم باشد", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            }
        });

        builder_2.setNegativeButton("لغو", (dialog_2, which) -> dialog_2.dismiss());

        AlertDialog dialog_2 = builder_2.create();

        // ست کردن بک‌گراند
        if (dialog_2.getWindow() != null) {
            dialog_2.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_bg);
        }

        dialog_2.show();
    }

    // --- مدیریت ارسال دستور (اینترنت یا سیم‌کارت) ---
    private void sendCommandWithConnection_2(String command) {
        // Routing depends only on the stored connection method. On the internet path the car
        // number is not needed, since the server is identified by serial and token.
        if (selectedConnectionIndex_2 == 1) {
            sendCommandViaInternet_2(command);
        } else {
            // The SMS path checks the car number again, so any caller of this method is covered
            // and not only the dialog that already checked it.
            if (gooyaPhone_2 == null || gooyaPhone_2.isEmpty()) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection(this, gooyaPhone_2, command, selectedSubId_2);
        }
    }

    // --- ارسال از طریق سرور با پشتیبانی Fallback ---
    private void sendCommandViaInternet_2(String command) {
        // Credentials come from a separate preferences file, with the serial stored under the
        // "username" key. If either value is missing, nothing is sent.
        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        if (serial_2 != null && token_2 != null) {
            // اضافه کردن شماره کاربر به ابتدای کامند (اگر وجود داشته باشد)
            String combinedCommand = command;
            // If the stored user phone is "U" and the command is "pass:1234", the net field
            // becomes "U pass:1234". When the phone is empty, the command is sent unchanged.
            if (!userPhoneNumber_2.isEmpty()) {
                combinedCommand = userPhoneNumber_2 + " " + command;
            }

            // تلاش 1: سرور اصلی
            sendViaInternetRequest_2(URL_SEND_COMMAND, serial_2, token_2, combinedCommand, true);
        } else {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت (Serial یا Token)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The app's one request queue takes each send, including the fallback retry.
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, boolean isMainServer) {
        RequestQueue queue = VolleyQueue.get(this);
        // Each attempt shows its own loading toast, and both callbacks cancel it before showing
        // the result.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A JSON reply with status true counts as success. If status is false, the
                        // server's msg text is shown. A non-JSON body or a missing key throws,
                        // which leads to the invalid-response toast.
                        if (obj.getBoolean("status")) {
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingToast.cancel();
                    // The retry passes false, so if the fallback server also fails, the error
                    // toast is shown and there is no further recursion.
                    if (isMainServer) {
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
                    } else {
                        String errorMsg = "خطا در ارسال، اینترنت بررسی شود";
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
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

    // --- متد ارسال SMS با سیم‌کارت انتخابی ---
    private static void sendSMSWithSimSelection(Context context, String phoneNumber, String message, int subId) {
        // The SMS permission is only checked here, never requested. Without it, the send stops
        // with a toast.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) Toast.makeText(context, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            if (context instanceof Activity) Toast.makeText(context, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager = null;

        try {
            // A set subscription id sends through that SIM. If looking up that manager throws, the
            // code falls back to the default manager.
            if (subId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } else {
                smsManager = SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = SmsManager.getDefault();
        }

        // This is a last guard so the send below always has a manager object to call.
        if (smsManager == null)
            smsManager = SmsManager.getDefault();

        try {
            // On Android 12 and newer, the text is split with divideMessage and sent as a
            // multipart message. Older versions send it as a single text. A short command such as
            // "pass:1234" fits in one part either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);

                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // The same immutable PendingIntent is reused for every part. Android 12 and newer
                // require the mutability flag to be set when creating a PendingIntent.
                PendingIntent sentPI = PendingIntent.getBroadcast(
                        context, 0, new Intent("SMS_SENT"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                for (int i = 0; i < parts.size(); i++) sentIntents.add(sentPI);

                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }

            // This toast only means the message was handed to SmsManager, not that it was
            // delivered.
            if (context instanceof Activity) Toast.makeText(context, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown by the send calls is caught here and its message is shown to
            // the user, so a failed send does not crash the screen.
            if (context instanceof Activity) Toast.makeText(context, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults_2) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults_2);
        // Code 101 is treated as the SMS permission result and code 102 as the call permission
        // requested in onCreate. Both branches only report the outcome with a toast.
        if (requestCode == 101) {
            if (grantResults_2.length > 0 && grantResults_2[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز ارسال پیامک داده شد", Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this, "مجوز ارسال پیامک داده نشد", Toast.LENGTH_SHORT).show();
        }

        if (requestCode == 102) {
            if (grantResults_2.length > 0 && grantResults_2[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز تماس داده شد", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "مجوز تماس داده نشد", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
