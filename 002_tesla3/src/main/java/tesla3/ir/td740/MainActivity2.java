/*
 * Runs MainActivity's whole tracking flow against car 2's files, "login_2" and "osmdroid_2", by
 * overriding the name hooks.
 */
package tesla3.ir.td740;

/**
 * Online tracking of car 2.
 */
public class MainActivity2 extends MainActivity {
    @Override
    protected String loginPrefsName() {
        return "login_2";
    }

    @Override
    protected String osmdroidPrefsName() {
        return "osmdroid_2";
    }
}
