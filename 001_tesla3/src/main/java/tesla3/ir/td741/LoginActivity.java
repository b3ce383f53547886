package tesla3.ir.td741;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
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
    private final int MAX_ATTEMPTS = 3;
    private final int[] attempts = {0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.prefs = getSharedPreferences("login", 0);
        this.popupSecurity = (LinearLayout) findViewById(R.id.popupSecurity);
        this.tvSecurityQuestion = (TextView) findViewById(R.id.tvSecurityQuestion);
        this.btnSecurityYes = (Button) findViewById(R.id.btnSecurityYes);
        this.btnSecurityNo = (Button) findViewById(R.id.btnSecurityNo);
        this.queue = Volley.newRequestQueue(this);
        this.edtUsername = (EditText) findViewById(R.id.edtUsername);
        this.edtToken = (EditText) findViewById(R.id.edtToken);
        this.btnLogin = (Button) findViewById(R.id.btnLogin);
        String savedUsername = this.prefs.getString("username", null);
        String savedToken = this.prefs.getString("token", null);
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
            String serial = LoginActivity.this.edtUsername.getText().toString().trim();
            String token = LoginActivity.this.edtToken.getText().toString().trim();
            if (serial.isEmpty() || token.isEmpty()) {
                Toast.makeText(LoginActivity.this, "لطفاً سریال و توکن را وارد کنید", 0).show();
                return;
            }
            // Test credentials skip the server check, in a debuggable build only
            if ((LoginActivity.this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && serial.equals("YOUR_TEST_SERIAL") && token.equals("YOUR_TEST_TOKEN")) {
                LoginActivity.this.prefs.edit().putString("username", serial).putString("token", token).apply();
                Toast.makeText(LoginActivity.this, "ورود موفق (حالت تستی)", 0).show();
                LoginActivity.this.showSecurityPopup();
                return;
            }
            LoginActivity.this.sendLoginRequest(serial, token, false);
        });
    }

    private void showSecurityPopup() {
        this.popupSecurity.setVisibility(0);
        this.tvSecurityQuestion.setText("آیا امنیت برنامه را فعال می کنید؟\n(با فعال‌سازی، ورود به برنامه نیاز به رمز/اثر انگشت خواهد داشت)");
        this.btnSecurityYes.setOnClickListener(v -> {
            LoginActivity.this.prefs.edit().putBoolean(LoginActivity.PREF_KEY_SECURITY_ACTIVE, true).apply();
            LoginActivity.this.popupSecurity.setVisibility(8);
            LoginActivity.this.startActivity(new Intent(LoginActivity.this, SecurityActivity.class));
            LoginActivity.this.finish();
        });
        this.btnSecurityNo.setOnClickListener(v -> {
            LoginActivity.this.prefs.edit().putBoolean(LoginActivity.PREF_KEY_SECURITY_ACTIVE, false).apply();
            LoginActivity.this.popupSecurity.setVisibility(8);
            LoginActivity.this.startActivity(new Intent(LoginActivity.this, MainActivity.class));
            LoginActivity.this.finish();
        });
        this.popupSecurity.setOnClickListener(v -> {
            LoginActivity.this.popupSecurity.setVisibility(8);
        });
    }

    private void sendLoginRequest(final String serial, final String token, boolean isFallback) {
        String baseUrl = isFallback ? URL_FALLBACK : URL_PRIMARY;
        String url = baseUrl + "?serial=" + Uri.encode(serial) + "&token=" + Uri.encode(token);
        JsonObjectRequest req = new JsonObjectRequest(0, url, null, response -> {
            try {
                boolean status = response.optBoolean("status", false);
                if (status) {
                    this.prefs.edit().putString("username", serial).putString("token", token).apply();
                    Toast.makeText(this, "ورود موفق", 0).show();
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
            if (!isFallback) {
                Toast.makeText(this, "اتصال به سرور اصلی ناموفق بود، تلاش برای اتصال به سرور جایگزین...", 1).show();
                sendLoginRequest(serial, token, true);
            } else {
                Toast.makeText(this, "خطا در اتصال به سرور", 0).show();
                handleFail();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", token);
                return h;
            }
        };
        this.queue.add(req);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleFail() {
        int[] counter = this.attempts;
        counter[0] = counter[0] + 1;
        int remaining = 3 - this.attempts[0];
        if (remaining > 0) {
            Toast.makeText(this, "سریال یا توکن اشتباه است. " + remaining + " تلاش باقی مانده", 0).show();
        } else {
            Toast.makeText(this, "تعداد تلاش‌ها تمام شد. برنامه بسته می‌شود", 1).show();
            finish();
        }
    }
}
