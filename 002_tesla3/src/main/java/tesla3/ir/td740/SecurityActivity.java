/*
 * Guards entry to vehicle selection with a biometric or device-credential prompt. Stored
 * credentials are read first; if either is missing the user goes to login. The prompt is built,
 * the device is checked against the same authenticator set, and the prompt is shown. Success
 * passes the credentials on to vehicle selection. Three failed reads return to login. Cancel,
 * lockout, timeout and missing-hardware errors close every activity and end the process. A system
 * cancellation sets promptCancelled, which onResume uses to show the prompt again.
 */
package tesla3.ir.td740;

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
     * Counts non-matching biometric reads for this activity instance and is never reset, so the
     * third failure returns to login.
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
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                ? BiometricManager.Authenticators.BIOMETRIC_WEAK : BiometricManager.Authenticators.BIOMETRIC_STRONG)
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        // Either credential missing sends the user to login without showing a prompt.
        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        username = prefs.getString("username", null);
        token = prefs.getString("token", null);

        if (username == null || token == null) {
            goBackToLogin();
            return;
        }

        // The prompt must be built before the support check, because that check may call
        // authenticateUser at once.
        setupBiometricPrompt();
        checkBiometricSupport();
    }

    private void setupBiometricPrompt() {
        // Callbacks run on the main thread, so they can show toasts and start activities directly.
        Executor executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                navigateToVehicleSelect();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // These are cancel, lockout, timeout and missing-hardware errors; they close every
                // activity and end the process. Other errors only show a message; a prompt that the
                // system cancelled opens again in onResume.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                        || errorCode == BiometricPrompt.ERROR_LOCKOUT
                        || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                        || errorCode == BiometricPrompt.ERROR_TIMEOUT
                        || errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
                    Toast.makeText(SecurityActivity.this, "احراز هویت لغو شد", Toast.LENGTH_SHORT).show();
                    finishAffinity();
                    System.exit(0);
                } else {
                    Toast.makeText(SecurityActivity.this, "خطا: " + errString, Toast.LENGTH_SHORT).show();
                    // Only ERROR_CANCELED arms the reshow in onResume; any other error in this
                    // branch clears the flag.
                    promptCancelled = errorCode == BiometricPrompt.ERROR_CANCELED;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for a read that did not match, not for an error.
                failedAttempts++;
                Toast.makeText(SecurityActivity.this, "اثر انگشت شناسایی نشد. تلاش " + failedAttempts + " از " + MAX_ATTEMPTS, Toast.LENGTH_SHORT).show();

                if (failedAttempts >= MAX_ATTEMPTS) {
                    Toast.makeText(SecurityActivity.this, "تعداد تلاش‌های ناموفق تمام شد", Toast.LENGTH_LONG).show();
                    goBackToLogin();
                }
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("ورود امن")
                .setSubtitle("اثر انگشت یا رمز گوشی")
                .setDescription("لطفاً اثر انگشت خود را روی سنسور قرار دهید")
                .setAllowedAuthenticators(allowedAuthenticators())
                .build();
    }

    private void checkBiometricSupport() {
        BiometricManager bm = BiometricManager.from(this);
        // The same authenticator set goes to the prompt, so this check matches what the prompt
        // will accept.
        int can = bm.canAuthenticate(allowedAuthenticators());

        // Any result other than BIOMETRIC_SUCCESS, such as nothing enrolled, closes all activities
        // and ends the process.
        if (can == BiometricManager.BIOMETRIC_SUCCESS) {
            authenticateUser();
        } else {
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

    private void navigateToVehicleSelect() {
        Intent intent = new Intent(this, VehicleSelectActivity.class);
        // The credentials travel on as extras, and finish takes this screen off the back stack.
        intent.putExtra("username", username);
        intent.putExtra("token", token);
        startActivity(intent);
        finish();
    }

    private void goBackToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so going back from login cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
