/*
 * Sets a saved background on `mainLayout` each time a subclass screen resumes, reading the same
 * "settings" preferences that BackgroundSelectActivity writes. A copied image file at
 * `custom_bg_path` is tried first, then an image at `background_uri`, then the preset id in
 * `background_res`. Subclasses must assign `mainLayout` for any of this to run.
 */
package tesla3.ir.td740;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;

public class BaseActivity extends AppCompatActivity {
    /**
     * Left null here, so `applyBackground` does nothing until a subclass assigns it, which must
     * happen before `onResume`.
     */
    protected RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume makes a choice saved in BackgroundSelectActivity show up once
        // that screen finishes and this one returns.
        applyBackground();
    }

    protected void applyBackground() {
        if (mainLayout != null) {
            SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            
            // بررسی اول برای پس‌زمینه سفارشی
            String customPath = prefs.getString("custom_bg_path", null);
            // If the file is gone or cannot be decoded, the method falls through to the URI and
            // preset checks instead of keeping the old background.
            if (customPath != null) {
                File imgFile = new File(customPath);
                if (imgFile.exists()) {
                    Drawable customDrawable = Drawable.createFromPath(imgFile.getAbsolutePath());
                    if (customDrawable != null) {
                        mainLayout.setBackground(customDrawable);
                        return;
                    }
                }
            }

            // بررسی دوم برای پس‌زمینه از Uri ذخیره‌شده
            String bgUriStr = prefs.getString("background_uri", null);
            if (bgUriStr != null) {
                try {
                    Uri uri = Uri.parse(bgUriStr);
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    Drawable bgDrawable = Drawable.createFromStream(inputStream, uri.toString());
                    if (bgDrawable != null) {
                        mainLayout.setBackground(bgDrawable);
                    } else {
                        // An image that cannot be read falls back to the preset background.
                        mainLayout.setBackgroundResource(prefs.getInt("background_res", R.drawable.zam1));
                    }
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    // خطا در بارگذاری - پس‌زمینه پیش‌فرض
                    int bgRes = prefs.getInt("background_res", R.drawable.zam1);
                    mainLayout.setBackgroundResource(bgRes);
                }
            } else {
                // پس‌زمینه پیش‌فرض
                int bgRes = prefs.getInt("background_res", R.drawable.zam1);
                // With no custom file and no URI, the saved preset id is used, or zam1 when none
                // was ever saved, as on first launch.
                mainLayout.setBackgroundResource(bgRes);
            }
        }
    }
}
