/*
 * Settings screen for a vehicle tracker that keeps the tracker's phone number, a user phone, a
 * user code, an accident-contact number, a birth date and the connection method in the "car_prefs"
 * preferences, and sends commands to the device. Each button opens a dialog whose confirm handler
 * saves the value. For commands, the handler then branches on selectedConnectionIndex: 1 posts the
 * command to a main server through Volley, with one retry on a fallback server, and any other
 * value sends it as an SMS to the stored car phone through sendSMSWithSimSelection. The birth date
 * is typed as a Solar Hijri date, converted by toGregorian, shown for confirmation and sent as
 * "birthMM/DD". onCreate runs the three loaders after the views are bound, because they write
 * button text and fill the fields that the send paths read.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import org.json.JSONObject;

public class SettingKhodro1 extends BaseActivity {
    Button btnSettingsCar, btnRegisterPhone, btnDefineUser, btnBack, btnAccidentUser, btnPayments,btnSelectSim,btnBirthDate;
    TextView btnHelp;
    Button btnUserPhone;
    /**
     * 0 means SMS and 1 means internet; every send path treats any value other than 1 as SMS.
     * Loaded from the connection_method key.
     */
    private int selectedConnectionIndex = 0;
    private int selectedSimIndex = 0; // ایندکس سیم کارت
    /**
     * -1 makes sendSMSWithSimSelection use the default SmsManager; any other value selects that
     * subscription's manager.
     */
    private int selectedSubId = -1; // شناسه سیم‌کارتی که کاربر در سِتینگ انتخاب کرده (قابل اعمال)
    /**
     * Empty means no prefix; when set, sendViaInternet prepends it to the command and getParams
     * also sends it as the user_phone field.
     */
    private String userPhoneNumber = ""; // متغیر برای ذخیره شماره کاربر
    /**
     * Primary endpoint; on any Volley error the same command is posted once to the fallback URL
     * below.
     */
    private static final String URL_SEND_COMMAND = "https://tracker.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.tracker.example/send-net.php";
    /**
     * Request code passed with every SEND_SMS permission request made by this screen.
     */
    private static final int PERMISSION_REQUEST_SMS = 105; // کد یکتا برای مجوز

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_khodro1);
        mainLayout = findViewById(R.id.settingMainLayout);

        btnSettingsCar = findViewById(R.id.btnSettingsCar);
        btnRegisterPhone = findViewById(R.id.btnRegisterPhone);
        btnDefineUser = findViewById(R.id.btnDefineUser);
        btnSelectSim = findViewById(R.id.btnSelectSim);
        btnBirthDate=findViewById(R.id.btnBirthDate);
        btnAccidentUser = findViewById(R.id.btnAccidentUser);
        btnPayments = findViewById(R.id.btnPayments);
        btnBack = findViewById(R.id.btnBack);
        btnHelp=findViewById(R.id.btnHelp);
        btnUserPhone = findViewById(R.id.btnUserPhone);
        // These loaders must follow findViewById because they set btnSelectSim and btnBirthDate
        // text; loadUserPhoneNumber also fills userPhoneNumber, which sendViaInternet dereferences
        // without a null check.
        loadSavedSettings();
        loadSavedBirthDate();
        loadUserPhoneNumber();
        // btnBack gets its own smaller style, and btnHelp is a TextView, so neither is passed
        // here.
        applyButtonStyle(btnSettingsCar, btnRegisterPhone, btnDefineUser, btnSelectSim,btnBirthDate, btnAccidentUser, btnPayments,btnUserPhone);
        applyBackButtonStyle(btnBack);

        btnBirthDate.setOnClickListener(v -> {
            showManualDateEntryDialog();
        });
        btnBack.setOnClickListener(v -> finish());
        btnSettingsCar.setOnClickListener(v -> startActivity(new Intent(this, CarSettingsActivity.class)));
        btnRegisterPhone.setOnClickListener(v -> showPhoneDialog());
        btnDefineUser.setOnClickListener(v -> showUserMessageDialog());
        btnUserPhone.setOnClickListener(v->showUserPhoneDialog());
        btnSelectSim.setOnClickListener(v -> showConnectionMethodDialog());
        btnAccidentUser.setOnClickListener(v -> {
            showAccidentUserDialog();
        });
        btnPayments.setOnClickListener(v -> startActivity(new Intent(this, AnnualPaymentActivity.class)));
        btnHelp.setOnClickListener(v->{
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("راهنمای تنظیمات")
                    .setMessage("ابتدا شماره تلفن موجود در داخل ردیاب و شماره تلفن کاربر را در فیلد مربوطه وارد نمایید،\n" +
                            "سپس کد کاربر درج شده در برگه ارسالی را در فیلد مربوطه وارد کرده و منتظر پاسخ دستگاه بمانید.\n" +
                            "در ادامه، در صورت نیاز، شماره موبایل کاربر (مانند عمو، دایی یا فامیل) جهت اطلاع‌رسانی در مواقع تصادف سنگین را وارد کنید و در نهایت، تاریخ تولد خود را به میلادی تبدیل نموده و از طریق تقویم تنظیم نمایید.\n" +
                            "نکات مهم:\n" +
                            "۱. روش ارتباط با خودرو (پیامک یا اینترنت) از طریق گزینه مربوطه قابل تغییر است.\n" +
                            "۲. در گوشی‌هایی که مجوز ارسال پیامک محدود شده است یا در مواقع ضروری، پیشنهاد می‌شود از بستر اینترنت استفاده شود. در غیر این صورت، جهت حفظ امنیت سایبری، از بستر پیامک استفاده نمایید.\n" +
                            "۳. در بستر اینترنتی: دستورات ارسالی از طریق اینترنت ارسال و دستورات برگشتی از دستگاه از طریق پیامک دریافت می‌شوند. همچنین نقشه‌های آنلاین توسط اینترنت بارگذاری می‌شوند.\n" +
                            "۴. در بستر پیامکی: تمامی دستورات از طریق پیامک ارسال و دریافت می‌گردد و نقشه‌ها تنها در صورت نیاز به بارگذاری اینترنتی، از اینترنت استفاده می‌کنند.\n" +
                            "۵. در صورتی که از بستر اینترنت استفاده شود چنانچه سامانه غیرفعال باشد کلمه gprson را به شماره تلفن داخل ردیاب پیامک کنید.\n" +
                            "۶. برای روشن یا خاموش کردن اینترنت ردیاب و سامانه در حالت پیامکی، از کلیدهای سبز و مشکی موجود در قسمت «مدیریت ردیابی» استفاده کنید.")
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();
            // The background is set after create() and before show(), so the dialog first appears
            // with the rounded drawable.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            dialog.show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Restores the connection method and SIM choice from car_prefs; the defaults are 0 (SMS), SIM
     * index 0 and subscription -1 (default manager). It then refreshes the connection button
     * label.
     */
    private void loadSavedSettings() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);
        // بازیابی ایندکس سیم کارت
        selectedSimIndex = prefs.getInt("selected_sim", 0);
        // بازیابی شناسه سیم‌کارت انتخاب شده از سِتینگ (در صورت وجود)
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        updateConnectionButtonText();
    }

    private void updateConnectionButtonText() {
        // Guards against being called before the button is bound.
        if (btnSelectSim != null) {
            if (selectedConnectionIndex == 1) {
                btnSelectSim.setText("🌐 بستر ارتباطی: اینترنت");
            } else {
                btnSelectSim.setText("📶 بستر ارتباطی: پیامک");
            }
        }
    }

    /**
     * Converts a Solar Hijri date to Gregorian by taking its day-of-year, adding it to a fixed
     * Gregorian offset and walking the Gregorian month table. Example: 1404/1/1 gives day 1, gy =
     * 2025, gd = 80; 2025 is not leap, so 80 minus 31 minus 28 leaves 21 in March, giving {2025,
     * 3, 21}.
     */
    private int[] toGregorian(int jYear, int jMonth, int jDay) {
        int gy, gm, gd;
        // Index 0 is padding so that months can be indexed 1 to 12 directly.
        int[] g_d_m = {0, 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29}; // تعداد روزهای هر ماه شمسی

        // A year whose remainder mod 33 is one of these eight values gets a 30-day twelfth month;
        // 1403 % 33 = 17 qualifies, while 1404 % 33 = 18 does not.
        int h = jYear % 33;
        if (h == 1 || h == 5 || h == 9 || h == 13 || h == 17 || h == 22 || h == 26 || h == 30)
            g_d_m[12] = 30;

        int jDayNo = 0;
        // Sums the full months before jMonth and then adds the day, giving a 1-based day-of-year;
        // 12/29 in a leap year gives 6*31 + 5*30 + 29 = 365.
        for (int i = 1; i < jMonth; i++) jDayNo += g_d_m[i];
        jDayNo += jDay;

        // The first Solar day maps to Gregorian day 80 of year jYear + 621, hence the +79.
        gy = jYear + 621;
        gd = jDayNo + 79;

        int gy_leap = gy;
        // Leap status of the starting Gregorian year decides the rollover; only one subtraction is
        // needed because gd is at most 366 + 79.
        int days_in_year = ((gy_leap % 4 == 0 && gy_leap % 100 != 0) || (gy_leap % 400 == 0)) ? 366 : 365;

        // Example 1403/12/29: gd = 365 + 79 = 444 exceeds 366 for leap 2024, so gd becomes 78 in
        // 2025.
        if (gd > days_in_year) {
            gd -= days_in_year;
            gy++;
        }

        // Month lengths for the year after any rollover; continuing the 1403/12/29 example, 78
        // minus 31 minus 28 leaves 19, giving {2025, 3, 19}.
        int[] g_d_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0))
            g_d_month[1] = 29;

        gm = 0;
        for (int i = 0; i < 12; i++) {
            if (gd <= g_d_month[i]) {
                gm = i + 1;
                break;
            }
            gd -= g_d_month[i];
        }
        return new int[]{gy, gm, gd};
    }

    /**
     * Collects year, month and day in three numeric fields; each dialog opening builds new empty
     * fields, so the "correct" path from the result dialog starts blank.
     */
    private void showManualDateEntryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ثبت تاریخ تولد (شمسی)");

        // ایجاد یک کانتینر برای سه فیلد ورودی
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        // فیلد سال
        final EditText inputYear = new EditText(this);
        inputYear.setHint("سال (مثال: 1404)");
        inputYear.setGravity(Gravity.CENTER);
        inputYear.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputYear.setMaxLines(1);
        layout.addView(inputYear);

        // فیلد ماه
        final EditText inputMonth = new EditText(this);
        inputMonth.setHint("ماه (01 تا 12)");
        inputMonth.setGravity(Gravity.CENTER);
        inputMonth.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputMonth.setMaxLines(1);
        layout.addView(inputMonth);

        // فیلد روز
        final EditText inputDay = new EditText(this);
        inputDay.setHint("روز (01 تا 31)");
        inputDay.setGravity(Gravity.CENTER);
        inputDay.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputDay.setMaxLines(1);
        layout.addView(inputDay);

        builder.setView(layout);

        builder.setPositiveButton("تبدیل و ثبت", (dialog, which) -> {
            String yearStr = inputYear.getText().toString().trim();
            String monthStr = inputMonth.getText().toString().trim();
            String dayStr = inputDay.getText().toString().trim();

            // All three fields must be non-empty before parsing; otherwise only a toast is shown
            // and the dialog closes.
            if (!yearStr.isEmpty() && !monthStr.isEmpty() && !dayStr.isEmpty()) {
                try {
                    int year = Integer.parseInt(yearStr);
                    int month = Integer.parseInt(monthStr);
                    int day = Integer.parseInt(dayStr);

                    // بررسی مقادیر وارد شده
                    if (month < 1 || month > 12 || day < 1 || day > 31) {
                        Toast.makeText(this, "ماه یا روز وارد شده نامعتبر است", Toast.LENGTH_SHORT).show();
                        // Returning from the click lambda just skips conversion; the dialog has
                        // already been dismissed by the button.
                        return;
                    }

                    convertAndProcessDate(year, month, day);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "لطفاً فقط عدد وارد کنید", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "لطفاً تمامی فیلدها را پر کنید", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("لغو", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Builds two strings from one conversion: the SMS payload without the year and the display
     * text with it. For example, {2025, 3, 21} gives "birth03/21" and "2025/03/21".
     */
    private void convertAndProcessDate(int year, int month, int day) {
        try {
            // فراخوانی تابع تبدیل
            int[] gDate = toGregorian(year, month, day);

            int gYear = gDate[0];
            int gMonth = gDate[1];
            int gDay = gDate[2];

            // Zero-pads month and day to two digits so the device command always has the MM/DD
            // shape.
            String formattedGMonth = (gMonth < 10) ? "0" + gMonth : "" + gMonth;
            String formattedGDay = (gDay < 10) ? "0" + gDay : "" + gDay;

            // 1. تولید رشته برای ارسال پیامک (همیشه بدون سال: مثلا birth12/29)
            String smsContent = "birth" + formattedGMonth + "/" + formattedGDay;

            // 2. تولید رشته برای نمایش در دیالوگ (همیشه با سال: مثلا 2026/12/29)
            String displayDate = gYear + "/" + formattedGMonth + "/" + formattedGDay;

            // 3. نمایش به کاربر برای تایید (کاربر میلادی را با سال می‌بیند)
            showFinalResultDialog(displayDate, smsContent);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در تبدیل تاریخ. لطفاً مقادیر را چک کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On confirm, updates the button and stores the display date before any send, so they persist
     * even when sending fails or is refused. The SMS path then requires both a stored car phone
     * and the permission.
     */
    private void showFinalResultDialog(String gregorianDate, String smsContent) {
        // نمایش نهایی به کاربر
        new AlertDialog.Builder(this)
                .setTitle("تاریخ میلادی")
                .setMessage("تاریخ میلادی ثبت شده: " + gregorianDate + "\nآیا مایلید ارسال شود؟")
                .setPositiveButton("تایید و ارسال", (dialog, which) -> {
                    // 1. نمایش تاریخ کامل و دقیق روی دکمه
                    btnBirthDate.setText("🎂 تاریخ تولد: " + gregorianDate);

                    // 2. ذخیره تاریخ کامل در حافظه موبایل
                    saveBirthDateSimple(gregorianDate);

                    // 3. جدا کردن سال، ماه و روز از تاریخ میلادی
                    String[] parts = gregorianDate.split("/");

                    // Splits the year-bearing display date and requires exactly three
                    // slash-separated parts before sending smsContent.
                    if (parts.length == 3) {
                        if (selectedConnectionIndex == 1) {
                            sendViaInternet(smsContent);
                        }else {
                            // checkSelfPermission returns PERMISSION_GRANTED (0) or
                            // PERMISSION_DENIED (-1), so the >= 0 test below means granted.
                            String carPhone = getCarPhoneNumber();
                            // بررسی همزمان شماره موبایل و مجوز
                            if (carPhone != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) >= 0) {
                                sendSMSWithSimSelection(carPhone, smsContent, selectedSubId);
                            } else {
                                if (carPhone == null) {
                                    Toast.makeText(this, "شماره خودرو ثبت نشده است", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(this, "برای ارسال تاریخ تولد نیاز به مجوز پیامک دارید", Toast.LENGTH_SHORT).show();
                                    // Requests the permission after the toast; this branch itself
                                    // does not resend the birth date.
                                    requestSmsPermission();
                                }
                            }
                        }

                    }else {
                        Toast.makeText(this, "فرمت تاریخ نامعتبر است", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("اصلاح", (dialog, which) -> {
                    // Reopens the entry dialog so the user can type a new Solar date.
                    showManualDateEntryDialog();
                })
                .show();
    }
    /**
     * Asks only when SEND_SMS is not yet granted; the answer arrives asynchronously under
     * PERMISSION_REQUEST_SMS.
     */
    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "⛔ مجوز ارسال پیامک داده نشده، در حال درخواست مجوز...", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    /**
     * Returns null when no car number was ever saved, and callers treat null as missing.
     * showPhoneDialog never stores an empty string.
     */
    private String getCarPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        return prefs.getString("car_phone", null);
    }

    private void saveBirthDateSimple(String date) {
        // Ignores null or empty input so an existing stored date is not overwritten.
        if (date == null || date.isEmpty()) return;

        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        prefs.edit().putString("birthday_date", date).apply();
    }
    /**
     * Leaves the layout's default button text when no date is stored.
     */
    private void loadSavedBirthDate() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        String date = prefs.getString("birthday_date", null);
        if (date != null && !date.isEmpty()) {
            btnBirthDate.setText("🎂 تاریخ تولد: " + date);
        }
    }
    /**
     * Pre-fills the field from the in-memory userPhoneNumber rather than rereading preferences.
     */
    private void showUserPhoneDialog() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        EditText editText = new EditText(this);
        editText.setHint("شماره موبایل کاربر");
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setText(userPhoneNumber);

        new AlertDialog.Builder(this)
                .setTitle("ثبت شماره تماس کاربر")
                .setView(editText)
                .setPositiveButton("ذخیره", (d, w) -> {
                    String phone = editText.getText().toString().trim();
                    // Empty input leaves both the field and the stored number unchanged.
                    if (!phone.isEmpty()) {
                        // ذخیره در متغیر کلاس و حافظه
                        userPhoneNumber = phone;
                        prefs.edit().putString("user_phone", phone).apply();
                        Toast.makeText(this, "شماره کاربر ذخیره شد", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }
    private void loadUserPhoneNumber(){
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);

        // Defaults to an empty string rather than null, because sendViaInternet calls isEmpty() on
        // it.
        userPhoneNumber = prefs.getString("user_phone", "");

    }
    /**
     * Edits the car_phone key that getCarPhoneNumber reads for every SMS send.
     */
    private void showPhoneDialog() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        EditText editText = new EditText(this);
        editText.setHint("شماره تلفن خودرو");
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setText(prefs.getString("car_phone", ""));

        new AlertDialog.Builder(this)
                .setTitle("ثبت شماره خودرو")
                .setView(editText)
                .setPositiveButton("ذخیره", (d, w) -> {
                    String phone = editText.getText().toString().trim();
                    // An empty entry is ignored, so an existing number cannot be cleared from this
                    // dialog.
                    if (!phone.isEmpty()) {
                        prefs.edit().putString("car_phone", phone).apply();
                        Toast.makeText(this, "شماره ذخیره شد", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("لغو", null).show();
    }

    /**
     * The option order fixes the meaning of selectedConnectionIndex: position 0 is SMS and
     * position 1 is internet.
     */
    private void showConnectionMethodDialog() {
        String[] options = {"پیامک ", "اینترنت "};
        // The tapped option takes effect only on confirm.
        int[] chosen = {selectedConnectionIndex};
        // A one-element array lets the item-click lambda record the choice while the dialog is
        // open; the field and preferences change only in the positive handler.
        new AlertDialog.Builder(this)
                .setTitle("نحوه ارتباط با خودرو")
                .setSingleChoiceItems(options, selectedConnectionIndex, (dialog, which) -> chosen[0] = which)
                .setPositiveButton("تایید", (d, w) -> {
                    selectedConnectionIndex = chosen[0];
                    SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
                    prefs.edit().putInt("connection_method", selectedConnectionIndex).apply();
                    updateConnectionButtonText();

                    // If user selected SMS (index 0), load selected SIM preference if available
                    if (selectedConnectionIndex == 0) {
                        // اگر قبلاً سیم انتخاب شده باشد، از همان استفاده می‌کنیم
                        loadSimSelectionFromPrefs();
                    }

                    Toast.makeText(this, selectedConnectionIndex == 1 ? "ارتباط از طریق اینترنت تنظیم شد" : "ارتباط از طریق پیامک تنظیم شد", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("لغو", null).show();
    }

    // بارگذاری شناسه سیم‌کارت انتخاب شده از SharedPreferences
    private void loadSimSelectionFromPrefs() {
        // Uses the same keys and defaults as loadSavedSettings, so switching back to SMS picks up
        // the stored SIM choice.
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        selectedSimIndex = prefs.getInt("selected_sim", 0);
    }

    private void showUserMessageDialog() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        EditText editText = new EditText(this);
        // The entered text is sent unchanged as the command body; no length or format check is
        // made.
        editText.setHint("کد کاربر 10 رقمی 1 یا 2");
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(prefs.getString("user_code", ""));

        new AlertDialog.Builder(this).setTitle("تعریف کاربر").setView(editText).setPositiveButton("ارسال", (d, w) -> {
            String message = editText.getText().toString().trim();
            if (!message.isEmpty()) {
                // The code is saved before sending, so it is stored even when the send later
                // fails.
                prefs.edit().putString("user_code", message).apply();
                if (selectedConnectionIndex == 1) {
                    sendViaInternet(message);
                }else {
                    String carPhone = getCarPhoneNumber();
                    if (carPhone != null) {
                        // When permission is missing, only a request is made; the code is not
                        // resent after it is granted.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "⛔ مجوز پیامک وجود ندارد، لطفاً مجوز را تأیید کنید", Toast.LENGTH_LONG).show();
                            requestSmsPermission();
                        } else {
                            sendSMSWithSimSelection(carPhone, message, selectedSubId);
                        }
                    } else {
                        Toast.makeText(this, "شماره خودرو ثبت نشده است", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).setNegativeButton("لغو", null).show();
    }

    /**
     * Starts an asynchronous permission request and shows the dialog regardless of the outcome;
     * the SMS path is guarded again inside sendSMSWithSimSelection.
     */
    private void showAccidentUserDialog() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        EditText editText = new EditText(this);
        editText.setHint("شماره موبایل کاربر تصادف");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(prefs.getString("accident_user_phone", ""));

        new AlertDialog.Builder(this).setTitle("تعریف کاربر تصادف").setView(editText).setPositiveButton("ارسال", (d, w) -> {
            String phone = editText.getText().toString().trim();
            // Strips one leading zero, so "09121234567" is stored and sent as "9121234567", and
            // the command becomes "tms9121234567".
            if (phone.startsWith("0")) phone = phone.substring(1);
            prefs.edit().putString("accident_user_phone", phone).apply();
            if (selectedConnectionIndex == 1) {
                sendViaInternet("tms" + phone);
            } else {
                String carPhone = getCarPhoneNumber();
                // Only the missing car number is checked here; the permission and an empty number
                // are handled inside sendSMSWithSimSelection.
                if (carPhone == null) { Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show(); return; }
                sendSMSWithSimSelection(carPhone, "tms" + phone, selectedSubId);
            }
        }).setNegativeButton("لغو", null).show();
    }

    /**
     * The birth-date branch compares by reference, so it applies only when the btnBirthDate field
     * itself is passed in.
     */
    private void applyButtonStyle(Button... buttons) {
        for (Button btn : buttons) {
            btn.setBackgroundResource(R.drawable.bg_burgundy);
            btn.setTextColor(Color.WHITE);
            // setHeight takes pixels, so the on-screen size varies with display density.
            btn.setHeight(80);
            // منطق اختصاصی برای دکمه تاریخ
            if (btn == btnBirthDate) {
                btn.setTextSize(12f); // متن کمی کوچکتر
                btn.setMaxLines(1);      // جلوگیری از شکستن متن به دو خط
            } else {
                btn.setTextSize(16f);    // سایز پیش‌فرض برای بقیه دکمه‌ها
                btn.setMaxLines(1);
            }
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
        }
    }

    /**
     * Same bold white style as the other buttons but with a blue background, a 60 px height and
     * 12sp text.
     */
    private void applyBackButtonStyle(Button btnBack) {
        btnBack.setBackgroundResource(R.drawable.bg_blue);
        btnBack.setTextColor(Color.WHITE);
        btnBack.setHeight(60);
        btnBack.setTextSize(12f);
        btnBack.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    /**
     * ارسال پیامک با سیم‌کارت انتخاب‌شده.
     * اگر پارامتر subId برابر -1 باشد، از SmsManager پیش‌فرض استفاده می‌شود.
     */
    private void sendSMSWithSimSelection(String phoneNumber, String message, int subId) {
        // 1. بررسی مجوز
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Checked again here because some callers reach this without checking the permission
            // first.
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;

        try {
            // -1 is the sentinel for "no SIM chosen"; any other id gets that subscription's
            // manager.
            if (subId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } else {
                smsManager = SmsManager.getDefault();
            }

        } catch (Exception e) {
            // If the subscription lookup throws, the default manager is used instead, so an
            // invalid id still sends.
            smsManager = SmsManager.getDefault();
        }

        if (smsManager == null) smsManager = SmsManager.getDefault();


        try {
            // On Android 12 and above the message is split into parts and sent as a multipart SMS;
            // older versions send a single text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);

                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // Each part shares one immutable broadcast PendingIntent with request code 0;
                // FLAG_UPDATE_CURRENT reuses any existing one for the same action.
                PendingIntent sentPI = PendingIntent.getBroadcast(
                        this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );

                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }

                // No delivery intents are passed, so only sent-status broadcasts are requested.
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);

            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }

            // Shown as soon as the send call returns without throwing, not when the device
            // confirms receipt.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefixes the command with the user phone and a space when one is stored. For example,
     * "tms9121234567" becomes "<user phone> tms9121234567", which is then posted with credentials
     * from the "login" preferences.
     */
    private void sendViaInternet(String command) {
        // افزودن شماره کاربر به ابتدای دستور در صورت وجود
        String combinedCommand = command;
        if (!userPhoneNumber.isEmpty()) {
            combinedCommand = userPhoneNumber + " " + command;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        String serial = sharedPreferences.getString("username", null);
        String token = sharedPreferences.getString("token", null);

        // Both the username (sent as serial) and the token must exist; otherwise nothing is
        // posted.
        if (serial != null && token != null) {
            sendViaInternetRequest(URL_SEND_COMMAND, serial, token, combinedCommand, true);
        } else {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the command and reports the JSON reply. The error listener recurses once with
     * isMainServer false, so each command makes at most two attempts.
     */
    private void sendViaInternetRequest(String url, String serial, String token, String command, boolean isMainServer) {
        // The app's one Volley queue takes every request, including the fallback retry.
        RequestQueue queue = VolleyQueue.get(this);

        Toast toastWait = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        toastWait.show();

        // A reply counts as success only when its boolean "status" is true; if the field is
        // missing or the body is not JSON, the invalid-response toast is shown.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            toastWait.cancel(); // حذف فوری پیام در حال ارسال
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("status")) {
                    Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "خطا: " + jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            toastWait.cancel(); // حذف فوری پیام در حال ارسال
            // در صورت خطا یک بار سرور پشتیبان امتحان می‌شود
            if (isMainServer) {
                // The retry passes false, so a failure on the fallback ends with a toast instead
                // of another request.
                sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
            } else {
                Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };
        // Once queued, the request's callbacks report its outcome; this method itself returns
        // nothing.
        queue.add(stringRequest);
    }
}
