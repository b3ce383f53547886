/*
 * Drives a car-tracker settings screen in which each button opens a dialog that stores a value in
 * the "car_prefs_2" preferences and, for some dialogs, sends a text command to the tracker. A
 * command goes by SMS to the stored car phone when the connection method is 0. When the method is
 * 1, it goes as a POST to a main URL, with one retry on a fallback URL, using a serial and token
 * read from "login_2". The birth-date path converts a Solar Hijri date typed into three fields to
 * a Gregorian one, shows it for confirmation, then saves it and sends "birthMM/DD". onCreate loads
 * selectedConnectionIndex_2, selectedSubId_2 and userPhoneNumber_2 from preferences, and the send
 * paths read them, so views must be looked up before the loaders run.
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
import android.text.InputType;
import android.view.Gravity;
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

/**
 * Extends BaseActivity, which supplies mainLayout. The other fields hold the views found in
 * onCreate and the settings read from preferences.
 */
public class SettingKhodro2 extends BaseActivity {

    Button btnDefineUser, btnRegisterPhone, btnBack;
    Button btnBirthDate, btnAccidentUser, btnUserPhone;
    Button btnSettingsCar, btnSelectSim, btnPayments;
    TextView btnHelp;

    /**
     * Connection method, where 0 is SMS and 1 is internet. Every branch that picks a transport
     * compares against 1, so any other stored value behaves as SMS.
     */
    private int selectedConnectionIndex_2 = 0;
    private int selectedSimIndex_2 = 0;
    /**
     * Subscription id that picks the SIM for SMS. -1 means none was chosen, and
     * sendSMSWithSimSelection_2 then uses the default SmsManager.
     */
    private int selectedSubId_2 = -1;
    /**
     * Optional user phone, where empty means none. It is prefixed to internet commands and also
     * posted as its own user_phone parameter.
     */
    private String userPhoneNumber_2 = "";

    /**
     * Request code passed with each SEND_SMS permission request made from this screen.
     */
    private static final int PERMISSION_REQUEST_SMS = 105;

    /**
     * Primary endpoint for internet commands. On a network error the same request is retried once
     * against the fallback constant below.
     */
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://backup.example/send-net.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity_setting_khodro1 layout, and every id below is looked up in it.
        setContentView(R.layout.activity_setting_khodro1);

        mainLayout = findViewById(R.id.settingMainLayout);

        // Views must be found before the load calls below, because those calls set text on
        // btnSelectSim and btnBirthDate.
        btnSettingsCar = findViewById(R.id.btnSettingsCar);
        btnRegisterPhone = findViewById(R.id.btnRegisterPhone);
        btnDefineUser = findViewById(R.id.btnDefineUser);
        btnSelectSim = findViewById(R.id.btnSelectSim);
        btnBirthDate = findViewById(R.id.btnBirthDate);
        btnAccidentUser = findViewById(R.id.btnAccidentUser);
        btnPayments = findViewById(R.id.btnPayments);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnUserPhone = findViewById(R.id.btnUserPhone);

        // Restores the connection method and SIM, the saved birth date into the button label, and
        // the user phone, so dialogs open with the stored values.
        loadSavedSettings_2();
        loadSavedBirthDate_2();
        loadUserPhoneNumber_2();

        // Styling runs after loading, so it applies to the restored labels too.
        applyButtonStyle(btnSettingsCar, btnRegisterPhone, btnDefineUser, btnSelectSim, btnBirthDate, btnAccidentUser, btnPayments, btnUserPhone);
        applyBackButtonStyle(btnBack);

        btnBirthDate.setOnClickListener(v -> showManualDateEntryDialog_2());
        btnBack.setOnClickListener(v -> finish());
        btnSettingsCar.setOnClickListener(v -> startActivity(new Intent(this, CarSettingsActivity2.class)));
        btnRegisterPhone.setOnClickListener(v -> showPhoneDialog_2());
        btnDefineUser.setOnClickListener(v -> showUserMessageDialog_2());
        btnUserPhone.setOnClickListener(v -> showUserPhoneDialog_2());
        btnSelectSim.setOnClickListener(v -> showConnectionMethodDialog_2());
        btnAccidentUser.setOnClickListener(v -> showAccidentUserDialog_2());
        btnPayments.setOnClickListener(v -> startActivity(new Intent(this, AnnualPaymentActivity2.class)));

