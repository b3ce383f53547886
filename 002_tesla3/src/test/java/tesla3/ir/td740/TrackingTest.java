/*
 * Checks the tracking menus of both cars and the maps behind them against the server held by
 * AppTest. Car one sends its commands as SMS to the number stored in car_prefs. Car two, with
 * connection_method 1 in car_prefs_2, sends them to the server, where commands() collects them.
 * Each menu opens its own online, Google, route and geofence screens. The map tests seed track
 * points dated TODAY and read the first Marker overlay of the osmdroid MapView.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.shadows.ShadowToast;

public class TrackingTest extends AppTest {

    /**
     * Formatted with Locale.US so the digits are ASCII whatever the default locale; track times
     * are built as TODAY plus " HH:mm:ss".
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Test
    public void carOnesTrackingMenuSendsItsCommandsBySmsAndOpensItsScreens() {
        // Car one's SMS number; with SEND_SMS granted, each click sends one message, which
        // lastSms() reads back as "number: body".
        prefs("car_prefs").edit().putString("car_phone", "09120000001").apply();
        grant(Manifest.permission.SEND_SMS);
        TrackingMenuActivity menu = open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
        click(menu, R.id.btnGpsTracking);
        assertEquals("09120000001: gps", lastSms());
        click(menu, R.id.btnSpeedTracking);
        assertEquals("09120000001: speed", lastSms());
        // lastSms() still reads speed after this click: it sends nothing until the dialog's button
        // is tapped, which then sends gprson.
        click(menu, R.id.imgSamaneOn);
        assertEquals("09120000001: speed", lastSms());
        tapInDialog("متوجه شدم");
        assertEquals("09120000001: gprson", lastSms());
        click(menu, R.id.imgSamaneOff);
        assertEquals("09120000001: gprsoff", lastSms());

        opens(menu, R.id.btnOnlineTracking, MainActivity.class);
        opens(menu, R.id.btnGoogleTracking, GoogleActivity.class);
        opens(menu, R.id.btnRouteHistory, RouteMapActivity.class);
        opens(menu, R.id.btnGeofence, GeofenceActivity.class);
        click(menu, R.id.btnWebEntry);
        // The intent is read directly here, so that the url extra, built from SERIAL, can be
        // checked as well.
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://gps.tracker.example/td740/" + SERIAL, web.getStringExtra("url"));
    }

    @Test
    public void carTwosTrackingMenuSendsItsCommandsOverTheInternetAndOpensItsScreens() {
        khodro2 car2 = carTwo();
        // connection_method 1 sends car two's commands over the internet, so they show up in
        // commands() rather than as SMS.
        prefs("car_prefs_2").edit().putInt("connection_method", 1).apply();
        TrackingMenuActivity2 menu = open(car2, R.id.btnTracking, TrackingMenuActivity2.class);
        click(menu, R.id.btnGpsTracking);
        click(menu, R.id.imgSamaneOff);
        // The commands go out asynchronously; waiting for both before comparing keeps the order
        // check from racing.
        await(() -> commands().size() == 2);
        assertEquals(List.of("gps", "gprsoff"), commands());
        opens(menu, R.id.btnOnlineTracking, MainActivity2.class);
        opens(menu, R.id.btnGoogleTracking, GoogleActivity2.class);
        opens(menu, R.id.btnRouteHistory, RouteMapActivity2.class);
        opens(menu, R.id.btnGeofence, GeofenceActivity2.class);
    }

    /**
     * Returns the first Marker among the map's overlays, or null while there is none yet; the
     * tests await a non-null marker before reading its position.
     */
    private static Marker marker(MapView map) {
        return (Marker) map.getOverlays().stream().filter(o -> o instanceof Marker).findFirst().orElse(null);
    }

    @Test
    public void carOnesOnlineMapMarksTodaysLastPointAndFollowsTheCar() {
        // Two points today, ten minutes apart; the marker must sit on the later one, 35.71/51.41.
        server.account(SERIAL).addTrackPoint(35.70, 51.40, TODAY + " 08:00:00").addTrackPoint(35.71, 51.41, TODAY + " 08:10:00");
        TrackingMenuActivity menu = open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
        MainActivity online = open(menu, R.id.btnOnlineTracking, MainActivity.class);
        MapView map = online.findViewById(R.id.map);
        await(() -> marker(map) != null);
        assertEquals(new GeoPoint(35.71, 51.41), marker(map).getPosition());

        // A newer point at 08:20 is added after the map loaded; following the car must move the
        // marker and the map centre to it, latitude within 1e-4.
        server.account(SERIAL).addTrackPoint(35.75, 51.45, TODAY + " 08:20:00");
        click(online, R.id.imgFollowCar);
        await(() -> marker(map).getPosition().equals(new GeoPoint(35.75, 51.45)));
        assertEquals(35.75, map.getMapCenter().getLatitude(), 1e-4);
    }

    @Test
    public void withoutATrackTodayTheOnlineMapSaysSo() {
        // No points are added, so there is no track for today and the map must toast its no-route
        // text.
        TrackingMenuActivity menu = open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
        open(menu, R.id.btnOnlineTracking, MainActivity.class);
        await(() -> "مسیر موجود نیست".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void carTwosOnlineMapAndGoogleMapShowCarTwo() {
        // Car two has its own account and point while car one's account also has one, so a marker
        // at 36.30/59.60 shows that MainActivity2 used the login_2 username and token.
        server.addAccount("860000000000002", "t3-token-2").addTrackPoint(36.30, 59.60, TODAY + " 09:00:00");
        server.account(SERIAL).addTrackPoint(35.70, 51.40, TODAY + " 08:00:00");
        khodro2 car2 = carTwo();
        prefs("login_2").edit().putString("username", "860000000000002").putString("token", "t3-token-2").apply();
        TrackingMenuActivity2 menu = open(car2, R.id.btnTracking, TrackingMenuActivity2.class);
        MainActivity2 online = open(menu, R.id.btnOnlineTracking, MainActivity2.class);
        MapView map = online.findViewById(R.id.map);
        await(() -> marker(map) != null);
        assertEquals(new GeoPoint(36.30, 59.60), marker(map).getPosition());

        GoogleActivity2 google = open(menu, R.id.btnGoogleTracking, GoogleActivity2.class);
        // The activity finishes after handing off, so waiting for isFinishing means the geo intent
        // has been started. The URI uses Double.toString, so 36.30 prints as 36.3.
        await(google::isFinishing);
        Intent maps = shadowOf(google).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:36.3,59.6?q=36.3,59.6", maps.getDataString());
    }

    @Test
    public void carOnesGoogleMapGetsCarOnesPosition() {
        // Only car one's point: GoogleActivity must pass it on as a geo URI that names the same
        // coordinates twice, and then finish.
        server.account(SERIAL).addTrackPoint(35.70, 51.40, TODAY + " 08:00:00");
        TrackingMenuActivity menu = open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
        GoogleActivity google = open(menu, R.id.btnGoogleTracking, GoogleActivity.class);
        await(google::isFinishing);
        assertEquals("geo:35.7,51.4?q=35.7,51.4", shadowOf(google).getNextStartedActivity().getDataString());
        assertTrue(google.isFinishing());
    }
}
