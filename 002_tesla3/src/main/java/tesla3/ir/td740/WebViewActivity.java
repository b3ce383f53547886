/*
 * Shows the stored serial and token for one or two cars in a dialog, optionally behind a biometric
 * or device-credential prompt. onCreate reads the security_active flag from the "login"
 * preferences. When the flag is set, checkBiometricSupport either starts the prompt or goes
 * straight to showUserInfoDialog; when it is clear, the dialog opens directly. The prompt callback
 * shares failedAttempts with authenticateUser and closes the screen on cancellation-type errors or
 * on the third rejected read. The dialog builds its rows in code, copies tapped values to the
 * clipboard, and its button opens a web page, preferring the com.android.chrome package when that
 * package can handle it.
 */
package tesla3.ir.td740;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.Executor;

public class WebViewActivity extends BaseActivity {
    /**
     * Boolean key in the "login" preferences; when it is absent it reads as false, so the dialog
     * is shown without any prompt.
     */
    private static final String PREF_KEY_SECURITY_ACTIVE = "security_active";
    /**
     * Number of rejected biometric reads after which onAuthenticationFailed ends the activity.
     */
    private static final int MAX_ATTEMPTS = 3;
    private Button btnBack;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Counts rejected reads in the current prompt; authenticateUser resets it to zero each time a
     * prompt starts.
     */
    private int failedAttempts = 0;
    private Executor executor;
    /**
     * Kept so the button click and onDestroy can dismiss the dialog; replaced each time
     * showUserInfoDialog runs.
     */
    private AlertDialog alertDialog;

