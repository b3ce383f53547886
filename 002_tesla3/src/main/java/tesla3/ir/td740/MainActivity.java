/*
 * Shows car 1's latest position on an osmdroid map, and is the base of the other tracking screens.
 * loginPrefsName and osmdroidPrefsName pick the files onCreate reads, so MainActivity2 and
 * GoogleActivity2 reuse the whole flow for car 2 by overriding only them. fetchCarPosition runs
 * the request on a new thread and retries once on the fallback host after any exception. It hands
 * the last track point to showCarPosition on the main thread, which GoogleActivity overrides to
 * open the point in a maps app.
 */
package tesla3.ir.td740;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Online tracking of car 1: the last point of today's track as a marker on the map.
 */
public class MainActivity extends AppCompatActivity {

    private static final String URL_PRIMARY = "https://tracker.example/androidjs.php";
    private static final String URL_FALLBACK = "https://gps.tracker.example/androidjs.php";

    private MapView mapView;
    private Marker carMarker;
    private String username;
    private String token;

    /**
     * The name must match the file the matching login wrote; for example, khodro2 writes car 2's
     * pair to "login_2".
     */
    protected String loginPrefsName() {
        return "login";
    }

    protected String osmdroidPrefsName() {
        return "osmdroid";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(loginPrefsName(), MODE_PRIVATE);
        username = prefs.getString("username", "").trim();
        token = prefs.getString("token", "").trim();
        // Blank or missing values close the screen before the map exists, so mapView stays null
        // and both showCarPosition and onDestroy skip it.
        if (username.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "کاربر یا توکن موجود نیست", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Each car gets its own osmdroid settings file, loaded before the layout inflates the
        // MapView.
        Configuration.getInstance().load(this, getSharedPreferences(osmdroidPrefsName(), MODE_PRIVATE));
        Configuration.getInstance().setUserAgentValue("tesla3.ir.td740");
        setContentView(R.layout.activity_main);
        mapView = findViewById(R.id.map);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(5.1);
        mapView.getController().setCenter(new GeoPoint(32.0, 53.0));

        findViewById(R.id.imgFollowCar).setOnClickListener(v -> fetchCarPosition(false));
        fetchCarPosition(false);
    }

    /** Asks for today's track, the primary host first, and shows its last point. */
    private void fetchCarPosition(boolean useFallback) {
        // Locale.US keeps the date's digits ASCII whatever language the device uses.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String urlStr = (useFallback ? URL_FALLBACK : URL_PRIMARY)
                + "?serial=" + username + "&token=" + token + "&date=" + date;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urlStr).openConnection();
                connection.setRequestProperty("Authorization", token);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A non-200 answer is thrown so it reaches the same fallback branch as a network
                // or JSON error.
                if (connection.getResponseCode() != 200) {
                    throw new Exception("Response code: " + connection.getResponseCode());
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) response.append(line);
                }
                JSONObject json = new JSONObject(response.toString());
                // Status false, no track array, or an empty one all end in the no-track toast with
                // no second host; only exceptions, such as a missing status or lat key, switch
                // hosts.
                JSONArray track = json.getBoolean("status") ? json.optJSONArray("track") : null;
                if (track == null || track.length() == 0) {
                    runOnUiThread(() -> Toast.makeText(this, "مسیر موجود نیست", Toast.LENGTH_SHORT).show());
                    return;
                }
                // The array's last entry is taken as the current position; with three points the
                // index is 3 - 1 = 2.
                JSONObject last = track.getJSONObject(track.length() - 1);
                GeoPoint position = new GeoPoint(last.getDouble("lat"), last.getDouble("lon"));
                runOnUiThread(() -> showCarPosition(position));
            } catch (Exception e) {
                // The retry runs on a thread of its own, and the flag stops any second retry, so
                // at most two requests run per fetch.
                if (!useFallback) {
                    fetchCarPosition(true);
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "خطا در دریافت مسیر", Toast.LENGTH_SHORT).show());
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * This is protected so subclasses can replace the display; the base moves its one marker and
     * recenters at zoom 16.
     */
    protected void showCarPosition(GeoPoint position) {
        if (mapView == null) return;
        if (carMarker == null) {
            carMarker = new Marker(mapView);
            carMarker.setTitle("موقعیت خودرو");
            mapView.getOverlays().add(carMarker);
        }
        carMarker.setPosition(position);
        mapView.getController().setZoom(16.0);
        mapView.getController().setCenter(position);
        mapView.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDetach();
            mapView = null;
        }
    }
}
