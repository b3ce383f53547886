/*
 * Decides whether the user may enter the app. If a username and token are already saved, it goes
 * straight to the security screen or the main screen; otherwise it takes a serial and token and
 * checks them with a GET to a primary endpoint, trying a fallback endpoint once if that request
 * errors. On success the credentials are saved in the "login" preferences, and a popup asks
 * whether to turn security on; the answer is saved as a flag and picks the next screen. Failed
 * checks share one attempt counter, and the activity finishes when the counter runs out.
 */
package tesla3.ir.td741;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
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
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    /**
     * Read at startup to choose between the security screen and the main screen, and false when it
     * was never written.
     */
    private static final String PREF_KEY_SECURITY_ACTIVE = "security_active";
    private static final String URL_FALLBACK = "https://gps.service.example/androidjs.php";
    private static final String URL_PRIMARY = "https://service.example/androidjs.php";
    private Button btnLogin;
    private Button btnSecurityNo;
    private Button btnSecurityYes;
    private EditText edtToken;
    private EditText edtUsername;
    private LinearLayout popupSecurity;
    private SharedPreferences prefs;
    private RequestQueue queue;
    private TextView tvSecurityQuestion;
    /**
     * With attempts starting at 0, the third call to handleFail leaves 0 remaining and closes the
     * activity.
     */
    private final int MAX_ATTEMPTS = 3;
    private int attempts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.prefs = getSharedPreferences("login", MODE_PRIVATE);
        this.popupSecurity = findViewById(R.id.popupSecurity);
        this.tvSecurityQuestion = findViewById(R.id.tvSecurityQuestion);
        this.btnSecurityYes = findViewById(R.id.btnSecurityYes);
        this.btnSecurityNo = findViewById(R.id.btnSecurityNo);
        this.queue = Volley.newRequestQueue(this);
        this.edtUsername = findViewById(R.id.edtUsername);
        this.edtToken = findViewById(R.id.edtToken);
        this.btnLogin = findViewById(R.id.btnLogin);
        String savedUsername = this.prefs.getString("username", null);
        String savedToken = this.prefs.getString("token", null);
        // Both values must be present, so a saved username without a token still shows the form.
        // The finish and return skip the listener setup and drop this activity from the back
        // stack.
        if (savedUsername != null && savedToken != null) {
            boolean isSecurityActive = this.prefs.getBoolean(PREF_KEY_SECURITY_ACTIVE, false);
            if (isSecurityActive) {
                startActivity(new Intent(this, SecurityActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
            return;
        }
        this.btnLogin.setOnClickListener(v -> {
            String serial = this.edtUsername.getText().toString().trim();
            String token = this.edtToken.getText().toString().trim();
            if (serial.isEmpty() || token.isEmpty()) {
                Toast.makeText(this, "لطفاً سریال و توکن را وارد کنید", Toast.LENGTH_SHORT).show();
                return;
            }
            // Test credentials skip the server check, in a debuggable build only
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && serial.equals("YOUR_TEST_SERIAL") && token.equals("YOUR_TEST_TOKEN")) {
                // The credentials are saved the same way as after a real login, so the next launch
                // skips this screen.
                this.prefs.edit().putString("username", serial).putString("token", token).apply();
                Toast.makeText(this, "ورود موفق (حالت تستی)", Toast.LENGTH_SHORT).show();
                showSecurityPopup();
                return;
            }
            sendLoginRequest(serial, token, false);
        });
    }

    /**
     * The listeners are set again on each call. Either button saves the choice, hides the popup
     * and replaces this activity. Tapping the popup background only hides it and writes no flag,
     * so the next launch reads whatever flag is stored, false by default.
     */
    private void showSecurityPopup() {
        this.popupSecurity.setVisibility(View.VISIBLE);
        this.tvSecurityQuestion.setText("آیا امنیت برنامه را فعال می کنید؟\n(با فعال‌سازی، ورود به برنامه نیاز به رمز/اثر انگشت خواهد داشت)");
        this.btnSecurityYes.setOnClickListener(v -> {
            this.prefs.edit().putBoolean(PREF_KEY_SECURITY_ACTIVE, true).apply();
            this.popupSecurity.setVisibility(View.GONE);
            startActivity(new Intent(this, SecurityActivity.class));
            finish();
        });
        this.btnSecurityNo.setOnClickListener(v -> {
            this.prefs.edit().putBoolean(PREF_KEY_SECURITY_ACTIVE, false).apply();
            this.popupSecurity.setVisibility(View.GONE);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        this.popupSecurity.setOnClickListener(v -> {
            this.popupSecurity.setVisibility(View.GONE);
        });
    }

    /**
     * isFallback picks the endpoint. The error handler calls this again with true only when it was
     * false, so one login makes at most two network requests. Both values are URL-encoded into the
     * query, so a serial "a b" is sent as "a%20b".
     */
    private void sendLoginRequest(final String serial, final String token, boolean isFallback) {
        String baseUrl = isFallback ? URL_FALLBACK : URL_PRIMARY;
        String url = baseUrl + "?serial=" + Uri.encode(serial) + "&token=" + Uri.encode(token);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            try {
                // A missing status field counts as a failed login because of the false default.
                boolean status = response.optBoolean("status", false);
                if (status) {
                    this.prefs.edit().putString("username", serial).putString("token", token).apply();
                    Toast.makeText(this, "ورود موفق", Toast.LENGTH_SHORT).show();
                    showSecurityPopup();
                } else {
                    handleFail();
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleFail();
            }
        }, error -> {
            error.printStackTrace();
            // Only connection or HTTP errors reach this handler. An error from the primary
            // endpoint does not use up an attempt; only an error from the fallback does.
            if (!isFallback) {
                Toast.makeText(this, "اتصال به سرور اصلی ناموفق بود، تلاش برای اتصال به سرور جایگزین...", Toast.LENGTH_LONG).show();
                sendLoginRequest(serial, token, true);
            } else {
                Toast.makeText(this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                handleFail();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                // The token is also sent as the bare Authorization header value, with no scheme
                // prefix.
                h.put("Authorization", token);
                return h;
            }
        };
        // Volley delivers both callbacks on the main thread, which is why they can show toasts and
        // change views directly.
        this.queue.add(req);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used for server rejections, unreadable responses and fallback connection errors. The counter
     * lives only in this instance, so recreating the activity resets it to zero.
     */
    private void handleFail() {
        this.attempts++;
        int remaining = MAX_ATTEMPTS - this.attempts;
        if (remaining > 0) {
            Toast.makeText(this, "سریال یا توکن اشتباه است. " + remaining + " تلاش باقی مانده", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "تعداد تلاش‌ها تمام شد. برنامه بسته می‌شود", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