    private android.content.SharedPreferences prefs; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_enhanced); 

        // Assigned here because the security flag is read from it further down.
        prefs = getSharedPreferences("login", Context.MODE_PRIVATE);

        // Initialize UI components from R ID
        mainLayout = findViewById(R.id.mainLayout);
        
        // Without the root layout the background cannot be applied, so the screen closes at once
        // instead of going on.
        if (mainLayout == null) {
            Toast.makeText(this, "خطا در بارگذاری لایه اصلی", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        btnBack = findViewById(R.id.btnBack);

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Apply dynamic background AFTER layout is drawn
        mainLayout.post(() -> {
            setSecretBackground(); 
        });

        // Set up biometric prompt
        setupBiometricPrompt(); 

        // Read after setupBiometricPrompt so that biometricPrompt and promptInfo already exist if
        // checkBiometricSupport goes on to call authenticate.
        boolean isSecurityActive = prefs.getBoolean(PREF_KEY_SECURITY_ACTIVE, false);

        if (isSecurityActive) {
            checkBiometricSupport();
        } else {
            showUserInfoDialog();
        }
    }

    /**
     * Looks up a drawable named "secret" by name at run time; getIdentifier returns 0 when no such
     * resource exists, and the layout then keeps its current background.
     */
    private void setSecretBackground() {
        // Safe drawable resolution
        try {
            int resourceId = getResources().getIdentifier("secret", "drawable", getPackageName());
            if (resourceId != 0) {
                Drawable bgDrawable = ContextCompat.getDrawable(this, resourceId);
                if (bgDrawable != null) {
                    mainLayout.setBackground(bgDrawable);
                }
            }
        } catch (Exception e) {
            // A lookup failure is only logged, and the screen carries on without the image.
            e.printStackTrace();
        }
    }

    /**
     * Builds the prompt and its settings once per onCreate; the callbacks run on the main thread
     * through the main executor, so they can show toasts and call finish directly.
     */
    private void setupBiometricPrompt() {
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                showUserInfoDialog();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // These codes treat the prompt as abandoned and close the activity; any other
                // error only shows a toast, and nothing else is started, so the screen stays open
                // without the dialog.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_LOCKOUT ||
                        errorCode == BiometricPrompt.ERROR_TIMEOUT ||
                        errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
                    Toast.makeText(WebViewActivity.this, "احراز هویت لغو شد", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(WebViewActivity.this, "خطا: " + errString, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for each rejected read while the prompt stays up; for example, the third
                // rejection makes failedAttempts 3, which meets MAX_ATTEMPTS and finishes the
                // activity.
                failedAttempts++;
                Toast.makeText(WebViewActivity.this, "اثر انگشت شناسایی نشد. تلاش " + failedAttempts + " از " + MAX_ATTEMPTS, Toast.LENGTH_SHORT).show();
                if (failedAttempts >= MAX_ATTEMPTS) {
                    Toast.makeText(WebViewActivity.this, "تعداد تلاش‌های ناموفق تمام شد", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("ورود امن")
                .setSubtitle("برای مشاهده اطلاعات خودرو تایید کنید")
                .setDescription("اثر انگشت یا رمز گوشی را وارد کنید")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    private void checkBiometricSupport() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Uses the same authenticator mask as promptInfo so the check matches what the prompt will
        // accept.
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            authenticateUser();
        } else {
            // Any result other than success (no hardware, nothing enrolled, and so on) skips the
            // gate and shows the data anyway.
            Toast.makeText(this, "سیستم بیومتریک در این دستگاه فعال نیست. اطلاعات نمایش داده می‌شود.", Toast.LENGTH_SHORT).show();
            showUserInfoDialog(); 
        }
    }

    private void authenticateUser() {
        // Reset before each prompt so rejections from an earlier prompt do not count toward
        // MAX_ATTEMPTS.
        failedAttempts = 0;
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Builds the whole dialog in code: an outer vertical container holds a ScrollView, and the
     * ScrollView's inner layout receives every row and the button, so long content scrolls inside
     * the dialog.
     */
    private void showUserInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اطلاعات خودرو (سریال را لمس کنید کپی شود)");

        LinearLayout mainContentLayout = new LinearLayout(this);
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);
        mainContentLayout.setPadding(20, 20, 20, 20);
        mainContentLayout.setGravity(Gravity.CENTER);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout scrollContentLayout = new LinearLayout(this);
        scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollContentLayout.setPadding(10, 10, 10, 10);
        scrollView.addView(scrollContentLayout);
        mainContentLayout.addView(scrollView);

        // Car names come from a separate "cars" preferences file; a missing key falls back to a
        // placeholder label.
        android.content.SharedPreferences carPrefs = getSharedPreferences("cars", Context.MODE_PRIVATE);
        String car1Name = carPrefs.getString("car1", "خودروی اول");
        String car2Name = carPrefs.getString("car2", "خودروی دوم");

        android.content.SharedPreferences prefs1 = getSharedPreferences("login", Context.MODE_PRIVATE);
        // The first car's values default to placeholder text, so its rows appear even when nothing
        // was saved.
        String username1 = prefs1.getString("username", "نامشخص");
        String token1 = prefs1.getString("token", "نامشخص");

        android.content.SharedPreferences prefs2 = getSharedPreferences("login_2", Context.MODE_PRIVATE);
        // The second car's values default to null, which car2Logged uses to tell whether a second
        // login exists.
        String username2 = prefs2.getString("username", null);
        String token2 = prefs2.getString("token", null);

        // An empty username counts the same as a missing one and hides the whole second block.
        boolean car2Logged = username2 != null && !username2.isEmpty();

        addInfoRow(scrollContentLayout, "نام خودرو: " + car1Name, true);
        // The label carries a prefix, but the copy value is the raw string, so only the serial
        // reaches the clipboard.
        addCopyableRow(scrollContentLayout, "سریال: " + username1, username1);
        addCopyableRow(scrollContentLayout, "توکن: " + token1, token1);

        if (car2Logged) {
            // Spacer heights are raw pixels, not density-scaled units.
            addSpacer(scrollContentLayout, 20);
            addInfoRow(scrollContentLayout, "نام خودرو: " + car2Name, true);
            addCopyableRow(scrollContentLayout, "سریال: " + username2, username2);
            addCopyableRow(scrollContentLayout, "توکن: " + token2, token2);
            addSpacer(scrollContentLayout, 40);
        }

        Button enterSystemButton = new Button(this);
        enterSystemButton.setText("ورود به پنل کاربری سامانه کارپنل");
        enterSystemButton.setTextSize(16);
        enterSystemButton.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.setMargins(0, 10, 0, 20);
        enterSystemButton.setLayoutParams(btnParams);

        // Safe resource resolution for button background
        try {
            // When no drawable named bg_burgundy exists, the else branch draws a #800000 rectangle
            // with rounded corners instead.
            int bgResId = getResources().getIdentifier("bg_burgundy", "drawable", getPackageName());
            if (bgResId != 0) {
                Drawable btnBg = ContextCompat.getDrawable(this, bgResId);
                if (btnBg != null) {
                    enterSystemButton.setBackground(btnBg);
                }
            } else {
                // Safe fallback if drawable is missing
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(Color.parseColor("#800000"));
                bgDrawable.setCornerRadius(12f);
                enterSystemButton.setBackground(bgDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        enterSystemButton.setTextColor(Color.WHITE);
        enterSystemButton.setElevation(8f);
        enterSystemButton.setOnClickListener(v -> {
            openWebsite();
            // openWebsite catches its own failure, so the dialog is dismissed whether or not a
            // browser was found.
            if (alertDialog != null) alertDialog.dismiss();
        });
        scrollContentLayout.addView(enterSystemButton);

        builder.setView(mainContentLayout);
        alertDialog = builder.create();
        alertDialog.show();

        if (alertDialog.getWindow() != null) {
            // Replaces the dialog window's default background with a white shape that has 30px
            // corners.
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(30f);
            alertDialog.getWindow().setBackgroundDrawable(background);
        }
    }

    /**
     * Adds an empty full-width view of the given height to separate groups of rows.
     */
    private void addSpacer(LinearLayout layout, int heightPx) {
        View spacer = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                heightPx
        );
        layout.addView(spacer, spacerParams);
    }

    /**
     * isHeader switches the text to 18sp bold; otherwise it uses 16sp regular.
     */
    private void addInfoRow(LinearLayout layout, String text, boolean isHeader) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(isHeader ? 18 : 16);
        tv.setPadding(0, 0, 0, 10);
        tv.setTextColor(Color.BLACK);
        if (isHeader) tv.setTypeface(null, Typeface.BOLD);
        layout.addView(tv);
    }

    /**
     * Shows displayText in an outlined box but copies copyValue on tap, so the label prefix never
     * reaches the clipboard.
     */
    private void addCopyableRow(LinearLayout layout, String displayText, String copyValue) {
        TextView tv = new TextView(this);
        tv.setText(displayText);
        tv.setTextSize(15);
        tv.setPadding(15, 12, 15, 12);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#000080"));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setStroke(1, Color.parseColor("#CCCCCC"));
        bg.setCornerRadius(8f);
        tv.setBackground(bg);

        tv.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", copyValue);
            clipboard.setPrimaryClip(clip);
            // The toast repeats the copied value as feedback.
            Toast.makeText(this, "کپی شد: " + copyValue, Toast.LENGTH_SHORT).show();
        });
        layout.addView(tv);
    }

    /**
     * Asks the package manager which activities can view the link, and pins the intent to
     * com.android.chrome only if one of them has a package name starting with that string;
     * otherwise the system resolves the implicit intent itself.
     */
    private void openWebsite() {
        String url = "https://carpanel.example/";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> packages = getPackageManager().queryIntentActivities(intent, 0);
        boolean isChromeInstalled = false;
        for (ResolveInfo pkg : packages) {
            if (pkg.activityInfo.packageName.toLowerCase().startsWith("com.android.chrome")) {
                isChromeInstalled = true;
                break;
            }
        }
        if (isChromeInstalled) {
            intent.setPackage("com.android.chrome");
        }
        // startActivity throws when no activity handles the intent, and the catch turns that into
        // a toast instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "مرورگری یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The info dialog's window goes with the screen.
        if (alertDialog != null) alertDialog.dismiss();
        super.onDestroy();
    }
}
