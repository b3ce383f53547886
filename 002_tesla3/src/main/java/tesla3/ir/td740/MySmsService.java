/*
 * Service whose onBind returns null, so clients cannot bind to it.
 */
package tesla3.ir.td740;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MySmsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
