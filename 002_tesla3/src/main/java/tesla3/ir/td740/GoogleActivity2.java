/*
 * Car 2's variant of GoogleActivity, in which only the two preference file names change, to
 * "login_2" and "osmdroid_2".
 */
package tesla3.ir.td740;

/**
 * Google tracking of car 2.
 */
public class GoogleActivity2 extends GoogleActivity {
    @Override
    protected String loginPrefsName() {
        return "login_2";
    }

    @Override
    protected String osmdroidPrefsName() {
        return "osmdroid_2";
    }
}
