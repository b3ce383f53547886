/*
 * Gives the tracker device's menu screen, where taps either open other screens or send short text
 * commands ("gps", "speed", "gprson", "gprsoff") to the device. Commands go one of two ways,
 * chosen by the saved connection method: an HTTP POST to a server endpoint with a second URL tried
 * on error, or an SMS to the saved car phone number through a chosen SIM subscription. The SMS
 * permission is requested when the screen is created and checked again before each send. The user
 * phone number is reloaded on every resume and is added to internet commands.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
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

public class TrackingMenuActivity2 extends BaseActivity {

    private static final String URL_SEND_COMMAND_2 = "https://tracker.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK_2 = "https://gps.tracker.example/send-net.php";
    /**
     * Request code passed with the SEND_SMS permission request; nothing in this class reads the
     * result.
     */
    private static final int PERMISSION_REQUEST_SMS = 200;

    Button btnGps_2, btnSpeed_2, btnOnline_2, btnBack_2, btnGoogleTracking_2, btnRouteHistory_2, btnWebEntry_2;
    ImageView imgSamaneOn_2, imgSamaneOff_2;
    TextView btnHelp_2;

    private int selectedSimIndex_2 = 0;
    /**
     * A value of -1 means no subscription was chosen, so sendSMSWithSimSelection_2 uses the
     * default SmsManager.
     */
    private int selectedSubId_2 = -1;
    /**
     * Index 1 sends commands over the internet; 0, the default, or any other value sends them by
     * SMS.
     */
    private int selectedConnectionIndex_2 = 0;

    /**
     * Stays empty until loadUserPhoneNumber_2 runs. While it is empty, internet commands are sent
     * without a phone prefix.
     */
    private String userPhoneNumber_2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_menu);

        mainLayout = findViewById(R.id.mainLayout);

        btnOnline_2 = findViewById(R.id.btnOnlineTracking);
        btnGps_2 = findViewById(R.id.btnGpsTracking);
        btnSpeed_2 = findViewById(R.id.btnSpeedTracking);
        btnBack_2 = findViewById(R.id.btnBack);
        btnRouteHistory_2 = findViewById(R.id.btnRouteHistory);
        btnWebEntry_2 = findViewById(R.id.btnWebEntry);
        btnGoogleTracking_2 = findViewById(R.id.btnGoogleTracking);

        imgSamaneOn_2 = findViewById(R.id.imgSamaneOn);
        imgSamaneOff_2 = findViewById(R.id.imgSamaneOff);
        btnHelp_2 = findViewById(R.id.btnHelp);

        applyButtonStyle_2(btnOnline_2, btnGps_2, btnSpeed_2, btnRouteHistory_2, btnWebEntry_2, btnGoogleTracking_2);
        applyBackButtonStyle_2(btnBack_2);

        // Asked for up front so that the first SMS command does not stop at the permission check.
        requestSmsPermission_2();

        // These three values are read once here, so changes made on another screen take effect
        // only when this activity is created again. The phone number is the exception, since
        // onResume reloads it.
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSimIndex_2 = prefs_2.getInt("selected_sim", 0);
        selectedSubId_2 = prefs_2.getInt("selected_sub_id", -1);
        selectedConnectionIndex_2 = prefs_2.getInt("connection_method", 0);

        // بارگذاری شماره ارسالی موبایل
        loadUserPhoneNumber_2();

        btnOnline_2.setOnClickListener(v -> startActivity(new Intent(this, MainActivity2.class)));
        btnGoogleTracking_2.setOnClickListener(v -> startActivity(new Intent(this, GoogleActivity2.class)));
        // Each button passes its command word unchanged; sendCommandWithConnection_2 decides
        // whether it goes by SMS or HTTP.
        btnGps_2.setOnClickListener(v -> sendCommandWithConnection_2("gps"));
        btnSpeed_2.setOnClickListener(v -> sendCommandWithConnection_2("speed"));
        btnBack_2.setOnClickListener(v -> finish());

        // The dialog can't be cancelled, so "gprson" is sent only after the user taps the positive
        // button. Tapping the icon shows the warning first; it does not send anything by itself.
        imgSamaneOn_2.setOnClickListener(v -> {
            shakeView_2(imgSamaneOn_2);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("توجه مهم");
            builder.setMessage("کاربر گرامی،\n" +
                    "چنانچه از بستر اینترنت برای ارسال فرمان استفاده می‌کنید، به یاد داشته باشید که دستگاه ردیاب ممکن است در برخی شرایط به‌صورت خودکار سامانه موقعیت‌یاب را خاموش نماید.\n" +
                    "لذا در این موارد، لازم است کلمه‌ی «gprson» را به‌صورت دستی از طریق پیامک (SMS) به شماره تلفن دستگاه ردیاب ارسال فرمایید.");
            builder.setCancelable(false);
            builder.setPositiveButton("متوجه شدم", (dialog, which) -> {

                // ارسال فرمان
                sendCommandWithConnection_2("gprson");
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // استفاده از bg_rounded برای گوشه‌های گرد
            try {
                // Runs after show(); any exception from the window or resource call is ignored and
                // the dialog keeps its default background.
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            } catch (Exception ignored) {}
        });

        // Unlike the "on" icon, this sends "gprsoff" at once, with no confirmation.
        imgSamaneOff_2.setOnClickListener(v -> {
            shakeView_2(imgSamaneOff_2);
            sendCommandWithConnection_2("gprsoff");
        });


        // راهنمای استفاده از سامانه
        btnHelp_2.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("راهنمای استفاده از سامانه")
                    .setMessage(
                            "با لمس آیکون سبز و مشکی سامانه، اینترنت دستگاه روشن و خاموش می‌شود.\n" +
                                    "دقت فرمایید سامانه را تنها در مواقع ضروری و اضطراری فعال نمایید تا از خرابی زودرس و کاهش عمر دستگاه جلوگیری به عمل آید.\n" +
                                    "در صورت نیاز به ردیابی آنلاین، پس از اتمام کار نسبت به خاموش نمودن سامانه اقدام فرمایید.\n" +
                                    "همچنین در صورت تمایل به مشاهده مسیرهای پیموده شده در روز خاص، لطفاً در همان روز سامانه را فعال و پس از اتمام کار، آن را خاموش نمایید. در مواردی که نیاز به تعریف محدوده هشدار دارید، پس از اتمام کار سامانه را خاموش کنید.\n" +
                                    "به هیچ وجه از روشن ماندن مداوم و ۲۴ ساعته سامانه خودداری فرمایید.\n" +
                                    "تمامی اطلاعات ثبت‌شده به مدت سه ماه در صفحه وب قابل مشاهده و استناد می‌باشند. " +
                                    "همچنین جهت استناد قضایی، می‌توانید با مراجعه به سایت www.tracker.example و وارد کردن سریال، نام کاربری و رمز عبور دستگاه، اطلاعات سه ماه اخیر را ذخیره و مشاهده نمایید."
                    )
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();

            // Here the background is set before show(), with no try block.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            dialog.show();
        });



        Button btnGeofence_2 = findViewById(R.id.btnGeofence);
        applyButtonStyle_2(btnGeofence_2);
        btnGeofence_2.setOnClickListener(v ->
                startActivity(new Intent(this, GeofenceActivity2.class)));

        btnRouteHistory_2.setOnClickListener(v -> {
            // Read on every tap, so the current login name is passed to the route screen; "user"
            // is used when none is stored.
            String username_2 = getSharedPreferences("login_2", MODE_PRIVATE)
                    .getString("username", "user");
            Intent intent_2 = new Intent(this, RouteMapActivity2.class);
            intent_2.putExtra("username", username_2);
            startActivity(intent_2);
        });

        // username واقعی → ورود به سایت مسیرها
        String username_2 = getSharedPreferences("login_2", MODE_PRIVATE)
                .getString("username", "user");

        // username_2 is read once in onCreate and captured by this lambda, so the web address uses
        // the name stored when the activity was created.
        btnWebEntry_2.setOnClickListener(v -> {

            String url = "https://gps.tracker.example/td740/" + username_2;

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserPhoneNumber_2(); // هر بار که صفحه باز شد یا برگشت، شماره جدید گرفته می‌شود
    }

    /**
     * Missing key yields an empty string, never null, so isEmpty() checks elsewhere are safe to
     * call.
     */
    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = prefs_2.getString("user_phone", "");
    }

    private void requestSmsPermission_2() {
        // Does nothing if the permission is already granted; otherwise the system dialog is shown
        // and the outcome is not handled here.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    private void sendCommandWithConnection_2(String command) {
        // With index 1, the SIM and car phone settings are ignored. Otherwise the phone may be
        // null, and the SMS sender then shows a toast and stops.
        if (selectedConnectionIndex_2 == 1) {
            sendCommandViaInternet_2(command);
        } else {
            String phone = getCarPhoneNumber_2();
            sendSMSWithSimSelection_2(phone, command, selectedSubId_2);
        }
    }

    private void sendCommandViaInternet_2(String command) {
        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        // The stored username is sent as the device serial; both values must exist or nothing is
        // sent.
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        if (serial_2 == null || token_2 == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت (Serial یا Token)", Toast.LENGTH_SHORT).show();
            return;
        }

        String finalCommand = command;
        // Example: with user_phone "P" and command "gps", the "net" field becomes "P gps". The
        // same number is also sent on its own as user_phone.
        if (!userPhoneNumber_2.isEmpty()) {
            finalCommand = userPhoneNumber_2 + " " + command;
        }

        // This toast is passed through both request attempts so that whichever callback finishes
        // can cancel it before showing the result.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        sendViaInternetRequest_2(URL_SEND_COMMAND_2, serial_2, token_2, finalCommand, loadingToast, false);
    }

    /**
     * Posts the command as form fields. A network or HTTP error on the first URL calls this method
     * again once, with the fallback URL and isFallback true; an error on the fallback shows the
     * final failure toast. A reply that parses but has status false does not trigger the fallback.
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, Toast loadingToast, boolean isFallback) {
        RequestQueue queue = VolleyQueue.get(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj_2 = new JSONObject(response);
                        // getBoolean and getString throw if the keys are missing or of the wrong
                        // type, which falls into the invalid-response branch below.
                        if (obj_2.getBoolean("status")) {
                            loadingToast.cancel();
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            loadingToast.cancel();
                            Toast.makeText(this, "خطا: " + obj_2.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        loadingToast.cancel();
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isFallback) {
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK_2, serial, token, command, loadingToast, true);
                    } else {
                        loadingToast.cancel();
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params_2 = new HashMap<>();
                params_2.put("serial", serial);
                params_2.put("token", token);
                params_2.put("net", command);
                params_2.put("user_phone", userPhoneNumber_2);
                return params_2;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Returns the stored value even when it is null or blank, after showing a toast; the caller
     * checks again and returns early.
     */
    private String getCarPhoneNumber_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        String phoneNumber = prefs_2.getString("car_phone", null);
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            Toast.makeText(this, "شماره تلفن ردیاب ثبت نشده ", Toast.LENGTH_LONG).show();
        }
        return phoneNumber;
    }

    /**
     * Stops if the number is missing or the permission is not granted, asking for it again in the
     * second case. The success toast appears as soon as the send call returns, not when the
     * message is confirmed.
     */
    private void sendSMSWithSimSelection_2(String phoneNumber, String message, int subId) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            Toast.makeText(this, "شماره تلفن ردیاب ثبت نشده", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "⛔ مجوز ارسال پیامک داده نشده", Toast.LENGTH_SHORT).show();
            requestSmsPermission_2();
            return;
        }
        SmsManager smsManager = null;
        try {
            // If getting the manager for the chosen subscription throws, it falls back to the
            // default manager.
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
            // On API 31 and above the text is split into parts and sent as a multipart message;
            // below that, a single-part send is used.
            if (Build.VERSION.SDK_INT >= 31) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // FLAG_IMMUTABLE is needed for PendingIntents on API 31+. The same "SMS_SENT"
                // broadcast intent is reused for every part, one list entry per part.
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                for (int i = 0; i < parts.size(); i++) sentIntents.add(sentPI);
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "⚠ خطا در ارسال پیامک: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void shakeView_2(ImageView view) {
        // Moves the view 10 px right; REVERSE with repeat count 3 gives four 120 ms passes (right,
        // back, right, back), about 480 ms in all, ending at the start position.
        Animation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(120);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(3);
        view.startAnimation(shake);
    }

    /**
     * Varargs, so one call styles any number of buttons; each one must already be non-null from
     * findViewById.
     */
    private void applyButtonStyle_2(Button... buttons) {
        for (Button btn_2 : buttons) {
            btn_2.setBackgroundResource(R.drawable.bg_burgundy);
            btn_2.setTextColor(Color.WHITE);
            btn_2.setTextSize(16);
            btn_2.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Same as applyButtonStyle_2 except for the blue background and smaller 12sp text.
     */
    private void applyBackButtonStyle_2(Button btn_2) {
        btn_2.setBackgroundResource(R.drawable.bg_blue);
        btn_2.setTextColor(Color.WHITE);
        btn_2.setTextSize(12);
        btn_2.setTypeface(null, Typeface.BOLD);
    }
}
