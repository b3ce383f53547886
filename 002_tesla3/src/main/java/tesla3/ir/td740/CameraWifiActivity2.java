/*
 * Sends camera and Wi-Fi commands to a car unit, either as an SMS to the stored car number or as a
 * POST to a backend, depending on the saved connection method (1 means internet, anything else
 * means SMS). Turning Wi-Fi on first collects hotspot credentials in a dialog and sends them as
 * "user:...,pass:...". It then shows a progress dialog that can't be cancelled and listens for an
 * incoming SMS whose body is a dotted IPv4 address, which is opened in a browser. A 40-second
 * timeout, the back button, pausing, the dialog's cancel button and destruction all lead to
 * cancelWaitingSms_2, which removes the progress dialog, the receiver and any pending timeout.
 * Internet requests are retried once against a fallback URL after a network error.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CameraWifiActivity2 extends BaseActivity {

    /**
     * Non-null from waitForIpSms_2 registering it until cancelWaitingSms_2 unregisters and clears
     * it.
     */
    private BroadcastReceiver smsReceiver_2;
    /**
     * Set when a matching IP SMS arrives, so the delayed timeout posted in waitForIpSms_2 skips
     * its cancel and failure toast.
     */
    private boolean smsReceived_2 = false;
    /**
     * Created while the activity is being built, so the timeout runnable runs on that thread;
     * removeCallbacksAndMessages(null) in cancelWaitingSms_2 drops every pending post.
     */
    private Handler handler_2 = new Handler();
    /**
     * Timeout for the IP SMS in milliseconds: 40 * 1000 = 40000 ms.
     */
    private static final int WAIT_TIME = 40 * 1000;
    private ProgressDialog progressDialog_2;

    /**
     * 0 picks the first SIM and any other value picks the second; see
     * getSubscriptionIdByUserSelection_2.
     */
    private int selectedSimIndex_2 = 0;
    /**
     * 1 routes commands through the internet backend; every other value uses SMS.
     */
    private int selectedConnectionIndex_2 = 0;
    /**
     * Empty means no number is stored; when non-empty it is prefixed to internet commands and also
     * posted separately as user_phone.
     */
    private String userPhoneNumber_2 = ""; // شماره موبایل کاربر

    // --- آدرس‌های بک‌اند ---
    private static final String URL_SEND_COMMAND = "https://carserver.example/send-net.php";
    /**
     * Used only after the primary URL fails with a network error; if this one fails too, the user
     * sees a toast.
     */
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.carserver.example/send-net.php";

    /**
     * Lets the back callback and onPause tell whether the Wi-Fi dialog is on screen; the field
     * keeps pointing at the last dialog after dismissal, so the checks rely on isShowing().
     */
    private AlertDialog wifiDialog_2; // متغیر برای نگهداری دیالوگ وای‌فای و کنترل بک

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_wifi);

        mainLayout = findViewById(R.id.mainLayout);

        TextView btnWifiOn = findViewById(R.id.btnWifiOn);
        TextView btnWifiOff = findViewById(R.id.btnWifiOff);
        TextView btnPhotoNoFlash = findViewById(R.id.btnPhotoNoFlash);
        TextView btnPhotoFlash = findViewById(R.id.btnPhotoFlash);
        TextView btnHelp = findViewById(R.id.btnHelp);
        TextView btnBack = findViewById(R.id.btnBack);

        // دریافت تنظیمات
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        // The SIM and connection choices are read only here, so a change made elsewhere takes
        // effect the next time this activity is created; the user phone, by contrast, is reloaded
        // in onResume.
        selectedSimIndex_2 = prefs_2.getInt("selected_sim", 0);
        selectedConnectionIndex_2 = prefs_2.getInt("connection_method", 0);

        // دریافت شماره کاربر
        loadUserPhoneNumber_2();

        btnWifiOn.setOnClickListener(v -> showWifiDialog_2());
        // Wi-Fi off takes the plain command path and never waits for an IP reply.
        btnWifiOff.setOnClickListener(v -> sendCommand_2("wifioff"));

        TextView btnEmergency = findViewById(R.id.btnEmergencyWifi);
        btnEmergency.setOnClickListener(v -> {
            startActivity(new Intent(this, EmergencyWifiActivity2.class));
        });

        btnPhotoNoFlash.setOnClickListener(v -> {
            // The photo buttons also take the plain command path, so no IP wait follows them.
            sendCommand_2("flashno");
        });
        btnPhotoFlash.setOnClickListener(v -> {
            sendCommand_2("yesflash");
        });
        btnHelp.setOnClickListener(v -> showHelpDialog_2());

        btnBack.setOnClickListener(v -> finish());

        // دکمه بک دستگاه
        // این کار باعث می‌شود اگر گوشه دیالوگ وای‌فای باز باشد، با زدن بک دیالوگ بسته شود
        // و اگر دیالوگ باز نباشد، صفحه بسته شود.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // اگر دیالوگ وای‌فای باز است، آن را ببند (مثل کلیک روی لغو)
                if (wifiDialog_2 != null && wifiDialog_2.isShowing()) {
                    // Closing the dialog with back also ends any SMS wait, the same as the
                    // dialog's cancel button does.
                    wifiDialog_2.dismiss();
                    cancelWaitingSms_2();
                } else {
                    // اگر دیالوگ باز نبود، صفحه را ببند
                    cancelWaitingSms_2();
                    // Disabling the callback before finish() stops a further back press from
                    // re-entering this handler while the activity closes.
                    setEnabled(false);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // هر بار که صفحه ظاهر شد، شماره کاربر را بخوان (اگر کاربر در صفحه خانه تغییرش داده باشد)
        loadUserPhoneNumber_2();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // اگر دیالوگ باز نیست، انتظار پیامک را لغو کن
        if (wifiDialog_2 == null || !wifiDialog_2.isShowing()) {
            cancelWaitingSms_2();
        }
    }

    // دریافت شماره موبایل کاربر از حافظه
    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        // An empty default means no number, and the internet paths then add no prefix.
        userPhoneNumber_2 = prefs.getString("user_phone", "");
    }

    private void showHelpDialog_2() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنما")
                .setMessage(
                        " برای روشن کردن وای فای ابتدا فیلتر شکن تلفن همراه را خاموش کرده سپس نقطه اتصال وای فای گوشی خود را فعال کنید و یوزرنیم و پسورد نقطه اتصال گوشی خود را در کادر ایجاد شده بعد از روشن کردن وای فای درج نمایید و منتظر بمانید وای فای متصل شود.\n" +
                                "*جهت کارکرد بهتر مرورگر کروم را نصب نمایید.\n" +
                                "*دقت شود عکسبرداری پیامکی بوده و نیازی به روشن کردن وای فای ندارد.\n" +
                                "*دقت شود حتما بعد از اتمام کار وای فای را خاموش کنید تا مانع تخلیه باطری خودرو شود."
                )
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
        }

        // getButton returns the button only after show() has built the views, which is why styling
        // comes after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, android.graphics.Typeface.BOLD);
    }

    private void showWifiDialog_2() {

        // The credentials live in their own preference file and prefill the fields, so the last
        // user and pass that were sent reappear next time.
        SharedPreferences prefs_2 = getSharedPreferences("camera_wifi_2", MODE_PRIVATE);

        EditText edtUser = new EditText(this);
        edtUser.setHint("نام وای فای (user)");
        edtUser.setText(prefs_2.getString("user", ""));
        edtUser.setTextColor(Color.BLACK);
        edtUser.setHintTextColor(0xFF555555);
        edtUser.setBackgroundResource(R.drawable.bg_input_gray);
        edtUser.setElevation(6f);
        edtUser.setTextSize(15);
        LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        userParams.bottomMargin = 24;
        edtUser.setLayoutParams(userParams);

        EditText edtPass = new EditText(this);
        edtPass.setHint("رمز عبور (pass)");
        // The password class with text variation masks the typed characters.
        edtPass.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT |
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        edtPass.setText(prefs_2.getString("pass", ""));
        edtPass.setTextColor(Color.BLACK);
        edtPass.setHintTextColor(0xFF555555);
        edtPass.setBackgroundResource(R.drawable.bg_input_gray);
        edtPass.setElevation(6f);
        edtPass.setTextSize(15);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 40, 60, 20);
        layout.setBackgroundResource(R.drawable.bg_dialog_shadow_white);
        layout.setElevation(14f);

        layout.addView(edtUser);
        layout.addView(edtPass);

        // Kept in the field so the back handling and onPause can find this dialog.
        wifiDialog_2 = new AlertDialog.Builder(this)
                .setTitle("تنظیم وای فای دوربین")
                .setView(layout)
                .setCancelable(true) // اجازه بستن با کلید بک یا لمس بیرون
                .setPositiveButton("ارسال", (d, w) -> {

                    String user = edtUser.getText().toString().trim();
                    String pass = edtPass.getText().toString().trim();

                    // Returning here still closes the dialog, because AlertDialog buttons dismiss
                    // after their listener runs; the user has to reopen it to try again.
                    if (user.isEmpty() || pass.isEmpty()) {
                        Toast.makeText(this, "همه فیلدها را پر کنید", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The credentials are saved before sending, so they persist even if the send
                    // later fails.
                    prefs_2.edit()
                            .putString("user", user)
                            .putString("pass", pass)
                            .apply();

                    sendWifiOnCommand_2(user, pass);
                })
                .setNegativeButton("لغو", (d, w) -> cancelWaitingSms_2())
                .create();

        // شنونده کلید بازگشت برای بستن دیالوگ
        wifiDialog_2.setOnKeyListener((dialog, keyCode, event) -> {
            // Only ACTION_UP is handled, so one press acts once; returning true keeps the default
            // cancel handling from also running.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                cancelWaitingSms_2();
                wifiDialog_2.dismiss();
                return true; // رویداد مصرف شد
            }
            return false;
        });

        wifiDialog_2.show();

        TextView titleView = null;
        try {
            // The title view is looked up through the platform's alertTitle id; if it isn't found,
            // the title keeps its default style, and any lookup exception is ignored.
            int titleId = getResources().getIdentifier("alertTitle", "id", "android");
            titleView = wifiDialog_2.findViewById(titleId);
        } catch (Exception ignored) {}

        if (titleView != null) {
            titleView.setTextColor(Color.BLACK);
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            titleView.setTextSize(18);
        }

        if (wifiDialog_2.getWindow() != null) {
            wifiDialog_2.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
            wifiDialog_2.getWindow().setElevation(22f);
        }

        wifiDialog_2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        wifiDialog_2.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, android.graphics.Typeface.BOLD);
        wifiDialog_2.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        wifiDialog_2.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, android.graphics.Typeface.BOLD);
    }

    /**
     * Can run any number of times: the progress dialog is dismissed only when showing, unregister
     * exceptions are swallowed, and clearing an empty handler does nothing.
     */
    private void cancelWaitingSms_2() {
        dismissProgress_2();
        if (smsReceiver_2 != null) {
            try {
                unregisterReceiver(smsReceiver_2);
            } catch (Exception ignored) {}
            smsReceiver_2 = null;
        }
        handler_2.removeCallbacksAndMessages(null);
    }

    // --- تابع اصلی ارسال دستورات عادی ---
    private void sendCommand_2(String cmd) {
        // The internet route needs no car number or SMS permission; the login credentials are
        // checked in sendCommandViaInternet_2.
        if (selectedConnectionIndex_2 == 1) {
            Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT).show();
            sendCommandViaInternet_2(cmd);
        } else {
            SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
            String phone = prefs_2.getString("car_phone", null);
            // Only a missing key stops here; the SMS permission isn't checked on this path.
            if (phone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast loadingToast = Toast.makeText(this, "در حال ارسال پیامک...", Toast.LENGTH_SHORT);
            loadingToast.show();
            // When sendSmsMessage_2 returns false it has already shown its own error toast, so the
            // success toast is skipped.
            if (!sendSmsMessage_2(phone, cmd)) return;
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        }
    }

    // --- تابع ارسال دستور خاص وای‌فای (با قابلیت تشخیص مسیر درست) ---
    private void sendWifiOnCommand_2(String user, String pass) {
        // For example, user "home" and pass "1234" give "user:home,pass:1234".
        String wifiConfig = "user:" + user + ",pass:" + pass;

        // 1. اگر اینترنت انتخاب شده، فقط از طریق سرور اینترنت بفرست
        if (selectedConnectionIndex_2 == 1) {
            Toast.makeText(this, "دستور وای‌فای از طریق اینترنت ارسال شد", Toast.LENGTH_SHORT).show();
            // This toast appears before the request completes; the IP wait starts only if the
            // server's response carries status true.
            sendWifiCommandViaInternet_2(wifiConfig);

        } else {
            // 2. اگر پیامک انتخاب شده، فقط پیامک بفرست
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز ارسال پیامک داده نشده", Toast.LENGTH_SHORT).show();
                return;
            }

            SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
            String phone = prefs_2.getString("car_phone", null);
            if (phone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }

            Toast loadingToast = Toast.makeText(this, "در حال ارسال تنظیمات وای‌فای...", Toast.LENGTH_SHORT);
            loadingToast.show();

            if (!sendSmsMessage_2(phone, wifiConfig)) return;
            Toast.makeText(this, "پیام ارسال شد: " + wifiConfig, Toast.LENGTH_SHORT).show();

            // فقط وقتی پیامک رفت، شروع به انتظار برای دریافت IP کن
            showProgress_2();
            waitForIpSms_2();
        }
    }

    // --- تابع ارسال دستور وای‌فای (Web Login) ---
    private void sendWifiCommandViaInternet_2(String command) {
        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        if (serial_2 == null || token_2 == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت (Serial یا Token)", Toast.LENGTH_SHORT).show();
            return;
        }

        // اگر کاربر شماره خودش را وارد کرده بود، کل دستور را با شماره بفرست
        String combinedCommand = command;
        // With user phone P and config C, the posted net value becomes "P C"; an empty phone
        // leaves C unchanged.
        if (!userPhoneNumber_2.isEmpty()) {
            combinedCommand = userPhoneNumber_2 + " " + command;
        }

        // The two true flags make success start the IP wait and mark this as the primary-server
        // attempt, which allows one fallback.
        sendViaInternetRequest_2(URL_SEND_COMMAND, serial_2, token_2, combinedCommand, true, true);
    }

    // --- تابع عمومی ارسال درخواست (Network Request) ---
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, boolean isWifiCommand, boolean isMainServer) {

        RequestQueue queue = VolleyQueue.get(this);

        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        // The response is expected to be JSON with a boolean status and, on failure, a msg string.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // getBoolean throws when status is missing or not boolean, and that lands
                        // in the invalid-response toast; a missing msg on failure ends the same
                        // way.
                        boolean status = obj.getBoolean("status");

                        if (status) {
                            loadingToast.cancel();

                            if (isWifiCommand) {
                                // توجه: اگر سرور فقط گفته پیام ارسال شد، ما باید باز هم منتظر پیامک بمانیم
                                showProgress_2();
                                waitForIpSms_2();
                            } else {
                                Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A status of false shows the server's msg and does not try the
                            // fallback; only transport errors do.
                            loadingToast.cancel();
                            String msg = obj.getString("msg");
                            Toast.makeText(this, "خطا: " + msg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        loadingToast.cancel();
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingToast.cancel();

                    if (isMainServer) {
                        // Retries once with the same parameters against the fallback with
                        // isMainServer false, so a second failure ends in a toast rather than
                        // another retry.
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK, serial, token, command, isWifiCommand, false);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // net carries the command, which may have the phone prefix, while user_phone
                // repeats the stored number and is empty when none is stored.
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

    // --- تابع ارسال دستور عمومی (Web Login) ---
    private void sendCommandViaInternet_2(String command) {
        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        if (serial_2 == null || token_2 == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // اگر کاربر شماره داده بود، شماره را می‌چسبانیم
        String combinedCommand = command;
        if (!userPhoneNumber_2.isEmpty()) {
            // ساختار کامند: شماره فاصله دستور
            combinedCommand = userPhoneNumber_2 + " " + command;
        }

        // false and true: a plain command only toasts on success, and this is the primary-server
        // attempt.
        sendViaInternetRequest_2(URL_SEND_COMMAND, serial_2, token_2, combinedCommand, false, true);
    }

    // --- توابع کمکی پیامک و مرورگر ---
    /** Returns false when the SMS manager refused the message (its error is shown). */
    private boolean sendSmsMessage_2(String phoneNumber, String message) {
        // -1 from the lookup means no specific subscription was resolved, and the default SMS
        // manager is used.
        int subId = getSubscriptionIdByUserSelection_2(selectedSimIndex_2);
        SmsManager smsManager;
        if (subId != -1) {
            try {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } catch (Exception e) {
                smsManager = SmsManager.getDefault();
            }
        } else {
            smsManager = SmsManager.getDefault();
        }
        // Guards against a null manager from the per-subscription call.
        if (smsManager == null) smsManager = SmsManager.getDefault();
        try {
            // On Android 12 (S) and later the message is split with divideMessage and sent as
            // multipart, with the same immutable SMS_SENT intent attached to every part; earlier
            // versions send one text with no callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> pendingIntentsList = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) pendingIntentsList.add(sentPI);
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, pendingIntentsList, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // True means the manager accepted the request, not that the message was delivered.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال پیامک: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private int getSubscriptionIdByUserSelection_2(int userSelection) {
        // Without READ_PHONE_STATE the lookup gives up with -1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return -1;
        try {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
            List<SubscriptionInfo> activeSubs = subscriptionManager.getActiveSubscriptionInfoList();
            if (activeSubs == null || activeSubs.isEmpty()) return -1;
            // A single active SIM is used whatever the selection.
            if (activeSubs.size() == 1) return activeSubs.get(0).getSubscriptionId();
            if (activeSubs.size() >= 2) {
                // Subscriptions are mapped by their reported slot index; isSlotIndexWorking
                // records whether any of them reported slot 0 or 1.
                int slot0Id = -1; int slot1Id = -1; boolean isSlotIndexWorking = false;
                for (SubscriptionInfo info : activeSubs) {
                    int slotIndex = info.getSimSlotIndex();
                    if (slotIndex == 0) { slot0Id = info.getSubscriptionId(); isSlotIndexWorking = true; }
                    else if (slotIndex == 1) { slot1Id = info.getSubscriptionId(); isSlotIndexWorking = true; }
                }
                if (isSlotIndexWorking) {
                    // With slots reported, selection 0 maps to slot 0 and any other value to slot
                    // 1; for example, ids 3 and 5 in slots 0 and 1 with selection 1 give 5, and an
                    // empty slot gives -1.
                    if (userSelection == 0) return (slot0Id != -1) ? slot0Id : -1;
                    else return (slot1Id != -1) ? slot1Id : -1;
                } else {
                    // If no subscription reports slot 0 or 1, list order decides: selection 0
                    // takes the first entry and any other value the second.
                    return (userSelection == 0) ? activeSubs.get(0).getSubscriptionId() : activeSubs.get(1).getSubscriptionId();
                }
            }
        } catch (SecurityException e) { e.printStackTrace(); }
        // Reached only after a SecurityException, since every list size above returns earlier.
        return -1;
    }

    private void waitForIpSms_2() {
        // Reset so that a timeout from this wait isn't skipped because of an earlier success.
        smsReceived_2 = false;
        smsReceiver_2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // pdus is the extra of the SMS_RECEIVED broadcast, holding one byte array per
                // message part; each part's body is checked on its own.
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                if (pdus == null) return;
                for (Object pdu : pdus) {
                    try {
                        SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                        String msg = sms.getMessageBody();
                        if (msg != null && msg.trim().matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
                            smsReceived_2 = true;
                            // The receiver unregisters itself on the first match, so later SMS are
                            // ignored.
                            unregisterReceiver(this);
                            dismissProgress_2();
                            openBrowser("http://" + msg.trim());
                            return;
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        };
        // Passing BROADCAST_SMS means only broadcasters holding that permission can deliver to
        // this receiver.
        registerReceiver(smsReceiver_2, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
                Manifest.permission.BROADCAST_SMS, null);
        // After 40 seconds without a match, the wait is torn down and a failure toast is shown.
        handler_2.postDelayed(() -> {
            if (!smsReceived_2) {
                cancelWaitingSms_2();
                Toast.makeText(this, "متصل نشد", Toast.LENGTH_LONG).show();
            }
        }, WAIT_TIME);
    }

    private void openBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showProgress_2() {
        // Each call creates a new dialog and replaces the reference; because it can't be
        // cancelled, only cancelWaitingSms_2 or a matched SMS closes it.
        progressDialog_2 = new ProgressDialog(this);
        progressDialog_2.setMessage("در حال اتصال…");
        progressDialog_2.setCancelable(false);
        progressDialog_2.show();
    }

    private void dismissProgress_2() {
        try {
            // Exceptions from dismissing, for example after the window is gone, are swallowed.
            if (progressDialog_2 != null && progressDialog_2.isShowing()) progressDialog_2.dismiss();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes sure the receiver and the pending timeout don't outlive the activity.
        cancelWaitingSms_2();
    }
}
