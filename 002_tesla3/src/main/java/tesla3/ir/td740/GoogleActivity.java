package tesla3.ir.td740;

import android.content.Intent;
import android.net.Uri;

import org.osmdroid.util.GeoPoint;

/**
 * Google tracking of car 1: the car's position handed to the maps app.
 */
public class GoogleActivity extends MainActivity {
    @Override
    protected void showCarPosition(GeoPoint position) {
        String latLon = position.getLatitude() + "," + position.getLongitude();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLon + "?q=" + latLon)));
        finish();
    }
}
