/*
 * Activity that shows the activity_khodro5 layout and stores its mainLayout view in the base class
 * field.
 */
package tesla3.ir.td740;

import android.os.Bundle;

public class khodro5 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_khodro5);
        mainLayout = findViewById(R.id.mainLayout);
    }
}
