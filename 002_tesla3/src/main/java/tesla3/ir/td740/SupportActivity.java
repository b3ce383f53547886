/*
 * Shows a support screen with a tappable website link and a support phone number, and lets the
 * user call that number. On creation it looks the number up over HTTP, trying each server URL in
 * order with the stored login serial and token. If every server fails, it falls back to a phone
 * number saved locally by other screens. The call button uses the number held in
 * `serverPhoneNumber` when it has one, and otherwise starts a new lookup. Placing a call goes
 * through the `CALL_PHONE` runtime permission, and the permission result callback retries the call
 * once the permission is granted.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class SupportActivity extends BaseActivity {

    /**
     * Holds the number the call button dials; empty until a server reply or a local store supplies
     * one, and never null because it starts as "" and is only assigned non-empty strings.
     */
    private String serverPhoneNumber = "";
    private TextView tvCompany, tvDesc, tvContact, tvSupportPhone;
    private Button btnCall, btnBack;
    private TextView btnHelp;
    private static final String PREFS_NAME = "support_prefs";
    private static final String KEY_PHONE = "saved_support_phone";

    // دو سرور: اصلی و deputy
    private static final String[] SERVER_URLS = {
            "https://api.example/api.php",       // سرور اصلی
            "https://gps.api.example/api.php" // سرور deputy
    };
    /**
     * Index into `SERVER_URLS` of the server the current request targets; reaching
     * `SERVER_URLS.length` means every server has been tried.
     */
    private int currentServerIndex = 0;
    private static final int REQUEST_TIMEOUT_MS = 5000; // 5 ثانیه

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // `mainLayout` is not declared here, so it is a field inherited from `BaseActivity`.
        mainLayout = findViewById(R.id.mainLayout);

        tvCompany = findViewById(R.id.tvCompany);
        tvDesc = findViewById(R.id.tvDesc);
        tvContact = findViewById(R.id.tvContact);
        tvSupportPhone = findViewById(R.id.tvSupportPhone);
        btnCall = findViewById(R.id.btnCall);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);

        // Listeners go in before the fetch starts, so the buttons work even while the number is
        // still being looked up.
        btnCall.setOnClickListener(v -> checkCallPermission());
        btnBack.setOnClickListener(v -> finish());

        if(btnHelp != null) {
            btnHelp.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("راهنما")
                    .setMessage("برای تماس با پشتیبانی، دکمه تماس را بزنید. برای مشاهده سایت به آدرس زیر مراجعه کنید.")
                    .setPositiveButton("بستن", (d,w)->d.dismiss()).show());
        }

        setWebsiteLink();

        // شروع چک سرورها
        fetchPhoneFromServers();
    }

    private void setWebsiteLink(){
        // The span range is found by searching for the host text, so the link stays right if the
        // label before it changes length.
        String text = "ارتباط با شرکت: \n www.company.example";
        SpannableString spannableString = new SpannableString(text);
        int start = text.indexOf("www.company.example");
        int end = start + "www.company.example".length();

        // `end` is derived from `start` plus a positive length, so only the `start` check can
        // fail, which happens when the host text is missing from `text`.
        if(start != -1 && end != -1) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.company.example"));
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    // ARGB colour, fully opaque; it is set after the `super` call so it replaces
                    // the default link colour.
                    ds.setColor(0xFF2196F3);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContact.setText(spannableString);
            // Without `LinkMovementMethod` the `TextView` would draw the span but ignore taps on
            // it.
            tvContact.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void fetchPhoneFromServers() {
        // دریافت اطلاعات ورود از حافظه
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String username = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);

        // Without stored credentials no server can be queried, so the method goes straight to the
        // local fallback.
        if (username == null || token == null) {
            loadLocalPhoneIfExists();
            return;
        }

        // Reset so every fetch, including one started by the call button, begins at the primary
        // server. A fetch still pending is dropped, so only one chain moves the index.
        VolleyQueue.get(this).cancelAll(this);
        currentServerIndex = 0;
        tryFetchFromServer(username, token);
    }

    private void tryFetchFromServer(String username, String token) {
        // Ends the chain of servers: with two URLs, a failure at index 0 moves to 1, a failure
        // there moves to 2, and the method then falls back to local storage.
        if (currentServerIndex >= SERVER_URLS.length) {
            loadLocalPhoneIfExists();
            return;
        }

        String urlWithParams = SERVER_URLS[currentServerIndex] + "?serial=" + username + "&token=" + token;
        Log.d("SupportActivity", "تلاش از سرور " + (currentServerIndex + 1) + ": " + SERVER_URLS[currentServerIndex]);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlWithParams,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String phone = response.optString("phone_number", "");

                            // A reply with no `phone_number` field gives "" through `optString`,
                            // so it is handled like a failed server.
                            if (phone != null && !phone.isEmpty()) {
                                // A successful number is kept in memory for the call button and
                                // also written to `support_prefs`, where `checkCallPermission` can
                                // later find it.
                                serverPhoneNumber = phone;
                                savePhoneNumberToPrefs(phone);
                                updateContactUI(true);
                                Log.d("SupportActivity", "شماره دریافت شد: " + phone);
                            } else {
                                Log.e("SupportActivity", "فیلد phone_number خالی است. تلاش برای سرور بعدی...");
                                moveToNextServer();
                            }
                        } catch (Exception e) {
                            Log.e("SupportActivity", "خطا در پردازش پاسخ", e);
                            moveToNextServer();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SupportActivity", "خطا در ارتباط با سرور " + (currentServerIndex + 1) + ": " + error.getMessage());
                        moveToNextServer();
                    }
                }
        );

        // تنظیم تایم‌اوت ۵ ثانیه
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                REQUEST_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        RequestQueue requestQueue = VolleyQueue.get(this);
        // Tagging the request with this activity lets `cancelAll(this)` in `fetchPhoneFromServers`
        // drop it when a new fetch starts.
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    private void moveToNextServer() {
        currentServerIndex++;
        if (currentServerIndex < SERVER_URLS.length) {
            // دوباره اطلاعات ورود را بخوانیم
            SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
            String u = loginPrefs.getString("username", "");
            String t = loginPrefs.getString("token", "");
            tryFetchFromServer(u, t);
        } else {
            loadLocalPhoneIfExists();
        }
    }

    /**
     * Reads the `payments` and `login` stores through `getPhoneNumberFromGeneralPrefs`, not
     * `support_prefs`; if both are empty, it shows an error toast and the unavailable state.
     */
    private void loadLocalPhoneIfExists() {
        String localPhone = getPhoneNumberFromGeneralPrefs();

        if(localPhone != null && !localPhone.isEmpty()){
            serverPhoneNumber = localPhone;
            updateContactUI(true);
            Log.d("SupportActivity", "از حافظه محلی استفاده شد: " + serverPhoneNumber);
        } else {
            handleNoPhoneFound();
        }
    }

    private void handleNoPhoneFound(){
        Toast.makeText(this, "خطا در دریافت شماره پشتیبانی.", Toast.LENGTH_LONG).show();
        updateContactUI(false);
    }

    private void savePhoneNumberToPrefs(String phone){
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sp.edit().putString(KEY_PHONE, phone).apply();
    }

    private String getPhoneNumberFromPrefs(){
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_PHONE, "");
    }

    /**
     * The `payments` store wins over `login`; the method returns "" rather than null when neither
     * holds a non-empty number.
     */
    private String getPhoneNumberFromGeneralPrefs() {
        SharedPreferences sp = getSharedPreferences("payments", MODE_PRIVATE);
        String p = sp.getString("phone_number", "");
        if (p != null && !p.isEmpty()) return p;

        SharedPreferences spLogin = getSharedPreferences("login", MODE_PRIVATE);
        p = spLogin.getString("phone_number", "");
        if (p != null && !p.isEmpty()) return p;

        return "";
    }

    private void checkCallPermission(){
        // Order of lookup is the in-memory number, then `support_prefs`, then a fresh server
        // fetch. After a fetch the call is not placed automatically, so the user has to press the
        // button again.
        if (!serverPhoneNumber.isEmpty()) {
            performCall();
        } else {
            String localPhone = getPhoneNumberFromPrefs();
            if (!localPhone.isEmpty()) {
                serverPhoneNumber = localPhone;
                performCall();
            } else {
                Toast.makeText(this, "لطفاً صبر کنید...", Toast.LENGTH_SHORT).show();
                fetchPhoneFromServers();
            }
        }
    }

    private void performCall() {
        // Guards direct callers such as `onRequestPermissionsResult`, which can reach this method
        // without the emptiness checks in `checkCallPermission`.
        if (serverPhoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تماس معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            makeCall(serverPhoneNumber);
        } else {
            // Request code 101 must match the value checked in `onRequestPermissionsResult`,
            // otherwise a granted permission would not lead to a call.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 101);
        }
    }

    private void makeCall(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // `ACTION_CALL` dials at once instead of opening the dialer, which is why the `CALL_PHONE`
        // permission is checked before this is reached.
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast("مجوز تماس داده شد");
                // `performCall` checks the permission again; it is now granted, so this time it
                // goes straight to `makeCall`.
                performCall();
            } else {
                showToast("مجوز تماس داده نشد.");
            }
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The view is made visible in both branches. Only text and colour change: green (0xFF4CAF50)
     * for a number, red (0xFFFF0000) for the unavailable message.
     */
    private void updateContactUI(boolean hasNumber){
        if(tvSupportPhone != null) {
            // Even when `hasNumber` is true, an empty `serverPhoneNumber` shows the unavailable
            // state.
            if (hasNumber && !serverPhoneNumber.isEmpty()) {
                tvSupportPhone.setText("شماره پشتیبانی: " + serverPhoneNumber);
                tvSupportPhone.setTextColor(0xFF4CAF50);
                tvSupportPhone.setVisibility(View.VISIBLE);
            } else {
                tvSupportPhone.setText("شماره پشتیبانی: در دسترس نیست");
                tvSupportPhone.setTextColor(0xFFFF0000);
                tvSupportPhone.setVisibility(View.VISIBLE);
            }
        }
    }
}
