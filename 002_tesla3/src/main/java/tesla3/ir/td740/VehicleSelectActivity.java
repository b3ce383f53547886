/*
 * Shows the vehicle selection screen, where five labels take their names from the "cars"
 * preferences and each opens its own activity, while a menu icon opens a bottom sheet for renaming
 * and for the guide, support and background screens. On creation it shows a one-time notice, gated
 * by a flag in "disclaimer_prefs", and queries a remote version endpoint, falling back once to a
 * second endpoint when the first fails or reports no status. The exit menu offers two login
 * transfers and a full wipe; each clears stored preference files, including the notice flag so the
 * notice appears again, and restarts into a fresh task. Names are reloaded in onResume and after
 * saving the sheet, so the labels follow edits made here or on other screens.
 */
package tesla3.ir.td740;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VehicleSelectActivity extends BaseActivity {

    /**
     * Endpoint tried first on every version check.
     */
    private static final String URL_API_PRIMARY = "https://updates.example/soft/check_version_td740.php";
    /**
     * Used only as the single retry after the primary request errors, fails to parse or returns a
     * false status; a failure here is not retried.
     */
    private static final String URL_API_FALLBACK = "http://backup.updates.example/soft/check_version_td740.php";
    /**
     * Labels for the stored keys car1 to car5, in that order; loadNames fills their text and
     * onCreate binds their clicks.
     */
    TextView car1, car2, car3, car4, car5;
    ImageView menuAllCars, btnExitMenu;
    Button btnExit;

    // دیالوگ اطلاع‌رسانی نسخه جدید
    private AlertDialog versionDialog;

    // کلیدهای ذخیره‌سازی وضعیت نمایش هشدار
    private static final String KEY_DISCLAIMER_SHOWN = "disclaimer_shown_flag";
    /**
     * The methods below pass the same file name as a literal instead of this constant, so the
     * literal and the constant must change together.
     */
    private static final String PREFS_DISCLAIMER = "disclaimer_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_select);

        // mainLayout is not declared in this class, so it is a field inherited from BaseActivity.
        mainLayout = findViewById(R.id.mainLayout);
        car1 = findViewById(R.id.car1);
        car2 = findViewById(R.id.car2);
        car3 = findViewById(R.id.car3);
        car4 = findViewById(R.id.car4);
        car5 = findViewById(R.id.car5);
        menuAllCars = findViewById(R.id.menuAllCars);
        btnExitMenu = findViewById(R.id.btnExitMenu);
        btnExit = findViewById(R.id.btnExit);

        // Must run after the findViewById calls above, because it writes into the car views;
        // before them those fields would still be null.
        loadNames();

        // نمایش هشدار (فقط اگر هنوز نشان داده نشده باشد)
        showDisclaimerIfNotShown();

        // بررسی وجود نسخه جدید
        checkForNewVersion();

        // Each label opens a different activity with a plain intent and no extras.
        car1.setOnClickListener(v -> startActivity(new Intent(this, khodro1.class)));
        car2.setOnClickListener(v -> startActivity(new Intent(this, khodro2.class)));
        car3.setOnClickListener(v -> startActivity(new Intent(this, khodro3.class)));
        car4.setOnClickListener(v -> startActivity(new Intent(this, khodro4.class)));
        car5.setOnClickListener(v -> startActivity(new Intent(this, khodro5.class)));

        menuAllCars.setOnClickListener(v -> showEditCarsBottomSheet());

        btnExitMenu.setOnClickListener(v -> showExitDialog());

        btnExit.setOnClickListener(v -> finish());
    }

    /**
     * Uses the installed versionName and keeps "1.0.0" when the package manager is missing or the
     * lookup throws. The request then runs asynchronously, so onCreate carries on without waiting
     * for it.
     */
    private void checkForNewVersion() {
        String currentInstalledVersion = "1.0.0";
        try {
            if (getPackageManager() != null) {
                currentInstalledVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
            Log.e("VehicleSelect", "Error getting version", e);
        }

        // شروع با API اصلی
        performVersionCheck(URL_API_PRIMARY, currentInstalledVersion, false);
    }

    /**
     * isFallback marks the second attempt. A false status, an exception while reading the response
     * and a network error each retry only when isFallback is false, so one check sends at most two
     * requests. A missing "status" counts as false and a missing "current_version" becomes
     * "0.0.0".
     */
    private void performVersionCheck(String url, String localVersion, boolean isFallback) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.optBoolean("status", false);
                            String serverVersion = response.optString("current_version", "0.0.0");

                            // For example, {"status":true,"current_version":"1.3.0"} goes on to
                            // the version comparison, while {"status":false} triggers the fallback
                            // from the primary and does nothing from the fallback.
                            if (status) {
                                showUpdateDialog(localVersion, serverVersion);
                            } else if (!isFallback) {
                                // وضعیت ناموفق -> رفتن به فال‌بک
                                performVersionCheck(URL_API_FALLBACK, localVersion, true);
                            }
                        } catch (Exception e) {
                            if (!isFallback) performVersionCheck(URL_API_FALLBACK, localVersion, true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFallback) {
                            performVersionCheck(URL_API_FALLBACK, localVersion, true);
                        }
                    }
                });

        // Every call goes through the app's one request queue.
        VolleyQueue.get(this).add(req);
    }

    /**
     * Compares only the second dot-separated part of each version, as plain strings. Local "1.2.5"
     * against server "2.2.0" gives "2" and "2", so no dialog appears. "1.2.0" against "1.3.0"
     * gives "2" and "3", so the dialog is shown. The strings are only checked for equality, so a
     * server part that sorts lower than the local one also shows the dialog.
     */
    private void showUpdateDialog(String localVersion, String serverVersion) {
        String localDecimal = getDecimalPart(localVersion);
        String serverDecimal = getDecimalPart(serverVersion);

        if (localDecimal.equals(serverDecimal)) {
            Log.d("VehicleSelect", "نسخه بروز است. نمایش داده نمی‌شود.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("بروزرسانی نرم‌افزار");

        // The dialog content is built in code, with a title, an info text holding both version
        // strings, and a full-width button.
        LinearLayout mainLayoutDialog = new LinearLayout(this);
        mainLayoutDialog.setOrientation(LinearLayout.VERTICAL);
        mainLayoutDialog.setPadding(40, 30, 40, 30);
        mainLayoutDialog.setGravity(Gravity.CENTER);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("نسخه جدیدی موجود است");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setPadding(0, 0, 0, 10);
        mainLayoutDialog.addView(tvTitle);

        TextView tvInfo = new TextView(this);
        String infoText = "نسخه جدیدی برای نرم‌افزار موجود است. لطفاً برای دریافت آخرین آپدیت، از بخش منوی سه خط در بالای صفحه، گزینه «بروزرسانی نرم‌افزار» را انتخاب فرمایید.\n\n" +
                "نسخه فعلی: " + localVersion + "\n" +
                "نسخه جدید: " + serverVersion;
        tvInfo.setText(infoText);
        tvInfo.setTextSize(14);
        tvInfo.setTextColor(0xFF555555);
        tvInfo.setPadding(0, 0, 0, 20);
        mainLayoutDialog.addView(tvInfo);

        // دکمه متوجه شدم (بدون لینک سایت، فقط بستن دیالوگ)
        Button btnOk = new Button(this);
        btnOk.setText("متوجه شدم");

        // If the themed tint cannot be resolved, the catch falls back to a plain blue background
        // so the button still has a visible color.
        try {
            btnOk.setBackgroundTintList(getResources().getColorStateList(android.R.color.holo_blue_dark));
        } catch(Exception e) {
            btnOk.setBackgroundColor(Color.parseColor("#0000FF")); // Blue
        }

        btnOk.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnOk.setLayoutParams(lpBtn);
        btnOk.setPadding(10, 10, 10, 10);

        btnOk.setOnClickListener(v -> {
            // versionDialog is assigned before show(), so it is already set by the time a click
            // can arrive. A later call replaces the reference, and the button then acts on the
            // newest dialog.
            if (versionDialog != null && versionDialog.isShowing()) {
                versionDialog.dismiss();
            }
        });

        mainLayoutDialog.addView(btnOk);

        builder.setView(mainLayoutDialog);

        // ذخیره و نمایش
        versionDialog = builder.create();
        versionDialog.show();

        // The window can be null, hence the check before applying the rounded background.
        if (versionDialog.getWindow() != null) {
            versionDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        }
    }

    /**
     * Returns the text between the first and second dots. "1.2.5" gives "2", "10.04" gives "04",
     * and "3", null or blank give "". The result is compared as text, so "2" and "02" count as
     * different.
     */
    private String getDecimalPart(String version) {
        if (version == null || version.trim().isEmpty()) return "";
        String cleanVersion = version.trim();
        if (cleanVersion.contains(".")) {
            String[] parts = cleanVersion.split("\\.");
            return parts[1];
        }
        return "";
    }

    /**
     * Shows the notice only while the flag is false. Only the positive button writes true, so
     * closing the dialog another way, such as with the back key on the default cancelable dialog,
     * leaves the flag unset and the notice returns on the next onCreate.
     */
    private void showDisclaimerIfNotShown() {
        SharedPreferences prefs = getSharedPreferences("disclaimer_prefs", MODE_PRIVATE);
        // آیا هشدار قبلاً نمایش داده شده است
        boolean hasShownDisclaimer = prefs.getBoolean(KEY_DISCLAIMER_SHOWN, false);

        if (!hasShownDisclaimer) {
            // استفاده از Layout برای نمایش نکات مهم
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_disclaimer, null);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("اطلاعیه مهم و دستورالعمل‌های فنی")
                    .setView(dialogView)
                    .setPositiveButton("متوجه شدم", (d, w) -> {
                        // ذخیره اینکه هشدار نمایش داده شده است
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(KEY_DISCLAIMER_SHOWN, true);
                        editor.apply();
                    })
                    .create();

            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            }

            // استایل دکمه تایید
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTypeface(null, Typeface.BOLD);
                positiveButton.setTextColor(0xFF0000FF); // Blue
                positiveButton.setBackgroundColor(0xFFFFFFFF); // White
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloading here picks up names changed while another activity was in front, for example
        // after clearAllAppData or edits on another screen.
        super.onResume();
        loadNames();
    }

    /**
     * Each default applies only while the key is absent. A stored empty string is shown as empty,
     * not replaced by the default.
     */
    private void loadNames() {
        SharedPreferences prefs = getSharedPreferences("cars", MODE_PRIVATE);
        car1.setText(prefs.getString("car1", "خودروی اول"));
        car2.setText(prefs.getString("car2", "خودروی دوم"));
        car3.setText(prefs.getString("car3", "خودروی سوم"));
        car4.setText(prefs.getString("car4", "خودروی چهارم"));
        car5.setText(prefs.getString("car5", "خودروی پنجم"));
    }

    // ======================== Custom Adapter ========================
    private class CustomDialogAdapter extends android.widget.BaseAdapter {

        /**
         * The list is kept by reference, so the adapter shows whatever that list holds.
         */
        private List<String> items;

        public CustomDialogAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row and convertView is never reused; the exit list
            // has three rows.
            TextView tv = new TextView(VehicleSelectActivity.this);
            tv.setText(items.get(position));
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setBackgroundResource(R.drawable.bg_blue);
            tv.setPadding(30, 15, 30, 15);
            tv.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setTextSize(16);
            return tv;
        }
    }

    // ======================== Dialogs ========================
    private void showExitDialog() {

        // لیست گزینه‌ها
        List<String> optionsList = new ArrayList<>();
        // Only the first two car names appear, one for each of the two login stores handled in
        // goToLoginScreen.
        SharedPreferences carPrefs = getSharedPreferences("cars", MODE_PRIVATE);
        String nameCar1 = carPrefs.getString("car1", "خودروی اول");
        String nameCar2 = carPrefs.getString("car2", "خودروی دوم");

        optionsList.add("انتقال به لاگین " + nameCar1);
        optionsList.add("انتقال به لاگین " + nameCar2);
        optionsList.add("خروج و پاک کردن همه داده‌ها");

        ListView customListView = new ListView(this);
        customListView.setPadding(40, 0, 40, 0);
        CustomDialogAdapter adapter = new CustomDialogAdapter(optionsList);
        customListView.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("خروج از حساب")
                .setView(customListView)
                .setNegativeButton("انصراف", null)
                .create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();

        // Position 0 maps to car 1 and position 1 to car 2. Any other position, which here can
        // only be the third row, asks for confirmation before wiping data.
        customListView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                goToLoginScreen(1);
            } else if (position == 1) {
                goToLoginScreen(2);
            } else {
                confirmAndClearAllData();
            }
        });

        // Styled after show() for the same reason as the notice button: before that, getButton has
        // no button to return.
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTypeface(negativeButton.getTypeface(), Typeface.BOLD);
            negativeButton.setTextColor(Color.BLACK);
            negativeButton.setBackgroundResource(R.drawable.bg_blue);
        }
    }

    /**
     * A carNumber of 1 clears the "login" store and the notice flag, then starts LoginActivity.
     * Any other value clears "login_2" and opens khodro2. Each branch passes last_serial and
     * last_token extras, starts with NEW_TASK and CLEAR_TASK so the back stack is dropped, and
     * finishes this activity.
     */
    private void goToLoginScreen(int carNumber) {
        if (carNumber == 1) {
            SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
            prefs.edit().clear().apply();

            // پاک کردن وضعیت نمایش هشدار (Disclaimer) تا دوباره نمایش داده شود
            getSharedPreferences("disclaimer_prefs", MODE_PRIVATE).edit().clear().apply();

            Intent intent = new Intent(VehicleSelectActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // ارسال سریال و توکن به صفحه لاگین
            SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
            String lastSerial = loginPrefs.getString("last_serial", "");
            String lastToken = loginPrefs.getString("last_token", "");

            intent.putExtra("last_serial", lastSerial);
            intent.putExtra("last_token", lastToken);

            startActivity(intent);
            finish();
        } else { // carNumber == 2
            getSharedPreferences("login_2", MODE_PRIVATE).edit().clear().apply();

            // پاک کردن وضعیت نمایش هشدار
            getSharedPreferences("disclaimer_prefs", MODE_PRIVATE).edit().clear().apply();

            SharedPreferences loginPrefs2 = getSharedPreferences("login_2", MODE_PRIVATE);
            String lastSerial2 = loginPrefs2.getString("last_serial_2", "");
            String lastToken2 = loginPrefs2.getString("last_token_2", "");

            Intent intent = new Intent(VehicleSelectActivity.this, khodro2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("last_serial", lastSerial2);
            intent.putExtra("last_token", lastToken2);
            startActivity(intent);
            finish();
        }
    }

    /**
     * clearAllAppData runs only from the positive button. Cancel simply closes, so nothing is
     * cleared unless the user confirms.
     */
    private void confirmAndClearAllData() {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setTitle("تأیید خروج")
                .setMessage("آیا مطمئن هستید؟\n\nبا این کار داده‌های برنامه (نام خودروها، سریال، توکن ) خودروها پاک خواهد شد.")
                .setPositiveButton("بله، پاک شود", (dialog, which) -> clearAllAppData())
                .setNegativeButton("انصراف", null)
                .create();

        // Both buttons are styled after show(), since getButton returns them only once the dialog
        // has been shown.
        confirmDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        confirmDialog.show();

        Button confirmButton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (confirmButton != null) {
            confirmButton.setTypeface(confirmButton.getTypeface(), Typeface.BOLD);
            confirmButton.setTextColor(Color.BLACK);
            confirmButton.setBackgroundResource(R.drawable.bg_blue);
        }

        Button cancelButton = confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);
            cancelButton.setTextColor(Color.BLACK);
            cancelButton.setBackgroundResource(R.drawable.bg_blue);
        }
    }

    /**
     * Empties only the seven stores listed plus the notice flag; preference files not named here
     * keep their contents. Clearing "cars" makes loadNames fall back to the default names later.
     * The new task replaces every activity, so back cannot return to screens showing the wiped
     * data.
     */
    private void clearAllAppData() {
        getSharedPreferences("login", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("login_2", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("cars", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("car_prefs", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("car_prefs_2", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("payments", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("payments_2", MODE_PRIVATE).edit().clear().apply();

        // پاک کردن وضعیت نمایش هشدار
        getSharedPreferences("disclaimer_prefs", MODE_PRIVATE).edit().clear().apply();

        Intent intent = new Intent(VehicleSelectActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showEditCarsBottomSheet() {
        // The dialog takes its look from the style passed here; the buttons below get white text
        // on top of it.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(VehicleSelectActivity.this, R.style.BottomSheetDialogTheme);

        View sheetView = LayoutInflater.from(VehicleSelectActivity.this).inflate(R.layout.bottom_sheet_edit_cars, null);
        bottomSheetDialog.setContentView(sheetView);

        EditText editCar1 = sheetView.findViewById(R.id.editCar1);
        EditText editCar2 = sheetView.findViewById(R.id.editCar2);
        EditText editCar3 = sheetView.findViewById(R.id.editCar3);
        EditText editCar4 = sheetView.findViewById(R.id.editCar4);
        EditText editCar5 = sheetView.findViewById(R.id.editCar5);

        Button saveButton = sheetView.findViewById(R.id.saveButton);
        Button backButton = sheetView.findViewById(R.id.backButton);
        Button btnGuide = sheetView.findViewById(R.id.btnGuide);
        Button btnSupport = sheetView.findViewById(R.id.btnSupport);
        Button btnChangeBackground = sheetView.findViewById(R.id.btnChangeBackground);

        // رنگ متن سفید برای دکمه‌ها
        saveButton.setTextColor(Color.WHITE);
        backButton.setTextColor(Color.WHITE);
        btnGuide.setTextColor(Color.WHITE);
        btnSupport.setTextColor(Color.WHITE);
        btnChangeBackground.setTextColor(Color.WHITE);

        // The fields start from the same keys and defaults as loadNames, so the sheet opens
        // showing the labels currently on screen.
        SharedPreferences prefs = getSharedPreferences("cars", MODE_PRIVATE);
        editCar1.setText(prefs.getString("car1", "خودروی اول"));
        editCar2.setText(prefs.getString("car2", "خودروی دوم"));
        editCar3.setText(prefs.getString("car3", "خودروی سوم"));
        editCar4.setText(prefs.getString("car4", "خودروی چهارم"));
        editCar5.setText(prefs.getString("car5", "خودروی پنجم"));

        // All five fields are written on every save, changed or not. An emptied field stores "",
        // which loadNames then shows as a blank label, not the default.
        saveButton.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("car1", editCar1.getText().toString());
            editor.putString("car2", editCar2.getText().toString());
            editor.putString("car3", editCar3.getText().toString());
            editor.putString("car4", editCar4.getText().toString());
            editor.putString("car5", editCar5.getText().toString());
            editor.apply();
            // A bottom sheet dialog does not pause the activity, so onResume will not refresh the
            // labels; this call does it at once.
            loadNames();
            bottomSheetDialog.dismiss();
        });

        backButton.setOnClickListener(v -> bottomSheetDialog.dismiss());

        // The guide, support and background buttons each open their screen and then close the
        // sheet, so it is gone when the user comes back.
        btnGuide.setOnClickListener(v -> {
            startActivity(new Intent(this, GuideActivity.class));
            bottomSheetDialog.dismiss();
        });

        btnSupport.setOnClickListener(v -> {
            startActivity(new Intent(this, SupportActivity.class));
            bottomSheetDialog.dismiss();
        });

        btnChangeBackground.setOnClickListener(v -> {
            startActivity(new Intent(this, BackgroundSelectActivity.class));
            bottomSheetDialog.dismiss();
        });

        // setContentView places sheetView inside the dialog's own sheet container, and getParent()
        // returns that container, so the call has to come after setContentView. Expanded with
        // skipCollapsed, the sheet opens at full content height and closes with one swipe instead
        // of stopping at a peek height.
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) sheetView.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
        behavior.setFitToContents(true);

        bottomSheetDialog.show();
    }
}