        btnHelp.setOnClickListener(v -> {
            String helpMsg =
                    "ابتدا شماره تلفن موجود در داخل ردیاب و شماره تلفن کاربر را در فیلد مربوطه وارد نمایید،\n" +
                            "سپس کد کاربر درج شده در برگه ارسالی را در فیلد مربوطه وارد کرده و منتظر پاسخ دستگاه بمانید.\n" +
                            "در ادامه، در صورت نیاز، شماره موبایل کاربر (مانند عمو، دایی یا فامیل) جهت اطلاع\u200cرسانی در مواقع تصادف سنگین را وارد کنید و در نهایت، تاریخ تولد خود را به میلادی تبدیل نموده و از طریق تقویم تنظیم نمایید.\n" +

                            "نکات مهم:\n" +
                            "۱. روش ارتباط با خودرو (پیامک یا اینترنت) از طریق گزینه مربوطه قابل تغییر است.\n" +
                            "۲. در گوشی\u200cهایی که مجوز ارسال پیامک محدود شده است یا در مواقع ضروری، پیشنهاد می\u200cشود از بستر اینترنت استفاده شود. در غیر این صورت، جهت حفظ امنیت سایبری، از بستر پیامک استفاده نمایید.\n" +
                            "۳. در بستر اینترنتی: دستورات ارسالی از طریق اینترنت ارسال و دستورات برگشتی از دستگاه از طریق پیامک دریافت می\u200cشوند. همچنین نقشه\u200cهای آنلاین توسط اینترنت بارگذاری می\u200cشوند.\n" +
                            "۴. در بستر پیامکی: تمامی دستورات از طریق پیامک ارسال و دریافت می\u200cگردد و نقشه\u200cها تنها در صورت نیاز به بارگذاری اینترنتی، از اینترنت استفاده می\u200cکنند.\n" +
                            "۵. در صورتی که از بستر اینترنت استفاده شود چنانچه سامانه غیرفعال باشد کلمه gprson را به شماره تلفن داخل ردیاب پیامک کنید.\n" +
                            "۶. برای روشن یا خاموش کردن اینترنت ردیاب و سامانه در حالت پیامکی، از کلیدهای سبز و مشکی موجود در قسمت «مدیریت ردیابی» استفاده کنید.";

            AlertDialog helpDialog = new AlertDialog.Builder(this)
                    .setTitle("راهنمای تنظیمات")
                    .setMessage(helpMsg)
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();

            helpDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            helpDialog.show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Defaults to SMS, SIM 0 and no subscription when the keys are absent, then refreshes the
     * connection button label.
     */
    private void loadSavedSettings_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedConnectionIndex_2 = prefs.getInt("connection_method", 0);
        selectedSimIndex_2 = prefs.getInt("selected_sim", 0);
        selectedSubId_2 = prefs.getInt("selected_sub_id", -1);
        updateConnectionButtonText_2();
    }

    private void updateConnectionButtonText_2() {
        // The null check covers a call made before btnSelectSim has been looked up.
        if (btnSelectSim != null) {
            if (selectedConnectionIndex_2 == 1) {
                btnSelectSim.setText("🌐 بستر ارتباطی: اینترنت");
            } else {
                btnSelectSim.setText("📶 بستر ارتباطی: پیامک");
            }
        }
    }

    // ============================================================
    // بخش تبدیل تاریخ شمسی به میلادی و نمایش تعاملی
    // ============================================================

    private int[] toGregorian(int jYear, int jMonth, int jDay) {
        // Converts a Solar Hijri date to its day of the year, shifts it by 79 days into Gregorian
        // year jYear + 621, then walks the Gregorian month lengths. Example: 1404/01/01 is day 1,
        // which becomes day 80 of 2025, and 80 − 31 − 28 = 21 gives 2025/03/21.
        int[] gDate = new int[3];
        int gYear, gMonth = 0, gDay = 0;
        // Index 0 is padding so that index i is month i: six 31-day months, five 30-day months,
        // then 29 for the last month.
        int jDaysInMonth[] = {0, 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        int jYearCycle = jYear % 33;
        int jDayOfYear = 0;

        // Sums the full months before jMonth; for example, jMonth 3 adds 31 + 31 = 62 before the
        // day is added.
        for (int i = 1; i < jMonth; i++) {
            jDayOfYear += jDaysInMonth[i];
        }
        jDayOfYear += jDay;

        gYear = jYear + 621;
        int g_daysInGregorianYear;
        // The offset 79 maps Persian day 1 to Gregorian day 80 of a non-leap year.
        int gDayOfYear = jDayOfYear + 79;

        // Gregorian leap rule: divisible by 4 and not by 100, or divisible by 400.
        if (((gYear % 4 == 0) && (gYear % 100 != 0)) || (gYear % 400 == 0)) {
            g_daysInGregorianYear = 366;
        } else {
            g_daysInGregorianYear = 365;
        }

        // Days past the end of the Gregorian year roll into the next year. Example: 1403/12/29 is
        // day 336 + 29 = 365, and 365 + 79 = 444. Since 2024 has 366 days, this becomes day 78 of
        // 2025, which is 19 March.
        if (gDayOfYear > g_daysInGregorianYear) {
            gDayOfYear -= g_daysInGregorianYear;
            gYear++;
        }

        int[] gDaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // The leap test runs again because the rollover may have moved gYear forward, and
        // February's length must match the final year.
        if (((gYear % 4 == 0) && (gYear % 100 != 0)) || (gYear % 400 == 0)) {
            gDaysInMonth[1] = 29;
        }

        int i;
        // Subtracts each month's length until the remainder fits, and gMonth is 1-based. For
        // example, day 78 minus 31 and 28 leaves 19 in month 3.
        for (i = 0; i < 12; i++) {
            if (gDayOfYear <= gDaysInMonth[i]) {
                gMonth = i + 1;
                gDay = gDayOfYear;
                break;
            } else {
                gDayOfYear -= gDaysInMonth[i];
            }
        }

        gDate[0] = gYear;
        gDate[1] = gMonth;
        gDate[2] = gDay;
        return gDate;
    }

    /**
     * Builds the three numeric fields in code and validates them only when the positive button is
     * pressed. AlertDialog closes on that press, so a rejected entry requires reopening the dialog
     * from the button.
     */
    private void showManualDateEntryDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ثبت تاریخ تولد (شمسی)");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        final EditText inputYear = new EditText(this);
        inputYear.setHint("سال (مثال: 1404)");
        inputYear.setGravity(Gravity.CENTER);
        inputYear.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputYear.setMaxLines(1);
        layout.addView(inputYear);

        final EditText inputMonth = new EditText(this);
        inputMonth.setHint("ماه (01 تا 12)");
        inputMonth.setGravity(Gravity.CENTER);
        inputMonth.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputMonth.setMaxLines(1);
        layout.addView(inputMonth);

        final EditText inputDay = new EditText(this);
        inputDay.setHint("روز (01 تا 31)");
        inputDay.setGravity(Gravity.CENTER);
        inputDay.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputDay.setMaxLines(1);
        layout.addView(inputDay);

        builder.setView(layout);

        builder.setPositiveButton("تبدیل و ثبت", (dialog, which) -> {
            String yStr = inputYear.getText().toString().trim();
            String mStr = inputMonth.getText().toString().trim();
            String dStr = inputDay.getText().toString().trim();

            // Any empty field stops here with a toast, before parsing.
            if (yStr.isEmpty() || mStr.isEmpty() || dStr.isEmpty()) {
                Toast.makeText(this, "\u0644\u0637\u0641\u0627\u064f\u064b تمامی فیلدها را پر کنید", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                int year = Integer.parseInt(yStr);
                int month = Integer.parseInt(mStr);
                int day = Integer.parseInt(dStr);

                // Only coarse ranges are checked, month 1–12 and day 1–31 for every month; the
                // converter gets the rest as entered.
                if (month < 1 || month > 12 || day < 1 || day > 31) {
                    Toast.makeText(this, "ماه یا روز وارد شده نامعتبر است", Toast.LENGTH_SHORT).show();
                    return;
                }

                convertAndProcessDate_2(year, month, day);

            } catch (NumberFormatException e) {
                // TYPE_CLASS_NUMBER limits the keyboard, but text that still fails to parse, such
                // as a number too large for an int, lands here.
                Toast.makeText(this, "\u0644\u0637\u0641\u0627\u064f\u064b فقط عدد وارد کنید", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("لغو", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * The device command carries only month and day, while the display string keeps the year.
     */
    private void convertAndProcessDate_2(int jYear, int jMonth, int jDay) {
        try {
            int[] gDate = toGregorian(jYear, jMonth, jDay);
            int gYear = gDate[0];
            int gMonth = gDate[1];
            int gDayVal = gDate[2];

            // Zero-pads single digits: month 3, day 21 and year 2025 give "birth03/21" and
            // "2025/03/21".
            String gMonthStr = (gMonth < 10) ? "0" + gMonth : "" + gMonth;
            String gDayStr = (gDayVal < 10) ? "0" + gDayVal : "" + gDayVal;

            String smsCommand_2 = "birth" + gMonthStr + "/" + gDayStr;
            String displayDate_2 = gYear + "/" + gMonthStr + "/" + gDayStr;

            showFinalResultDialog_2(displayDate_2, smsCommand_2);

        } catch (Exception e) {
            // Catches anything the conversion throws, so a bad date becomes a toast instead of an
            // exception in the click handler.
            e.printStackTrace();
            Toast.makeText(this, "خطا در تبدیل تاریخ. \u0644\u0637\u0641\u0627\u064f\u064b مقادیر را چک کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirming saves the Gregorian date and puts it on the button before sending, so it is kept
     * even if the send then fails. The correction button opens a fresh, empty entry dialog.
     */
    private void showFinalResultDialog_2(String gregorianDate, String smsContent) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("تاریخ میلادی")
                .setMessage("تاریخ میلادی ثبت شده: " + gregorianDate + "\nآیا مایلید ارسال شود؟")
                .setPositiveButton("تایید و ارسال", (d, w) -> {
                    btnBirthDate.setText("🎂 تاریخ تولد: " + gregorianDate);
                    saveBirthDateSimple_2(gregorianDate);

                    // Splitting the display date on "/" acts as a format check, since a
                    // well-formed date has exactly three parts.
                    String[] parts = gregorianDate.split("/");
                    if (parts.length == 3) {
                        // The internet command is the SMS one, with the slash, e.g. "birth03/21".
                        if (selectedConnectionIndex_2 == 1) {
                            sendViaInternet_2(smsContent);
                        } else {
                            String phone_2 = getCarPhoneNumber_2();
                            // checkSelfPermission returns PERMISSION_GRANTED (0) or
                            // PERMISSION_DENIED (-1), so >= 0 means granted.
                            if (phone_2 != null && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) >= 0) {
                                sendSMSWithSimSelection_2(phone_2, smsContent, selectedSubId_2);
                            } else if (phone_2 == null) {
                                Toast.makeText(this, "شماره خودرو ثبت نشده است", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "برای ارسال تاریخ تولد نیاز به مجوز پیامک دارید", Toast.LENGTH_SHORT).show();
                                // After the request the date is not resent; the user has to
                                // confirm again once permission is granted.
                                requestSmsPermission_2();
                            }
                        }
                    } else {
                        Toast.makeText(this, "فرمت تاریخ نامعتبر است", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("اصلاح", (d, w) -> showManualDateEntryDialog_2())
                .create();
        dialog.show();
    }

    // ============================================================
    // متدهای کمکی
    // ============================================================

    private void requestSmsPermission_2() {
        // Requests permission only when it is not yet granted, so calling this while granted does
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "⛔ مجوز ارسال پیامک داده نشده، در حال درخواست مجوز...", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.SEND_SMS},
                    PERMISSION_REQUEST_SMS
            );
        }
    }

    /**
     * Returns null when no car phone was saved, and callers treat null as not registered. The
     * dialog that saves the number never stores an empty string.
     */
    private String getCarPhoneNumber_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        return prefs.getString("car_phone", null);
    }

    /**
     * Ignores null or empty dates, leaving any previously saved value in place.
     */
    private void saveBirthDateSimple_2(String date) {
        if (date != null && !date.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
            prefs.edit().putString("birthday_date", date).apply();
        }
    }

    /**
     * Overwrites the button text only when a date was saved; otherwise the layout's own label
     * stays.
     */
    private void loadSavedBirthDate_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        String savedDate = prefs.getString("birthday_date", null);
        if (savedDate != null && !savedDate.isEmpty()) {
            btnBirthDate.setText("🎂 تاریخ تولد: " + savedDate);
        }
    }

    /**
     * Prefills from the in-memory number. Saving updates both the field and the preference, and
     * empty input is ignored, so this dialog cannot clear the number.
     */
    private void showUserPhoneDialog_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        final EditText input = new EditText(this);
        input.setHint("شماره موبایل کاربر");
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setText(userPhoneNumber_2);

        new AlertDialog.Builder(this)
                .setTitle("ثبت شماره تماس کاربر")
                .setView(input)
                .setPositiveButton("ذخیره", (d, w) -> {
                    String phone_2 = input.getText().toString().trim();
                    if (!phone_2.isEmpty()) {
                        userPhoneNumber_2 = phone_2;
                        prefs.edit().putString("user_phone", phone_2).apply();
                        Toast.makeText(this, "شماره کاربر ذخیره شد", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = prefs.getString("user_phone", "");
    }

    /**
     * Stores the tracker's SIM number, which every SMS send reads. Empty input leaves the stored
     * number unchanged.
     */
    private void showPhoneDialog_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        final EditText input = new EditText(this);
        input.setHint("شماره تلفن خودرو");
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setText(prefs.getString("car_phone", ""));

        new AlertDialog.Builder(this)
                .setTitle("ثبت شماره خودرو")
                .setView(input)
                .setPositiveButton("ذخیره", (d, w) -> {
                    String phone_2 = input.getText().toString().trim();
                    if (!phone_2.isEmpty()) {
                        prefs.edit().putString("car_phone", phone_2).apply();
                        Toast.makeText(this, "شماره ذخیره شد", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    /**
     * Uses a one-element array because the lambdas can only capture effectively final locals.
     * Cancel leaves both the field and the preference untouched.
     */
    private void showConnectionMethodDialog_2() {
        String[] connectionOptions = new String[]{"پیامک ", "اینترنت "};
        int[] chosen_2 = {selectedConnectionIndex_2};
        new AlertDialog.Builder(this)
                .setTitle("نحوه ارتباط با خودرو")
                .setSingleChoiceItems(connectionOptions, selectedConnectionIndex_2, (d, w) -> {
                    // A tap only marks the option. The confirm button makes it the method and
                    // writes it to prefs.
                    chosen_2[0] = w;
                })
                .setPositiveButton("تایید", (d, w) -> {
                    selectedConnectionIndex_2 = chosen_2[0];
                    SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
                    prefs.edit().putInt("connection_method", selectedConnectionIndex_2).apply();
                    updateConnectionButtonText_2();
                    // Switching to SMS reloads the SIM choice from preferences, so the next SMS
                    // uses the stored subscription.
                    if (selectedConnectionIndex_2 == 0) {
                        loadSimSelectionFromPrefs_2();
                    }
                    Toast.makeText(this,
                            selectedConnectionIndex_2 == 1 ? "ارتباط از طریق اینترنت تنظیم شد" : "ارتباط از طریق پیامک تنظیم شد",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    /**
     * Uses the same keys and defaults as loadSavedSettings_2, without refreshing the label.
     */
    private void loadSimSelectionFromPrefs_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSubId_2 = prefs.getInt("selected_sub_id", -1);
        selectedSimIndex_2 = prefs.getInt("selected_sim", 0);
    }

    /**
     * Saves the typed code, then sends it unchanged as the command. Empty input does nothing.
     */
    private void showUserMessageDialog_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        final EditText input = new EditText(this);
        input.setHint("کد کاربر 10 رقمی 1 یا 2");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(prefs.getString("user_code", ""));

        new AlertDialog.Builder(this)
                .setTitle("تعریف کاربر")
                .setView(input)
                .setPositiveButton("ارسال", (d, w) -> {
                    String message_2 = input.getText().toString().trim();
                    if (!message_2.isEmpty()) {
                        prefs.edit().putString("user_code", message_2).apply();

                        if (selectedConnectionIndex_2 == 1) {
                            sendViaInternet_2(message_2);
                        } else {
                            String phone_2 = getCarPhoneNumber_2();
                            if (phone_2 != null) {
                                // When permission is missing, the code stays saved but is not sent
                                // until the user presses send again.
                                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    Toast.makeText(this,
                                            "⛔ مجوز پیامک وجود ندارد، \u0644\u0637\u0641\u0627\u064f\u064b مجوز را تأیید کنید",
                                            Toast.LENGTH_LONG).show();
                                    requestSmsPermission_2();
                                    return;
                                }
                                // sendSMSWithSimSelection_2 repeats the permission and number
                                // checks, so every caller gets them.
                                sendSMSWithSimSelection_2(phone_2, message_2, selectedSubId_2);
                            } else {
                                Toast.makeText(this, "شماره خودرو ثبت نشده است", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    /**
     * Asks for SEND_SMS up front without waiting for the answer, then shows the dialog whatever
     * the outcome.
     */
    private void showAccidentUserDialog_2() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    PERMISSION_REQUEST_SMS);
        }

        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        final EditText input = new EditText(this);
        input.setHint("شماره موبایل کاربر تصادف");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(prefs.getString("accident_user_phone", ""));

        new AlertDialog.Builder(this)
                .setTitle("تعریف کاربر تصادف")
                .setView(input)
                .setPositiveButton("ارسال", (d, w) -> {
                    String phone_2 = input.getText().toString().trim();
                    // Drops one leading zero before saving and sending, so "0123" becomes "123"
                    // and the command is "tms123". Empty input is saved and sent as a bare "tms".
                    if (phone_2.startsWith("0")) {
                        phone_2 = phone_2.substring(1);
                    }
                    prefs.edit().putString("accident_user_phone", phone_2).apply();

                    if (selectedConnectionIndex_2 == 1) {
                        sendViaInternet_2("tms" + phone_2);
                    } else {
                        String carPhone = getCarPhoneNumber_2();
                        if (carPhone == null) {
                            Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // No permission check is made here; sendSMSWithSimSelection_2 stops with a
                        // toast when permission is missing.
                        sendSMSWithSimSelection_2(carPhone, "tms" + phone_2, selectedSubId_2);
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    /**
     * Gives every passed button the same background, white bold single-line text and an 80 px
     * height. The birth-date button gets 12 sp text instead of 16 sp to fit its longer date label.
     */
    private void applyButtonStyle(Button... buttons) {
        for (Button b : buttons) {
            b.setBackgroundResource(R.drawable.bg_burgundy);
            b.setTextColor(Color.WHITE);
            b.setHeight(80);

            if (b == btnBirthDate) {
                b.setTextSize(12);
                b.setMaxLines(1);
            } else {
                b.setTextSize(16);
                b.setMaxLines(1);
            }

            b.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * The back button gets its own blue background, a 60 px height and 12 sp text.
     */
    private void applyBackButtonStyle(Button btnBack) {
        btnBack.setBackgroundResource(R.drawable.bg_blue);
        btnBack.setTextColor(Color.WHITE);
        btnBack.setHeight(60);
        btnBack.setTextSize(12);
        btnBack.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Checks permission and number, picks the SmsManager for the subscription, then sends. Any
     * exception is shown as a toast with its message.
     */
    private void sendSMSWithSimSelection_2(String phoneNumber, String message, int subId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;

        try {
            // An id of -1, or any error getting the per-subscription manager, falls back to the
            // default manager, and the null check covers a null return.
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
            // From Android 12 on, the message is split into parts and sent as multipart, with one
            // sent intent per part, all sharing a single PendingIntent. FLAG_IMMUTABLE is set
            // because Android 12 requires a mutability flag on PendingIntents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                // Below Android 12 a single-part send is used, with no sent or delivery callbacks.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }

            // This toast means the message was handed to SmsManager, not that the tracker received
            // it.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs both the serial, stored under "username", and the token from the login_2 preferences;
     * if either is missing, nothing is sent.
     */
    private void sendViaInternet_2(String command) {
        SharedPreferences prefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String savedSerial = prefs.getString("username", null);
        String savedToken = prefs.getString("token", null);

        if (savedSerial != null && savedToken != null) {
            String finalCommand = command;
            // When a user phone is stored it is prepended with a space, e.g. "09121234567
            // birth03/21". Otherwise the bare command is sent.
            if (!userPhoneNumber_2.isEmpty()) {
                finalCommand = userPhoneNumber_2 + " " + command;
            }
            // Always starts on the main server, and sendViaInternetRequest_2 handles the fallback.
            sendViaInternetRequest_2(URL_SEND_COMMAND, savedSerial, savedToken, finalCommand, true);
        } else {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts serial, token and command as form fields and expects JSON with a boolean "status" and,
     * on failure, a "msg". A network error on the main server retries once on the fallback with
     * isMainServer false. That allows at most two attempts, and an error on the second shows the
     * final toast.
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, boolean isMainServer) {
        // The app's one request queue takes every send, including the fallback retry.
        RequestQueue queue = VolleyQueue.get(this);
        // The loading toast is cancelled in both callbacks, so it does not outlast the reply.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        StringRequest postReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    try {
                        org.json.JSONObject obj = new org.json.JSONObject(response);
                        // A body that is not JSON, or one missing either key, throws and is
                        // reported as an invalid server response.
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
                    if (isMainServer) {
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so user_phone carries
                // userPhoneNumber_2 at that moment; the same number may already lead the net
                // command.
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber_2);
                return params;
            }
        };
        // Adding to the queue returns at once, and both callbacks run later on the main thread.
        queue.add(postReq);
    }
}
