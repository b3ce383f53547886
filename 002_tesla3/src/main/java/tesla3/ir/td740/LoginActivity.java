/*
 * Runs the login screen. On start, saved credentials in the "login" preferences skip the form and
 * open SecurityActivity or VehicleSelectActivity, depending on the security flag. Otherwise the
 * button sends serial and token to the primary server and, on a network or HTTP error, repeats the
 * request once on the fallback server. A true "status" stores the credentials and shows the
 * security popup, whose choice stores the flag and moves on. Every rejection or final error goes
 * through handleFail, which closes the screen after three failures.
 */
package tesla3.ir.td740;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private EditText edtUsername, edtToken;
    private Button btnLogin;
    private RequestQueue queue;
    private SharedPreferences prefs;

    private LinearLayout popupHelp;
    private TextView tvPopupMessage;
    private Button btnCloseHelp;

    private LinearLayout popupSecurity;
    private TextView tvSecurityQuestion;
    private Button btnSecurityYes, btnSecurityNo;

    /**
     * Read at startup to pick the next screen, and written only by the security popup's buttons.
     */
    private static final String PREF_KEY_SECURITY_ACTIVE = "security_active";

    private final int MAX_ATTEMPTS = 3;
    /**
     * Held only in this instance, so recreating the activity starts the count again from zero.
     */
    private int attempts = 0;

    private static final String URL_PRIMARY = "https://tracker.example/androidjs.php";
    private static final String URL_FALLBACK = "https://gps.tracker.example/androidjs.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prefs = getSharedPreferences("login", MODE_PRIVATE);

        popupHelp = findViewById(R.id.popupHelp);
        tvPopupMessage = findViewById(R.id.tvPopupMessage);
        btnCloseHelp = findViewById(R.id.btnCloseHelp);

        popupSecurity = findViewById(R.id.popupSecurity);
        tvSecurityQuestion = findViewById(R.id.tvSecurityQuestion);
        btnSecurityYes = findViewById(R.id.btnSecurityYes);
        btnSecurityNo = findViewById(R.id.btnSecurityNo);

        // Must run after tvPopupMessage is looked up, since it writes the spanned text into that
        // view.
        setupPopupMessage();

        btnCloseHelp.setOnClickListener(v -> popupHelp.setVisibility(View.GONE));
        popupHelp.setOnClickListener(v -> popupHelp.setVisibility(View.GONE));

        queue = VolleyQueue.get(this);
        edtUsername = findViewById(R.id.edtUsername);
        edtToken = findViewById(R.id.edtToken);
        btnLogin = findViewById(R.id.btnLogin);

        String savedSerial = prefs.getString("username", null);
        String savedToken = prefs.getString("token", null);

        // Both values must be present; the security flag defaults to false, so credentials saved
        // without a popup choice lead to VehicleSelectActivity.
        if (savedSerial != null && savedToken != null) {
            boolean securityActive = prefs.getBoolean(PREF_KEY_SECURITY_ACTIVE, false);
            if (securityActive) {
                startActivity(new Intent(this, SecurityActivity.class));
            } else {
                startActivity(new Intent(this, VehicleSelectActivity.class));
            }
            // Returning here leaves the login button without a listener, which is fine because the
            // activity is finishing.
            finish();
            return;
        }

        btnLogin.setOnClickListener(v -> {
            popupHelp.setVisibility(View.GONE);
            String serial = edtUsername.getText().toString().trim();
            String token = edtToken.getText().toString().trim();

            if (serial.isEmpty() || token.isEmpty()) {
                Toast.makeText(this, "لطفاً سریال و توکن را وارد کنید", Toast.LENGTH_SHORT).show();
                return;
            }

            // --- Test Mode --- (a debuggable build only)
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && serial.equals("demo") && token.equals("demo")) {
                // Reached only in a debuggable build with serial and token both "demo". It saves
                // them without contacting any server and goes straight to the security popup.
                prefs.edit().putString("username", serial).putString("token", token).apply();
                Toast.makeText(this, "ورود موفق (حالت تستی)", Toast.LENGTH_SHORT).show();
                showSecurityPopup();
                return;
            }

            // مرحله ۱: تلاش با آدرس اصلی (Primary)
            sendLoginRequest(serial, token, false);
        });
    }

    /**
     * The listeners are set again on each call. Yes and No both store the flag, open the matching
     * screen and finish. Tapping the popup background only hides it, leaving credentials saved and
     * the flag unchanged.
     */
    private void showSecurityPopup() {
        popupSecurity.setVisibility(View.VISIBLE);
        tvSecurityQuestion.setText(
                "آیا امنیت برنامه را فعال می کنید؟\n" +
                        "(با فعال‌سازی، ورود به برنامه نیاز به رمز/اثر انگشت خواهد داشت)"
        );

        btnSecurityYes.setOnClickListener(v -> {
            prefs.edit().putBoolean(PREF_KEY_SECURITY_ACTIVE, true).apply();
            popupSecurity.setVisibility(View.GONE);
            startActivity(new Intent(this, SecurityActivity.class));
            finish();
        });

        btnSecurityNo.setOnClickListener(v -> {
            prefs.edit().putBoolean(PREF_KEY_SECURITY_ACTIVE, false).apply();
            popupSecurity.setVisibility(View.GONE);
            startActivity(new Intent(this, VehicleSelectActivity.class));
            finish();
        });

        popupSecurity.setOnClickListener(v -> popupSecurity.setVisibility(View.GONE));
    }

    private void sendLoginRequest(String serial, String token, boolean useFallback) {

        // انتخاب آدرس بر اساس فلگ
        String baseUrl = useFallback ? URL_FALLBACK : URL_PRIMARY;
        // Uri.encode escapes reserved characters so a serial or token containing "&" or "=" cannot
        // split the query.
        String url = baseUrl + "?serial=" + Uri.encode(serial) + "&token=" + Uri.encode(token);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // A missing "status" field counts as false and so as a failed attempt.
                        boolean status = response.optBoolean("status", false);

                        if (status) {
                            prefs.edit()
                                    .putString("username", serial)
                                    .putString("token", token)
                                    .apply();
                            Toast.makeText(LoginActivity.this, "ورود موفق", Toast.LENGTH_SHORT).show();
                            showSecurityPopup();
                        } else {
                            handleFail();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A response that throws while being handled is also counted as one failed
                        // attempt.
                        handleFail();
                    }
                },
                error -> {
                    // Only transport or HTTP errors reach this branch; a "status" of false from
                    // the primary server does not try the fallback.
                    error.printStackTrace();

                    // اگر در مرحله اولیه (Primary) خطا خورد، برو سراغ Fallback
                    if (!useFallback) {
                        Toast.makeText(LoginActivity.this, "اتصال به سرور اصلی ناموفق بود، تلاش برای اتصال به سرور جایگزین...", Toast.LENGTH_LONG).show();
                        // The recursion stops after one level because useFallback is now true. A
                        // primary failure followed by a fallback failure costs just one attempt.
                        sendLoginRequest(serial, token, true);
                    } else {
                        Toast.makeText(LoginActivity.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                        handleFail();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The raw token is sent as the header value, in addition to the query parameter.
                headers.put("Authorization", token);
                return headers;
            }
        };

        // Volley delivers both callbacks on the main thread, which lets them show toasts and start
        // activities directly.
        queue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the help popup whenever no credentials are saved, so it reappears each time the
        // form comes back into view until login succeeds.
        String savedSerial = prefs.getString("username", null);
        String savedToken = prefs.getString("token", null);

        if (savedSerial == null || savedToken == null) {
            popupHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the host name inside the help text a tappable link that opens the site in a browser.
     * The span covers the text from the end of part1 for the 15 characters of "tracker.example".
     */
    private void setupPopupMessage() {
        String part1 = "قبل از هر کاری با ورود به سامانه ";
        String linkText = "tracker.example";
        String part2 = " پسورد خود را تغییر داده و پلاک خودرو را ثبت نمایید و با پسورد یا توکن جدید وارد برنامه شوید.";
        SpannableString spannableString = new SpannableString(part1 + linkText + part2);

        final int linkColor = Color.parseColor("#800000");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(linkColor);
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
            }
        };

        int startIndex = part1.length();
        int endIndex = startIndex + linkText.length();
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPopupMessage.setText(spannableString);
        // LinkMovementMethod is needed for taps on the ClickableSpan to reach onClick, and the
        // transparent highlight hides the selection tint on tap.
        tvPopupMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvPopupMessage.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * With MAX_ATTEMPTS 3, the first failure leaves 2 and the second leaves 1. The third brings
     * remaining to 0, shows the closing message and finishes the activity.
     */
    private void handleFail() {
        attempts++;
        int remaining = MAX_ATTEMPTS - attempts;
        if (remaining > 0) {
            Toast.makeText(
                    LoginActivity.this,
                    "سریال یا توکن اشتباه است. " + remaining + " تلاش باقی مانده",
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            Toast.makeText(
                    LoginActivity.this,
                    "تعداد تلاش‌ها تمام شد. برنامه بسته می‌شود",
                    Toast.LENGTH_LONG
            ).show();
            finish();
        }
    }
}
