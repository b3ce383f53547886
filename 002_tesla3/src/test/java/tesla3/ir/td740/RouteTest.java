/*
 * Covers both cars' route-history maps. A Jalali day typed in a dialog is validated and converted,
 * then that Gregorian day's points on the fake server are drawn as a polyline with start and end
 * markers. Car one reaches its map through its tracking menu. Car two uses its own account through
 * the credentials in login_2.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Marker text icons measure their text: real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteTest extends AppTest {

    /**
     * Finds the date button by its label, fills year, month and day in that order, and submits.
     */
    private static void askForDay(Activity screen, String year, String month, String day) {
        tap(screen.getWindow().getDecorView(), "انتخاب تاریخ (شمسی)");
        typeInDialog(year, month, day);
        tapInDialog("تبدیل و نمایش مسیر");
    }

    @Test
    public void carOnesRouteOfAJalaliDayIsDrawnAndATapShowsItsTime() {
        server.account(SERIAL).addTrackPoint(35.700, 51.400, "2025-03-21 08:00:00")
                .addTrackPoint(35.710, 51.420, "2025-03-21 08:10:00")
                .addTrackPoint(35.720, 51.440, "2025-03-21 08:20:00");
        TrackingMenuActivity menu = open(carOne(), R.id.btnTracking, TrackingMenuActivity.class);
        RouteMapActivity route = open(menu, R.id.btnRouteHistory, RouteMapActivity.class);

        // Refusals come in this order: any empty field, then a non-digit, then month 13 out of
        // range.
        askForDay(route, "", "", "");
        assertEquals("لطفاً تمامی فیلدها را پر کنید", ShadowToast.getTextOfLatestToast());
        askForDay(route, "1404", "x", "1");
        assertEquals("لطفاً فقط عدد وارد کنید", ShadowToast.getTextOfLatestToast());
        askForDay(route, "1404", "13", "1");
        assertEquals("ماه یا روز نامعتبر است", ShadowToast.getTextOfLatestToast());

        // 1404/1/1 converts to 2025-03-21, the day the points were seeded on.
        askForDay(route, "1404", "1", "1");
        assertEquals("تاریخ میلادی: 2025-03-21", ShadowToast.getTextOfLatestToast());
        MapView map = find(route, MapView.class);
        await(() -> map.getOverlays().size() == 3);
        // Overlays come in order: polyline, start marker, end marker, and the line holds all three
        // points.
        assertEquals(3, ((Polyline) map.getOverlays().get(0)).getActualPoints().size());
        assertEquals("شروع مسیر", ((Marker) map.getOverlays().get(1)).getTitle());
        assertEquals("پایان مسیر", ((Marker) map.getOverlays().get(2)).getTitle());

        // A tap just beside the middle point adds a fourth overlay: a marker placed on the tracked
        // point 35.710, 51.420 itself.
        tapMap(map, new GeoPoint(35.7101, 51.4201));
        assertEquals(4, map.getOverlays().size());
        assertEquals(new GeoPoint(35.710, 51.420), ((Marker) map.getOverlays().get(3)).getPosition());

        // 1404/1/2 has no points, so only the no-route toast follows.
        askForDay(route, "1404", "1", "2");
        await(() -> "مسیر موجود نیست".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void carTwosRouteIsDrawnFromCarTwosAccount() {
        server.addAccount("860000000000002", "t3-token-2").addTrackPoint(36.30, 59.60, "2025-03-21 09:00:00")
                .addTrackPoint(36.31, 59.61, "2025-03-21 09:05:00");
        khodro2 car2 = carTwo();
        // These credentials select car two's account, so only its points are drawn.
        prefs("login_2").edit().putString("username", "860000000000002").putString("token", "t3-token-2").apply();
        TrackingMenuActivity2 menu = open(car2, R.id.btnTracking, TrackingMenuActivity2.class);
        click(menu, R.id.btnRouteHistory);
        ActivityController<RouteMapActivity2> screen = nextScreen(menu, RouteMapActivity2.class);
        RouteMapActivity2 route = screen.get();
        askForDay(route, "1404", "1", "1");
        MapView map = find(route, MapView.class);
        await(() -> map.getOverlays().size() == 3);
        assertTrue(((Polyline) map.getOverlays().get(0)).getActualPoints().contains(new GeoPoint(36.31, 59.61)));

        // a route still on its way (the server holds it) when the screen closes is not drawn
        synchronized (server) {
            askForDay(route, "1404", "1", "1");
            screen.pause().stop().destroy();
        }
        // settle lets the held response arrive after destroy. No assertion follows, so the test
        // fails only if that late delivery throws.
        settle(1000);
    }
}
