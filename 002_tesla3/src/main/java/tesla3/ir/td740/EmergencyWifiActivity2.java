/*
 * Shows the activity_emergency_wifi layout and stores its root view in the inherited mainLayout
 * field, and does nothing else.
 */
package tesla3.ir.td740;

import android.os.Bundle;

public class EmergencyWifiActivity2 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_wifi);
        mainLayout = findViewById(R.id.mainLayout);
    }
}
