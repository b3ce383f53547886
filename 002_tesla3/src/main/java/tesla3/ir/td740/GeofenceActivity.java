/*
 * Lets the user pick a circular zone on an osmdroid map, send it to a vehicle, and keep it on the
 * device. A tap inside a latitude/longitude box places the center marker, and an 81-position
 * slider sets the radius in meters. Both feed updateGeofence, which redraws an 80-point polygon.
 * Saving builds a "geo,lat,lon,km" text and cancelling sends "geo0"; both go through
 * sendGeofenceCommand, which chooses SMS or a Volley POST from connection settings read in
 * onCreate and again in onResume. The last saved zone lives in the "geofence" preferences and is
 * restored when the screen is built.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class GeofenceActivity extends AppCompatActivity {

    /**
     * Primary endpoint for the internet path; on any Volley error the same request is repeated
     * once against the fallback address below.
     */
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.server.example/send-net.php";

    /**
     * Read for the SIM subscription, connection method, user phone and car phone used by the send
     * methods.
     */
    private static final String PREFS_CAR_1 = "car_prefs";
    /**
     * Holds only the keys lat, lon and radius written by saveGeofence; cancelGeofenceUI clears the
     * whole file.
     */
    private static final String PREFS_GEOFENCE_1 = "geofence";

    private static final int PERMISSION_REQUEST_SMS = 106;

    private MapView map;
    private Marker centerMarker = null;
    private Polygon geofenceCircle;
    private TextView radiusText;
    private TextView seekBarIndicator;
    private SeekBar radiusSeekBar;
    /**
     * Current radius in meters, set by the slider mapping or a restored value, and reset to
     * MIN_RADIUS on cancel.
     */
    private float radius = 1000;

    private final float MIN_RADIUS = 1000;
    private final float MAX_RADIUS = 1500000;

    /**
     * SIM subscription id for SMS; -1 means the default SmsManager is used.
     */
    private int selectedSubId = -1;
    /**
     * 1 selects the internet path in sendGeofenceCommand; every other value sends SMS.
     */
    private int selectedConnectionIndex = 0;
    /**
     * When non-empty it is prefixed to internet messages and also posted as its own parameter.
     */
    private String userPhoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadConnectionSettings();

        // osmdroid sends this value as the HTTP user agent for tile downloads, so it is set before
        // the MapView is created.
        Configuration.getInstance().setUserAgentValue(getPackageName());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Pads the root by the system bar heights so the help button and the bottom buttons are
        // not drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(0, topInset, 0, bottomInset);
            return insets;
        });

        ImageButton btnHelp = new ImageButton(this);
        btnHelp.setImageResource(android.R.drawable.ic_menu_help);
        btnHelp.setBackgroundColor(Color.TRANSPARENT);
        btnHelp.setOnClickListener(v -> showHelpDialog());
        root.addView(btnHelp);

        map = new MapView(this);
        map.setMultiTouchControls(true);
        map.getController().setZoom(5.1);
        map.getController().setCenter(new GeoPoint(31.0, 50.0));
        // Height 0 with weight 1 lets the map take all vertical space left after the other views.
        root.addView(map, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        radiusText = new TextView(this);
        radiusText.setText("شعاع: " + (int) radius + " متر");
        root.addView(radiusText);

        seekBarIndicator = new TextView(this);
        seekBarIndicator.setText("شعاع: 1 km");
        seekBarIndicator.setTextColor(Color.BLACK);
        root.addView(seekBarIndicator);

        radiusSeekBar = new SeekBar(this);
        // 81 positions, 0 to 80: the first 10 steps move 1 km each and the other 70 are linear up
        // to MAX_RADIUS.
        radiusSeekBar.setMax(10 + 70);
        // Set before the listener is attached, so no callback fires; position 1 matches the
        // initial radius of 1000 m.
        radiusSeekBar.setProgress(1);
        root.addView(radiusSeekBar);

        Button btnSave = new Button(this);
        btnSave.setText("ذخیره محدوده");
        root.addView(btnSave);

        Button btnCancel = new Button(this);
        btnCancel.setText("لغو هشدار");
        root.addView(btnCancel);

        setContentView(root);

        // Created once and reused; updateGeofence only replaces its points, and cancel empties
        // them.
        geofenceCircle = new Polygon(map);
        geofenceCircle.setFillColor(0x2200FF00);
        geofenceCircle.setStrokeColor(Color.GREEN);
        geofenceCircle.setStrokeWidth(5f);
        map.getOverlays().add(geofenceCircle);

        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Center may only be chosen inside a rough bounding box of Iran
                if (p.getLatitude() < 25 ||
                        p.getLatitude() > 40 ||
                        p.getLongitude() < 44 ||
                        p.getLongitude() > 63) {

                    Toast.makeText(GeofenceActivity.this,
                            "فقط داخل ایران مجاز است",
                            Toast.LENGTH_SHORT).show();
                    // Returning false leaves the tap unconsumed and the marker and circle
                    // unchanged.
                    return false;
                }

                // The first valid tap creates the marker and later taps move the same one, so at
                // most one center marker is in the overlays.
                if (centerMarker == null) {
                    centerMarker = new Marker(map);
                    centerMarker.setDraggable(true);
                    map.getOverlays().add(centerMarker);
                }
                centerMarker.setPosition(p);
                updateGeofence();
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        });
        map.getOverlays().add(mapEventsOverlay);

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // First 10 steps are 1 km each, the remaining 70 steps span up to MAX_RADIUS
                if (progress <= 10) {
                    // Position 0 gives 0 m, which the clamp below turns into 1000 m; position 5
                    // gives 5000 m.
                    radius = progress * 1000;
                    if (radius < 1000) radius = 1000;
                } else {
                    // Each step adds (1500000 - 10000) / 70, about 21285.7 m, so position 11 gives
                    // about 31286 m and position 80 about 1500000 m.
                    radius = 10000 + (progress - 10) * ((MAX_RADIUS - 10000) / 70f);
                }

                // The labels update even when no center exists yet, because updateGeofence then
                // returns early without drawing.
                updateRadiusText();
                updateGeofence();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btnCancel.setOnClickListener(v -> cancelGeofenceUI());
        btnSave.setOnClickListener(v -> saveGeofence());

        // Runs last, after the slider listener is attached, so restoring the slider position goes
        // through onProgressChanged.
        loadSavedGeofence();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so settings changed on another screen apply when the user comes
        // back without the activity being rebuilt.
        loadConnectionSettings();
    }

    private void loadConnectionSettings() {
        SharedPreferences sp = getSharedPreferences(PREFS_CAR_1, MODE_PRIVATE);
        selectedSubId = sp.getInt("selected_sub_id", -1);
        selectedConnectionIndex = sp.getInt("connection_method", 0);
        userPhoneNumber = sp.getString("user_phone", "");
    }

    private void updateRadiusText() {
        // Below 10 km the first label shows meters: 5000 m shows 5000 and the second label 5 km.
        if (radius < 10000) {
            radiusText.setText("شعاع: " + (int) radius + " متر");
            seekBarIndicator.setText("شعاع: " + (int) (radius / 1000) + " km");
        } else if (radius < 1000000) {
            // Both labels show whole kilometers, truncated: 250400 m shows 250.
            radiusText.setText("شعاع: " + (int) (radius / 1000) + " کیلومتر");
            seekBarIndicator.setText("شعاع: " + (int) (radius / 1000) + " km");
        } else {
            // At or above 1000000 m the value is shown in thousands of km with one decimal, so
            // 1500000 m shows as 1.5.
            radiusText.setText("شعاع: " + String.format(Locale.ENGLISH, "%.1f", radius / 1000 / 1000) + " هزار کیلومتر");
            seekBarIndicator.setText("شعاع: " + String.format(Locale.ENGLISH, "%.1f", radius / 1000 / 1000) + " هزار km");
        }
    }

    private void showHelpDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنمای ژئوفنس")
                .setMessage(
                        "راهنمای استفاده:\n\n" +
                                "1. روی نقشه یک نقطه را لمس کنید تا مرکز محدوده مشخص شود.\n" +
                                "2. پس از انتخاب مرکز، دایره ژئوفنس روی نقشه رسم می‌شود.\n" +
                                "3. برای تنظیم شعاع، دایره کوچک بالای کلید ذخیره محدوده رانگه داشته و به سمت دیگر بکشید .\n" +
                                "4. حداکثر شعاع 1500 کیلومتر است.\n" +
                                "5. انتخاب مرکز فقط داخل مرزهای ایران مجاز است.\n" +
                                "6. با زدن «ذخیره محدوده»، اطلاعات ذخیره و به خودرو ارسال می‌شود.\n" +
                                "7. با زدن «لغو محدوده»، ژئوفنس غیرفعال و به خودرو اطلاع داده می‌شود.\n" +
                                "8. بعد از دریافت پیامک هشدار خروج از محدوده، هشدار مجدد غیرفعال شده و باید محدوده جدید مجدد انتخاب و ذخیره شود.\n"
                )
                .setPositiveButton("باشه", (d, which) -> d.dismiss())
                .create();

        dialog.show();
        // The dialog window exists only after show(), so the white rounded background is applied
        // afterwards.
        dialog.getWindow().setBackgroundDrawable(new GradientDrawable() {
            {
                setColor(Color.WHITE);
                setCornerRadius(40f);
            }
        });
    }

    private void loadSavedGeofence() {
        SharedPreferences sp = getSharedPreferences(PREFS_GEOFENCE_1, MODE_PRIVATE);
        float lat = sp.getFloat("lat", 0);
        float lon = sp.getFloat("lon", 0);
        float savedRadius = sp.getFloat("radius", 0);

        // A zero in any of the three values, the default for a missing key, means no saved zone,
        // so nothing is drawn.
        if (lat != 0 && lon != 0 && savedRadius != 0) {
            centerMarker = new Marker(map);
            centerMarker.setPosition(new GeoPoint(lat, lon));
            centerMarker.setDraggable(true);
            map.getOverlays().add(centerMarker);

            // The stored float is used first; the slider update below may then replace it.
            radius = savedRadius;

            updateRadiusText();

            // Inverse of the slider mapping in onProgressChanged
            int sliderProgress = (radius <= 10000) ? Math.round(radius / 1000) :
                    (10 + Math.round((radius - 10000) / ((MAX_RADIUS - 10000) / 70f)));
            // When this position differs from the current one, setProgress fires
            // onProgressChanged, which recomputes radius from the step: 500000 m gives 10 +
            // round(490000 / 21285.7) = 33, which maps back to about 499571 m.
            radiusSeekBar.setProgress(sliderProgress);

            // Draws the circle only after the slider has settled the radius.
            updateGeofence();
        }
    }

    private void updateGeofence() {
        // With no center there is nothing to draw, and the polygon keeps whatever points it had.
        if (centerMarker == null) return;
        geofenceCircle.setPoints(createCirclePoints(centerMarker.getPosition(), radius));
        // invalidate makes the map redraw so the new points show at once.
        map.invalidate();
    }

    private void sendGeofenceCommand(String message) {
        if (selectedConnectionIndex == 1) {
            sendViaInternet(message);
        } else {
            SharedPreferences sp = getSharedPreferences(PREFS_CAR_1, MODE_PRIVATE);
            String carPhone = sp.getString("car_phone", null);
            // An empty stored number passes this check and is rejected in sendSMSWithSimSelection
            // instead.
            if (carPhone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection(carPhone, message, selectedSubId);
        }
    }

    private void sendSMSWithSimSelection(String phone, String message, int selectedSubId) {
        // Without permission the message is dropped after the request is started, so the user has
        // to send again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }

        if (phone == null || phone.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;
        try {
            // A known subscription id picks that SIM; an exception or a null result falls back to
            // the default manager.
            if (selectedSubId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(selectedSubId);
            } else {
                smsManager = SmsManager.getDefault();
            }
        } catch (Exception ex) {
            smsManager = SmsManager.getDefault();
        }

        if (smsManager == null) smsManager = SmsManager.getDefault();

        try {
            // On API 31 and up the text is split and sent as multipart with the same sent-intent
            // for every part; older versions send one plain text.
            if (Build.VERSION.SDK_INT >= 31) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // Android 12 and later require a mutability flag on PendingIntents; UPDATE_CURRENT
                // reuses the one broadcast for all parts.
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new android.content.Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                for (int i = 0; i < parts.size(); i++) sentIntents.add(sentPI);
                smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phone, null, message, null, null);
            }
            // Shown as soon as the manager accepts the call; it does not confirm delivery.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void sendViaInternet(String message) {
        // Credentials come from the "login" preferences; if either is missing, nothing is sent.
        SharedPreferences loginSP = getSharedPreferences("login", MODE_PRIVATE);
        String serialNumber = loginSP.getString("username", null);
        String tokenCode = loginSP.getString("token", null);

        if (serialNumber == null || tokenCode == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        String finalMessage = message;
        // With a stored phone the posted command becomes the phone, a space, then the command, for
        // example "<phone> geo0".
        if (!userPhoneNumber.isEmpty()) {
            finalMessage = userPhoneNumber + " " + message;
        }

        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        // The first attempt always goes to the main server with isMainServer true.
        sendViaInternetRequest(URL_SEND_COMMAND, serialNumber, tokenCode, finalMessage, true, loadingToast);
    }

    private void sendViaInternetRequest(String url, String serialNumber, String tokenCode,
                                        String message, boolean isMainServer, Toast loadingToast) {
        // The app's one queue takes every call, including the fallback retry.
        RequestQueue queue = VolleyQueue.get(this);
        // Volley delivers these callbacks on the main thread, so toasts are shown directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    try {
                        // The body must be a JSON object with a boolean "status"; when it is
                        // false, "msg" is shown, and a parse failure or missing key ends in the
                        // catch.
                        JSONObject js = new JSONObject(response);
                        if (js.getBoolean("status")) {
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "خطا: " + js.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // The loading toast is also cancelled before a retry, so the fallback attempt
                    // runs without it.
                    loadingToast.cancel();
                    // Retry once against the fallback server
                    if (isMainServer) {
                        // isMainServer false marks the retry, so a second failure shows the error
                        // instead of retrying: at most two requests per send.
                        sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serialNumber, tokenCode, message, false, loadingToast);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form-encoded POST fields; user_phone is posted even when
                // empty, while the net field already carries any prefix.
                Map<String, String> params = new HashMap<>();
                params.put("serial", serialNumber);
                params.put("token", tokenCode);
                params.put("net", message);
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    PERMISSION_REQUEST_SMS);
        }
    }

    private void cancelGeofenceUI() {
        // Local state is cleared below whether or not this command reaches the vehicle.
        sendGeofenceCommand("geo0");

        geofenceCircle.setPoints(new ArrayList<>());
        if (centerMarker != null) {
            map.getOverlays().remove(centerMarker);
        }
        centerMarker = null;
        radius = MIN_RADIUS;
        // If the slider was elsewhere, this fires onProgressChanged, which sets radius to 1000 m;
        // updateGeofence then returns early because the center is already null.
        radiusSeekBar.setProgress(1);
        updateRadiusText();
        map.invalidate();

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_GEOFENCE_1, MODE_PRIVATE).edit();
        // Removes every key in the geofence file, so the next loadSavedGeofence reads zeros and
        // draws nothing.
        editor.clear();
        editor.apply();
        Toast.makeText(this, "محدوده لغو شد", Toast.LENGTH_SHORT).show();
    }

    private void saveGeofence() {
        if (centerMarker == null) {
            Toast.makeText(this, "لطفا مرکز را روی نقشه انتخاب کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        GeoPoint center = centerMarker.getPosition();
        // String.valueOf prints the double unrounded, so 1000 m becomes 1.0 in the message.
        double radiusKm = radius / 1000.0;

        // Locale.ENGLISH keeps a dot separator and ASCII digits on any device locale, giving text
        // like "geo,35.700000,51.400000,1.0".
        String latStr = String.format(Locale.ENGLISH, "%.6f", center.getLatitude());
        String lonStr = String.format(Locale.ENGLISH, "%.6f", center.getLongitude());

        String smsContent = "geo," + latStr + "," + lonStr + "," + String.valueOf(radiusKm);
        sendGeofenceCommand(smsContent);

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_GEOFENCE_1, MODE_PRIVATE).edit();
        // Stored as floats, the type loadSavedGeofence reads back.
        editor.putFloat("lat", (float) center.getLatitude());
        editor.putFloat("lon", (float) center.getLongitude());
        editor.putFloat("radius", radius);
        editor.apply();

        Toast.makeText(this, "محدوده ذخیره شد", Toast.LENGTH_SHORT).show();
    }

    // Approximates a circle with 80 points using ~111320 m per degree
    private ArrayList<GeoPoint> createCirclePoints(GeoPoint center, double radiusMeters) {
        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
        // 80 vertices, one every 4.5 degrees around the center.
        int points = 80;
        for (int i = 0; i < points; i++) {
            double angle = i * (360.0 / points);
            double x = radiusMeters * Math.cos(Math.toRadians(angle));
            double y = radiusMeters * Math.sin(Math.toRadians(angle));
            // North-south offset: 1000 m adds about 0.00898 degrees of latitude.
            double lat = center.getLatitude() + (y / 111320);
            // A degree of longitude shrinks with cos(latitude): at latitude 35 the same 1000 m
            // adds about 0.01097 degrees of longitude.
            double lon = center.getLongitude() + (x / (111320 * Math.cos(Math.toRadians(center.getLatitude()))));
            geoPoints.add(new GeoPoint(lat, lon));
        }
        return geoPoints;
    }
}
