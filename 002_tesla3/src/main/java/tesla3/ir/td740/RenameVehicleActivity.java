/*
 * Lets the user type a new name for one car, saves it in the private "cars" preferences under
 * "car" plus the car id, then closes the screen.
 */
package tesla3.ir.td740;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class RenameVehicleActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_vehicle);
        // Without a "carId" extra the id defaults to 1, so the first car is renamed.
        int carId = getIntent().getIntExtra("carId",1);
        EditText edt = findViewById(R.id.edtName);
        Button btn = findViewById(R.id.btnSave);
        // An empty field saves an empty name over the old one; apply() writes in the background,
        // so finish() does not wait for it.
        btn.setOnClickListener(v -> { SharedPreferences p = getSharedPreferences("cars",MODE_PRIVATE); p.edit().putString("car"+carId, edt.getText().toString()).apply(); finish(); });
    }
}
