/*
 * Shows a tracking menu that opens other tracking screens and sends short commands such as gps,
 * speed, gprson and gprsoff to a tracker device. Every command goes through
 * sendCommandWithConnection, which reads the connection choice loaded from the car_prefs
 * preferences in onCreate. Index 1 posts the command to a server through Volley, and any other
 * value texts it to the stored car phone number through SmsManager. The internet path reads serial
 * and token from the login preferences, puts the stored user phone number in front of the command
 * when there is one, and retries once on a second server when the first request fails. The user
 * phone number is held in a field that is reloaded in onCreate and again on every onResume.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

public class TrackingMenuActivity extends BaseActivity {

    /**
     * Request code passed with each SEND_SMS permission request.
     */
    private static final int PERMISSION_REQUEST_SMS = 200;

    // آدرس‌های سرورهای پشتیبان
    private static final String URL_SEND_COMMAND = "https://tracker.example/send-net.php";
    /**
     * Second server, tried only after a request to the first one fails; a failure here is reported
     * to the user and not retried.
     */
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.tracker.example/send-net.php";

    Button btnOnline, btnGps, btnSpeed, btnBack, btnRouteHistory, btnWebEntry, btnGoogleTracking;
    ImageView imgSamaneOn, imgSamaneOff;
    TextView btnHelp;

    private int selectedSimIndex = 0;
    /**
     * Subscription id of the SIM used for SMS; -1 means the system default SmsManager is used.
     */
    private int selectedSubId = -1;
    /**
     * Only the value 1 selects the internet path; any other stored value falls through to SMS.
     */
    private int selectedConnectionIndex = 0; // 0: SMS, 1: Internet
    /**
     * Empty means no user number is stored, and internet commands are then sent without a phone
     * prefix.
     */
    private String userPhoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_menu);

        // mainLayout is not declared in this class, so it is a field inherited from BaseActivity.
        mainLayout = findViewById(R.id.mainLayout);

        // --- اتصال دکمه‌ها به آی‌دی‌های اختصاصی ---
        btnOnline = findViewById(R.id.btnOnlineTracking);
        btnGps = findViewById(R.id.btnGpsTracking);
        btnSpeed = findViewById(R.id.btnSpeedTracking);
        btnBack = findViewById(R.id.btnBack);
        btnRouteHistory = findViewById(R.id.btnRouteHistory);
        btnWebEntry = findViewById(R.id.btnWebEntry);
        btnGoogleTracking = findViewById(R.id.btnGoogleTracking);
        imgSamaneOn = findViewById(R.id.imgSamaneOn);
        imgSamaneOff = findViewById(R.id.imgSamaneOff);
        btnHelp = findViewById(R.id.btnHelp);

        applyButtonStyle(btnOnline, btnGps, btnSpeed, btnRouteHistory, btnWebEntry, btnGoogleTracking);
        applyBackButtonStyle(btnBack);

        // Asks for SEND_SMS up front; sendSMSWithSimSelection still checks again at send time and
        // asks again if the permission is still denied.
        requestSmsPermission();

        // --- بارگذاری تنظیمات ---
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        // The defaults give SMS (connection 0) through the default SIM (sub id -1) when nothing
        // has been saved yet.
        selectedSimIndex = prefs.getInt("selected_sim", 0);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);

        // دریافت شماره تلفن کاربر از SharedPreferences
        loadUserPhoneNumber();

        btnOnline.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        btnGoogleTracking.setOnClickListener(v -> {
            startActivity(new Intent(this, GoogleActivity.class));
        });
        // gps and speed take the same SMS-or-internet route as the gprs commands below.
        btnGps.setOnClickListener(v -> sendCommandWithConnection("gps"));
        btnSpeed.setOnClickListener(v -> sendCommandWithConnection("speed"));
        btnBack.setOnClickListener(v -> finish());

        // ====================================================================
        // --- فعال کردن اینترنت (gprson) ---
        // ====================================================================

        imgSamaneOn.setOnClickListener(v -> {
            // gprson is sent only from the dialog's positive button, after the user has read the
            // warning.
            shakeView(imgSamaneOn);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("توجه مهم");
            builder.setMessage(
                    "کاربر گرامی،\n"
                            + "چنانچه از بستر اینترنت برای ارسال فرمان استفاده می‌کنید، به یاد داشته باشید که دستگاه ردیاب ممکن است در برخی شرایط به‌صورت خودکار سامانه موقعیت‌یاب را خاموش نماید.\n"
                            + "لذا در این موارد، لازم است کلمه‌ی «gprson» را به‌صورت دستی از طریق پیامک (SMS) به شماره تلفن دستگاه ردیاب ارسال فرمایید."
            );
            // With cancelling turned off, the positive button is the only way to close the dialog,
            // so closing it always sends gprson.
            builder.setCancelable(false);

            builder.setPositiveButton("متوجه شدم", (dialog, which) -> {
                // پس از تایید، فرمان gprson ارسال می‌شود
                sendCommandWithConnection("gprson");
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // Styling the window is best effort: any exception here is ignored and the dialog
            // keeps the default background.
            try {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            } catch (Exception e) {}
        });

        imgSamaneOff.setOnClickListener(v -> {
            shakeView(imgSamaneOff);
            // gprsoff is sent at once, with no confirmation dialog.
            sendCommandWithConnection("gprsoff");
        });

        // ====================================================================

        btnHelp.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("راهنمای استفاده از سامانه")
                    .setMessage(
                            "با لمس آیکون سبز و مشکی سامانه، اینترنت دستگاه روشن و خاموش می‌شود.\n" +
                                    "دقت فرمایید سامانه را تنها در مواقع ضروری و اضطراری فعال نمایید تا از خرابی زودرس و کاهش عمر دستگاه جلوگیری به عمل آید.\n" +
                                    "در صورت نیاز به ردیابی آنلاین، پس از اتمام کار نسبت به خاموش نمودن سامانه اقدام فرمایید.\n" +
                                    "همچنین در صورت تمایل به مشاهده مسیرهای پیموده شده در روز خاص، لطفاً در همان روز سامانه را فعال و پس از اتمام کار، آن را خاموش نمایید. در مواردی که نیاز به تعریف محدوده هشدار دارید، پس از اتمام کار سامانه را خاموش کنید.\n" +
                                    "به هیچ وجه از روشن ماندن مداوم و ۲۴ ساعته سامانه خودداری فرمایید.\n" +
                                    "تمامی اطلاعات ثبت‌شده به مدت سه ماه در صفحه وب قابل مشاهده و استناد می‌باشند. همچنین جهت استناد قضایی، می‌توانید با مراجعه به سایت www.tracker.example و وارد کردن سریال، نام کاربری و رمز عبور دستگاه، اطلاعات سه ماه اخیر را ذخیره و مشاهده نمایید."
                    )
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();

            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            dialog.show();
        });

        // The geofence button is not one of the fields, so it is looked up, styled and wired up
        // here.
        Button btnGeofence = findViewById(R.id.btnGeofence);
        applyButtonStyle(btnGeofence);
        btnGeofence.setOnClickListener(v -> startActivity(new Intent(TrackingMenuActivity.this, GeofenceActivity.class)));

        btnRouteHistory.setOnClickListener(v -> {
            // The username is read each time the button is tapped, so a later login change is
            // picked up; "user" is used when none is stored.
            SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
            String savedUsername = loginPrefs.getString("username", "user");
            Intent intent = new Intent(this, RouteMapActivity.class);
            intent.putExtra("username", savedUsername);
            startActivity(intent);
        });

        // Read only once in onCreate and captured by the web entry listener, so a username saved
        // later is not seen until the activity is created again.
        SharedPreferences prefsLogin = getSharedPreferences("login", MODE_PRIVATE);
        String username = prefsLogin.getString("username", "user");

        btnWebEntry.setOnClickListener(v -> {
            String url = "https://gps.tracker.example/td740/" + username;
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserPhoneNumber(); // بارگذاری مجدد شماره تلفن وقتی صفحه مجدد باز می‌شود
    }

    private void loadUserPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        // The empty-string default keeps userPhoneNumber non-null, which the isEmpty check in
        // sendCommandViaInternet depends on.
        userPhoneNumber = prefs.getString("user_phone", "");
    }

    private void requestSmsPermission() {
        // A request is made only while the permission is missing, so reopening the screen does not
        // prompt again once it has been granted.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    PERMISSION_REQUEST_SMS);
        }
    }

    /**
     * تعیین روش ارسال بر اساس تنظیمات (SMS یا اینترنت)
     */
    private void sendCommandWithConnection(String command) {
        if (selectedConnectionIndex == 1) { // اینترنت
            sendCommandViaInternet(command);
        } else { // پیامک
            // getCarPhoneNumber can return null or a blank string; sendSMSWithSimSelection checks
            // for that and returns before sending.
            sendSMSWithSimSelection(getCarPhoneNumber(), command, selectedSubId);
        }
    }

    /**
     * ارسال فرمان به سرور با قابلیت تکرار (Fallback) در صورت بروز خطا
     */
    private void sendCommandViaInternet(String command) {
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);

        // When either value is missing, a toast is shown and nothing is sent on any path.
        if (serial == null || token == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت (Serial یا Token)", Toast.LENGTH_SHORT).show();
            return;
        }

        // ترکیب شماره تلفن کاربر با فرمان اگر شماره تلفن وجود داشته باشد
        String combinedCommand = command;
        // For a stored number N and the command gps, the text sent as net is "N gps".
        if (!userPhoneNumber.isEmpty()) {
            combinedCommand = userPhoneNumber + " " + command;
        }

        // The loading toast is passed down so that whichever response ends the chain, on the first
        // or the fallback server, cancels it.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        // The first attempt goes to the main server with isFallback false, which allows the one
        // retry.
        sendViaInternetRequest(URL_SEND_COMMAND, serial, token, combinedCommand, loadingToast, false);
    }

    /**
     * متد ارسال درخواست فرمان اینترنتی به سرور
     */
    private void sendViaInternetRequest(String url, String serial, String token, String command, Toast loadingToast, boolean isFallback) {
        // Each call, including the fallback, goes through the app's one request queue.
        com.android.volley.RequestQueue queue = VolleyQueue.get(this);

        // A form-encoded POST whose body comes from getParams; the reply is expected to be a JSON
        // object with status and msg.
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(
                com.android.volley.Request.Method.POST,
                url,
                response -> {
                    try {
                        org.json.JSONObject obj = new org.json.JSONObject(response);
                        // A reply that is not JSON, or that has no status key, throws here and
                        // ends in the invalid server response toast, as does a false status
                        // without a msg key.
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
                    // A network or HTTP error on the first server calls this method again with the
                    // fallback URL and isFallback true, so there are at most two attempts per
                    // command.
                    if (!isFallback) {
                        sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, command, loadingToast, true);
                    } else {
                        loadingToast.cancel();
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected java.util.Map<String, String> getParams() {
                // net carries the command, which may already start with the user number, while
                // user_phone sends the field as it is when Volley builds the request body.
                java.util.Map<String, String> params = new java.util.HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber); // ارسال شماره تلفن کاربر به سرور
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private String getCarPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        String phoneNumber = prefs.getString("car_phone", null);
        // A blank number only triggers a warning here; the value is returned unchanged and the
        // caller does the check that stops sending.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            Toast.makeText(this, "شماره تلفن ردیاب ثبت نشده ", Toast.LENGTH_LONG).show();
        }
        return phoneNumber;
    }

    private void sendSMSWithSimSelection(String phoneNumber, String message, int subId) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            Toast.makeText(this, "شماره تلفن ردیاب ثبت نشده", Toast.LENGTH_SHORT).show();
            return;
        }

        // The permission is checked again because the request in onCreate may have been denied or
        // the permission revoked since.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "⛔ مجوز ارسال پیامک داده نشده", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }

        android.telephony.SmsManager smsManager;
        try {
            // getSmsManagerForSubscriptionId is used only for a saved subscription; -1 and any
            // exception both fall back to the default manager.
            if (subId != -1) {
                smsManager = android.telephony.SmsManager.getSmsManagerForSubscriptionId(subId);
            } else {
                smsManager = android.telephony.SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = android.telephony.SmsManager.getDefault();
        }

        // Guard so that smsManager is never null when the send calls below run.
        if (smsManager == null) {
            smsManager = android.telephony.SmsManager.getDefault();
        }

        try {
            // From API 31 up, the text is split into parts and each part gets the same sent
            // PendingIntent, built with FLAG_IMMUTABLE; below that, one sendTextMessage call sends
            // it with no callbacks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                java.util.ArrayList<String> parts = smsManager.divideMessage(message);
                java.util.ArrayList<android.app.PendingIntent> sentIntents = new java.util.ArrayList<>();
                android.app.PendingIntent sentPI = android.app.PendingIntent.getBroadcast(
                        this, 0, new android.content.Intent("SMS_SENT"),
                        android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT
                );
                for (int i = 0; i < parts.size(); i++) sentIntents.add(sentPI);
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // This toast confirms only that the message was handed to SmsManager, not that it was
            // delivered.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "⚠ خطا در ارسال پیامک: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void shakeView(ImageView view) {
        // Moves the view 10 pixels right and back; a repeat count of 3 with REVERSE gives four 120
        // ms passes, about 480 ms, ending where it started.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(120);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(3);
        view.startAnimation(shake);
    }

    /**
     * Takes any number of buttons and gives each the same burgundy background with bold white 16sp
     * text.
     */
    private void applyButtonStyle(Button... buttons) {
        for (Button btn : buttons) {
            btn.setBackgroundResource(R.drawable.bg_burgundy);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(16f);
            btn.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * The back button gets a blue background and smaller 12sp text so it stands apart from the
     * action buttons.
     */
    private void applyBackButtonStyle(Button btn) {
        btn.setBackgroundResource(R.drawable.bg_blue);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(12f);
        btn.setTypeface(null, Typeface.BOLD);
    }
}
