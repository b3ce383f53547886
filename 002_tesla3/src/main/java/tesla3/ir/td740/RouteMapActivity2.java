/*
 * Shows a map of one day's recorded track for the stored login. A button opens a dialog for a
 * Solar Hijri date, which is converted to Gregorian and kept in selectedDate. A worker thread then
 * requests that date's track from the primary URL and, if that throws, once from the fallback URL.
 * The UI thread swaps in the parsed points and times and draws them as a polyline with start and
 * end markers; tapping the line shows the time of the nearest point. The date check in the UI
 * callback and the nulling of mapView in onDestroy keep a stale or late result from being drawn.
 */
package tesla3.ir.td740;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class RouteMapActivity2 extends AppCompatActivity {

    private MapView mapView;
    private String username;
    private String token;
    /**
     * Empty until a date is confirmed in the dialog; each fetch thread keeps its own copy and
     * compares it with this field before its route is drawn.
     */
    private String selectedDate = "";          // تاریخ به میلادی ذخیره می‌شود
    /**
     * Parallel to routeTimes: index i of each describes the same track point, so both are replaced
     * together.
     */
    private List<GeoPoint> routePoints = new ArrayList<>();
    private List<String> routeTimes = new ArrayList<>();

    /**
     * Text marker for the last tapped track point, kept so the next tap can remove it before
     * adding its own.
     */
    private Marker selectedMarker;

    // لینک‌های جایگزین برای گرفتن مسیر
    private static final String URL_PRIMARY = "https://tracker.example/androidjs.php";
    /**
     * The fallback URL is tried once, and only after a request to the primary URL throws.
     */
    private static final String URL_FALLBACK = "https://gps.tracker.example/androidjs.php";

    private HttpURLConnection activeConnection;
    /**
     * Most recently started fetch thread; cancelRequests interrupts it and drops the reference.
     */
    private Thread activeThread;
    private static final int PERMISSION_REQUEST_SMS = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both values are sent with every route request; if either is missing the activity ends
        // before the map is built, so mapView stays null.
        SharedPreferences prefs = getSharedPreferences(loginPrefsName(), MODE_PRIVATE);
        username = prefs.getString("username", "").trim();
        token = prefs.getString("token", "").trim();

        if (username.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "کاربر یا توکن موجود نیست", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // تنظیمات OSMDroid
        Configuration.getInstance().load(this, getSharedPreferences(osmdroidPrefsName(), MODE_PRIVATE));
        Configuration.getInstance().setUserAgentValue("tesla3.ir.td740");
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(500L * 1024 * 1024);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(450L * 1024 * 1024);
        Configuration.getInstance().setExpirationOverrideDuration(365L * 24 * 60 * 60 * 1000);
        mapView = new MapView(this);
        mapView.setMultiTouchControls(true);


        Button btnPickDate = new Button(this);
        btnPickDate.setText("انتخاب تاریخ (شمسی)");

        btnPickDate.setOnClickListener(v -> showPersianDateDialog());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // تنظیم padding با edge-to-edge (برای status/navigation bar)
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
               int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(0, top, 0, bottom);
            return insets;
        });
        root.addView(btnPickDate);
        // Height 0 with weight 1 gives the map all the vertical space left below the button.
        root.addView(mapView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        centerMapOnIran();
    }


    /**
     * Protected so a subclass can read its login data and osmdroid settings from other preference
     * files.
     */
    protected String loginPrefsName() {
        return "login_2";
    }

    protected String osmdroidPrefsName() {
        return "osmdroid_2";
    }

    /**
     * Default view when no route is shown: zoom 5.1 around 32°N, 53°E.
     */
    private void centerMapOnIran() {
        GeoPoint iranCenter = new GeoPoint(32.0, 53.0);
        mapView.getController().setZoom(5.1);
        mapView.getController().setCenter(iranCenter);
        mapView.invalidate();
    }


    /**
     * Counts the day of the Solar Hijri year, adds 79 to make it a day of Gregorian year jy + 621,
     * and rolls into the next Gregorian year when that count passes the year's length. For
     * 1404/1/1: day 1 plus 79 is 80, within the 365 days of 2025; taking off January's 31 and
     * February's 28 leaves 21, so the result is 2025-03-21.
     */
    private int[] toGregorian(int jy, int jm, int jd) {
        int[] jdays_in_month = {0, 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        if (jy % 33 == 1 || jy % 33 == 5 || jy % 33 == 9 || jy % 33 == 13 ||
                jy % 33 == 17 || jy % 33 == 22 || jy % 33 == 26 || jy % 33 == 30) {
            jdays_in_month[12] = 30;
        }
        int jdn = 0;
        for (int i = 1; i < jm; i++) jdn += jdays_in_month[i];
        jdn += jd;
        int gy = jy + 621;
        jdn += 79;
        // For 1404/12/29 the count is 6·31 + 5·30 + 29 = 365, plus 79 is 444; that passes the 365
        // days of 2025, so it becomes day 79 of 2026, which the loop below turns into 2026-03-20.
        int gdays = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0 ? 366 : 365;
        if (jdn > gdays) {
            jdn -= gdays;
            gy++;
        }
        int[] gdays_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // The Gregorian leap rule gives February 29 days when the walk below runs through a leap
        // year.
        if (gy % 4 == 0 && gy % 100 != 0 || gy % 400 == 0) gdays_month[1] = 29;
        int gm = 0, gd = 0;
        // Whole months are subtracted until the remainder fits in the current month, which then
        // gives the month and day.
        for (int i = 0; i < 12; i++) {
            if (jdn <= gdays_month[i]) {
                gm = i + 1;
                gd = jdn;
                break;
            }
            jdn -= gdays_month[i];
        }
        return new int[]{gy, gm, gd};
    }

    /**
     * The confirm button validates the three numeric fields, stores the Gregorian date and starts
     * a fetch.
     */
    private void showPersianDateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب تاریخ شمسی");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        EditText inputYear = new EditText(this);
        inputYear.setHint("سال (مثال: 1404)");
        inputYear.setGravity(Gravity.CENTER);
        inputYear.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(inputYear);

        EditText inputMonth = new EditText(this);
        inputMonth.setHint("ماه (01 تا 12)");
        inputMonth.setGravity(Gravity.CENTER);
        inputMonth.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(inputMonth);

        EditText inputDay = new EditText(this);
        inputDay.setHint("روز (01 تا 31)");
        inputDay.setGravity(Gravity.CENTER);
        inputDay.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(inputDay);

        builder.setView(layout);

        builder.setPositiveButton("تبدیل و نمایش مسیر", (dialog, which) -> {
            String yearStr = inputYear.getText().toString().trim();
            String monthStr = inputMonth.getText().toString().trim();
            String dayStr = inputDay.getText().toString().trim();

            // An empty field returns before parsing; the positive button still dismisses the
            // dialog.
            if (yearStr.isEmpty() || monthStr.isEmpty() || dayStr.isEmpty()) {
                Toast.makeText(this, "لطفاً تمامی فیلدها را پر کنید", Toast.LENGTH_SHORT).show();
                return;
            }

            // NumberFormatException also covers digit strings too long for an int.
            try {
                int y = Integer.parseInt(yearStr);
                int m = Integer.parseInt(monthStr);
                int d = Integer.parseInt(dayStr);

                // Only month 1–12 and day 1–31 are checked; the year is passed on as entered.
                if (m < 1 || m > 12 || d < 1 || d > 31) {
                    Toast.makeText(this, "ماه یا روز نامعتبر است", Toast.LENGTH_SHORT).show();
                    return;
                }

                int[] g = toGregorian(y, m, d);
                // String.format uses the default locale, so the digits may come out as Persian
                // digits; convertToEnglishDate maps them back to ASCII when the URL is built.
                selectedDate = String.format("%04d-%02d-%02d", g[0], g[1], g[2]);
                Toast.makeText(this, "تاریخ میلادی: " + selectedDate, Toast.LENGTH_SHORT).show();

                fetchAndDrawRoute();   // رسم مسیر بعد از انتخاب تاریخ

            } catch (NumberFormatException e) {
                Toast.makeText(this, "لطفاً فقط عدد وارد کنید", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("لغو", null);
        builder.show();
    }

    /**
     * Replaces each Persian digit ۰–۹ with its ASCII digit and turns '/' and '.' into '-', so
     * '۱۴۰۴/۰۱/۰۱' becomes '1404-01-01'.
     */
    private String convertToEnglishDate(String date) {
        String[] persianNumbers = {"۰","۱","۲","۳","۴","۵","۶","۷","۸","۹"};
        for (int i = 0; i < 10; i++) {
            date = date.replace(persianNumbers[i], String.valueOf(i));
        }
        return date.replace("/", "-").replace(".", "-");
    }

    /**
     * Each new date first interrupts and forgets the previous fetch thread, then tries the primary
     * URL.
     */
    private void fetchAndDrawRoute() {
        cancelRequests();
        fetchRouteFromServer(false);
    }

    private void fetchRouteFromServer(boolean useFallback) {
        String baseUrl = useFallback ? URL_FALLBACK : URL_PRIMARY;
        // Captured here so the result can be checked against selectedDate, which a newer choice
        // may have replaced by the time the response arrives.
        String requestedDate = selectedDate;
        // The query carries username as the serial, the token and the ASCII date; the token is
        // also sent as the Authorization header.
        String urlStr = baseUrl + "?serial=" + username + "&token=" + token + "&date=" + convertToEnglishDate(requestedDate);

        // Network work runs off the UI thread; new lists are filled here and swapped in on the UI
        // thread, where the route is drawn.
        activeThread = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", token);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // A non-200 code is thrown so the catch below treats it like a network failure and
                // tries the fallback.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new Exception("Response code: " + responseCode);
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators; JSON needs no raw newlines, so the parse is
                // unaffected.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();

                JSONObject json = new JSONObject(response.toString());
                // The body must hold a boolean status and a track array of objects with lat, lon
                // and time. A missing key throws and leads to the fallback. A false status only
                // shows a message and does not try the fallback.
                if (json.getBoolean("status")) {
                    JSONArray track = json.getJSONArray("track");
                    List<GeoPoint> points = new ArrayList<>();
                    List<String> times = new ArrayList<>();

                    // Both lists are filled in step, so index i of each is the same point.
                    for (int i = 0; i < track.length(); i++) {
                        JSONObject point = track.getJSONObject(i);
                        double lat = point.getDouble("lat");
                        double lon = point.getDouble("lon");
                        String time = point.getString("time");
                        points.add(new GeoPoint(lat, lon));
                        times.add(time);
                    }

                    // The route of a date no longer asked for, or one that arrives after the map
                    // is gone, is not drawn.
                    runOnUiThread(() -> {
                        if (mapView == null || !requestedDate.equals(selectedDate)) return;
                        routePoints = points;
                        routeTimes = times;
                        drawRoute();
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "مسیر موجود نیست", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback request starts its own thread with true, so a second failure only
                // shows a message and the retries cannot loop.
                if (!useFallback) {
                    fetchRouteFromServer(true);
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "خطا در دریافت مسیر", Toast.LENGTH_SHORT).show());
                }
            } finally {
                // Runs on every path, including after the fallback thread has been started.
                if (connection != null) connection.disconnect();
            }
        });
        activeThread.start();
    }


    /**
     * Rebuilds every overlay from routePoints; clearing first also removes the previous start, end
     * and tapped-time markers. With no points it returns right after clearing and leaves the map's
     * view unchanged.
     */
    private void drawRoute() {
        mapView.getOverlays().clear();
        if (routePoints.isEmpty()) return;

        Polyline line = new Polyline(mapView);
        line.setPoints(routePoints);

        line.setWidth(7f);    //سایز خط

        // ===== تنظیم رفتار کلیک =====
        line.setOnClickListener((polyline, mapView, eventPos) -> {
            // پیدا کردن نزدیک‌ترین نقطه به محل کلیک
            int nearestIndex = 0;
            // A tap is matched by a linear scan to the track point with the smallest
            // distanceToAsDouble from the tap position; because the comparison is strict, the
            // earliest of equally near points wins.
            double minDist = Double.MAX_VALUE;
            for (int i = 0; i < routePoints.size(); i++) {
                double d = routePoints.get(i).distanceToAsDouble(eventPos);
                if (d < minDist) {
                    minDist = d;
                    nearestIndex = i;
                }
            }

            //حذف مارکر قبلی
            if (selectedMarker != null) {
                mapView.getOverlays().remove(selectedMarker);
            }

            // ایجاد مارکر فقط متنی
            selectedMarker = new Marker(mapView);
            selectedMarker.setPosition(routePoints.get(nearestIndex));

            // استخراج متن زیبا (تاریخ کوتاه + ساعت) از رشته‌ی time
            String timeFull = routeTimes.get(nearestIndex);
            // The time string is split on spaces, and its first token goes on the first line and
            // its second on the next; with no space, the whole string is the first line and the
            // second is empty.
            String datePart = timeFull.contains(" ") ? timeFull.split(" ")[0] : timeFull;
            String timePart = timeFull.contains(" ") ? timeFull.split(" ")[1] : "";
            // قالب: ساعت و تاریخ کوتاه در دو خط
            selectedMarker.setTextIcon("🕒 " + datePart + "\n" + timePart);

            selectedMarker.setInfoWindow(null); // InfoWindow غیرفعال

            // اضافه کردن به نقشه
            mapView.getOverlays().add(selectedMarker);
            mapView.invalidate();  // رفرش نقشه
            return true; // رویداد مصرف شد
        });

        // The line is added before the start and end markers, so osmdroid draws those markers
        // above it.
        mapView.getOverlays().add(line);

        if (!routePoints.isEmpty()) {
            addMarker(routePoints.get(0), "شروع مسیر", "🟢 شروع");
            addMarker(routePoints.get(routePoints.size() - 1), "پایان مسیر", "🔴 پایان");
        }

        if (!routePoints.isEmpty()) {
            // Zoom 15, centred on the point at index size/2; for 5 points that is index 2.
            mapView.getController().setZoom(15.0);
            mapView.getController().setCenter(routePoints.get(routePoints.size() / 2));
        } else {
            centerMapOnIran();
        }
        mapView.invalidate();
    }


    /**
     * Adds a marker at p drawn only as its text label; with the info window set to null, the title
     * is not shown in a popup.
     */
    private void addMarker(GeoPoint p, String title, String labelDisplay) {
        Marker m = new Marker(mapView);
        m.setPosition(p);
        m.setTitle(title);
        m.setInfoWindow(null); // InfoWindow غیرفعال
        m.setTextIcon(labelDisplay); // نقطه فقط با لیبل
        mapView.getOverlays().add(m);
    }


    /**
     * Results that still arrive after this are drawn only if their date is still selected and the
     * map still exists.
     */
    private void cancelRequests() {
        try {
            if (activeConnection != null) {
                activeConnection.disconnect();
                activeConnection = null;
            }
            if (activeThread != null) {
                activeThread.interrupt();
                activeThread = null;
            }
        } catch (Exception ignored) {}
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen abandons a running fetch.
        cancelRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequests();
        // Detaching releases the map; setting the field to null makes any late UI-thread callback
        // return without drawing.
        if (mapView != null) {
            mapView.onDetach();
            mapView = null;
        }

        System.gc();
    }
}
