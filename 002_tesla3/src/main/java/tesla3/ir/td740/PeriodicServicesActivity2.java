/*
 * Keeps a checklist of fourteen periodic car services on one screen. Each service is stored in a
 * private preferences file as three strings: the odometer reading at the last change, a product
 * name and a mileage range. onCreate pairs the tvServiceN text views and btnServiceN bottom-sheet
 * buttons with the keys at the same array position, registers the image, backup and restore
 * launchers, wires the listeners and then fills the texts from storage; onResume refills them. A
 * service button opens a three-field dialog whose save path writes the strings and redraws that
 * service's text, while the bottom sheet can also export these keys to a key=value file, read such
 * a file back, or clear them. A separate preferences file holds the path of a copied background
 * image.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PeriodicServicesActivity2 extends AppCompatActivity {

    // --- کلیدها و نام فایل... ---
    private static final String PREF_NAME_2 = "periodic_services_data_2";
    private static final String KEY_CURRENT_ODOMETER_2 = "current_odometer_2";
    /**
     * Background settings live in their own preferences file, so clearing or restoring service
     * data never touches the chosen background.
     */
    private static final String PREF_BG_NAME_2 = "settings_2";
    private static final String KEY_BG_PATH_2 = "custom_bg_path_2";

    /**
     * Stored odometer keys, one per service. This array and the five that follow are read in
     * parallel, so position i in each must describe the same service, and all must stay 14 long to
     * match the loops bounded by 14.
     */
    private static final String[] serviceKeys_2 = {
            "oil_filter_km_1", "oil_filter_km_2", "oil_filter_km_3", "oil_filter_km_4",
            "oil_filter_km_5", "oil_filter_km_6", "oil_filter_km_7", "oil_filter_km_8",
            "oil_filter_km_9", "oil_filter_km_10", "alternator_km_11", "hydraulic_km_12",
            "spark_plug_km_13", "wire_km_14"
    };

    /**
     * Keys for the product name typed for each service, in the same order as the odometer keys.
     */
    private static final String[] serviceNamesKeys_2 = {
            "oil_filter_name_1", "oil_filter_name_2", "oil_filter_name_3", "oil_filter_name_4",
            "oil_filter_name_5", "oil_filter_name_6", "oil_filter_name_7", "oil_filter_name_8",
            "oil_filter_name_9", "oil_filter_name_10", "alternator_name_11", "hydraulic_name_12",
            "spark_plug_name_13", "wire_name_14"
    };

    /**
     * Keys for the mileage range text, which is stored as typed and only parsed when the next
     * service figure is drawn.
     */
    private static final String[] serviceRangeKeys_2 = {
            "oil_filter_range_1", "oil_filter_range_2", "oil_filter_range_3", "oil_filter_range_4",
            "oil_filter_range_5", "oil_filter_range_6", "oil_filter_range_7", "oil_filter_range_8",
            "oil_filter_range_9", "oil_filter_range_10", "alternator_range_11", "hydraulic_range_12",
            "spark_plug_range_13", "wire_range_14"
    };


    /**
     * Default titles, shown when no product name is saved, and followed by ": ---" when a service
     * has nothing stored at all.
     */
    private static final String[] serviceNames_2 = {
            "روغن موتور", "روغن گیربکس", "فیلتر روغن", "فیلتر هوا",
            "روغن ترمز", "فیلتر کابین", "فیلتر بنزین", "تسمه تایم",
            "لنت ترمز جلو", "لنت ترمز عقب", "تسمه دینام", "تسمه هیدرولیک",
            "شمع", "وایر"
    };

    /**
     * Placeholder text for the name field of the service dialog, one per service.
     */
    private static final String[] serviceInputHints_2 = {
            "نام روغن (مثال: ایرانول 6000)",
            "نام روغن (مثال: ATF)",
            "برند فیلتر (مثال: بوش)",
            "برند فیلتر (مثال: موبیل)",
            "نام روغن (مثال: DOT4)",
            "برند فیلتر (مثال: فیلتر کابین)",
            "برند فیلتر (مثال: پارت)",
            "برند تسمه (مثال: فرانتیک)",
            "برند لنت (مثال: ترنکو)",
            "برند لنت (مثال: ترنکو)",
            "برند تسمه (مثال: گیت)",
            "برند روغن/تسمه (مثال: فلد)",
            "برند شمع (مثال: NGK)",
            "برند وایر (مثال: کوئیک)"
    };

    // متغیر برای تخمین کارکرد مجاز
    private static final String[] standardRanges_2 = {
            "5,000 - 10,000", "40,000 - 100,000", "10,000 - 20,000", "10,000 - 20,000",
            "20,000 - 40,000", "20,000 - 40,000", "40,000 - 100,000", "55,000 - 100,000",
            "30,000 - 60,000", "50,000 - 80,000", "50,000 - 100,000", "40,000 - 80,000",
            "20,000 - 40,000", "20,000 - 40,000"
    };

    // --- متغیرهای View ---
    private View mainLayout_2;
    /**
     * Header views; each listener is attached only if findViewById found the view, so a layout
     * lacking one of them still opens.
     */
    private ImageView menuAllCars_2;
    private ImageView imgBack_2;
    private BottomSheetDialog bottomSheetDialog_2;
    private View bottomSheetView_2;
    /**
     * Bottom-sheet buttons by service position; an entry stays null when no btnServiceN id exists
     * in the resources.
     */
    private Button[] bottomSheetButtons_2 = new Button[14];
    private Button btnCloseSheet_2, btnBackup_2, btnRestore_2, btnClearData_2;
    private TextView btnHelp_2;

    // --- متغیرهای پس‌زمینه و بک‌آپ ---
    private ActivityResultLauncher<Intent> pickImageLauncher_2;
    /**
     * All three launchers are registered from onCreate, as the Activity Result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<String> backupLauncher_2;
    private ActivityResultLauncher<String> restoreLauncher_2;

    // جفت کردن View ها با داده‌ها
    private List<ServiceItem_2> serviceItems_2 = new ArrayList<>();
    /**
     * Guards setupListeners_2 so its click handlers are attached once per activity instance.
     */
    private boolean isListenersSetup_2 = false;

    /**
     * Binds one service's main-screen text and bottom-sheet button to its three preference keys
     * and its two hint strings; btnSheet starts null and is filled in by initBottomSheet_2.
     */
    private static class ServiceItem_2 {
        TextView tvMain;
        Button btnSheet;
        String key;
        String nameKey;
        String rangeKey;
        String standardRange;
        String hint;

        ServiceItem_2(TextView tv, Button btn, String k, String nk, String rk, String sr, String h) {
            tvMain = tv;
            btnSheet = btn;
            key = k;
            nameKey = nk;
            rangeKey = rk;
            standardRange = sr;
            hint = h;
        }
    }

    /**
     * The init steps run in a fixed order. Items come first because initBottomSheet_2 attaches
     * buttons to them by position, launchers come before the listeners that launch them, and data
     * and background come last because they need the items and mainLayout_2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_periodic_services);

        // Any exception is logged and swallowed, leaving the screen shown with whatever steps
        // completed before it.
        try {
            initServiceItems_2();
            initMainLayout_2();
            initBottomSheet_2();
            initBackgroundLauncher_2();
            initBackupLauncher_2();
            initRestoreLauncher_2();

            if (!isListenersSetup_2) {
                setupListeners_2();
                isListenersSetup_2 = true;
            }

            loadSavedData_2();
            applyBackgroundFromPrefs_2();
        } catch (Exception e) {
            Log.e("PeriodicServices2", "Error in onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Re-reads storage whenever the screen comes back to the front, so the texts match what is
     * saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSavedData_2();
    }

    /**
     * Rebuilds the list from scratch; views are looked up by the names tvService1 to tvService14.
     */
    private void initServiceItems_2() {
        serviceItems_2.clear();
        for (int i = 0; i < 14; i++) {
            String tvId = "tvService" + (i + 1);
            int resId = getResourceId(tvId);
            TextView tv = findViewById(resId);

            // A name with no matching view is skipped, so the list holds one item per found view,
            // each paired with the keys at array position i.
            if (tv != null) {
                ServiceItem_2 item = new ServiceItem_2(
                        tv,
                        null,
                        serviceKeys_2[i],
                        serviceNamesKeys_2[i],
                        serviceRangeKeys_2[i],
                        standardRanges_2[i],
                        serviceInputHints_2[i]
                );
                serviceItems_2.add(item);
            }
        }
    }

    /**
     * Looks an id up by its resource name in this app's package; the result is 0 when no such id
     * exists, which initBottomSheet_2 checks for.
     */
    private int getResourceId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void initMainLayout_2() {
        mainLayout_2 = findViewById(R.id.mainLayout);
        menuAllCars_2 = findViewById(R.id.menuAllCars);
        imgBack_2 = findViewById(R.id.imgBack);
        btnHelp_2 = findViewById(R.id.btnHelp);
    }

    /**
     * Inflates the edit sheet once and keeps references to its buttons; the dialog itself is only
     * shown from the menu icon.
     */
    private void initBottomSheet_2() {
        bottomSheetDialog_2 = new BottomSheetDialog(this);

        bottomSheetView_2 = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_edit_services, null);
        bottomSheetDialog_2.setContentView(bottomSheetView_2);

        for (int i = 0; i < 14; i++) {
            String btnId = "btnService" + (i + 1);
            int resId = getResourceId(btnId);
            if (resId != 0) {
                bottomSheetButtons_2[i] = bottomSheetView_2.findViewById(resId);
                // Button i is attached to item i only when that item exists, so a missing text
                // view leaves its button unattached.
                if (i < serviceItems_2.size()) {
                    serviceItems_2.get(i).btnSheet = bottomSheetButtons_2[i];
                }
            }
        }

        btnCloseSheet_2 = bottomSheetView_2.findViewById(R.id.btnCloseSheet);
        btnBackup_2 = bottomSheetView_2.findViewById(R.id.btnBackup);
        btnRestore_2 = bottomSheetView_2.findViewById(R.id.btnRestore);
        btnClearData_2 = bottomSheetView_2.findViewById(R.id.btnClearData);
    }

    // --- بخش مدیریت پس‌زمینه ---

    private void initBackgroundLauncher_2() {
        // Gallery result handler: only an OK result carrying a data URI is copied in; a cancel or
        // empty result leaves the background unchanged.
        pickImageLauncher_2 = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        if (imageUri != null) copyImageToInternalStorage_2(imageUri);
                    }
                });
    }

    /**
     * Checks the image-read permission for the running Android version, READ_MEDIA_IMAGES from API
     * 33 and READ_EXTERNAL_STORAGE before it. It does not request the permission; it only shows a
     * toast and stops when the permission is not granted.
     */
    private void setupBackgroundSelection_2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "لطفا مجوز دسترسی به تصاویر را بدهید", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "لطفا مجوز دسترسی به حافظه را بدهید", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // ACTION_PICK on the external images collection lets the user choose a picture; a launch
        // failure is reported by toast instead of crashing.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            pickImageLauncher_2.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "خطا در باز کردن گالری", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the picked image into app-private storage so the background no longer depends on
     * access to the original URI, then records the copy's path and applies it.
     */
    private void copyImageToInternalStorage_2(Uri sourceUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceUri);
            if (inputStream == null) return;
            // A second-resolution timestamp keeps each copy's name apart from earlier ones; two
            // copies in the same second share a name, and FileOutputStream overwrites the first.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File storageDir = getFilesDir();
            File imageFile = new File(storageDir, "custom_bg_" + timeStamp + ".jpg");

            // Both streams are closed when the copy ends, on an error too.
            try (inputStream; FileOutputStream fos = new FileOutputStream(imageFile)) {
                // Copies in 1 KB chunks until read reports the end of the stream.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) > 0) fos.write(buffer, 0, len);
            }

            // ذخیره در تنظیمات ۲
            SharedPreferences prefs = getSharedPreferences(PREF_BG_NAME_2, MODE_PRIVATE);
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so applyBackgroundFromPrefs_2 right after reads the new path.
            prefs.edit().putString(KEY_BG_PATH_2, imageFile.getAbsolutePath()).apply();
            Toast.makeText(this, "پس‌زمینه تغییر کرد", Toast.LENGTH_SHORT).show();
            applyBackgroundFromPrefs_2();

        } catch (IOException e) {
            Log.e("BgChange2", "Error copying image", e);
            Toast.makeText(this, "خطا در ذخیره عکس", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the saved image when its path exists and decodes to a drawable. A missing file, failed
     * decode or exception falls through to the resource stored under background_res_2, or zam1 if
     * none is stored.
     */
    private void applyBackgroundFromPrefs_2() {
        // Returns early when the layout has no mainLayout view or has not been looked up yet.
        if (mainLayout_2 == null) return;

        // خواندن از تنظیمات ۲
        SharedPreferences prefs = getSharedPreferences(PREF_BG_NAME_2, MODE_PRIVATE);
        String customPath = prefs.getString(KEY_BG_PATH_2, null);

        if (customPath != null) {
            File imgFile = new File(customPath);
            if (imgFile.exists()) {
                try {
                    Drawable d = Drawable.createFromPath(imgFile.getAbsolutePath());
                    if (d != null) { mainLayout_2.setBackground(d); return; }
                } catch (Exception e) { Log.e("BgApply2", "Error loading drawable", e); }
            }
        }
        int bgRes = prefs.getInt("background_res_2", R.drawable.zam1);
        mainLayout_2.setBackgroundResource(bgRes);
    }

    // --- بخش پشتیبان‌گیری و بازیابی ---

    private void initBackupLauncher_2() {
        // The CreateDocument subclass overrides the MIME type the system file creator receives, so
        // the backup is offered as a generic binary file under the name passed from the backup
        // button.
        backupLauncher_2 = registerForActivityResult(
                new ActivityResultContracts.CreateDocument() {
                    @Override
                    public Intent createIntent(android.content.Context c, String name) {
                        return super.createIntent(c, name).setType("application/octet-stream");
                    }
                },
                uri -> {
                    if (uri != null) {
                        try {
                            // خواندن از PREF_NAME_2
                            SharedPreferences prefs = getSharedPreferences(PREF_NAME_2, MODE_PRIVATE);
                            StringBuilder sb = new StringBuilder();

                            // بک‌آپ تمام کلیدهای مربوط به این صفحه
                            String[] allServiceKeys = new String[serviceKeys_2.length + serviceNamesKeys_2.length + serviceRangeKeys_2.length];
                            // The 42 keys, 14 of each kind, are joined into one list in the order
                            // km, name, range; the same list is built again for restore and clear.
                            System.arraycopy(serviceKeys_2, 0, allServiceKeys, 0, serviceKeys_2.length);
                            System.arraycopy(serviceNamesKeys_2, 0, allServiceKeys, serviceKeys_2.length, serviceNamesKeys_2.length);
                            System.arraycopy(serviceRangeKeys_2, 0, allServiceKeys, serviceKeys_2.length + serviceNamesKeys_2.length, serviceRangeKeys_2.length);

                            for (String k : allServiceKeys) {
                                // Only keys that have a value are written, one key=value line
                                // each, so a service never edited contributes no lines.
                                Object value = prefs.getAll().get(k);
                                if (value != null) sb.append(k).append("=").append(value).append("\n");
                            }
                            String data = sb.toString();
                            // With nothing stored, no bytes are written and the user is told there
                            // is nothing to back up.
                            if (data.isEmpty()) {
                                Toast.makeText(this, "اطلاعاتی برای بک‌آپ وجود ندارد.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The stream closes on leaving the block. Bytes use the platform
                            // default charset, which on Android is UTF-8, the same one the restore
                            // reader uses, so Persian names survive the round trip.
                            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                                if (os != null) {
                                    os.write(data.getBytes());
                                    Toast.makeText(this, "بک‌آپ با موفقیت ذخیره شد.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (IOException e) {
                            Log.e("Backup2", "Error creating backup file", e);
                            Toast.makeText(this, "خطا در ذخیره فایل بک‌آپ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Picks a file matching application/octet-stream. Reading, parsing and the preference edit
     * happen on a new thread, while the reload and toasts are posted back to the UI thread.
     */
    private void initRestoreLauncher_2() {
        restoreLauncher_2 = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // A cancelled picker returns a null URI and nothing happens.
                    if (uri == null) return;
                    new Thread(() -> {
                        try {
                            StringBuilder sb = new StringBuilder();
                            // Both the stream and the reader close even when reading fails; an
                            // IOException ends the restore with a toast and no keys written.
                            try (InputStream is = getContentResolver().openInputStream(uri); BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                                String line;
                                while ((line = reader.readLine()) != null) sb.append(line).append("\n");
                            }
                            String data = sb.toString();
                            // A file holding only whitespace is rejected before any key is
                            // touched.
                            if (data.trim().isEmpty()) {
                                runOnUiThread(() -> Toast.makeText(this, "فایل بک‌آپ خالی یا نامعتبر است", Toast.LENGTH_SHORT).show());
                                return;
                            }
                            String[] lines = data.split("\n");
                            SharedPreferences prefs = getSharedPreferences(PREF_NAME_2, MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            // لیست کامل کلیدهای معتبر
                            String[] validKeys = new String[serviceKeys_2.length + serviceNamesKeys_2.length + serviceRangeKeys_2.length];
                            System.arraycopy(serviceKeys_2, 0, validKeys, 0, serviceKeys_2.length);
                            System.arraycopy(serviceNamesKeys_2, 0, validKeys, serviceKeys_2.length, serviceNamesKeys_2.length);
                            System.arraycopy(serviceRangeKeys_2, 0, validKeys, serviceKeys_2.length + serviceNamesKeys_2.length, serviceRangeKeys_2.length);

                            // One-element arrays let the counters change while staying effectively
                            // final for the lambda posted to the UI thread.
                            final int[] successCount = {0};
                            final int[] errorCount = {0};

                            for (String line : lines) {
                                if (line.trim().isEmpty()) continue;
                                try {
                                    // Lines without "=" are skipped silently and count neither as
                                    // success nor as error.
                                    if (!line.contains("=")) continue;
                                    // Splitting with limit 2 keeps any further "=" in the value,
                                    // so a name like "a=b" is restored whole.
                                    String[] kv = line.split("=", 2);
                                    if (kv.length < 2) continue;
                                    String key = kv[0].trim();
                                    String value = kv[1].trim();

                                    boolean isValidKey = false;
                                    // Linear whitelist check against the 42 known keys; unknown
                                    // keys, and values blank after trimming, are skipped without
                                    // being counted as errors.
                                    for (String valid : validKeys) if (valid.equals(key)) { isValidKey = true; break; }

                                    if (isValidKey && !key.isEmpty() && !value.isEmpty()) {
                                        // Values are stored as strings, matching how
                                        // validateAndSave_2 writes them, so loadSavedData_2 can
                                        // parse the km back.
                                        editor.putString(key, value);
                                        successCount[0]++;
                                    }
                                } catch (Exception e) {
                                    Log.w("Restore2", "خطا در پردازش خط: " + line, e);
                                    errorCount[0]++;
                                }
                            }
                            // Keys in the file overwrite stored ones, and keys absent from the
                            // file keep their current values; restore never removes a key.
                            editor.apply();
                            // The reload and toast touch views, so they run on the UI thread. The
                            // message gives the number of stored lines, plus the error count when
                            // any line threw.
                            runOnUiThread(() -> {
                                loadSavedData_2();
                                String msg = "بازیابی انجام شد. (" + successCount[0] + " رکورد موفق)";
                                if (errorCount[0] > 0) msg += " | " + errorCount[0] + " رکورد با خطا.";
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            });
                        } catch (IOException e) {
                            Log.e("Restore2", "Error reading backup file", e);
                            runOnUiThread(() -> Toast.makeText(this, "خطا در خواندن فایل بک‌آپ", Toast.LENGTH_SHORT).show());
                        }
                    }).start();
                });
    }

    /**
     * Attaches every click handler; it relies on the views, the bottom sheet and the launchers set
     * up earlier in onCreate.
     */
    private void setupListeners_2() {
        // 1. گوش دادن به منوی سه خطی
        if (menuAllCars_2 != null) {
            // The menu icon is what opens the bottom sheet holding the service, backup, restore
            // and clear buttons.
            menuAllCars_2.setOnClickListener(v -> bottomSheetDialog_2.show());
        }

        // 2. گوش دادن به دکمه بازگشت فلش
        if (imgBack_2 != null) {
            imgBack_2.setOnClickListener(v -> {
                finish(); // با زدن این دکمه، صفحه فعلی بسته شده و به صفحه قبلی بر می‌گردد
            });
        }

        if (btnHelp_2 != null) {
            btnHelp_2.setOnClickListener(v -> showHelpDialog_2());
        }

        if (btnCloseSheet_2 != null) {
            btnCloseSheet_2.setOnClickListener(v -> bottomSheetDialog_2.dismiss());
        }

        if (btnBackup_2 != null) {
            btnBackup_2.setOnClickListener(v -> {
                // The suggested file name carries a timestamp to the second, as
                // periodic_services_backup_2_<yyyyMMdd_HHmmss>.backup, and the user may change it
                // in the system dialog.
                String fileName = "periodic_services_backup_2_" +
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".backup";
                backupLauncher_2.launch(fileName);
            });
        }

        if (btnRestore_2 != null) {
            // Filters the picker to application/octet-stream, the type the backup was created
            // with.
            btnRestore_2.setOnClickListener(v -> restoreLauncher_2.launch("application/octet-stream"));
        }

        if (btnClearData_2 != null) {
            btnClearData_2.setOnClickListener(v -> showClearDataDialog_2());
        }

        // 3. گوش دادن به ۱۴ دکمه سرویس در چک‌لیست
        for (int i = 0; i < 14; i++) {
            final int index = i;
            // Reads items 0 to 13 by position, so it expects initServiceItems_2 to have found all
            // 14 text views; each handler captures its own copy of the index.
            ServiceItem_2 item = serviceItems_2.get(i);
            if (item.btnSheet != null) {
                item.btnSheet.setOnClickListener(v -> openServiceDialog_2(index));
            }
        }
    }

    /**
     * Asks for confirmation before clearAllData_2; choosing no just closes the dialog.
     */
    private void showClearDataDialog_2() {
        new AlertDialog.Builder(this)
                .setTitle("پاک کردن اطلاعات")
                .setMessage("آیا مطمئن هستید که می‌خواهید تمام اطلاعات سرویس‌ها را پاک کنید؟ این عمل قابل بازگشت نیست.")
                .setPositiveButton("بله، پاک شود", (dialog, which) -> clearAllData_2())
                .setNegativeButton("خیر", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Removes all 42 service keys in one edit and then resets each found text to its default title
     * followed by ": ---".
     */
    private void clearAllData_2() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME_2, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // لیست کامل کلیدها
        String[] allServiceKeys = new String[serviceKeys_2.length + serviceNamesKeys_2.length + serviceRangeKeys_2.length];
        System.arraycopy(serviceKeys_2, 0, allServiceKeys, 0, serviceKeys_2.length);
        System.arraycopy(serviceNamesKeys_2, 0, allServiceKeys, serviceKeys_2.length, serviceNamesKeys_2.length);
        System.arraycopy(serviceRangeKeys_2, 0, allServiceKeys, serviceKeys_2.length + serviceNamesKeys_2.length, serviceRangeKeys_2.length);

        for (String key : allServiceKeys) {
            editor.remove(key);
        }
        editor.apply();

        // بازنشانی UI
        for (int i = 0; i < serviceItems_2.size(); i++) {
            // Item i is reset with title i, the same position pairing used when the items were
            // built.
            ServiceItem_2 item = serviceItems_2.get(i);
            if (item != null && item.tvMain != null) {
                item.tvMain.setText(serviceNames_2[i] + ": ---");
            }
        }
        Toast.makeText(this, "تمام اطلاعات پاک شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is created rather than shown at once, so its window can be given the rounded
     * background before it appears.
     */
    private void showHelpDialog_2() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنما و پشتیبانی")
                .setMessage("لطفاً پس از لمس منو (سه خط)، وارد بخش تنظیمات شوید و اطلاعات خودرو را تکمیل نمایید. پیشنهاد می‌شود پیش از ثبت، درباره «کارکرد مجاز» قطعه یا روغن (بر اساس کیفیت و برند محصول) از فروشنده یا سرویسکار مشورت بگیرید.\n" +
                        "برای ثبت دقیق هر سرویس، لطفاً به ترتیب زیر عمل فرمایید:\n" +
                        "۱. نام محصول (برند یا مدل)\n" +
                        "۲. کارکرد مجاز (محدوده کیلومتر تعویض)\n" +
                        "۳. کیلومتر فعلی خودرو در زمان سرویس\n\n" +
                        "--------------------------------------------------\n\n" +
                        "⚠️ راهنمای حفظ اطلاعات (بسیار مهم):\n" +
                        "۱. برای جلوگیری از از دست رفتن اطلاعات در صورت تعویض یا خرابی گوشی، حتماً پس از تکمیل اطلاعات، روی دکمه «بک آپ گیری اطلاعات» کلیک کرده و فایل ذخیره شده را در مکان امنی نگه دارید.\n" +
                        "۲. در گوشی جدید، پس از نصب برنامه، دکمه «بازنشانی اطلاعات» را انتخاب کرده و فایل بک‌آپ را بارگذاری کنید.\n" +
                        "۳. در صورت عدم بک‌آپ، پس از پاک کردن داده‌های برنامه، اطلاعات سرویس‌های دوره‌ای شما برای همیشه از بین خواهد رفت.")
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_bg);
        }
        dialog.show();
    }



    /**
     * Opens a form with name, range and odometer fields prefilled from the same three keys that
     * validateAndSave_2 later writes.
     */
    private void openServiceDialog_2(int index) {
        ServiceItem_2 item = serviceItems_2.get(index);
        if (item == null) return;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME_2, MODE_PRIVATE);
        // The km is stored as a string; a value that is not a number counts as 0.
        String savedKmStr = prefs.getString(item.key, "0");
        String savedName = prefs.getString(item.nameKey, "");
        String savedRange = prefs.getString(item.rangeKey, "");
        int savedKm = 0;
        try {
            savedKm = Integer.parseInt(savedKmStr);
        } catch (NumberFormatException ignored) {
        }

        // The first-entry label is used when nothing meaningful is stored, the edit label
        // otherwise. For example, km 0 with an empty name gives the first label, while km 0 with a
        // saved name gives the edit label; a saved range alone does not count.
        String positiveBtnText = (savedKm <= 0 && savedName.isEmpty()) ? "ثبت" : "ویرایش";

        // --- ایجاد ۳ فیلد ورودی ---
        EditText inputName = new EditText(this);
        inputName.setHint(item.hint);
        if (savedName != null && !savedName.isEmpty()) inputName.setText(savedName);

        EditText inputRange = new EditText(this);
        // The hint shows this service's typical replacement range from standardRanges_2 as
        // guidance only; that text is never stored or used in the calculation.
        if (item.standardRange != null && !item.standardRange.isEmpty()) {
            inputRange.setHint("کارکرد (km): " + item.standardRange);
        } else {
            inputRange.setHint("کارکرد (km) - اختیاری");
        }
        if (savedRange != null && !savedRange.isEmpty()) inputRange.setText(savedRange);
        // With a digits-only field, a typed range is a single interval; a "start - end" pair can
        // still arrive through a restored file.
        inputRange.setInputType(InputType.TYPE_CLASS_NUMBER);

        EditText inputKm = new EditText(this);
        inputKm.setHint("کیلومتر خودرو در زمان تعویض");
        inputKm.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A stored 0 leaves the field empty so its hint shows instead.
        if (savedKm > 0) inputKm.setText(String.valueOf(savedKm));

        // --- چیدمان عمودی برای قرار دادن ۳ فیلد ---
        LinearLayout formLayout = new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding and margin values are raw pixels, not density-scaled.
        formLayout.setPadding(32, 16, 32, 16);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 16);

        formLayout.addView(inputName, params);
        formLayout.addView(inputRange, params);
        formLayout.addView(inputKm, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(formLayout);

        // The save button is wired after show(), so that invalid input keeps the dialog open.
        builder.setPositiveButton(positiveBtnText, null);

        builder.setNegativeButton("انصراف", (d, which) -> d.dismiss());

        final AlertDialog dialog = builder.create();
        // Back presses and outside taps do not close it, so the form ends only through cancel or a
        // successful save.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean isValid = validateAndSave_2(index, inputName, inputRange, inputKm, prefs);
            if (isValid) {
                dialog.dismiss();
            }
        });

        // Applied after show() to stretch the dialog to the full screen width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Validates the three fields and writes them in one edit; on failure it returns false, which
     * keeps the dialog open.
     */
    private boolean validateAndSave_2(int index, EditText inputName, EditText inputRange, EditText inputKm, SharedPreferences prefs) {
        String name = inputName.getText().toString().trim();
        String range = inputRange.getText().toString().trim();
        String kmText = inputKm.getText().toString().trim();

        // At least one of range or km is required, while the name may stay empty. For example, an
        // empty range with an empty km fails, but a km of 60000 with nothing else passes.
        if (range.isEmpty() && kmText.isEmpty()) {
            Toast.makeText(this, "لطفا کارکرد و کیلومتر خودرو را وارد کنید.", Toast.LENGTH_LONG).show();
            return false;
        }

        int enteredKm = 0;
        // A blank km is saved as 0; text that is not a valid int, including values above
        // 2147483647, is rejected with a toast.
        if (!kmText.isEmpty()) {
            try {
                enteredKm = Integer.parseInt(kmText);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "لطفاً عدد معتبر برای کیلومتر وارد کنید", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        SharedPreferences.Editor edit = prefs.edit();
        ServiceItem_2 item = serviceItems_2.get(index);

        // All three keys are overwritten together, so a field left empty clears that stored value.
        edit.putString(item.key, String.valueOf(enteredKm));
        edit.putString(item.nameKey, name);
        edit.putString(item.rangeKey, range);
        edit.apply();

        // Redraws only this service's text from the values just saved instead of reloading every
        // item.
        updateMainScreenTextView_2(index, enteredKm, name, range);
        Toast.makeText(this, "اطلاعات ذخیره شد", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Draws two lines: the product name or the default title, then the next service km. A "start -
     * end" range gives end as an absolute km, a single number is added to the stored km, and
     * anything unparsable falls back to the stored km.
     */
    private void updateMainScreenTextView_2(int index, int km, String name, String range) {
        // Positions outside the list are ignored.
        if (index < 0 || index >= serviceItems_2.size()) return;
        ServiceItem_2 item = serviceItems_2.get(index);

        if (item != null && item.tvMain != null) {
            String displayText = "";
            if (name != null && !name.isEmpty()) {
                displayText += name + "\n";
            } else {
                displayText += serviceNames_2[index] + "\n";
            }

            int nextServiceKm = km;
            if (range != null && !range.isEmpty()) {
                try {
                    // Commas are stripped first: km 50000 with range "10,000 - 20,000" gives parts
                    // "10000 " and " 20000", so the next service is 20000; range "10000" gives
                    // 50000 + 10000 = 60000.
                    String cleanRange = range.replace(",", "");
                    String[] parts = cleanRange.split("-");
                    // Both parts must parse. A leading minus also splits into two parts, since
                    // "-5000" gives "" and "5000", and parsing "" throws, so the figure stays at
                    // km.
                    if (parts.length == 2) {
                        // شروع محدوده هم باید عدد معتبر باشد
                        Integer.parseInt(parts[0].trim());
                        int end = Integer.parseInt(parts[1].trim());
                        nextServiceKm = end;
                    } else {
                        int interval = Integer.parseInt(cleanRange.trim());
                        nextServiceKm = km + interval;
                    }
                } catch (Exception e) { /* ignore */ }
            }
            // An unparsable range leaves nextServiceKm equal to km, so "abc" with km 50000 shows
            // 50000.
            displayText += "سرویس بعدی: " + nextServiceKm + " کیلومتر";
            item.tvMain.setText(displayText);
        }
    }

    /**
     * Fills every found text from storage; it runs on create, on resume and after a restore.
     */
    private void loadSavedData_2() {
        // Nothing to fill when no text views were found.
        if (serviceItems_2 == null || serviceItems_2.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME_2, MODE_PRIVATE);

        for (int i = 0; i < serviceItems_2.size(); i++) {
            ServiceItem_2 item = serviceItems_2.get(i);
            if (item != null && item.tvMain != null) {
                int savedKm = 0;
                try {
                    // An unparsable stored km reads as 0.
                    savedKm = Integer.parseInt(prefs.getString(item.key, "0"));
                } catch (NumberFormatException e) { /* ignore */ }
                String name = prefs.getString(item.nameKey, "");
                String range = prefs.getString(item.rangeKey, "");

                // A service with km 0 and no name or range counts as empty and shows its title
                // with ": ---". Any saved field switches to the computed two-line text; for
                // example, a saved name with km 0 and no range shows the next service at 0 km.
                if (savedKm == 0 && name.isEmpty() && range.isEmpty()) {
                    item.tvMain.setText(serviceNames_2[i] + ": ---");
                } else {
                    updateMainScreenTextView_2(i, savedKm, name, range);
                }
            }
        }
    }
}
