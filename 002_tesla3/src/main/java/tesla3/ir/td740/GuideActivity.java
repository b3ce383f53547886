/*
 * A help and tools screen that copies bundled PDF assets into the public Downloads collection,
 * toggles a stored security flag, and gates a travel-information dialog behind device
 * authentication while that flag is on. It also asks a server for the current version and, if it
 * differs, downloads an APK on a worker thread, checks that it carries this app's signing
 * certificates, and hands it to the system installer. Both the version check and the download try
 * the primary host first and the fallback host at most once. The fields alertDialog,
 * progressDialog and apkFileToInstall are shared across these flows, and installReceiver deletes
 * the cached APK once a package event for this app arrives.
 */
package tesla3.ir.td740;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Each button's behaviour is wired in onCreate, and installReceiver is registered only between
 * onResume and onPause.
 */
public class GuideActivity extends BaseActivity {

    /**
     * Bound in onCreate. btnCheckUpdate is also relabelled and disabled by
     * handleVersionCheckErrorUI when both hosts fail.
     */
    Button btnDownloadPdf;
    Button btnDownloadSoftware;
    Button btnTravelAuth;
    Button btnSecurity;
    Button btnCheckUpdate;
    Button btnBack;

    /**
     * Base URLs that get CHECK_VERSION_SCRIPT or APK_FILENAME appended, so the version script and
     * the APK are fetched from the same folder on each host.
     */
    private static final String URL_API_PRIMARY = "https://api.example/soft/";
    private static final String URL_API_FALLBACK = "http://backup.example/soft/";
    private static final String CHECK_VERSION_SCRIPT = "check_version_td740.php";
    /**
     * Used both as the remote file name and as the local cache file name, so each new download
     * overwrites the previous copy.
     */
    private static final String APK_FILENAME = "30tesla3.apk";
    /**
     * Stored in the "login" preferences and read with a default of false, so security counts as
     * off until the user turns it on in showSecuritySettingsDialog.
     */
    private static final String PREF_KEY_SECURITY_ACTIVE = "security_active";
    /**
     * With a value of 3, the third non-matching fingerprint in one prompt session closes the
     * activity.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Counts failed recognitions in the current prompt. authenticateUser resets it to 0 before
     * every prompt.
     */
    private int failedAttempts = 0;
    /**
     * Created lazily by showProgressDialog and reused afterwards, so the primary and fallback
     * download attempts share one spinner.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds whichever of the update, install or travel dialogs was created most recently. Button
     * handlers dismiss through this field, so they always act on the latest dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Set by installApk before the installer is launched. Read and cleared by installReceiver.
     */
    private File apkFileToInstall; // متغیر سراسری برای نگهداری مسیر فایل نصبی

    /**
     * The "login" preferences file, assigned in onCreate before any click handler can read it.
     */
    private SharedPreferences prefs;

    // متغیرهای مربوط به بیومتریک
    private BiometricPrompt biometricPrompt;
    /**
     * Rebuilt together with biometricPrompt on each setupBiometricPrompt call.
     */
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;

    // BroadcastReceiver برای ضبط رویدادهای نصب و حذف اپ‌ها
    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        // A dynamically registered receiver with no handler runs onReceive on the main thread, so
        // reading and clearing apkFileToInstall here does not race with installApk.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The getSchemeSpecificPart of a package URI is the package name, which is compared
            // with this app's own name below.
            String action = intent.getAction();
            // رویدادهای نصب و حذف اپلیکیشن
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
                    Intent.ACTION_PACKAGE_REPLACED.equals(action) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

