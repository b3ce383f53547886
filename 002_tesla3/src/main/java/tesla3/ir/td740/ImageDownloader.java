/*
 * Builds two candidate image URLs from a relative path, bare file name or absolute link, one on
 * the primary HTTPS host and one on the plain HTTP fallback host. It then fetches the first and
 * tries the second only when the first gives null. downloadFromUrl turns every failure into null,
 * so callers get a bitmap or null.
 */
package tesla3.ir.td740;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    private static final String TAG = "ImageDownloader";
    private static final String BASE_PRIMARY = "https://tracker.example";
    private static final String BASE_FALLBACK = "http://gps.tracker.example";

    public static Bitmap downloadImageWithFallback(String relativeUrl) {
        if (relativeUrl == null || relativeUrl.isEmpty()) return null;

        // ترکیب URL اول (Primary)
        String url1 = relativeUrl;
        // Both start as the input, so an absolute URL on another host keeps url2 equal to url1 and
        // is fetched twice.
        String url2 = relativeUrl;

        boolean isAbsolute = relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://");

        if (!isAbsolute) {
            if (relativeUrl.startsWith("/")) {
                url1 = BASE_PRIMARY + relativeUrl;
                url2 = BASE_FALLBACK + relativeUrl; // سعی کنه روی هاست جایگزین هم پیدا کنه
            } else if (!relativeUrl.contains("/")) {
                // فقط اسم فایل هست، احتمالاً داخل پوشه عکس‌هاست
                url1 = BASE_PRIMARY + "/image/" + relativeUrl;
                url2 = BASE_FALLBACK + "/image/" + relativeUrl;
            } else {
                // مسیر نسبی کامل
                url1 = BASE_PRIMARY + "/" + relativeUrl;
                url2 = BASE_FALLBACK + "/" + relativeUrl;
            }
        } else {
            // اگر URL کامله که حاوی دامنه‌های شما هست
            if (url1.contains("gps.tracker.example")) {
                // The gps host is checked first because its name also contains "tracker.example".
                // Each replace matches only the exact scheme-plus-host text; otherwise url2 stays
                // equal to url1.
                url2 = url1.replace("http://gps.tracker.example", "https://tracker.example");
            } else if (url1.contains("tracker.example")) {
                url2 = url1.replace("https://tracker.example", "http://gps.tracker.example");
            }
        }

        // سعی اول
        Log.d(TAG, "Trying URL 1: " + url1);
        Bitmap result = downloadFromUrl(url1);
        if (result != null) {
            return result;
        }

        // سعی دوم (Fallback)
        Log.w(TAG, "URL 1 failed, trying URL 2: " + url2);
        return downloadFromUrl(url2);
    }

    /**
     * Uses a 5000 ms connect timeout. Any exception is logged and returned as null, and
     * undecodable data also comes back as null from decodeStream.
     */
    private static Bitmap downloadFromUrl(String link) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error downloading: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
