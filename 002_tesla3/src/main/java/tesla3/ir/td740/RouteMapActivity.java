/*
 * Points RouteMapActivity2's screen at car 1's preference files, "login" and "osmdroid", by
 * overriding its two name hooks.
 */
package tesla3.ir.td740;

/**
 * Route history of car 1.
 */
public class RouteMapActivity extends RouteMapActivity2 {
    @Override
    protected String loginPrefsName() {
        return "login";
    }

    @Override
    protected String osmdroidPrefsName() {
        return "osmdroid";
    }
}
