/*
 * Car 2's entry screen: showMenu shows the login form while the "login_2" file lacks a serial or
 * token, and car 2's menu once both are stored. A login sends the pair through VolleyQueue's
 * shared queue and tries the fallback host once after a request error. On a true status it saves
 * the pair and calls showMenu again, which now finds it. MainActivity2 and GoogleActivity2 read
 * the same file.
 */
package tesla3.ir.td740;

import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Car 2: its login while "login_2" holds no serial and token, then its menu.
 */
public class khodro2 extends khodro1 {

    private static final String URL_PRIMARY = "https://tracker.example/androidjs.php";
    private static final String URL_FALLBACK = "https://gps.tracker.example/androidjs.php";

    @Override
    protected void showMenu() {
        SharedPreferences prefs = getSharedPreferences("login_2", MODE_PRIVATE);
        // Only the presence of both keys is tested; the login form never stores an empty pair,
        // since it rejects blank fields first.
        if (prefs.getString("username", null) == null || prefs.getString("token", null) == null) {
            showLogin(prefs);
            return;
        }
        setContentView(R.layout.activity_khodro2);
        mainLayout = findViewById(R.id.mainLayout);
        open(R.id.btnCar, CarManagerActivity2.class);
        open(R.id.btnSettings, SettingKhodro2.class);
        open(R.id.btnTracking, TrackingMenuActivity2.class);
        open(R.id.btnVoiceControl, VoiceControlActivity2.class);
        open(R.id.btnVoiceCommand, VoiceCommandManagerActivity2.class);
        open(R.id.btnPhoneGooya, PhoneGooyaActivity2.class);
        open(R.id.btnPeriodicServices, PeriodicServicesActivity2.class);
        open(R.id.btnTicket, ChatActivity2.class);
        open(R.id.btnCamera, CameraWifiActivity2.class);
    }

    private void showLogin(SharedPreferences prefs) {
        setContentView(R.layout.activity_login2);
        mainLayout = findViewById(R.id.mainLayout);
        EditText edtUsername = findViewById(R.id.edtUsername);
        EditText edtToken = findViewById(R.id.edtToken);
        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            String serial = edtUsername.getText().toString().trim();
            String token = edtToken.getText().toString().trim();
            if (serial.isEmpty() || token.isEmpty()) {
                Toast.makeText(this, "لطفاً سریال و توکن را وارد کنید", Toast.LENGTH_SHORT).show();
                return;
            }
            sendLoginRequest(prefs, serial, token, false);
        });
    }

    private void sendLoginRequest(SharedPreferences prefs, String serial, String token, boolean useFallback) {
        String url = (useFallback ? URL_FALLBACK : URL_PRIMARY)
                + "?serial=" + Uri.encode(serial) + "&token=" + Uri.encode(token);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // A false or missing status counts as a rejected pair and does not try the
                    // fallback host.
                    if (response.optBoolean("status", false)) {
                        prefs.edit().putString("username", serial).putString("token", token).apply();
                        Toast.makeText(this, "ورود موفق", Toast.LENGTH_SHORT).show();
                        showMenu();
                        // onResume painted the login's layout; the menu replaces it
                        applyBackground();
                    } else {
                        Toast.makeText(this, "سریال یا توکن اشتباه است", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network failures, error statuses and unreadable JSON land here; the flag
                    // allows one retry on the fallback host, then a toast.
                    if (!useFallback) {
                        sendLoginRequest(prefs, serial, token, true);
                    } else {
                        Toast.makeText(this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is sent as the Authorization header as well as in the query.
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Volley delivers both listeners on the main thread, so they can change the layout
        // directly.
        VolleyQueue.get(this).add(request);
    }
}
