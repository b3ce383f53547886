package tesla3.ir.td740;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Lets the user pick a bundled background or an image from the document picker. The choice is
 * stored in the "settings" preferences, which BaseActivity reads to draw the background on other
 * screens.
 */
public class BackgroundSelectActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "settings";
    /**
     * These two keys are kept mutually exclusive. Writing one removes the other, so only one
     * background source is stored at a time.
     */
    private static final String KEY_CUSTOM_BG_PATH = "custom_bg_path"; // مسیر عکس پس‌زمینه سفارشی
    private static final String KEY_BG_RES = "background_res"; // شناسه بگراند پیش‌فرض (اگر وجود داشته باشد)

    private RelativeLayout rootLayout;
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_select);

        // لایه اصلی
        rootLayout = findViewById(R.id.rootLayout);

        // گرفتن ImageViewها
        ImageButton bg1 = findViewById(R.id.bg1);
        ImageButton bg2 = findViewById(R.id.bg2);
        ImageButton bg3 = findViewById(R.id.bg3);
        ImageButton bg4 = findViewById(R.id.bg4);
        ImageButton bg6 = findViewById(R.id.bg6);
        ImageButton bgGallery = findViewById(R.id.bgGallery);
        Button btnBack = findViewById(R.id.btnBack);

        // اعلان picker از گالری
        setupImagePicker();

        // نمایش بگراند ذخیره‌شده
        applySavedBackground();

        // کلیک‌ها
        bg1.setOnClickListener(v -> setBackgroundDrawable(R.drawable.zam1));
        bg2.setOnClickListener(v -> setBackgroundDrawable(R.drawable.zam2));
        bg3.setOnClickListener(v -> setBackgroundDrawable(R.drawable.zam3));
        bg4.setOnClickListener(v -> setBackgroundDrawable(R.drawable.zam4));
        bg6.setOnClickListener(v -> setBackgroundDrawable(R.drawable.zam6));

        bgGallery.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            try {
                imagePickerLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(this, "خطا در باز کردن گالری", Toast.LENGTH_SHORT).show();
            }
        });

        btnBack.setOnClickListener(v -> finish());
    }

    private void setupImagePicker() {
        // registerForActivityResult must run before the activity reaches STARTED, so this is
        // called from onCreate and not from the click listener.
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker, or a result with no Uri, leaves the saved background
                    // unchanged and keeps this screen open.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri selectedImageUri = result.getData().getData();
                        if (selectedImageUri != null) {
                            // کپی تصویر انتخاب‌شده در فایل داخلی اپ
                            String savedPath = copyImageToInternalStorage(selectedImageUri);
                            // Null means the copy failed. Preferences are not touched, so the
                            // previous background stays in effect.
                            if (savedPath != null) {
                                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KEY_CUSTOM_BG_PATH, savedPath);

                                // وقتی بگراند سفارشی ست می‌شود، یعنی KEY_BG_RES دیگر به درد نمی‌خورد
                                editor.remove(KEY_BG_RES);
                                editor.apply();

                                // نمایش فوری بگراند جدید
                                applySavedBackground();

                                // یکجا بستن اکتیویتی
                                finish();
                            } else {
                                Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    // نمایش بگراند ذخیره‌شده (SharedPreferences)
    private void applySavedBackground() {
        // There is nothing to draw on if the layout has no rootLayout view.
        if (rootLayout == null) return;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // اول بررسی می‌کنیم اگر کاربر بگراند آماده انتخاب کرده باشه
        int defaultBgResId = prefs.getInt(KEY_BG_RES, -1); // -1 = هیچی انتخاب نشده
        // -1 means no preset was chosen. A preset wins over a custom path here, but both are never
        // stored together by this screen.
        if (defaultBgResId != -1) {
            rootLayout.setBackgroundResource(defaultBgResId);
            return;
        }

        // در غیر این صورت، چک عکس پس‌زمینه سفارشی ذخیره‌شده
        String customBgPath = prefs.getString(KEY_CUSTOM_BG_PATH, null);
        if (customBgPath != null) {
            File imageFile = new File(customBgPath);
            // A missing file leaves its path in preferences. Only a file that exists but fails to
            // decode clears the key, and the file itself is kept.
            if (imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(customBgPath);
                if (bitmap != null) {
                    rootLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                } else {
                    // فایل خراب بود -> پاک کن از prefs
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(KEY_CUSTOM_BG_PATH);
                    editor.apply();
                }
            }
        }
    }

    // انتخاب بگراند پیش‌فرض
    private void setBackgroundDrawable(int resId) {
        // The screen finishes right after apply(), and the previous screen's onResume in
        // BaseActivity picks up the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_BG_RES, resId);

        // موقع ست کردن بگراند پیش‌فرض، عکس پس‌زمینه سفارشی رو حذف می‌کنیم
        editor.remove(KEY_CUSTOM_BG_PATH);
        editor.apply();

        // نمایش فوری بگراند جدید
        applySavedBackground();

        // یکجا بستن اکتیویتی
        finish();
    }

    // کپی تصویر از گالری به داخل فایل داخلی اپ
    private String copyImageToInternalStorage(Uri uri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;

            // The file name is fixed, so each pick overwrites the previous image and the stored
            // path never changes.
            File file = new File(getFilesDir(), "custom_background.jpg");

            // حذف فایل قدیمی اگر وجود داشت
            if (file.exists()) {
                file.delete();
            }

            // Both streams are closed when the copy ends, on an error too.
            try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            }

            // Any failure returns null, and the caller then shows an error toast instead of
            // saving.
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
