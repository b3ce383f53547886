/*
 * Keeps a maintenance log for fourteen fixed car services and shows one summary line per service
 * on the main screen. For each service it stores three strings in a private SharedPreferences
 * file: the odometer reading at the last change, a product name and a mileage range. The key
 * arrays and the default arrays are parallel, so index i in each refers to the same service.
 * onCreate builds the service items from the main layout, attaches the bottom-sheet buttons to
 * them, registers three result launchers and wires listeners; loadSavedData_1 repaints every
 * summary from preferences. The bottom sheet opens per-service edit dialogs, writes and reads a
 * key=value backup document, clears all service data and can set a custom background copied into
 * app storage.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.Activity;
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

public class PeriodicServicesActivity extends AppCompatActivity {

    // نام فایل‌های ذخیره‌سازی
    private static final String PREF_NAME_1 = "periodic_services_data_1";
    /**
     * Background settings live in their own preferences file, so clearing or restoring service
     * data never touches the chosen background.
     */
    private static final String PREF_BG_NAME_1 = "settings_1";
    private static final String KEY_BG_PATH_1 = "custom_bg_path_1";
    private static final String KEY_CURRENT_ODOMETER_1 = "current_odometer_1";

    // کلیدهای کیلومتر سرویس‌ها
    private static final String[] serviceKeys_1 = {
            "oil_filter_km_1", "oil_filter_km_2", "oil_filter_km_3", "oil_filter_km_4",
            "oil_filter_km_5", "oil_filter_km_6", "oil_filter_km_7", "oil_filter_km_8",
            "oil_filter_km_9", "oil_filter_km_10", "alternator_km_11", "hydraulic_km_12",
            "spark_plug_km_13", "wire_km_14"
    };

    /**
     * Preference keys for the product name of each service, in the same order as serviceKeys_1.
     */
    private static final String[] serviceNamesKeys_1 = {
            "oil_filter_name_1","oil_filter_name_2","oil_filter_name_3","oil_filter_name_4",
            "oil_filter_name_5","oil_filter_name_6","oil_filter_name_7","oil_filter_name_8",
            "oil_filter_name_9","oil_filter_name_10","alternator_name_11","hydraulic_name_12",
            "spark_plug_name_13","wire_name_14"
    };

    /**
     * Preference keys for the user-entered mileage range of each service, in the same order as
     * serviceKeys_1.
     */
    private static final String[] serviceRangeKeys_1 = {
            "oil_filter_range_1","oil_filter_range_2","oil_filter_range_3","oil_filter_range_4",
            "oil_filter_range_5","oil_filter_range_6","oil_filter_range_7","oil_filter_range_8",
            "oil_filter_range_9","oil_filter_range_10","alternator_range_11","hydraulic_range_12",
            "spark_plug_range_13","wire_range_14"
    };

    // نام‌های پیش‌فرض (فارسی)
    private static final String[] serviceNames_1 = {
            "روغن موتور", "روغن گیربکس", "فیلتر روغن", "فیلتر هوا",
            "روغن ترمز", "فیلتر کابین", "فیلتر بنزین", "تسمه تایم",
            "لنت ترمز جلو", "لنت ترمز عقب", "تسمه دینام", "تسمه هیدرولیک", "شمع", "وایر"
    };

    // متن راهنمای ورودی (placeholder)
    private static final String[] serviceInputHints_1 = {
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

    // رنج‌های استاندارد پیشنهادی (اولیه)
    private static final String[] standardRanges_1 = {
            "5,000 - 10,000", "40,000 - 100,000", "10,000 - 20,000", "10,000 - 20,000",
            "20,000 - 40,000", "20,000 - 40,000", "40,000 - 100,000", "55,000 - 100,000",
            "30,000 - 60,000", "50,000 - 80,000", "50,000 - 100,000", "40,000 - 80,000",
            "20,000 - 40,000", "20,000 - 40,000"
    };

    // لیست‌ها
    private List<ServiceItem_1> serviceItems_1 = new ArrayList<>();

    // ویوهای اصلی (صفحه نخست)
    private View mainLayout_1;
    private ImageView menuAllCars_1;
    private ImageView imgBack_1;
    private TextView btnHelp_1;

    // BottomSheet
    private BottomSheetDialog bottomSheetDialog_1;
    /**
     * Inflated once in initBottomSheet_1 and kept, so the same sheet and its buttons are reused on
     * every show.
     */
    private View bottomSheetView_1;

    // لانچرها
    private ActivityResultLauncher<Intent> pickImageLauncher_1;
    private ActivityResultLauncher<String> backupLauncher_1;
    private ActivityResultLauncher<String> restoreLauncher_1;

    // دکمه‌های BottomSheet
    private Button btnCloseSheet_1, btnBackup_1, btnRestore_1, btnClearData_1;
    // دکمه‌های سرویس داخل BottomSheet
    private Button[] bottomSheetButtons_1 = new Button[14];

    /**
     * Guards setupListeners_1 so each view gets its click listener once per activity instance.
     */
    private boolean isListenersSetup_1 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_periodic_services);

        // Any exception during setup is only logged, so the screen still opens, though parts of it
        // may be left unwired.
        try {
            // Services are initialized before the UI, which uses them
            initServiceItems_1();

            // Must run after initServiceItems_1, because initBottomSheet_1 attaches each sheet
            // button to the item at the same list position.
            initMainLayout_1();
            initBottomSheet_1();
            // The three launchers are registered here because registerForActivityResult has to be
            // called before the activity reaches the STARTED state.
            initBackgroundLauncher_1();
            initBackupLauncher_1();
            initRestoreLauncher_1();

            if (!isListenersSetup_1) {
                setupListeners_1();
                isListenersSetup_1 = true;
            }

            // Summaries are painted here and again in onResume, so a first start paints them
            // twice; the background is applied only once, at creation.
            loadSavedData_1();
            applyBackgroundFromPrefs_1();

        } catch (Exception e) {
            Log.e("PeriodicServices1", "Error in onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints from preferences each time the screen returns to the foreground, so the
        // summaries always reflect stored values.
        loadSavedData_1();
    }

    /**
     * Builds one item per service, giving it the i-th entry of every parallel array. A TextView
     * missing from the layout is skipped and no placeholder is added, so the list can end up
     * shorter than fourteen.
     */
    private void initServiceItems_1() {
        serviceItems_1.clear();
        for (int i = 0; i < 14; i++) {
            String tvId = "tvService" + (i + 1);
            // The view id is resolved by name at runtime, from tvService1 up to tvService14.
            int resId = getResourceId(tvId);
            TextView tv = findViewById(resId);
            if (tv != null) {
                // The sheet button is left null here and filled in later by initBottomSheet_1.
                ServiceItem_1 item = new ServiceItem_1(tv, null, serviceKeys_1[i], serviceNamesKeys_1[i], serviceRangeKeys_1[i], standardRanges_1[i], serviceInputHints_1[i]);
                serviceItems_1.add(item);
            }
        }
    }

    /**
     * Resolves an id resource by name in this package; getIdentifier returns 0 when no such id
     * exists.
     */
    private int getResourceId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void initMainLayout_1() {
        mainLayout_1 = findViewById(R.id.mainLayout);
        menuAllCars_1 = findViewById(R.id.menuAllCars);
        imgBack_1 = findViewById(R.id.imgBack);
        btnHelp_1 = findViewById(R.id.btnHelp);
    }

    /**
     * Inflates the edit sheet once and binds btnService1 to btnService14 to the items at the
     * matching list positions.
     */
    private void initBottomSheet_1() {
        bottomSheetDialog_1 = new BottomSheetDialog(this);
        bottomSheetView_1 = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_edit_services, null);
        bottomSheetDialog_1.setContentView(bottomSheetView_1);

        for (int i = 0; i < 14; i++) {
            int resId = getResourceId("btnService" + (i + 1));
            // A zero id means the layout has no button with that name, so that slot of the array
            // stays null.
            if (resId != 0) {
                bottomSheetButtons_1[i] = bottomSheetView_1.findViewById(resId);
                // The index guard keeps a short item list from throwing here; any button without a
                // matching item is stored in the array but not attached to an item.
                if (i < serviceItems_1.size()) {
                    serviceItems_1.get(i).btnSheet = bottomSheetButtons_1[i];
                }
            }
        }

        btnCloseSheet_1 = bottomSheetView_1.findViewById(R.id.btnCloseSheet);
        btnBackup_1 = bottomSheetView_1.findViewById(R.id.btnBackup);
        btnRestore_1 = bottomSheetView_1.findViewById(R.id.btnRestore);
        btnClearData_1 = bottomSheetView_1.findViewById(R.id.btnClearData);
    }

    // ---------------------------------------------------
    //   Background picker launcher
    // ---------------------------------------------------
    private void initBackgroundLauncher_1() {
        // Copies the picked image only when the picker returns RESULT_OK with a non-null data Uri;
        // a cancelled pick does nothing.
        pickImageLauncher_1 = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        if (imageUri != null) {
                            copyImageToInternalStorage_1(imageUri);
                        }
                    }
                }
        );
    }

    /**
     * Opens the gallery only if the read permission for the running API level is already granted:
     * READ_MEDIA_IMAGES from API 33 (TIRAMISU), READ_EXTERNAL_STORAGE below. Without it, the
     * method shows a toast and returns without requesting anything.
     */
    private void setupBackgroundSelection_1() {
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

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        try {
            // launch can throw, for example when no activity handles the pick intent, so the
            // failure is caught and reported with a toast.
            pickImageLauncher_1.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "خطا در باز کردن گالری", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the picked image into the app's private files directory, saves its absolute path and
     * applies it at once. The file name carries a timestamp formatted as yyyyMMdd_HHmmss, so each
     * pick writes a new file.
     */
    private void copyImageToInternalStorage_1(Uri sourceUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceUri);
            // A null stream ends the method silently, with no toast and no change to preferences.
            if (inputStream == null) return;

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File storageDir = getFilesDir();
            File imageFile = new File(storageDir, "custom_bg_1_" + timeStamp + ".jpg");

            // Both streams are closed when the copy ends, on an error too.
            try (inputStream; FileOutputStream fos = new FileOutputStream(imageFile)) {
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            }

            // The path is saved only after the copy has finished; an IOException during the copy
            // jumps to the catch, so preferences never point at a half-written file.
            SharedPreferences prefs = getSharedPreferences(PREF_BG_NAME_1, MODE_PRIVATE);
            prefs.edit().putString(KEY_BG_PATH_1, imageFile.getAbsolutePath()).apply();

            Toast.makeText(this, "پس‌زمینه تغییر کرد", Toast.LENGTH_SHORT).show();
            applyBackgroundFromPrefs_1();

        } catch (IOException e) {
            Log.e("BgChange1", "Error copying image", e);
            Toast.makeText(this, "خطا در ذخیره عکس", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the saved custom image if its file still exists and decodes to a Drawable; otherwise it
     * falls back to the resource id stored under background_res_1, which defaults to
     * R.drawable.zam1.
     */
    private void applyBackgroundFromPrefs_1() {
        // Nothing is applied if the main layout view was not found.
        if (mainLayout_1 == null) return;

        SharedPreferences prefs = getSharedPreferences(PREF_BG_NAME_1, MODE_PRIVATE);
        String customPath = prefs.getString(KEY_BG_PATH_1, null);

        if (customPath != null) {
            File imgFile = new File(customPath);
            // A path whose file is gone, for example after app storage was cleared, drops through
            // to the default resource.
            if (imgFile.exists()) {
                try {
                    Drawable drawable = Drawable.createFromPath(imgFile.getAbsolutePath());
                    if (drawable != null) {
                        mainLayout_1.setBackground(drawable);
                        return;
                    }
                } catch (Exception e) {
                    Log.e("BgApply1", "Error loading drawable", e);
                }
            }
        }

        int bgRes = prefs.getInt("background_res_1", R.drawable.zam1);
        mainLayout_1.setBackgroundResource(bgRes);
    }

    // ---------------------------------------------------
    //   Backup / Restore launchers
    // ---------------------------------------------------
    private void initBackupLauncher_1() {
        // The user chooses where to save, and the document is created with MIME type
        // application/octet-stream. The result Uri is null when the picker is cancelled, and
        // nothing is written then.
        backupLauncher_1 = registerForActivityResult(
                new ActivityResultContracts.CreateDocument() {
                    @Override
                    public Intent createIntent(android.content.Context c, String name) {
                        return super.createIntent(c, name).setType("application/octet-stream");
                    }
                },
                resultUri -> {
                    if (resultUri != null) {
                        try {
                            SharedPreferences prefs = getSharedPreferences(PREF_NAME_1, MODE_PRIVATE);
                            StringBuilder sb = new StringBuilder();

                            // All 42 preference keys (14 km, 14 name and 14 range keys) are merged
                            // into one array; restore and clear build the same list.
                            String[] allServiceKeys = new String[serviceKeys_1.length + serviceNamesKeys_1.length + serviceRangeKeys_1.length];
                            System.arraycopy(serviceKeys_1, 0, allServiceKeys, 0, serviceKeys_1.length);
                            System.arraycopy(serviceNamesKeys_1, 0, allServiceKeys, serviceKeys_1.length, serviceNamesKeys_1.length);
                            System.arraycopy(serviceRangeKeys_1, 0, allServiceKeys, serviceKeys_1.length + serviceNamesKeys_1.length, serviceRangeKeys_1.length);

                            for (String key : allServiceKeys) {
                                // Only keys that have a stored value are written, one per line as
                                // key=value, for example oil_filter_km_1=45000.
                                Object value = prefs.getAll().get(key);
                                if (value != null) {
                                    sb.append(key).append("=").append(value).append("\n");
                                }
                            }

                            String data = sb.toString();
                            // With nothing stored, a toast is shown and no bytes are written, so
                            // the document the picker already created is left empty.
                            if (data.isEmpty()) {
                                Toast.makeText(this, "اطلاعاتی برای بک‌آپ وجود ندارد.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The stream is closed by try-with-resources. getBytes uses the
                            // platform default charset, which on Android is UTF-8, so the Persian
                            // names are written as UTF-8.
                            try (OutputStream os = getContentResolver().openOutputStream(resultUri)) {
                                if (os != null) {
                                    os.write(data.getBytes());
                                    Toast.makeText(this, "بک‌آپ با موفقیت ذخیره شد.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (IOException e) {
                            Log.e("Backup1", "Error creating backup file", e);
                            Toast.makeText(this, "خطا در ذخیره فایل بک‌آپ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    private void initRestoreLauncher_1() {
        // The file is read on a separate thread; each toast and view update is posted back with
        // runOnUiThread. The MIME filter comes from the launch call.
        restoreLauncher_1 = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                resultUri -> {
                    if (resultUri == null) return;

                    new Thread(() -> {
                        try {
                            StringBuilder sb = new StringBuilder();
                            // InputStreamReader also uses the default charset, which matches the
                            // bytes that backup writes.
                            try (InputStream inputStream = getContentResolver().openInputStream(resultUri);
                                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line).append("\n");
                                }
                            }

                            String data = sb.toString();
                            // A file that holds only whitespace is rejected before any preference
                            // is changed.
                            if (data.trim().isEmpty()) {
                                runOnUiThread(() -> Toast.makeText(this, "فایل بک‌آپ خالی یا نامعتبر است", Toast.LENGTH_SHORT).show());
                                return;
                            }

                            String[] lines = data.split("\n");
                            SharedPreferences prefs = getSharedPreferences(PREF_NAME_1, MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            // Only the 42 known service keys are accepted, so unknown lines in the
                            // file cannot add other preferences.
                            String[] validKeys = new String[serviceKeys_1.length + serviceNamesKeys_1.length + serviceRangeKeys_1.length];
                            System.arraycopy(serviceKeys_1, 0, validKeys, 0, serviceKeys_1.length);
                            System.arraycopy(serviceNamesKeys_1, 0, validKeys, serviceKeys_1.length, serviceNamesKeys_1.length);
                            System.arraycopy(serviceRangeKeys_1, 0, validKeys, serviceKeys_1.length + serviceNamesKeys_1.length, serviceRangeKeys_1.length);

                            // Arrays so the counters can be read from the UI-thread lambda
                            int[] successCount = {0};
                            // Counts lines whose processing threw. Lines that are skipped, such as
                            // lines without '=', unknown keys or empty values, are counted as
                            // neither success nor error.
                            int[] errorCount = {0};

                            for (String line : lines) {
                                if (line.trim().isEmpty()) continue;
                                try {
                                    if (!line.contains("=")) {
                                        continue;
                                    }
                                    // The limit of 2 keeps any further '=' in the value: "a=b=c"
                                    // gives key "a" and value "b=c".
                                    String[] kv = line.split("=", 2);
                                    if (kv.length < 2) {
                                        continue;
                                    }

                                    String key = kv[0].trim();
                                    String value = kv[1].trim();

                                    boolean isValidKey = false;
                                    for (String validKey : validKeys) {
                                        if (validKey.equals(key)) {
                                            isValidKey = true;
                                            break;
                                        }
                                    }

                                    // Every value is stored as a string, the same type
                                    // validateAndSave_1 writes. Keys absent from the file, and
                                    // keys with empty values, keep their current stored values, so
                                    // restore merges into existing data rather than replacing it.
                                    if (isValidKey && !key.isEmpty() && !value.isEmpty()) {
                                        editor.putString(key, value);
                                        successCount[0]++;
                                    }
                                } catch (Exception e) {
                                    Log.w("Restore1", "خطا در پردازش خط: " + line, e);
                                    errorCount[0]++;
                                }
                            }

                            // All accepted lines are committed together in one apply.
                            editor.apply();

                            // loadSavedData_1 touches views, so it runs on the UI thread after the
                            // editor has been applied.
                            runOnUiThread(() -> {
                                loadSavedData_1();
                                String msg = "بازیابی انجام شد. (" + successCount[0] + " رکورد موفق)";
                                if (errorCount[0] > 0) msg += " | " + errorCount[0] + " رکورد با خطا.";
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            });

                        } catch (IOException e) {
                            Log.e("Restore1", "Error reading backup file", e);
                            runOnUiThread(() -> Toast.makeText(this, "خطا در خواندن فایل بک‌آپ", Toast.LENGTH_SHORT).show());
                        }
                    }).start();
                }
        );
    }

    // ---------------------------------------------------
    //   Setup listeners
    // ---------------------------------------------------
    private void setupListeners_1() {
        // Each view may be missing from its layout, so every listener is attached only when its
        // view was found.
        if (menuAllCars_1 != null) {
            menuAllCars_1.setOnClickListener(v -> bottomSheetDialog_1.show());
        }

        if (imgBack_1 != null) {
            imgBack_1.setOnClickListener(v -> finish());
        }

        if (btnHelp_1 != null) {
            btnHelp_1.setOnClickListener(v -> showHelpDialog_1());
        }

        if (btnCloseSheet_1 != null) {
            btnCloseSheet_1.setOnClickListener(v -> bottomSheetDialog_1.dismiss());
        }

        if (btnBackup_1 != null) {
            btnBackup_1.setOnClickListener(v -> {
                // Suggests a timestamped file name such as
                // periodic_services_backup_1_yyyyMMdd_HHmmss.backup; the user can still rename it
                // in the picker.
                String fileName = "periodic_services_backup_1_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".backup";
                backupLauncher_1.launch(fileName);
            });
        }

        if (btnRestore_1 != null) {
            btnRestore_1.setOnClickListener(v -> restoreLauncher_1.launch("application/octet-stream"));
        }

        if (btnClearData_1 != null) {
            btnClearData_1.setOnClickListener(v -> showClearDataDialog_1());
        }

        // Reads list positions 0 to 13 directly, so this loop needs initServiceItems_1 to have
        // found all fourteen TextViews.
        for (int i = 0; i < 14; i++) {
            // A final copy of the loop index for the lambda, so each button opens its own service.
            final int currentIndex = i;
            ServiceItem_1 item = serviceItems_1.get(i);
            if (item.btnSheet != null) {
                item.btnSheet.setOnClickListener(v -> openServiceDialog_1(currentIndex));
            }
        }
    }

    // ---------------------------------------------------
    //   Clear Data Dialog
    // ---------------------------------------------------
    private void showClearDataDialog_1() {
        new AlertDialog.Builder(this)
                .setTitle("پاک کردن اطلاعات")
                .setMessage("آیا مطمئن هستید که می‌خواهید تمام اطلاعات سرویس‌ها را پاک کنید؟ این عمل قابل بازگشت نیست.")
                .setPositiveButton("بله، پاک شود", (dialog, which) -> {
                    clearAllData_1();
                })
                .setNegativeButton("خیر", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Removes only the 42 service keys; the background settings file is untouched. The summaries
     * are then reset here directly to the same placeholder text that loadSavedData_1 shows for an
     * empty service.
     */
    private void clearAllData_1() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME_1, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String[] allServiceKeys = new String[serviceKeys_1.length + serviceNamesKeys_1.length + serviceRangeKeys_1.length];
        System.arraycopy(serviceKeys_1, 0, allServiceKeys, 0, serviceKeys_1.length);
        System.arraycopy(serviceNamesKeys_1, 0, allServiceKeys, serviceKeys_1.length, serviceNamesKeys_1.length);
        System.arraycopy(serviceRangeKeys_1, 0, allServiceKeys, serviceKeys_1.length + serviceNamesKeys_1.length, serviceRangeKeys_1.length);

        for (String key : allServiceKeys) {
            editor.remove(key);
        }

        editor.apply();

        for (int i = 0; i < serviceItems_1.size(); i++) {
            ServiceItem_1 item = serviceItems_1.get(i);
            if (item != null && item.tvMain != null) {
                item.tvMain.setText(serviceNames_1[i] + ": ---");
            }
        }

        Toast.makeText(this, "تمام اطلاعات پاک شد", Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------
    //   Help Dialog
    // ---------------------------------------------------
    private void showHelpDialog_1() {
        // The dialog is created rather than shown straight from the builder, so its window
        // background can be set before show().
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

    // ---------------------------------------------------
    //   Open service dialog (با سه فیلد ورودی)
    // ---------------------------------------------------
    private void openServiceDialog_1(int index) {
        // Prefills three fields from stored values: the name, the range and the km, which is shown
        // only when greater than 0. The dialog is built in code, without a layout file.
        ServiceItem_1 item = serviceItems_1.get(index);
        if (item == null) return;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME_1, MODE_PRIVATE);

        String savedKmStr = prefs.getString(item.key, "0");
        String savedName = prefs.getString(item.nameKey, "");
        String savedRange = prefs.getString(item.rangeKey, "");

        int savedKm = 0;
        // A stored km that is not a number is treated as 0, which leaves the field empty.
        try { savedKm = Integer.parseInt(savedKmStr); } catch (NumberFormatException ignored) {}

        // The button reads "edit" when a km above 0 or a name is stored, and "register" otherwise;
        // a stored range alone does not count.
        String positiveBtnText = (savedKm > 0 || !savedName.isEmpty()) ? "ویرایش" : "ثبت";

        EditText inputName = new EditText(this);
        inputName.setHint(item.hint);
        if (savedName != null && !savedName.isEmpty()) {
            inputName.setText(savedName);
        }

        EditText inputRange = new EditText(this);
        if (item.standardRange != null && !item.standardRange.isEmpty()) {
            // The service's standard range is shown as a hint only, never saved unless the user
            // types it.
            inputRange.setHint("کارکرد (km): " + item.standardRange);
        } else {
            inputRange.setHint("کارکرد (km) - اختیاری");
        }
        if (savedRange != null && !savedRange.isEmpty()) {
            inputRange.setText(savedRange);
        }
        inputRange.setInputType(InputType.TYPE_CLASS_NUMBER);

        EditText inputKm = new EditText(this);
        inputKm.setHint("کیلومتر خودرو در زمان تعویض");
        inputKm.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (savedKm > 0) {
            inputKm.setText(String.valueOf(savedKm));
        }

        LinearLayout formLayout = new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setPadding(32, 16, 32, 16);
        // One LayoutParams object is shared by all three fields, so each one gets the same full
        // width and bottom margin of 16 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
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

        AlertDialog dialog = builder.create();
        // Back and taps outside the dialog do not close it; only the two buttons do.
        dialog.setCancelable(false);
        dialog.show();
        // getButton returns the button only after show(). The replacement listener dismisses the
        // dialog only when validateAndSave_1 returns true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean isValid = validateAndSave_1(index, inputName, inputRange, inputKm, prefs);
            if (isValid) {
                dialog.dismiss();
            }
        });

        // The width is set after show() so it applies to the window that now exists, which makes
        // the dialog fill the screen width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rejects input only when both range and km are empty; the name is optional. An empty km is
     * saved as "0", and the range is saved exactly as typed, without parsing. Example: range
     * "10000" with km empty stores km "0" and range "10000".
     */
    private boolean validateAndSave_1(int index, EditText inputName, EditText inputRange, EditText inputKm, SharedPreferences prefs) {
        String name = inputName.getText().toString().trim();
        String range = inputRange.getText().toString().trim();
        String kmText = inputKm.getText().toString().trim();

        if (range.isEmpty() && kmText.isEmpty()) {
            Toast.makeText(this, "لطفا کارکرد و کیلومتر خودرو را وارد کنید.", Toast.LENGTH_LONG).show();
            return false;
        }

        int enteredKm = 0;
        if (!kmText.isEmpty()) {
            try {
                // Text beyond int range, such as 3000000000, also throws NumberFormatException and
                // is reported as an invalid number.
                enteredKm = Integer.parseInt(kmText);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "لطفاً عدد معتبر برای کیلومتر وارد کنید", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        ServiceItem_1 item = serviceItems_1.get(index);
        // All three values are staged on one editor and applied together, so they are saved as a
        // set.
        editor.putString(item.key, String.valueOf(enteredKm));
        editor.putString(item.nameKey, name);
        editor.putString(item.rangeKey, range);
        editor.apply();

        // The summary is updated directly instead of reloading every service.
        updateMainScreenTextView_1(index, enteredKm, name, range);
        Toast.makeText(this, "اطلاعات ذخیره شد", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Shows the saved name, or the default service name when none is saved, and then a
     * next-service km worked out from the range text. If the range cannot be parsed, the km itself
     * is shown.
     */
    private void updateMainScreenTextView_1(int index, int km, String name, String range) {
        if (index < 0 || index >= serviceItems_1.size()) return;
        ServiceItem_1 item = serviceItems_1.get(index);
        if (item == null || item.tvMain == null) return;

        String displayText = "";
        if (name != null && !name.isEmpty()) {
            displayText += name + "\n";
        } else {
            displayText += serviceNames_1[index] + "\n";
        }

        // How the range is read: "10,000 - 20,000" has its commas removed and splits into two
        // parts, so the result is 20000 whatever km is. "10000" with km 45000 gives 55000. "abc",
        // "1-2-3" or "-5000" (which splits into an empty part) throw and leave km.
        int nextServiceKm = km;
        if (range != null && !range.isEmpty()) {
            try {
                String cleanRange = range.replace(",", "");
                String[] parts = cleanRange.split("-");
                if (parts.length == 2) {
                    // The start bound must also be a valid number
                    Integer.parseInt(parts[0].trim());
                    int end = Integer.parseInt(parts[1].trim());
                    nextServiceKm = end;
                } else {
                    int interval = Integer.parseInt(cleanRange.trim());
                    nextServiceKm = km + interval;
                }
            } catch (Exception ignored) {
                nextServiceKm = km;
            }
        }

        displayText += "سرویس بعدی: " + nextServiceKm + " کیلومتر";
        item.tvMain.setText(displayText);
    }

    private void loadSavedData_1() {
        // An empty list means no summary views were found, so there is nothing to paint.
        if (serviceItems_1 == null || serviceItems_1.isEmpty()) return;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME_1, MODE_PRIVATE);

        for (int i = 0; i < serviceItems_1.size(); i++) {
            ServiceItem_1 item = serviceItems_1.get(i);
            if (item == null || item.tvMain == null) continue;

            int savedKm = 0;
            try {
                // A stored km that is missing or not a number becomes 0.
                savedKm = Integer.parseInt(prefs.getString(item.key, "0"));
            } catch (NumberFormatException ignored) {}

            String name = prefs.getString(item.nameKey, "");
            String range = prefs.getString(item.rangeKey, "");

            // A service counts as set if any of the three values is present. Example: km "0" with
            // an empty name and an empty range shows the placeholder.
            if (savedKm != 0 || !name.isEmpty() || !range.isEmpty()) {
                updateMainScreenTextView_1(i, savedKm, name, range);
            } else {
                // The default name is taken by the same index i as the list position, like
                // updateMainScreenTextView_1 does.
                item.tvMain.setText(serviceNames_1[i] + ": ---");
            }
        }
    }

    // ---------------------------------------------------
    //   Data class
    // ---------------------------------------------------
    private static class ServiceItem_1 {
        /**
         * Links one summary TextView and one sheet button to the three preference keys of a
         * service, along with the hint texts shown in its edit dialog.
         */
        TextView tvMain;
        /**
         * Null until initBottomSheet_1 finds the matching sheet button.
         */
        Button btnSheet;
        String key;
        String nameKey;
        String rangeKey;
        String standardRange;
        String hint;

        /**
         * The arguments map in order to the summary view, the sheet button, the km, name and range
         * keys, the standard-range hint and the name-field hint.
         */
        ServiceItem_1(TextView tv, Button btn, String k, String nk, String rk, String sr, String h) {
            tvMain = tv;
            btnSheet = btn;
            key = k;
            nameKey = nk;
            rangeKey = rk;
            standardRange = sr;
            hint = h;
        }
    }
}
