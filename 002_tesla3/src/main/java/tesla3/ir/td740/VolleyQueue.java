package tesla3.ir.td740;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app's one request queue: its threads start once and serve every screen's requests. */
public final class VolleyQueue {

    private static RequestQueue queue;

    private VolleyQueue() {
    }

    public static synchronized RequestQueue get(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
