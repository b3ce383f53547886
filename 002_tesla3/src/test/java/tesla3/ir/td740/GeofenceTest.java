/*
 * Checks the geofence screen of each car. A centre is tapped on the osmdroid map and the radius
 * comes from a SeekBar. Saving sends a geo command and keeps the centre and radius in prefs;
 * cancelling sends geo0 and clears them. Car one sends by SMS and uses the geofence prefs, while
 * car two sends to the server and uses geofence_2, leaving car one's file empty.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.shadows.ShadowToast;

public class GeofenceTest extends AppTest {

    /**
     * A centre counts as chosen when any Marker overlay is on the map.
     */
    private static boolean hasCentre(Activity screen) {
        return find(screen, MapView.class).getOverlays().stream().anyMatch(o -> o instanceof Marker);
    }

    @Test
    public void carOnesGeofenceIsSetKeptSentAndCancelledBySms() {
        prefs("car_prefs").edit().putString("car_phone", "09120000001").apply();
        grant(Manifest.permission.SEND_SMS);
        TrackingMenuActivity menu = open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
        GeofenceActivity fence = open(menu, R.id.btnGeofence, GeofenceActivity.class);
        tap(fence.getWindow().getDecorView(), "ذخیره محدوده");
        // Saving before a centre is picked must be refused with a toast.
        assertEquals("لطفا مرکز را روی نقشه انتخاب کنید", ShadowToast.getTextOfLatestToast());

        MapView map = find(fence, MapView.class);
        tapMap(map, new GeoPoint(24.0, 50.0));
        // A point outside Iran is rejected with a toast, so the next tap uses the map's own
        // centre, which the screen must accept.
        assertEquals("فقط داخل ایران مجاز است", ShadowToast.getTextOfLatestToast());
        tapMap(map, new GeoPoint(map.getMapCenter()));
        assertTrue(hasCentre(fence));
        // Progress 5 is labelled 5000 metres, so each step is 1000 m.
        find(fence, SeekBar.class).setProgress(5);
        assertTrue(views(fence.getWindow().getDecorView()).stream().anyMatch(v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().equals("شعاع: 5000 متر")));
        tap(fence.getWindow().getDecorView(), "ذخیره محدوده");
        String sent = lastSms();
        // The pattern lets the centre round to either side of 31 and 50 and requires six decimals.
        // The radius is sent in kilometres (5.0), while prefs keep metres (5000).
        assertTrue(sent, sent.matches("09120000001: geo,(30\\.9|31\\.0)\\d{5},(49\\.9|50\\.0)\\d{5},5\\.0"));
        assertEquals(5000f, prefs("geofence").getFloat("radius", 0), 0);

        GeofenceActivity reopened = open(menu, R.id.btnGeofence, GeofenceActivity.class);
        assertTrue(hasCentre(reopened));
        // Reopening restores both the saved marker and the slider position.
        assertEquals(5, find(reopened, SeekBar.class).getProgress());
        tap(reopened.getWindow().getDecorView(), "لغو هشدار");
        assertEquals("09120000001: geo0", lastSms());
        assertTrue(prefs("geofence").getAll().isEmpty());
    }

    @Test
    public void carTwosGeofenceGoesOverTheInternetAndIsKeptApart() {
        khodro2 car2 = carTwo();
        prefs("car_prefs_2").edit().putInt("connection_method", 1).apply();
        TrackingMenuActivity2 menu = open(car2, R.id.btnTracking, TrackingMenuActivity2.class);
        GeofenceActivity2 fence = open(menu, R.id.btnGeofence, GeofenceActivity2.class);
        tapMap(find(fence, MapView.class), new GeoPoint(36.3, 59.6));
        tap(fence.getWindow().getDecorView(), "ذخیره محدوده");
        await(() -> commands().size() == 1);
        assertTrue(commands().get(0), commands().get(0).matches("geo,36\\.\\d{6},59\\.\\d{6},1\\.0"));
        // The slider was left untouched, yet the radius is 1000 m and the command carries 1.0 km.
        assertEquals(1000f, prefs("geofence_2").getFloat("radius", 0), 0);
        assertTrue(prefs("geofence").getAll().isEmpty());
        tap(fence.getWindow().getDecorView(), "لغو هشدار");
        await(() -> commands().size() == 2);
        assertEquals("geo0", commands().get(1));
        assertEquals(List.of(), List.copyOf(prefs("geofence_2").getAll().keySet()));
    }
}
