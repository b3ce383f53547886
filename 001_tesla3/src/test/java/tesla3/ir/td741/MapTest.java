/*
 * Checks the map end to end. With two of today's points on the server and credentials stored, the
 * launcher's login forwards to MainActivity, whose marker and center land on the later point.
 * Logout then clears the credentials and opens the login again.
 */
package tesla3.ir.td741;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;

public class MapTest extends AppTest {

    @Test
    public void theMapMarksTodaysLastPointAndLogOutReturnsToLogin() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Points are added in time order, and the later one, 35.72, 51.42, is the one the map must
        // mark.
        server.account(SERIAL).addTrackPoint(35.70, 51.40, today + " 08:00:00").addTrackPoint(35.72, 51.42, today + " 09:00:00");
        prefs("login").edit().putString("username", SERIAL).putString("token", TOKEN).apply();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = next(Robolectric.buildActivity(LoginActivity.class, launcher).setup().get(), MainActivity.class);

        MapView map = main.findViewById(R.id.map);
        // The fetch runs on a worker thread, so the test waits until the marker overlay appears.
        await(() -> !map.getOverlays().isEmpty());
        GeoPoint marked = ((Marker) map.getOverlays().get(0)).getPosition();
        assertEquals(35.72, marked.getLatitude(), 1e-9);
        assertEquals(51.42, marked.getLongitude(), 1e-9);
        assertEquals(35.72, map.getMapCenter().getLatitude(), 1e-4);

        click(main, R.id.btnLogout);
        next(main, LoginActivity.class);
        assertNull(prefs("login").getString("username", null));
    }
}