                // یعنی data URI مربوط به اپلیکیشن است
                Uri data = intent.getData();
                // Acts only on this app's own package while an install is pending. apkFileToInstall
                // is non-null from installApk until this handler or a failed installer launch
                // clears it.
                if (data != null && getPackageName().equals(data.getSchemeSpecificPart()) &&
                        apkFileToInstall != null &&
                        apkFileToInstall.exists()) {

                    // حذف فایل APK بعد از نصب یا حذف اپلیکیشن
                    if (apkFileToInstall.delete()) {
                        // Whether the delete succeeds or fails only changes the log line. The
                        // field is cleared either way, so later package events ignore the file.
                        Log.d("GuideActivity", "فایل نصبی با موفقیت پاک شد.");
                    } else {
                        Log.w("GuideActivity", "خطا در پاک کردن فایل نصبی.");
                    }
                    // Clearing the field makes a second event, such as ADDED followed by REPLACED
                    // for the same install, skip the delete.
                    apkFileToInstall = null;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // The same "login" file that showTravelUpDialog reads as prefs1 for the first car's serial
        // and token.
        prefs = getSharedPreferences("login", Context.MODE_PRIVATE);

        // mainLayout is not declared in this class. It is looked up only when still null, so a
        // value that is already set is kept.
        if (mainLayout == null) {
            mainLayout = findViewById(R.id.mainLayout);
        }

        btnDownloadPdf = findViewById(R.id.btnDownloadPdf);
        btnDownloadSoftware = findViewById(R.id.btnDownloadSoftware);
        btnTravelAuth = findViewById(R.id.btnTravelAuth);
        btnSecurity = findViewById(R.id.btnSecurity);
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnBack = findViewById(R.id.btnBack);

        // savePdfToDownloads relies on MediaStore.Downloads and RELATIVE_PATH, which exist only
        // from Android 10 (API 29), so older devices get a toast instead. The file name must also
        // match an asset name.
        btnDownloadPdf.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                savePdfToDownloads("tesla3.pdf");
            } else {
                Toast.makeText(this, "این روش فقط برای اندروید 10 و بالاتر است", Toast.LENGTH_SHORT).show();
            }
        });

        // The second button copies a different asset along the same path as the PDF button above.
        btnDownloadSoftware.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                savePdfToDownloads("software.pdf");
            } else {
                Toast.makeText(this, "این روش فقط برای اندروید 10 و بالاتر است", Toast.LENGTH_SHORT).show();
            }
        });

        btnTravelAuth.setOnClickListener(v -> {
            // The flag is read at click time, so a change made in the security dialog takes effect
            // on the next tap with no restart.
            boolean isSecurityActive = prefs.getBoolean(PREF_KEY_SECURITY_ACTIVE, false);
            if (isSecurityActive) {
                checkBiometricOrPin();
            } else {
                // اطلاعات خودرو
                showTravelUpDialog();
            }
        });

        // The label for btnSecurity is refreshed by updateSecurityButtonText both here and in
        // onResume.
        btnSecurity.setOnClickListener(v -> showSecuritySettingsDialog());
        btnCheckUpdate.setOnClickListener(v -> checkForUpdateUI());
        btnBack.setOnClickListener(v -> finish());

        // Sets the label as soon as the view exists. onResume refreshes it again after the user
        // returns from another screen.
        updateSecurityButtonText();
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps one registration per resumed period,
        // so the receiver is never registered twice.
        super.onResume();
        // رجیستر کردن گیرنده‌های BroadcastReceiver برای ضبط رویدادهای نصب و حذف اپلیکیشن‌ها
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI. Without this scheme the filter would
        // match none of the three actions.
        filter.addDataScheme("package"); // scheme: package
        registerReceiver(installReceiver, filter);
        updateSecurityButtonText();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister گیرنده‌ها
        try {
            // Throws IllegalArgumentException if the receiver is not registered. That exception is
            // swallowed so onPause never fails on it.
            unregisterReceiver(installReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Both branches use a white text colour. Only the label changes with the flag, and the label
     * is left untouched if the button has not been bound yet.
     */
    private void updateSecurityButtonText() {
        if (btnSecurity != null) {
            boolean isActive = prefs.getBoolean(PREF_KEY_SECURITY_ACTIVE, false);
            if (isActive) {
                btnSecurity.setText("🔒 امنیت: فعال");
                btnSecurity.setTextColor(Color.WHITE);
            }
            else {
                btnSecurity.setText("🔒 امنیت: غیرفعال");
                btnSecurity.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * The dialog offers only the opposite of the current state. Its positive button writes the
     * flipped flag with apply(), which updates the in-memory value at once, and then refreshes the
     * button label.
     */
    private void showSecuritySettingsDialog() {
        boolean isSecurityActive = prefs.getBoolean(PREF_KEY_SECURITY_ACTIVE, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیمات گذرواژه / اثر انگشت");
        String message = isSecurityActive ?
                "آیا می‌خواهید قفل برنامه و اثر انگشت را غیرفعال کنید؟" :
                "آیا می‌خواهید قفل برنامه  و اثر انگشت را فعال کنید؟";
        builder.setMessage(message);

        if (isSecurityActive) {
            builder.setPositiveButton("غیرفعال کردن", (dialog, which) -> {
                prefs.edit().putBoolean(PREF_KEY_SECURITY_ACTIVE, false).apply();
                updateSecurityButtonText();
                Toast.makeText(this, "امنیت غیرفعال شد", Toast.LENGTH_SHORT).show();
            });
        } else {
            builder.setPositiveButton("فعال کردن", (dialog, which) -> {
                prefs.edit().putBoolean(PREF_KEY_SECURITY_ACTIVE, true).apply();
                updateSecurityButtonText();
                Toast.makeText(this, "امنیت فعال شد", Toast.LENGTH_SHORT).show();
            });
        }

        builder.setNegativeButton("لغو", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Falls back to "1.0.0" when the package lookup throws. The check always starts on the primary
     * host with isFallback set to false.
     */
    private void checkForUpdateUI() {
        String currentInstalledVersion = "1.0.0";
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                currentInstalledVersion = pm.getPackageInfo(getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GuideActivity", "NameNotFoundException: " + e.getMessage());
        }

        String checkUrl = URL_API_PRIMARY + CHECK_VERSION_SCRIPT;
        performVersionCheckUI(checkUrl, currentInstalledVersion, false);
    }

    /**
     * Each call goes through the app's one Volley request queue. Both success and error callbacks
     * run on the main thread, so they update views directly.
     */
    private void performVersionCheckUI(String checkUrl, final String localVersion, final boolean isFallback) {
        // A GET request with no body. Volley delivers the parsed JSON object to onResponse, or a
        // network, HTTP or parse failure to onErrorResponse.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, checkUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "status" counts as false and a missing "current_version"
                            // as "0.0.0". A false status takes the same retry path as a network
                            // error.
                            boolean status = response.optBoolean("status", false);
                            String serverVersion = response.optString("current_version", "0.0.0");

                            if (status) {
                                showUpdateDialog(localVersion, serverVersion);
                            } else {
                                handleVersionCheckErrorUI(isFallback, localVersion);
                            }
                        } catch (Exception e) {
                            handleVersionCheckErrorUI(isFallback, localVersion);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleVersionCheckErrorUI(isFallback, localVersion);
                    }
                });
        VolleyQueue.get(GuideActivity.this).add(req);
    }

    /**
     * The first failure (isFallback false) repeats the request against the fallback host with
     * isFallback set to true. A second failure ends the chain by disabling the button with an
     * error label, and nothing in this class enables it again.
     */
    private void handleVersionCheckErrorUI(boolean isFallback, String localVersion) {
        if (!isFallback) {
            String checkUrl = URL_API_FALLBACK + CHECK_VERSION_SCRIPT;
            performVersionCheckUI(checkUrl, localVersion, true);
        } else {
            btnCheckUpdate.setText("خطا در اتصال به سرور");
            btnCheckUpdate.setTextColor(0xFFFF5722);
            btnCheckUpdate.setEnabled(false);
            Toast.makeText(this, "خطا در بررسی بروزرسانی", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the second dot-separated field, which is the only part compared. For example "1.4.0"
     * gives "4", "2.0" gives "0", and "3" or a blank or null string gives "".
     */
    private String getDecimalPart(String version) {
        if (version == null || version.trim().isEmpty()) return "";
        String cleanVersion = version.trim();
        if (cleanVersion.contains(".")) {
            return cleanVersion.split("\\.")[1];
        }
        return "";
    }

    /**
     * Builds the dialog view in code. It shows both version strings and then either an up-to-date
     * line or download and cancel buttons.
     */
    private void showUpdateDialog(String localVersion, String serverVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("بررسی بروزرسانی");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(40, 30, 40, 30);
        mainLayout.setGravity(Gravity.CENTER);

        TextView tvCurrentVersion = new TextView(this);
        tvCurrentVersion.setText("نسخه نصب شده: " + localVersion);
        tvCurrentVersion.setTextSize(16);
        tvCurrentVersion.setTextColor(Color.BLACK);
        tvCurrentVersion.setPadding(0, 0, 0, 10);
        mainLayout.addView(tvCurrentVersion);

        TextView tvNewVersion = new TextView(this);
        tvNewVersion.setText("نسخه جدید: " + serverVersion);
        tvNewVersion.setTextSize(16);
        tvNewVersion.setTextColor(Color.BLACK);
        tvNewVersion.setPadding(0, 0, 0, 20);
        mainLayout.addView(tvNewVersion);

        // The versions count as equal when their middle fields match. For example local "1.4.0"
        // against server "1.5.0" compares "4" with "5" and offers the download, while "1.4.0"
        // against "1.4.2" reports the app as current.
        String localDecimal = getDecimalPart(localVersion);
        String serverDecimal = getDecimalPart(serverVersion);

        // case 1: no update
        if (localDecimal.equals(serverDecimal)) {
            TextView tvUpdated = new TextView(this);
            tvUpdated.setText("نسخه بروز نصب هست");
            tvUpdated.setTextSize(18);
            tvUpdated.setTextColor(0xFF4CAF50);
            tvUpdated.setPadding(0, 20, 0, 10);
            tvUpdated.setGravity(Gravity.CENTER);
            mainLayout.addView(tvUpdated);
        } else {
            // case 2: update available
            TextView tvNewAvailable = new TextView(this);
            tvNewAvailable.setText("نسخه جدید موجود است");
            tvNewAvailable.setTextSize(16);
            tvNewAvailable.setTextColor(0xFFFF9800);
            tvNewAvailable.setPadding(0, 0, 0, 15);
            tvNewAvailable.setGravity(Gravity.CENTER);
            mainLayout.addView(tvNewAvailable);

            LinearLayout buttonLayout = new LinearLayout(this);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER);

            Button btnDownload = new Button(this);
            btnDownload.setText("دانلود");
            try {
                // getIdentifier returns 0 when no drawable has that name, and getDrawable(0)
                // throws Resources.NotFoundException, which leads to the platform default button
                // background in the catch.
                Drawable bg = getDrawable(getResources().getIdentifier("bg_burgundy", "drawable", getPackageName()));
                if (bg != null) btnDownload.setBackground(bg);
            } catch (Exception e) {
                btnDownload.setBackground(getDrawable(android.R.drawable.btn_default));
            }
            btnDownload.setTextColor(getResources().getColor(android.R.color.white));
            btnDownload.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            btnDownload.setPadding(10, 10, 10, 10);
            // alertDialog refers to this update dialog at click time because it is assigned below,
            // before the dialog is shown.
            btnDownload.setOnClickListener(v -> {
                if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                downloadApkWithFallback();
            });

            Button btnCancel = new Button(this);
            btnCancel.setText("لغو");
            btnCancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            btnCancel.setPadding(10, 10, 10, 10);
            btnCancel.setBackgroundColor(Color.LTGRAY);
            btnCancel.setOnClickListener(v -> { if (alertDialog != null) alertDialog.dismiss(); });

            buttonLayout.addView(btnDownload);
            buttonLayout.addView(btnCancel);
            mainLayout.addView(buttonLayout);
        }

        builder.setView(mainLayout);
        // Assigned before show so the lambdas created above, which run later, dismiss this dialog.
        alertDialog = builder.create();
        alertDialog.show();

        // styling
        if (alertDialog.getWindow() != null) {
            // Replaces the window background with white rounded corners of radius 20 px.
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setColor(getResources().getColor(android.R.color.white));
            gd.setCornerRadius(20);
            alertDialog.getWindow().setBackgroundDrawable(gd);
        }
    }

    private void downloadApkWithFallback() {
        String primaryUrl = URL_API_PRIMARY + APK_FILENAME;
        // true marks the primary attempt, so a failure here leads to exactly one retry on the
        // fallback host.
        performDownloadWithFallback(primaryUrl, true);
    }

    private void performDownloadWithFallback(String urlToUse, final boolean isPrimaryAttempt) {
        // Shows the spinner before the thread starts. The error path and the success path on the
        // UI thread both dismiss it.
        showProgressDialog("در حال دانلود... لطفا منتظر بمانید");
        // Adds https only when no scheme is present. Both constants already carry a scheme, so
        // their URLs pass through unchanged.
        if (!urlToUse.startsWith("http://") && !urlToUse.startsWith("https://")) {
            urlToUse = "https://" + urlToUse;
        }
        downloadFileFromUrl(urlToUse, isPrimaryAttempt);
    }

    private void downloadFileFromUrl(final String fileUrl, final boolean isPrimaryAttempt) {
        // Network I/O runs on a new thread because Android throws NetworkOnMainThreadException for
        // it on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // The connection times out after 15 s, and each read gives up after 30 s of
                    // silence, not 30 s in total.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");

                    int responseCode = connection.getResponseCode();

                    // Only HTTP 200 is accepted. Any other code, such as 404, is reported as a
                    // server error and counts as a failed attempt.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        input = connection.getInputStream();

                        File appDir = getCacheDir();
                        File outputFile = new File(appDir, APK_FILENAME);
                        output = new FileOutputStream(outputFile);

                        byte[] buffer = new byte[4096];
                        int bytesRead;

                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }

                        // The stream is closed before the signature check so the archive on disk
                        // is complete. Setting it to null stops the finally block from closing it
                        // a second time.
                        output.flush();
                        output.close();
                        output = null;

                        // A failed check deletes the file and takes the normal error path, so a
                        // bad file from the primary host still triggers the fallback download.
                        if (!hasSameSignerAsThisApp(outputFile)) {
                            outputFile.delete();
                            handleDownloadError(isPrimaryAttempt, "فایل دانلود شده معتبر نیست");
                            return;
                        }
                        final File finalFile = outputFile;

                        // Dialogs must be created on the main thread, so the result is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                showInstallDialog(finalFile);
                            }
                        });
                    } else {
                        handleDownloadError(isPrimaryAttempt, "خطای سرور: " + responseCode);
                    }
                } catch (Exception e) {
                    // getMessage can be null, in which case the final toast shows the text "null".
                    Log.e("DownloadError", "Error: " + e.getMessage(), e);
                    handleDownloadError(isPrimaryAttempt, e.getMessage());
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Compares the signing certificates of the downloaded archive with those of the installed app
     * as sets, so order does not matter. For example, one matching certificate on each side
     * returns true, while an archive with an extra certificate returns false. A missing archive
     * info, an empty certificate list or any exception also returns false.
     */
    private boolean hasSameSignerAsThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo archiveInfo =
                    pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            android.content.pm.PackageInfo installedInfo =
                    pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            java.util.Set<android.content.pm.Signature> archiveSigs =
                    new java.util.HashSet<>(java.util.Arrays.asList(archiveInfo.signatures));
            java.util.Set<android.content.pm.Signature> installedSigs =
                    new java.util.HashSet<>(java.util.Arrays.asList(installedInfo.signatures));
            return archiveSigs.equals(installedSigs);
        } catch (Exception e) {
            Log.e("DownloadError", "Signature check error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Called from the worker thread. The primary failure posts a retry on the fallback host with
     * isPrimaryAttempt set to false. A fallback failure only shows the message, which caps the
     * download at two attempts.
     */
    private void handleDownloadError(final boolean isPrimaryAttempt, final String errorMessage) {
        dismissProgressDialog();
        if (isPrimaryAttempt) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GuideActivity.this, "سرور اصلی در دسترس نیست. تلاش برای اتصال به سرور جایگزین...", Toast.LENGTH_LONG).show();
                    String fallbackUrl = URL_API_FALLBACK + APK_FILENAME;
                    performDownloadWithFallback(fallbackUrl, false);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GuideActivity.this, "خطا در دانلود: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The settings are applied only on first creation. The message is replaced on every call, and
     * show is skipped when the dialog is already visible, so a retry reuses the same spinner.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Offers a single install button for the verified file. The button dismisses this dialog
     * through alertDialog before calling installApk.
     */
    private void showInstallDialog(final File apkFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("دانلود کامل شد");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(40, 30, 40, 30);
        mainLayout.setGravity(Gravity.CENTER);

        TextView tvInfo = new TextView(this);
        tvInfo.setText("فایل نصبی دانلود شد. برای نصب روی دکمه زیر کلیک کنید.");
        tvInfo.setTextSize(16);
        tvInfo.setTextColor(Color.BLACK);
        tvInfo.setPadding(0, 0, 0, 20);
        mainLayout.addView(tvInfo);

        Button btnInstall = new Button(this);
        btnInstall.setText("نصب برنامه");
        try {
            Drawable bg = getDrawable(getResources().getIdentifier("bg_burgundy", "drawable", getPackageName()));
            if (bg != null) btnInstall.setBackground(bg);
        } catch (Exception e) {
            btnInstall.setBackground(getDrawable(android.R.drawable.btn_default));
        }
        btnInstall.setTextColor(getResources().getColor(android.R.color.white));
        btnInstall.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnInstall.setPadding(10, 10, 10, 10);

        btnInstall.setOnClickListener(v -> {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            installApk(apkFile);
        });
        mainLayout.addView(btnInstall);

        builder.setView(mainLayout);
        // Storing the dialog in alertDialog lets the install button's lambda dismiss it.
        AlertDialog installDialog = alertDialog = builder.create();
        installDialog.show();

        if (installDialog.getWindow() != null) {
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setColor(getResources().getColor(android.R.color.white));
            gd.setCornerRadius(20);
            installDialog.getWindow().setBackgroundDrawable(gd);
        }
    }

    /**
     * Returns early with a toast if the file has been removed from the cache since the download.
     */
    private void installApk(File apkFile) {
        if (!apkFile.exists()) {
            Toast.makeText(this, "فایل نصبی یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved before the permission check, so the field stays set even when the user is sent to
        // settings and the installer is not launched.
        apkFileToInstall = apkFile; // آدرس فایل نصبی رو ذخیره

        // From Android 8 (API 26) each app needs the user's per-app permission to request
        // installs. Without it, the settings screen opens and this method returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.content.pm.PackageManager packageManager = getPackageManager();
            boolean canInstall = packageManager.canRequestPackageInstalls();
            if (!canInstall) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivity(intent);
                Toast.makeText(this, "لطفاً مجوز نصب از منابع ناشناس را برای این برنامه فعال کنید", Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException if the authority or the cache path is not
        // covered by this app's FileProvider configuration.
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task. GRANT_READ_URI_PERMISSION lets it read
        // the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "برنامه‌ای برای نصب یافت نشد", Toast.LENGTH_SHORT).show();
            // Clearing the field means the receiver will not delete this file later.
            apkFileToInstall = null; // پاک کن چون نصب نشد
        }
    }

    // متدهای بیومتریک
    private void checkBiometricOrPin() {
        // Any result other than BIOMETRIC_SUCCESS, such as no enrolled credential or no hardware,
        // shows the travel information without any prompt.
        BiometricManager biometricManager = BiometricManager.from(this);
        int authResult = biometricManager.canAuthenticate(SecurityActivity.allowedAuthenticators());

        if (authResult == BiometricManager.BIOMETRIC_SUCCESS) {
            setupBiometricPrompt();
            authenticateUser();
        } else {
            Toast.makeText(this, "سیستم بیومتریک فعال نیست. اطلاعات نمایش داده می‌شود.", Toast.LENGTH_SHORT).show();
            showTravelUpDialog();
        }
    }

    /**
     * Builds a new prompt for each request. The main executor makes every callback run on the UI
     * thread, so they can show toasts and dialogs directly.
     */
    private void setupBiometricPrompt() {
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        showTravelUpDialog();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Cancel, lockout, timeout and unavailable hardware close the activity.
                        // Any other error only shows a toast, and the information stays hidden.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_LOCKOUT ||
                                errorCode == BiometricPrompt.ERROR_TIMEOUT ||
                                errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
                            Toast.makeText(GuideActivity.this, "احراز هویت لغو شد", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(GuideActivity.this, "خطا: " + errString, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Called for each non-matching attempt while the prompt stays open. For
                        // example, with MAX_ATTEMPTS 3 the toasts read 1 of 3 and 2 of 3, and the
                        // third failure calls finish().
                        failedAttempts++;
                        Toast.makeText(GuideActivity.this, "اثر انگشت شناسایی نشد. تلاش " + failedAttempts + " از " + MAX_ATTEMPTS, Toast.LENGTH_SHORT).show();

                        if (failedAttempts >= MAX_ATTEMPTS) {
                            Toast.makeText(GuideActivity.this, "تعداد تلاش‌های ناموفق تمام شد", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });

        // Uses the same allowed-authenticator set as the canAuthenticate check above, so the
        // prompt matches what was reported as available.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("احراز هویت امن")
                .setSubtitle("برای مشاهده اطلاعات آپ مسافرتی تایید کنید")
                .setDescription("اثر انگشت یا رمز گوشی را وارد کنید")
                .setAllowedAuthenticators(SecurityActivity.allowedAuthenticators())
                .build();
    }

    /**
     * Must follow setupBiometricPrompt, because biometricPrompt and promptInfo are null before the
     * first setup.
     */
    private void authenticateUser() {
        failedAttempts = 0;
        biometricPrompt.authenticate(promptInfo);
    }


    /**
     * Builds a scrollable dialog listing serial and token for the first car from "login", and for
     * a second car from "login_2". Car names come from "cars", and a share button sits at the
     * bottom.
     */
    private void showTravelUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اطلاعات آپ مسافرتی");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(60, 50, 60, 20);
        mainLayout.setGravity(Gravity.CENTER);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(0, 0, 0, 30);
        scrollView.addView(scrollContent);
        mainLayout.addView(scrollView);

        // When a key is missing, placeholder labels are shown instead of empty text.
        SharedPreferences carsPrefs = getSharedPreferences("cars", Context.MODE_PRIVATE);
        String carName1 = carsPrefs.getString("car1", "خودروی اول");
        String carName2 = carsPrefs.getString("car2", "خودروی دوم");
        SharedPreferences prefs1 = getSharedPreferences("login", Context.MODE_PRIVATE);
        String username1 = prefs1.getString("username", "نامشخص");
        String token1 = prefs1.getString("token", "نامشخص");

        SharedPreferences prefs2 = getSharedPreferences("login_2", Context.MODE_PRIVATE);
        String username2 = prefs2.getString("username", null);
        String token2 = prefs2.getString("token", null);
        // The second car's section appears only when "login_2" holds a non-empty username. The
        // token alone does not decide it.
        boolean hasCar2Info = (username2 != null && !username2.isEmpty());

        TextView tvCar1Name = new TextView(this);
        tvCar1Name.setText("خودروی اول: " + carName1);
        tvCar1Name.setTextSize(16);
        tvCar1Name.setTypeface(null, Typeface.BOLD);
        tvCar1Name.setPadding(0, 0, 0, 5);
        scrollContent.addView(tvCar1Name);

        TextView tvSerial1 = new TextView(this);
        tvSerial1.setText("سریال: " + username1);
        tvSerial1.setTextSize(16);
        tvSerial1.setPadding(0, 0, 0, 5);
        scrollContent.addView(tvSerial1);

        TextView tvToken1 = new TextView(this);
        tvToken1.setText("توکن: " + token1);
        tvToken1.setTextSize(16);
        tvToken1.setPadding(0, 0, 0, 20);
        scrollContent.addView(tvToken1);

        if (hasCar2Info) {
            TextView tvCar2Name = new TextView(this);
            tvCar2Name.setText("خودروی دوم: " + carName2);
            tvCar2Name.setTextSize(16);
            tvCar2Name.setTypeface(null, Typeface.BOLD);
            tvCar2Name.setPadding(0, 0, 0, 5);
            scrollContent.addView(tvCar2Name);
            TextView tvSerial2 = new TextView(this);
            tvSerial2.setText("سریال: " + username2);
            tvSerial2.setTextSize(16);
            tvSerial2.setPadding(0, 0, 0, 5);
            scrollContent.addView(tvSerial2);
            TextView tvToken2 = new TextView(this);
            tvToken2.setText("توکن: " + token2);
            tvToken2.setTextSize(16);
            tvToken2.setPadding(0, 0, 0, 20);
            scrollContent.addView(tvToken2);
        }

        TextView tvGuide = new TextView(this);
        String guideText =
                "با ارسال آپ به دوستان در زمان مسافرت، همراهان شما می‌توانند موقعیت خودرو را روی نقشه مشاهده کنند.\n\n" +
                        "جهت حفظ امنیت، پس از پایان سفر توکن خود را از طریق پنل وب تغییر دهید.\n\n" +
                        "با ورود به صفحه لاگین یا پاک کردن داده‌ها، با توکن جدید مجدد وارد برنامه شوید.";
        tvGuide.setText(guideText);
        tvGuide.setTextSize(14);
        tvGuide.setPadding(0, 0, 0, 30);
        scrollContent.addView(tvGuide);

        Button btnSendApp = new Button(this);
        btnSendApp.setText("ارسال آپ به دوستان");
        try {
            // Unlike the other two dialogs, a null drawable here also falls back to the default
            // background.
            Drawable bg = getDrawable(getResources().getIdentifier("bg_burgundy", "drawable", getPackageName()));
            if (bg != null) {
                btnSendApp.setBackground(bg);
            } else {
                btnSendApp.setBackground(getDrawable(android.R.drawable.btn_default));
            }
        } catch (Exception e) {
            btnSendApp.setBackground(getDrawable(android.R.drawable.btn_default));
        }
        btnSendApp.setTextColor(getResources().getColor(android.R.color.white));
        // Sharing starts before the dismiss, so the chooser opens on top of the closing dialog.
        btnSendApp.setOnClickListener(v -> {
            shareApkFile();
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });
        scrollContent.addView(btnSendApp);

        builder.setView(mainLayout);
        // Storing the dialog in alertDialog lets the share button dismiss it.
        AlertDialog travelDialog = alertDialog = builder.create();
        travelDialog.show();

        if (travelDialog.getWindow() != null) {
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setColor(getResources().getColor(android.R.color.white));
            gd.setCornerRadius(30);
            travelDialog.getWindow().setBackgroundDrawable(gd);
        }
    }

    /**
     * Copies the bundled APK asset into the cache, overwriting any earlier copy, and offers it
     * through the system chooser as a content URI with read permission. A missing asset or any
     * other failure ends in a single error toast.
     */
    private void shareApkFile() {
        try {
            String assetFileName = "tesla3.apk";
            InputStream is = getAssets().open(assetFileName);
            File outFile = new File(getCacheDir(), assetFileName);
            // The Java 9 resource form closes both the already-open asset stream and the output
            // file, even if the copy throws.
            try (is; OutputStream os = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }
            if (!outFile.exists()) {
                Toast.makeText(this, "فایل برنامه یافت نشد", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", outFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.android.package-archive");
            shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "ارسال برنامه از طریق:"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال فایل", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On Android 8 and later, ANDROID_ID differs for each combination of app signing key and user.
     */
    private String getUniqueDeviceId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Creates a Downloads entry through MediaStore and then streams the asset of the same name
     * into it. No storage permission is needed on Android 10 and later, and any exception gives a
     * single error toast.
     */
    private void savePdfToDownloads(String filename) {
        try {
            String mimeType = "application/pdf";
            ContentValues values = new ContentValues();

            values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            ContentResolver resolver = getContentResolver();
            // A null result means no entry was created, so there is nothing to write to.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                Toast.makeText(this, "خطا در ایجاد فایل", Toast.LENGTH_SHORT).show();
                return;
            }
            try (InputStream inputStream = getAssets().open(filename);
                 OutputStream outputStream = resolver.openOutputStream(uri)) {
                // Returning here still closes the asset stream, because it is a try-with-resources
                // resource.
                if (outputStream == null) {
                    Toast.makeText(this, "خطا در ایجاد فایل", Toast.LENGTH_SHORT).show();
                    return;
                }
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
            Toast.makeText(this, "PDF در پوشه دانلود ذخیره شد: " + filename, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در دانلود PDF", Toast.LENGTH_SHORT).show();
        }
    }
}
