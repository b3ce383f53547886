/*
 * Lets the user place a circular geofence on an osmdroid map, size it with a slider, and send it
 * to a vehicle as a text command, either by SMS or by an HTTP POST, while keeping a local copy. A
 * tap inside a fixed latitude/longitude box sets the centre marker, the slider sets the radius
 * field, and both paths redraw one shared green polygon through updateGeofence. Save builds a
 * "geo,lat,lon,km" string, hands it to sendGeofenceCommand and stores the centre and radius in one
 * preferences file. Cancel sends "geo0", clears that file and resets the map. The transport is
 * chosen from a connection index and SIM id read from a second preferences file on create and on
 * every resume, and a failed network request to the main endpoint is retried once on a fallback
 * endpoint.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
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

public class GeofenceActivity2 extends AppCompatActivity {

    /**
     * Request code passed with the SEND_SMS permission request.
     */
    private static final int PERMISSION_REQUEST_SMS = 107;
    /**
     * Preferences file read here for the SIM subscription id, the connection method, the car phone
     * and the user phone.
     */
    private static final String PREFS_CAR_2 = "car_prefs_2";
    /**
     * Holds only lat, lon and radius of the saved fence; cancel wipes the whole file with clear().
     */
    private static final String PREFS_GEOFENCE_2 = "geofence_2";
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.server.example/send-net.php";

    /**
     * -1 means no SIM was chosen, in which case the default SmsManager is used.
     */
    private int selectedSubId = -1;
    /**
     * 1 selects internet sending; any other value falls through to SMS.
     */
    private int selectedConnectionIndex = 0;

    private MapView map;
    private Marker centerMarker = null;
    private Polygon geofenceCircle;
    /**
     * Radius in metres. The slider listener, the saved-fence loader and cancel write it; drawing,
     * labelling and saving read it.
     */
    private float radius = 1000; // شعاع پیش‌فرض 1 کیلومتر
    private SeekBar radiusSeekBar;
    private TextView radiusText;
    private TextView seekBarIndicator;

    /**
     * Lower clamp for slider positions below one step. MAX_RADIUS is the value reached at slider
     * position 80 and is also used to invert the mapping on load.
     */
    private final float MIN_RADIUS = 1000; // 1 کیلومتر
    private final float MAX_RADIUS = 1500000; // 1500 کیلومتر

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConnectionSettings();

        // osmdroid sends this as the HTTP user agent when it fetches tiles, so it is set before
        // the MapView is built.
        Configuration.getInstance().setUserAgentValue(getPackageName());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Pads the root by the system bar insets so the help button and the bottom buttons are not
        // drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int topPadding = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()).top;
            int bottomPadding = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(0, topPadding, 0, bottomPadding);
            return insets;
        });

        // دکمه راهنما
        ImageButton btnHelp = new ImageButton(this);
        btnHelp.setImageResource(android.R.drawable.ic_menu_help);
        btnHelp.setBackgroundColor(Color.TRANSPARENT);
        btnHelp.setOnClickListener(v -> showHelpDialog());
        root.addView(btnHelp);

        // نقشه
        map = new MapView(this);
        map.setMultiTouchControls(true);
        // Initial view is zoom 5.1 centred at 31 N, 50 E, which lies inside the tap bounds checked
        // below.
        map.getController().setZoom(5.1);
        map.getController().setCenter(new GeoPoint(31.0, 50.0));
        // Height 0 with weight 1 lets the map take all vertical space left after the labels,
        // slider and buttons.
        root.addView(map, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        // شعاع — متنی
        radiusText = new TextView(this);
        // Initial label matches the default 1000 m radius; updateRadiusText takes over once the
        // slider moves.
        radiusText.setText("\u0634\u0639\u0627\u0639: " + (int)radius + " \u0645\u062a\u0631");
        root.addView(radiusText);

        // شعاع — متنی و اسلایدر
        seekBarIndicator = new TextView(this);
        seekBarIndicator.setText("\u0634\u0639\u0627\u0639: 1 km");
        seekBarIndicator.setTextColor(Color.BLACK);
        root.addView(seekBarIndicator);

        radiusSeekBar = new SeekBar(this);
        // 81 positions: 0 to 10 are whole kilometres, and 11 to 80 spread 10 km to 1500 km
        // linearly (see the listener below).
        radiusSeekBar.setMax(80);
        // Position 1 equals the default 1000 m radius, so the label, slider and field agree at
        // start.
        radiusSeekBar.setProgress(1); // پیش‌فرض 1 کیلومتر
        root.addView(radiusSeekBar);

        // دکمه ذخیره
        Button btnSave = new Button(this);
        btnSave.setText("\u0630\u062e\u06cc\u0631\u0647 \u0645\u062d\u062f\u0648\u062f\u0647");
        root.addView(btnSave);

        // دکمه لغو محدوده
        Button btnCancel = new Button(this);
        btnCancel.setText("\u0644\u063a\u0648 \u0647\u0634\u062f\u0627\u0631");
        root.addView(btnCancel);

        setContentView(root);

        // دایره
        geofenceCircle = new Polygon(map);
        geofenceCircle.setFillColor(0x2200FF00);
        geofenceCircle.setStrokeColor(Color.GREEN);
        geofenceCircle.setStrokeWidth(5f);
        map.getOverlays().add(geofenceCircle);

        // انتخاب نقطه روی نقشه
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Taps outside latitude 25–40 or longitude 44–63 are refused. Returning false
                // leaves the tap unconsumed and the marker unchanged.
                if (p.getLatitude() < 25 || p.getLatitude() > 40 ||
                        p.getLongitude() < 44 || p.getLongitude() > 63) {
                    Toast.makeText(GeofenceActivity2.this,
                            "\u0641\u0642\u0637 \u062f\u0627\u062e\u0644 \u0627\u06cc\u0631\u0627\u0646 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The marker is created on the first accepted tap and only moved on later taps, so
                // the map holds at most one centre marker.
                if (centerMarker == null) {
                    centerMarker = new Marker(map);
                    centerMarker.setDraggable(true);
                    map.getOverlays().add(centerMarker);
                }
                centerMarker.setPosition(p);

                // فقط موقعیت را به‌روز کن
                updateGeofence();
                return true;
            }
            @Override
            public boolean longPressHelper(GeoPoint p) { return false; }
        });
        map.getOverlays().add(mapEventsOverlay);

        // تغییر شعاع با اسلایدر
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 5 gives 5000 m, while progress 0 gives 0 and is clamped to
                // 1000 m, so positions 0 and 1 mean the same radius.
                if (progress <= 10) {
                    // 0–10 برای کیلومتری (1km تا 10km)
                    radius = progress * 1000; // هر واحد = 1000 متر
                    if (radius < MIN_RADIUS) radius = MIN_RADIUS;
                } else {
                    // 10–80 برای بازه 10 تا 1500 کیلومتر
                    radius = 10000 + (progress - 10) * ((MAX_RADIUS - 10000) / 70f); // 70 = 80-10
                }

                // Runs for programmatic setProgress calls as well as user drags, since fromUser is
                // not checked.
                updateRadiusText();
                updateGeofence();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        btnCancel.setOnClickListener(v -> { cancelGeofenceUI(); });
        btnSave.setOnClickListener(v -> saveGeofence());

        // Called after the slider listener is attached, so restoring the slider position inside it
        // can run that listener.
        loadSavedGeofence();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reread on each resume so that a change of SIM or connection method stored in the shared
        // file applies to the next send.
        loadConnectionSettings(); // بازخوانی تنظیمات هر بار که اکتیویتی می‌آید
    }
    private void loadConnectionSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_CAR_2, MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        // دریافت ایندکس روش ارتباط (0: SMS، 1: اینترنت)
        selectedConnectionIndex = prefs.getInt("connection_method", 0);
    }

    private void updateRadiusText() {
        // There are three label bands. Under 10 km the label shows metres (e.g. 5000). Under 1000
        // km it shows whole kilometres, truncated (31285.7 m shows 31). Above that it shows
        // thousands of kilometres to one decimal (1500000 m shows 1.5). The second label uses km
        // in the first two bands with the same truncation.
        if (radius < 10000) {
            radiusText.setText("\u0634\u0639\u0627\u0639: " + (int)radius + " \u0645\u062a\u0631");
            seekBarIndicator.setText("\u0634\u0639\u0627\u0639: " + (int)(radius/1000) + " km");
        } else if (radius < 1000000) {
            radiusText.setText("\u0634\u0639\u0627\u0639: " + (int)(radius / 1000) + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631");
            seekBarIndicator.setText("\u0634\u0639\u0627\u0639: " + (int)(radius/1000) + " km");
        } else {
            radiusText.setText("\u0634\u0639\u0627\u0639: " + String.format(Locale.ENGLISH, "%.1f", radius / 1000 / 1000) + " \u0647\u0632\u0627\u0631 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631");
            seekBarIndicator.setText("\u0634\u0639\u0627\u0639: " + String.format(Locale.ENGLISH, "%.1f", radius/1000/1000) + " \u0647\u0632\u0627\u0631 km");
        }
    }

    private void showHelpDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0698\u0626\u0648\u0641\u0646\u0633")
                .setMessage(
                        "\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647:\n\n" +
                                "1. \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u06cc\u06a9 \u0646\u0642\u0637\u0647 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0645\u0631\u06a9\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0645\u0634\u062e\u0635 \u0634\u0648\u062f.\n" +
                                "2. \u067e\u0633 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0631\u06a9\u0632\u060c \u062f\u0627\u06cc\u0631\u0647 \u0698\u0626\u0648\u0641\u0646\u0633 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0631\u0633\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f.\n" +
                                "3. \u0628\u0631\u0627\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0634\u0639\u0627\u0639\u060c \u062f\u0627\u06cc\u0631\u0647 \u06a9\u0648\u0686\u06a9 \u0628\u0627\u0644\u0627\u06cc \u06a9\u0644\u06cc\u062f \u0630\u062e\u06cc\u0631\u0647 \u0645\u062d\u062f\u0648\u062f\u0647 \u0631\u0627\u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0647 \u0648 \u0628\u0647 \u0633\u0645\u062a \u062f\u06cc\u06af\u0631 \u0628\u06a9\u0634\u06cc\u062f .\n" +
                                "4. \u062d\u062f\u0627\u06a9\u062b\u0631 \u0634\u0639\u0627\u0639 1500 \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631 \u0627\u0633\u062a.\n" +
                                "5. \u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0631\u06a9\u0632 \u0641\u0642\u0637 \u062f\u0627\u062e\u0644 \u0645\u0631\u0632\u0647\u0627\u06cc \u0627\u06cc\u0631\u0627\u0646 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.\n" +
                                "6. \u0628\u0627 \u0632\u062f\u0646 \u00ab\u0630\u062e\u06cc\u0631\u0647 \u0645\u062d\u062f\u0648\u062f\u0647\u00bb\u060c \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0630\u062e\u06cc\u0631\u0647 \u0648 \u0628\u0647 \u062e\u0648\u062f\u0631\u0648 \u0627\u0631\u0633\u0627\u0644 \u0645\u06cc\u200c\u0634\u0648\u062f.\n" +
                                "7. \u0628\u0627 \u0632\u062f\u0646 \u00ab\u0644\u063a\u0648 \u0645\u062d\u062f\u0648\u062f\u0647\u00bb\u060c \u0698\u0626\u0648\u0641\u0646\u0633 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0648 \u0628\u0647 \u062e\u0648\u062f\u0631\u0648 \u0627\u0637\u0644\u0627\u0639 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f.\n" +
                                "8. \u0628\u0639\u062f \u0627\u0632 \u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u06cc\u0627\u0645\u06a9 \u0647\u0634\u062f\u0627\u0631 \u062e\u0631\u0648\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647\u060c \u0647\u0634\u062f\u0627\u0631 \u0645\u062c\u062f\u062f \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f\u0647 \u0648 \u0628\u0627\u06cc\u062f \u0645\u062d\u062f\u0648\u062f\u0647 \u062c\u062f\u06cc\u062f \u0645\u062c\u062f\u062f \u0627\u0646\u062a\u062e\u0627\u0628 \u0648 \u0630\u062e\u06cc\u0631\u0647 \u0634\u0648\u062f.\n"
                )
                .setPositiveButton("\u0628\u0627\u0634\u0647", (d, which) -> d.dismiss())
                .create();

        // The window background is replaced after show() to give the dialog white rounded corners
        // of radius 40 px.
        dialog.show();
        // استایل گردگی
        dialog.getWindow().setBackgroundDrawable(new GradientDrawable() {
            {
                setColor(Color.WHITE);
                setCornerRadius(40);
            }
        });
    }

    // ---------------- لود ژئوفنس ذخیره شده ----------------
    private void loadSavedGeofence() {
        SharedPreferences prefs = getSharedPreferences(PREFS_GEOFENCE_2, MODE_PRIVATE);
        // 0 doubles as "nothing saved": after cancel's clear(), all three keys read back as 0.
        float lat = prefs.getFloat("lat", 0f);
        float lon = prefs.getFloat("lon", 0f);
        float savedRadius = prefs.getFloat("radius", 0f);

        // A fence is restored only when all three values are non-zero. A centre exactly on
        // latitude 0 or longitude 0 would read as missing, but the tap bounds exclude both.
        if (lat != 0f && lon != 0f && savedRadius != 0f) {
            // مرکز
            centerMarker = new Marker(map);
            centerMarker.setPosition(new GeoPoint(lat, lon));
            centerMarker.setDraggable(true);
            map.getOverlays().add(centerMarker);

            radius = savedRadius;
            updateRadiusText();

            // تنظیم SeekBar بر اساس مقدار ذخیره‌شده (معکوس نگاشت اسلایدر)
            int progress;
            if (radius <= 10000) { // تا 10 کیلومتر → هر واحد 1000 متر
                progress = Math.round(radius / 1000);
            } else { // بیشتر از 10 کیلومتر → بازه 10 تا 80
                progress = 10 + Math.round((radius - 10000) / ((MAX_RADIUS - 10000) / 70f));
            }
            // If this differs from the current position, the listener fires and recomputes radius
            // from the step. For example, 500000 m maps to progress 33 and comes back as about
            // 499571 m.
            radiusSeekBar.setProgress(progress);

            // Draws the circle from the restored centre; if the listener fired, it has already
            // drawn with the step value.
            updateGeofence();
        }
    }

    // ---------------- به‌روزرسانی و رسم دایره ----------------
    private void updateGeofence() {
        // Without a centre there is nothing to draw, so slider moves before the first tap only
        // change the labels.
        if (centerMarker == null) return;
        // رسم دایره
        ArrayList<GeoPoint> circle = createCirclePoints(centerMarker.getPosition(), radius);
        geofenceCircle.setPoints(circle);
        map.invalidate();
    }


    private void sendGeofenceCommand(String message) {
        // اگر سوئیچ روی علامت همراه باشد (1)، از اینترنت ارسال کن
        if (selectedConnectionIndex == 1) {
            sendViaInternet(message);
        } else {
            // اگر روی پیامک باشد (0)، به صورت پیامک ارسال کن
            SharedPreferences prefs = getSharedPreferences(PREFS_CAR_2, MODE_PRIVATE);
            // Only a missing key stops here; an empty stored number is caught in
            // sendSMSWithSimSelection.
            String carPhone = prefs.getString("car_phone", null);

            if (carPhone == null) {
                Toast.makeText(this, "\u0634\u0645\u0627\u0631\u0647 \u062e\u0648\u062f\u0631\u0648 \u062b\u0628\u062a \u0646\u0634\u062f\u0647", Toast.LENGTH_SHORT).show();
                return;
            }
            // ارسال پیامکی
            sendSMSWithSimSelection(carPhone, message, selectedSubId);
        }
    }
    private void sendSMSWithSimSelection(String phoneNumber, String message, int subId) {
        // Without the permission, this message is not sent. The permission is requested, and
        // nothing here resends the message after it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "\u0645\u062c\u0648\u0632 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager = null;

        try {
            // A stored subscription id picks that SIM. If the lookup throws or returns null, the
            // default SmsManager is used instead.
            if (subId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } else {
                smsManager = SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = SmsManager.getDefault();
        }

        if (smsManager == null) smsManager = SmsManager.getDefault();

        try {
            // On Android 12 and later, the text is split with divideMessage and sent as a
            // multipart message. The same SMS_SENT PendingIntent is listed once per part, and
            // FLAG_IMMUTABLE satisfies the mutability flag those versions require.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                // Older versions send a single-part message with no sent or delivery intents.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }

            // Shown once the SmsManager call returns without throwing; it does not wait for the
            // SMS_SENT broadcast.
            Toast.makeText(this, "\u067e\u06cc\u0627\u0645\u06a9 \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


// ---------------------------------------------------------
// ارسال دستور مکان به صورت اینترنتی
// ---------------------------------------------------------
private void sendViaInternet(String message) {
    // ۱. خواندن توکن و سریال از حافظه
    SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
    // The stored username is posted as the serial. Both it and the token must exist, or nothing is
    // sent.
    String serial = loginPrefs.getString("username", null);
    String token = loginPrefs.getString("token", null);
    // شماره کاربر (در نبود آن رشته خالی)
    String userPhoneNumber = getSharedPreferences(PREFS_CAR_2, MODE_PRIVATE).getString("user_phone", "");
    // ۲. چک کردن وجود اطلاعات ورود
    if (serial == null || token == null) {
        Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a (\u0644\u0637\u0641\u0627\u064b \u0644\u0627\u06af\u06cc\u0646 \u06a9\u0646\u06cc\u062f)", Toast.LENGTH_SHORT).show();
        return;
    }
    // ۳. ساخت متن نهایی دستور (شماره کاربر + فاصله + دستور)
    String finalCommand = message;
    if (!userPhoneNumber.isEmpty()) {
        // Example: user phone U and message "geo0" give the net value "U geo0".
        finalCommand = userPhoneNumber + " " + message;
    }
    // ۴. شروع فرآیند ارسال با سرور اصلی
    sendViaInternetRequest(URL_SEND_COMMAND, serial, token, finalCommand, userPhoneNumber, true);
}
    // ---------------------------------------------------------
// بخش مدیریت ارسال و سوئیچ سرور
// ---------------------------------------------------------
private void sendViaInternetRequest(String urlString, String serial, String token, String net, String userPhone, boolean isMainServer) {
    RequestQueue queue = VolleyQueue.get(this);
    // Kept in a local so both callbacks can cancel it when the reply or error arrives.
    Toast loadingToast = Toast.makeText(this, "\u062f\u0631 \u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644...", Toast.LENGTH_SHORT);
    loadingToast.show();

    // Volley delivers both callbacks on the main thread, so the toasts are shown directly from
    // them.
    StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString,
            response -> {
                loadingToast.cancel();
                try {
                    JSONObject obj = new JSONObject(response);
                    // The reply is expected as JSON with a boolean status and, on failure, a msg
                    // string. A parse error or missing key gives a generic toast and does not
                    // trigger the fallback.
                    if (obj.getBoolean("status")) {
                        Toast.makeText(this, "\u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = obj.getString("msg");
                        Toast.makeText(this, "\u062e\u0637\u0627: " + msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "\u067e\u0627\u0633\u062e \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0633\u0631\u0648\u0631", Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                loadingToast.cancel();
                // Only request errors reach here. The main server's failure recurses once with
                // isMainServer false, so each command makes at most two requests.
                if (isMainServer) {
                    sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, net, userPhone, false);
                } else {
                    Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644\u060c \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0631\u0633\u06cc \u0634\u0648\u062f", Toast.LENGTH_LONG).show();
                }
            }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("serial", serial);
            params.put("token", token);
            params.put("net", net);
            params.put("user_phone", userPhone);
            return params;
        }
    };
    queue.add(stringRequest);
}

    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    private void cancelGeofenceUI() {
        // لغو محدوده
        String msgCancel = "geo0";
        // The cancel command is started first. The local state below is cleared whether or not the
        // send succeeds.
        sendGeofenceCommand(msgCancel);

        // پاک کردن دایره
        geofenceCircle.setPoints(new ArrayList<>());

        // پاک کردن مارکر
        if (centerMarker != null) {
            map.getOverlays().remove(centerMarker);
            centerMarker = null;
        }

        // ریست شعاع
        radius = MIN_RADIUS;
        // Resetting to position 1 fires the listener only if the bar was elsewhere. Since the
        // marker is already null, the listener then only updates the labels.
        radiusSeekBar.setProgress(1);
        updateRadiusText();

        // اطلاع به نقشه
        map.invalidate();

        // حذف از SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_GEOFENCE_2, MODE_PRIVATE);
        // clear() removes lat, lon and radius, so loadSavedGeofence finds zeros and restores
        // nothing on the next launch.
        prefs.edit().clear().apply();

        Toast.makeText(this, "\u0645\u062d\u062f\u0648\u062f\u0647 \u0644\u063a\u0648 \u0634\u062f", Toast.LENGTH_SHORT).show();
    }

    // ---------------- ذخیره ژئوفنس ----------------
    private void saveGeofence() {
        // Save requires a centre; a radius alone is neither sent nor stored.
        if (centerMarker == null) {
            Toast.makeText(this, "\u0644\u0637\u0641\u0627 \u0645\u0631\u06a9\u0632 \u0631\u0627 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg;
        // Example: 5000 m becomes 5.0 km and prints as "5.0". Slider steps above 10 give long
        // fractions, such as about 31.2857 km.
        double radiusInKm = radius / 1000.0;

        String lat = String.format(Locale.ENGLISH, "%.6f", centerMarker.getPosition().getLatitude());
        String lon = String.format(Locale.ENGLISH, "%.6f", centerMarker.getPosition().getLongitude());
        // Locale.ENGLISH forces a dot separator and ASCII digits for the six-decimal coordinates,
        // e.g. "geo,35.700000,51.400000,5.0".
        msg = "geo," + lat + "," + lon + "," + String.valueOf(radiusInKm);


        // ارسال صحیح بر اساس انتخاب کاربر
        sendGeofenceCommand(msg);
        SharedPreferences prefs = getSharedPreferences(PREFS_GEOFENCE_2, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // مختصات از Marker گرفته شوند
        editor.putFloat("lat", (float) centerMarker.getPosition().getLatitude());
        editor.putFloat("lon", (float) centerMarker.getPosition().getLongitude());
        editor.putFloat("radius", radius);
        editor.apply();
        // Shown right after the send is started, before any SMS or network result is known.
        Toast.makeText(this, "\u0645\u062d\u062f\u0648\u062f\u0647 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f", Toast.LENGTH_SHORT).show();
    }

    // ---------------- محاسبه نقاط دایره ----------------
    private ArrayList<GeoPoint> createCirclePoints(GeoPoint center, double radiusInMeters) {
        ArrayList<GeoPoint> pts = new ArrayList<>();
        // One vertex every 4.5 degrees of bearing.
        int n = 80; // تعداد نقاط دایره
        for (int i = 0; i < n; i++) {
            double ang = i * (360.0 / n);
            double dx = Math.cos(Math.toRadians(ang)) * radiusInMeters;
            double dy = Math.sin(Math.toRadians(ang)) * radiusInMeters;

            // Flat approximation: 111320 m is taken as one degree of latitude, and a degree of
            // longitude shrinks by cos(latitude). At latitude 30 with 1000 m, that gives about
            // 0.00898 degrees north–south and 1000 / 96403 ≈ 0.01037 degrees east–west.
            double lat = center.getLatitude() + (dy / 111320);
            double lon = center.getLongitude() + (dx / (111320 * Math.cos(Math.toRadians(center.getLatitude()))));
            pts.add(new GeoPoint(lat, lon));
        }
        return pts;
    }
}
