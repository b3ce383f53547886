/*
 * Keeps the user out of MainActivity until a system biometric or device-credential prompt
 * succeeds, using a username and token saved in the "login" preferences. onCreate loads those
 * values, builds the prompt and its callback, then checks that the allowed authenticators can be
 * used before showing the prompt. The callback passes both values to MainActivity on success,
 * counts rejected matches, and closes the whole task on hard errors. The promptCancelled flag is
 * set in the callback and cleared in onResume, which lets a prompt that the system cancelled be
 * shown again.
 */
package tesla3.ir.td741;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class SecurityActivity extends AppCompatActivity {

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    private String username;
    private String token;

    /**
     * Counts rejected matches for this activity instance. With MAX_ATTEMPTS at 3, the first two
     * failures only show a toast and the third sends the user to login.
     */
    private int failedAttempts = 0;
    private static final int MAX_ATTEMPTS = 3;
    // Set when the system cancels the prompt, e.g. as the app goes to the background.
    private boolean promptCancelled;

    /**
     * Biometrics or the device credential. Android 9 and 10 take the credential only beside weak
     * biometrics.
     */
    static int allowedAuthenticators() {
        // setupBiometricPrompt and checkBiometricSupport both call this, so the prompt asks for
        // exactly the set whose availability was checked.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                ? BiometricManager.Authenticators.BIOMETRIC_WEAK : BiometricManager.Authenticators.BIOMETRIC_STRONG)
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        // دریافت username و token از SharedPreferences
        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        username = prefs.getString("username", null);
        token = prefs.getString("token", null);

        // بررسی اگر اطلاعات نامعتبر بود، به صفحه ورود هدایت کن
        if (username == null || token == null) {
            goBackToLogin();
            // The return skips setupBiometricPrompt, so biometricPrompt stays null here. onResume
            // calls authenticateUser only when promptCancelled is true, and only the callback
            // built below can set that flag, so the null prompt is never used.
            return;
        }

        // تنظیم بایومتریک
        setupBiometricPrompt();
        // The prompt and promptInfo must exist before this call, because its success branch calls
        // authenticateUser at once.
        checkBiometricSupport();
    }

    private void setupBiometricPrompt() {
        // The main executor runs every callback on the UI thread, so the callbacks can show Toasts
        // and start activities directly.
        Executor executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(SecurityActivity.this,
                executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        navigateToMain();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        // در صورت لغو، دکمه بازگشت، پایان زمان، قفل شدن یا در دسترس نبودن سخت‌افزار → خروج کامل
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_LOCKOUT ||
                                errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT ||
                                errorCode == BiometricPrompt.ERROR_TIMEOUT ||
                                errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {

                            Toast.makeText(SecurityActivity.this, "احراز هویت لغو شد", Toast.LENGTH_SHORT).show();
                            finishAffinity(); // بستن کامل برنامه
                            System.exit(0);
                        } else {
                            Toast.makeText(SecurityActivity.this, "خطا: " + errString, Toast.LENGTH_SHORT).show();
                            // ERROR_CANCELED is the system stopping the prompt, and the flag is
                            // set for it. Any other error in this branch sets the flag false, so
                            // the user stays on this screen without a new prompt.
                            promptCancelled = errorCode == BiometricPrompt.ERROR_CANCELED;
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                        // This is a rejected match, not an error, and the prompt stays open. The
                        // count therefore rises while the user keeps trying inside the same
                        // prompt.
                        failedAttempts++;
                        Toast.makeText(SecurityActivity.this,
                                "اثر انگشت شناسایی نشد. تلاش " + failedAttempts + " از " + MAX_ATTEMPTS,
                                Toast.LENGTH_SHORT).show();

                        if (failedAttempts >= MAX_ATTEMPTS) {
                            Toast.makeText(SecurityActivity.this, "تعداد تلاش\u200cهای ناموفق تمام شد", Toast.LENGTH_LONG).show();

                            // بازگشت به صفحه ورود
                            goBackToLogin();
                        }
                    }
                });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("ورود امن")
                .setSubtitle("اثر انگشت یا رمز گوشی")
                .setDescription("لطفاً اثر انگشت خود را روی سنسور قرار دهید")
                // ✅ فقط بایومتریک و PIN یا الگوی گوشی
                .setAllowedAuthenticators(allowedAuthenticators())
                .build();
    }

    private void checkBiometricSupport() {
        // ✅ فقط بایومتریک + PIN گوشی
        int allowedAuthenticators = allowedAuthenticators();

        BiometricManager biometricManager = BiometricManager.from(this);

        // Only BIOMETRIC_SUCCESS shows the prompt. Every other result, such as nothing enrolled or
        // no hardware, falls to default and ends the app.
        switch (biometricManager.canAuthenticate(allowedAuthenticators)) {

            case BiometricManager.BIOMETRIC_SUCCESS:
                authenticateUser();
                break;

            default:
                Toast.makeText(this, "سیستم امنیتی یااثر انگشت را فعال کنید", Toast.LENGTH_LONG).show();
                finishAffinity();
                System.exit(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A prompt that the system cancelled is shown again when the user comes back.
        if (promptCancelled) {
            promptCancelled = false;
            authenticateUser();
        }
    }

    private void authenticateUser() {
        biometricPrompt.authenticate(promptInfo);
    }

    private void navigateToMain() {
        Intent intent = new Intent(SecurityActivity.this, MainActivity.class);
        // Both values go to MainActivity as extras, under the same keys used in the preferences.
        intent.putExtra("username", username);
        intent.putExtra("token", token);
        startActivity(intent);
        finish();
    }

    private void goBackToLogin() {
        Intent intent = new Intent(SecurityActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task, including this activity, so Back from
        // the login screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
