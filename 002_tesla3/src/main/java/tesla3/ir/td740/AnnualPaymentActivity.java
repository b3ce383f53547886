/*
 * Shows the logged-in device's subscription or installment status and lets the user pay and send a
 * payment receipt. onCreate reads the serial and token from the "login" preferences and starts
 * checkServerPaymentStatus, whose response fills the status views through updateUI, fills the
 * bottom sheet through updatePaymentSheet, and caches everything in the "payments" preferences for
 * offline display. From the bottom sheet a receipt image is either picked and uploaded by a
 * multipart POST (performUpload) or shared to a messenger through the shareViaMessenger chain.
 * Both network paths try the primary endpoint first and switch to the fallback endpoint once
 * before giving up.
 */
package tesla3.ir.td740;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity assigns the inherited mainLayout and calls the inherited applyBackground, so it
 * relies on BaseActivity for both.
 */
public class AnnualPaymentActivity extends BaseActivity {

    /**
     * Each network call starts on this endpoint and moves to the fallback endpoint after it fails.
     * Status checks send a GET with query parameters, and receipt uploads send a multipart POST.
     */
    private static final String URL_PRIMARY = "https://payments.example/api.php";
    private static final String URL_FALLBACK = "https://gps.payments.example/api.php";

    /**
     * These status views are filled only by updateUI, and each write there is null-guarded.
     */
    private TextView txtDaysLeft, txtServiceType, txtSerial, txtInstallmentsInfo;
    private ProgressBar progressCircle;
    private TextView txtGuaranteeDays;
    private ProgressBar progressGuarantee;
    private TextView btnHelp;
    private ImageView menuAllCars;
    private RelativeLayout pageLayout;

    /**
     * These bottom-sheet views exist only after setupBottomSheet inflates the sheet layout, so any
     * code that touches them must run after that call in onCreate.
     */
    private BottomSheetDialog bottomSheetDialog;
    private View bottomSheetView;
    private TextView tvPaymentLinkInfo, tvCardInfo;
    private Button btnGetPaymentLink, btnBackBottomSheet;
    private Button btnUploadReceipt, btnShareViaMessenger;
    private TextView tvReceiptStatus, tvReceiptUploadStatus;
    private ImageView ivReceiptPreview;

    /**
     * Registered in onCreate through setupBottomSheet. The Activity Result API allows registration
     * only before the activity is started, so it cannot move to a later callback.
     */
    private ActivityResultLauncher<String> pickImageLauncher;
    /**
     * Set only by the picker callback and not cleared afterwards. While it is null, the upload
     * button opens the picker and the share button refuses. Once it is set, both buttons act on
     * this image.
     */
    private Uri selectedImageUri;

    /**
     * Both values come from the "login" preferences and are sent to the server as the serial and
     * token in status checks and uploads. username also appears in cache file names and in the
     * shared text.
     */
    private String username;
    private String TOKEN;
    /**
     * Start empty and are filled from the status response or from the cache. If the user shares
     * before either arrives, the messenger methods show their "not found" toasts.
     */
    private String savedPhoneNumber = "";
    private String savedMessengerId = "";

    /**
     * Wires the views and the bottom sheet first, then checks the login. A missing serial or token
     * finishes the activity, and no network request is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annual_payment);

        // 1. معرفی لایه اصلی صفحه برای اعمال پس‌زمینه
        pageLayout = findViewById(R.id.annualPaymentLayout);
        // Assigned in onCreate so the inherited field is set before the lifecycle reaches
        // onResume, where applyBackground is called.
        this.mainLayout = pageLayout;
        // 2. اتصال المان‌های رابط کاربری
        txtDaysLeft = findViewById(R.id.txtDaysLeft);
        txtServiceType = findViewById(R.id.txtServiceType);
        txtSerial = findViewById(R.id.txtSerial);
        
        txtInstallmentsInfo = findViewById(R.id.txtInstallmentsInfo);
        progressCircle = findViewById(R.id.progressCircle);
        txtGuaranteeDays = findViewById(R.id.txtGuaranteeDays);
        progressGuarantee = findViewById(R.id.progressGuarantee);

        btnHelp = findViewById(R.id.btnHelp);
        menuAllCars = findViewById(R.id.menuAllCars);
        Button btnBack = findViewById(R.id.btnBack);
        // The back button only finishes the activity. No state needs saving because every payment
        // value is already cached in preferences.
        btnBack.setOnClickListener(v -> finish());

        btnHelp.setOnClickListener(v -> {
            AlertDialog helpDialog = new AlertDialog.Builder(AnnualPaymentActivity.this)
                    .setTitle("راهنما")
                    .setMessage("۱. در صورت عدم پرداخت هزینه اشتراک سالیانه، سامانه از سرور خارج می‌شود ولی بقیه آپشن‌های پیامکی و ردیاب نقطه‌زن بدون مشکل به کار خود ادامه می‌دهند.\n" +
                            "۲. چنانچه دستگاه اقساطی خریداری شده است، اقساط آن را به موقع پرداخت کنید؛ در غیر این صورت کل دستگاه تا پرداخت اقساط عقب‌مانده غیرفعال خواهد شد.\n" +
                            "۳. برای پرداخت هزینه اشتراک یا اقساط، لطفاً به بخش «سه خط» مراجعه کرده و از طریق لینک پرداخت یا کارت‌به‌کارت موجود، اقدام نمایید. درنهایت پس از پرداخت،رسید پرداخت رااز طریق سرور یا پیام رسان ها ارسال نمایید. وضعیت دستگاه به‌طور خودکار طی 24ساعت به‌روز می‌شود.")
                    .setPositiveButton("بستن", (dialog, which) -> dialog.dismiss())
                    .create();

            // getWindow can fail here, so the rounded background is applied inside a try block. A
            // failure only leaves the default dialog background, and the dialog is still shown.
            try {
                helpDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            } catch (Exception e) {
                e.printStackTrace();
            }
            helpDialog.show();
        });

        // Must run after menuAllCars is looked up above, because setupBottomSheet attaches its
        // click listener. Run earlier, that field would still be null.
        setupBottomSheet();

        // 3. بررسی اطلاعات لاگین
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        username = loginPrefs.getString("username", null);
        TOKEN = loginPrefs.getString("token", null);

        // Both values are required because every request builds its URL or form body from them.
        // The first status check uses the primary endpoint (isFallback false).
        if (username != null && TOKEN != null) {
            txtSerial.setText("سریال دستگاه: " + username);
            checkServerPaymentStatus(false);
        } else {
            Toast.makeText(this, "اطلاعات ورود یافت نشد.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 4. اعمال تم پس‌زمینه هر بار که صفحه فعال می‌شود
        applyBackground();
    }

    /**
     * Inflates the payment bottom sheet once and reuses it, so repeated taps on menuAllCars show
     * the same dialog with whatever updatePaymentSheet last wrote.
     */
    private void setupBottomSheet() {
        bottomSheetDialog = new BottomSheetDialog(this);
        // Inflated with a null parent because the BottomSheetDialog supplies the container when
        // the view is set as its content.
        bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_payment, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        tvPaymentLinkInfo = bottomSheetView.findViewById(R.id.tvPaymentLinkInfo);
        btnGetPaymentLink = bottomSheetView.findViewById(R.id.btnGetPaymentLink);
        tvCardInfo = bottomSheetView.findViewById(R.id.tvCardInfo);
        btnBackBottomSheet = bottomSheetView.findViewById(R.id.btnBack);

        btnBackBottomSheet.setOnClickListener(v -> {
            if (bottomSheetDialog.isShowing()) {
                bottomSheetDialog.dismiss();
            }
        });

        // اتصال المان‌های آپلود رسید
        btnUploadReceipt = bottomSheetView.findViewById(R.id.btnUploadReceipt);
        btnShareViaMessenger = bottomSheetView.findViewById(R.id.btnShareViaMessenger);
        tvReceiptStatus = bottomSheetView.findViewById(R.id.tvReceiptStatus);
        ivReceiptPreview = bottomSheetView.findViewById(R.id.ivReceiptPreview);
        tvReceiptUploadStatus = bottomSheetView.findViewById(R.id.tvReceiptUploadStatus);

        // تنظیم لانچر انتخاب تصویر
        initPickImageLauncher();

        // One button does two jobs. The first tap opens the image picker, and after a pick the
        // picker callback relabels it so the next tap uploads.
        btnUploadReceipt.setOnClickListener(v -> {
            if (selectedImageUri != null) {
                uploadReceiptToServer(selectedImageUri);
            } else {
                pickImageLauncher.launch("image/*");
            }
        });

        // Sharing needs an already picked image. This button only becomes visible after a pick,
        // and this check also covers taps made before that.
        btnShareViaMessenger.setOnClickListener(v -> {
            if (selectedImageUri != null) {
                shareViaMessenger(selectedImageUri);
            } else {
                Toast.makeText(this, "ابتدا عکس رسید را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        // The link is read back from the label that updatePaymentSheet fills, so that method's
        // "not available" text is also the sentinel rejected here. Changing the text in one place
        // without the other would make the placeholder open as a URL.
        btnGetPaymentLink.setOnClickListener(v -> {
            String paymentLink = tvPaymentLinkInfo.getText().toString().trim();
            if (!paymentLink.isEmpty() && !paymentLink.equals("در حال دریافت...") && !paymentLink.equals("لینک پرداخت در دسترس نیست")) {
                try {
                    if (!paymentLink.startsWith("http://") && !paymentLink.startsWith("https://")) {
                        paymentLink = "https://" + paymentLink;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "خطا در باز کردن لینک پرداخت", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "لینک پرداخت در دسترس نیست", Toast.LENGTH_SHORT).show();
            }
        });

        // The isShowing guard stops a double tap from calling show on a sheet that is already
        // open.
        menuAllCars.setOnClickListener(v -> {
            if (!bottomSheetDialog.isShowing()) {
                bottomSheetDialog.show();
            }
        });
    }

    private void initPickImageLauncher() {
        pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // Besides storing the Uri, a pick changes the upload button text and reveals the
                // share button. The button behaviour depends on selectedImageUri, not on this
                // text.
                if (uri != null) {
                    selectedImageUri = uri;
                    ivReceiptPreview.setImageURI(uri);
                    ivReceiptPreview.setVisibility(View.VISIBLE);
                    tvReceiptStatus.setText("عکس انتخاب شد. برای ارسال لمس کنید.");
                    btnUploadReceipt.setText("ارسال به سرور");
                    btnShareViaMessenger.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, "تصویری انتخاب نشد", Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    /**
     * Disables the upload button for the whole attempt. It is re-enabled only after a final
     * failure, and stays disabled after a success.
     */
    private void uploadReceiptToServer(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, "لطفاً ابتدا عکس را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        tvReceiptStatus.setText("در حال آپلود...");
        btnUploadReceipt.setEnabled(false);

        // A one-element array acts as a mutable flag that the lambdas in performUpload can change,
        // since captured locals must be effectively final. Each call starts a fresh flag, so one
        // tap allows the primary attempt plus at most one fallback attempt.
        final boolean[] isFallbackAttempted = {false};
        performUpload(imageUri, isFallbackAttempted, false);
    }

    /**
     * Does blocking network I/O on a new thread and posts results back through runOnUiThread. A
     * failure on the first attempt calls this method again from the UI thread with isFallback
     * true, and that call starts another thread.
     */
    private void performUpload(Uri imageUri, boolean[] isFallbackAttempted, boolean isFallback) {
        String endpointUrl = isFallback ? AnnualPaymentActivity.URL_FALLBACK : AnnualPaymentActivity.URL_PRIMARY;

        new Thread(() -> {
            HttpURLConnection conn = null;

            try {
                // The boundary is made from the current time, so each request gets its own
                // separator, for example "*****" followed by the millisecond clock value. Every
                // part starts with "--" plus the boundary, and the body ends with "--" boundary
                // "--".
                String boundary = "*****" + System.currentTimeMillis();
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String contentType = "multipart/form-data; boundary=" + boundary;

                URL url = new URL(endpointUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", contentType);

                OutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
                // Text headers go through the writer, while the image bytes are written to the
                // underlying outputStream. The writer is therefore flushed before the raw bytes,
                // so the part headers are sent ahead of the bytes and not after them.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                writer.append(twoHyphens).append(boundary).append(lineEnd);
                writer.append("Content-Disposition: form-data; name=\"serial\"").append(lineEnd);
                writer.append(lineEnd);
                // The serial and token travel as plain form fields ahead of the file part. The
                // server receives three parts in total: serial, token and receipt_image.
                writer.append(username).append(lineEnd);
                writer.flush();

                writer.append(twoHyphens).append(boundary).append(lineEnd);
                writer.append("Content-Disposition: form-data; name=\"token\"").append(lineEnd);
                writer.append(lineEnd);
                writer.append(TOKEN).append(lineEnd);
                writer.flush();

                // The file name combines the serial and the clock, for example
                // receipt_<serial>_<millis>.jpg. The part is always labelled image/jpeg, whatever
                // format was picked.
                String fileName = "receipt_" + username + "_" + System.currentTimeMillis() + ".jpg";
                writer.append(twoHyphens).append(boundary).append(lineEnd);
                writer.append("Content-Disposition: form-data; name=\"receipt_image\"; filename=\"" + fileName + "\"").append(lineEnd);
                writer.append("Content-Type: image/jpeg").append(lineEnd);
                writer.append(lineEnd);
                writer.flush();

                // If the resolver returns null, the file part is sent with an empty body and the
                // request still completes.
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                if (inputStream != null) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                    inputStream.close();
                }

                // The CRLF after the bytes ends the file part, and the closing boundary with its
                // trailing "--" tells the server that no more parts follow.
                writer.append(lineEnd);
                writer.append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);
                writer.flush();
                writer.close();

                // Only 200 counts as success. Any other code reads the error stream instead, so a
                // server error message can still be shown in the final failure text.
                int responseCode = conn.getResponseCode();
                InputStream responseStream = responseCode == 200 ? new BufferedInputStream(conn.getInputStream()) : new BufferedInputStream(conn.getErrorStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String responseStr = response.toString();
                // Success needs both HTTP 200 and a positive status. For example, 200 with
                // {"status":false,"msg":"x"} fails and goes to the fallback, while 200 with a
                // non-JSON body counts as success.
                boolean isSuccess = responseCode == 200;

                runOnUiThread(() -> {
                    try {
                        boolean status = false;
                        String msg = "";
                        // msg falls back to a generic processing error when the JSON has no "msg"
                        // key. It is shown as a toast on success and in the error label after the
                        // final failure.
                        try {
                            JSONObject json = new JSONObject(responseStr);
                            status = json.optBoolean("status", false);
                            msg = json.optString("msg", "خطا در پردازش پاسخ");
                        } catch (Exception e) {
                            // A body that is not JSON is judged by the HTTP code alone.
                            if(isSuccess) {
                                status = true;
                                msg = "ارسال موفقیت آمیز بود.";
                            } else {
                                msg = "خطا در دریافت پاسخ JSON از سرور.";
                            }
                        }

                        // On success, a "receipt_uploaded" flag is written to the same "payments"
                        // preferences used as the status cache, and the button stays disabled.
                        if (isSuccess && status) {
                            tvReceiptStatus.setText("ارسال رسید با موفقیت انجام شد ✓");
                            tvReceiptStatus.setTextColor(0xFF4CAF50);
                            btnUploadReceipt.setText("ارسال شد");
                            btnUploadReceipt.setEnabled(false);

                            SharedPreferences prefs = getSharedPreferences("payments", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("receipt_uploaded", true);
                            editor.apply();

                            Toast.makeText(AnnualPaymentActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            // The first rejection switches to the fallback endpoint and marks the
                            // flag, so a second rejection lands in the else branch and re-enables
                            // the button as a retry.
                            if (!isFallbackAttempted[0]) {
                                tvReceiptStatus.setText("خطا در اتصال امن. تلاش با سرور جایگزین...");
                                tvReceiptStatus.setTextColor(0xFFFF9800);
                                isFallbackAttempted[0] = true;
                                performUpload(imageUri, isFallbackAttempted, true);
                            } else {
                                tvReceiptStatus.setText("خطا: " + msg);
                                tvReceiptStatus.setTextColor(0xFFFF5722);
                                btnUploadReceipt.setEnabled(true);
                                btnUploadReceipt.setText("تلاش مجدد");
                                Toast.makeText(AnnualPaymentActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception uiException) {
                        // An exception while updating the UI gets the same treatment as a network
                        // failure: one fallback attempt, then the messenger hint.
                        uiException.printStackTrace();
                        if (!isFallbackAttempted[0]) {
                            tvReceiptStatus.setText("خطا در اتصال. تلاش با سرور جایگزین...");
                            tvReceiptStatus.setTextColor(0xFFFF9800);
                            isFallbackAttempted[0] = true;
                            performUpload(imageUri, isFallbackAttempted, true);
                        } else {
                            tvReceiptStatus.setText("خطا در اتصال. از پیام‌رسان استفاده کنید.");
                            tvReceiptStatus.setTextColor(0xFFFF5722);
                            btnUploadReceipt.setEnabled(true);
                            btnUploadReceipt.setText("تلاش مجدد");
                        }
                    }
                });

            } catch (Exception e) {
                // Exceptions from connecting, writing or reading land here, on the worker thread,
                // so the retry decision is handed back to the UI thread first.
                e.printStackTrace();
                Log.e("UploadReceipt", "Error: " + e.getMessage());
                runOnUiThread(() -> {
                    if (!isFallbackAttempted[0]) {
                        tvReceiptStatus.setText("خطا در اتصال. تلاش با سرور جایگزین...");
                        tvReceiptStatus.setTextColor(0xFFFF9800);
                        isFallbackAttempted[0] = true;
                        performUpload(imageUri, isFallbackAttempted, true);
                    } else {
                        tvReceiptStatus.setText("خطا در اتصال. از پیام‌رسان استفاده کنید.");
                        tvReceiptStatus.setTextColor(0xFFFF5722);
                        btnUploadReceipt.setEnabled(true);
                        btnUploadReceipt.setText("تلاش مجدد");
                    }
                });
            } finally {
                // Runs on both the success and failure paths, so each attempt closes its own
                // connection before any fallback thread opens a new one.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Copies a serial and timestamp note to the clipboard and waits for confirmation before
     * building the share text, so the user can paste the note even if the chosen app drops the
     * extra text.
     */
    private void shareViaMessenger(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, "لطفاً ابتدا عکس را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        // A null serial is replaced by a placeholder word. The time uses the pattern
        // year/month/day hour:minute in the default locale.
        String serialNumber = username != null ? username : "نامشخص";
        String currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        String textToCopy = "سریال دستگاه: " + serialNumber + "\nتاریخ و ساعت: " + currentDate + "\n";

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("رسید پرداخت", textToCopy);
        clipboard.setPrimaryClip(clip);

        // Cancelling only closes the dialog. The clipboard already holds the note by then.
        new AlertDialog.Builder(this)
            .setTitle("کپی شد")
            .setMessage("محتویات کپی شد.\nلطفاً در پیام‌رسان الصاق کنید و به همراه عکس رسید ارسال کنید.")
            .setPositiveButton("تایید و ادامه", (dialog, which) -> {
                proceedWithMessengerSelection(imageUri, serialNumber, currentDate);
            })
            .setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss())
            .show();
    }

    /**
     * Normalises the saved contact data and then opens the messenger picker. shareText adds the
     * raw phone number, but only when its normalised form is not empty.
     */
    private void proceedWithMessengerSelection(Uri imageUri, String serialNumber, String currentDate) {
        String cleanPhone = "";
        if (savedPhoneNumber != null && !savedPhoneNumber.isEmpty()) {
            // Keeps the digits and turns a local number into international form. For example,
            // "0912-345 6789" becomes "09123456789", then "9123456789", then "989123456789", while
            // "+98 912…" keeps its existing 98.
            cleanPhone = savedPhoneNumber.replaceAll("[^0-9]", "");
            if (cleanPhone.startsWith("0")) {
                cleanPhone = cleanPhone.substring(1);
            }
            if (!cleanPhone.startsWith("98")) {
                cleanPhone = "98" + cleanPhone;
            }
        }

        String cleanId = "";
        if (savedMessengerId != null && !savedMessengerId.isEmpty()) {
            cleanId = savedMessengerId.trim();
        }

        String shareText = "رسید پرداخت اشتراک\n" +
                "سریال دستگاه: " + serialNumber + "\n" +
                "تاریخ: " + currentDate + "\n" +
                "\nتوضیحات: لطفاً رسید را پیوست نمایید.";

        if (!cleanPhone.isEmpty()) {
            shareText += "شماره تماس پیام‌رسان: " + savedPhoneNumber + "\n";
        }
        if (!cleanId.isEmpty()) {
            shareText += "آیدی پیام‌رسان: " + cleanId + "\n";
        }

        showMessengerSelectionDialog(imageUri, shareText, cleanId, cleanPhone);
    }

    /**
     * The list indexes map in order to the four messengers. Index 3 receives the phone number, and
     * the others receive the messenger ID.
     */
    private void showMessengerSelectionDialog(Uri imageUri, String shareText, String cleanId, String cleanPhone) {
        String[] options = {"ایتا (Eitaa)", "تلگرام (Telegram)", "روبیکا (Rubika)", "واتس‌اپ (WhatsApp)"};

        new AlertDialog.Builder(this)
            .setTitle("انتخاب پیام‌رسان برای ارسال رسید")
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // ایتا
                        openEitaaWithImage(imageUri, shareText, cleanId);
                        break;
                    case 1: // تلگرام
                        openTelegramWithImage(imageUri, shareText, cleanId);
                        break;
                    case 2: // روبیکا
                        openRubikaWithImage(imageUri, shareText, cleanId);
                        break;
                    case 3: // واتس‌اپ
                        openWhatsAppWithImage(imageUri, shareText, cleanPhone);
                        break;
                }
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Copies the picked image into the app cache and returns a FileProvider Uri. The authority is
     * "<package>.provider", so a provider with that authority must be declared for the copy to be
     * shareable. Returns null if the source cannot be opened or any step throws.
     */
    private Uri copyImageToCache(Uri sourceUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceUri);
            if (inputStream == null) return null;

            File cacheDir = getCacheDir();
            // The time in the name gives each share its own cache file, so repeated shares add
            // files rather than overwriting one.
            String fileName = "receipt_" + username + "_" + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(cacheDir, fileName);

            OutputStream outputStream = new FileOutputStream(imageFile);
            byte[] buffer = new byte[1024];
            int length;
            // The loop stops on a read of 0 or -1. A source that reports 0 bytes before its real
            // end would leave a shorter copy.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();

            // The original picker Uri is not passed on. This Uri, together with
            // FLAG_GRANT_READ_URI_PERMISSION on the intent, is what lets the target app read the
            // image.
            return FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    imageFile
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requires the shared messenger ID. Without it, a toast is shown and nothing is copied. The
     * same layout is repeated for the other ID-based messengers below.
     */
    private void openEitaaWithImage(Uri imageUri, String shareText, String cleanId) {
        if (cleanId != null && !cleanId.isEmpty()) {
            Uri secureImageUri = copyImageToCache(imageUri);
            if (secureImageUri == null) {
                Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
                return;
            }

            // Strips a single leading "@", so "@shop" becomes "shop" for the profile URL.
            String targetId = cleanId.startsWith("@") ? cleanId.substring(1) : cleanId;
            String url = "https://eitaa.com/" + targetId;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_STREAM, secureImageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Pinning the package sends the image straight to that app. If startActivity throws,
            // for example because the app is missing, the catch opens the profile URL in a
            // browser, and the image and text are not sent.
            intent.setPackage("com.mobild.eitaa");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        } else {
            Toast.makeText(this, "آیدی ایتا برای ارسال یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as the Eitaa method: require the ID, copy the image, send to the pinned app, and
     * fall back to the t.me profile URL.
     */
    private void openTelegramWithImage(Uri imageUri, String shareText, String cleanId) {
        if (cleanId != null && !cleanId.isEmpty()) {
            Uri secureImageUri = copyImageToCache(imageUri);
            if (secureImageUri == null) {
                Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
                return;
            }

            String targetId = cleanId.startsWith("@") ? cleanId.substring(1) : cleanId;
            String url = "https://t.me/" + targetId;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_STREAM, secureImageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setPackage("org.telegram.messenger");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        } else {
            Toast.makeText(this, "آیدی تلگرام برای ارسال یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as the Eitaa method, falling back to the rubika.ir profile URL when the pinned app
     * cannot be started.
     */
    private void openRubikaWithImage(Uri imageUri, String shareText, String cleanId) {
        if (cleanId != null && !cleanId.isEmpty()) {
            Uri secureImageUri = copyImageToCache(imageUri);
            if (secureImageUri == null) {
                Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
                return;
            }

            String targetId = cleanId.startsWith("@") ? cleanId.substring(1) : cleanId;
            String url = "https://rubika.ir/" + targetId;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_STREAM, secureImageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setPackage("ir.rubika");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        } else {
            Toast.makeText(this, "آیدی روبیکا برای ارسال یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the normalised phone instead of an ID. The fallback URL has the form
     * wa.me/989123456789.
     */
    private void openWhatsAppWithImage(Uri imageUri, String shareText, String cleanPhone) {
        if (cleanPhone != null && !cleanPhone.isEmpty()) {
            Uri secureImageUri = copyImageToCache(imageUri);
            if (secureImageUri == null) {
                Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
                return;
            }

            // This browser fallback opens a chat with the number only, without the picked image.
            String url = "https://wa.me/" + cleanPhone;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_STREAM, secureImageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setPackage("com.whatsapp");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        } else {
            Toast.makeText(this, "شماره تماس یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the status with GET. A failed primary request retries once on the fallback endpoint.
     * When the fallback fails as well, the last cached values are shown instead.
     */
    private void checkServerPaymentStatus(boolean isFallback) {
        String endpointUrl = isFallback ? URL_FALLBACK : URL_PRIMARY;
        // The serial and token are appended without URL encoding, so characters such as "&" in
        // either value would split the query.
        String url = endpointUrl + "?serial=" + username + "&token=" + TOKEN;

        // Every field has a default. A response missing all keys gives status false, 0 days and
        // type "none", which updateUI shows as an unknown service marked expired.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            try {
                boolean status = response.optBoolean("status", false);
                String msg = response.optString("msg", "");
                int daysLeft = response.optInt("countdown", 0);
                
                // مقادیر اقساط و گارانتی
                String expiryType = response.optString("expiry_type", "none");
                // A non-empty warning is shown even when status is true, and it takes priority
                // over msg in the popup choice below.
                String warning = response.optString("warning", "");
                int currentInstallment = response.optInt("current_installment", 0);
                int totalInstallments = response.optInt("total_installments", 0);
                int guaranteeDays = response.optInt("guarantee_days", 0);
                
                // دریافت اطلاعات پرداخت از سرور
                String onlinePaymentLink = response.optString("online_payment_link", "");
                String cardNumber = response.optString("card_number", "");
                String phoneNumber = response.optString("phone_number", "");
                String receiptImage = response.optString("receipt_image", "");
                String messengerId = response.optString("shared_messenger_id", "");

                // ذخیره سازی در پیش‌فرض‌ها
                SharedPreferences.Editor editor = getSharedPreferences("payments", MODE_PRIVATE).edit();
                // Each successful response overwrites the whole cache, so the offline path always
                // shows the latest server answer. The ID read from "shared_messenger_id" is stored
                // under "messenger_id".
                editor.putInt("days_left", daysLeft);
                editor.putString("expiry_type", expiryType);
                editor.putInt("current_installment", currentInstallment);
                editor.putInt("total_installments", totalInstallments);
                editor.putInt("guarantee_days", guaranteeDays);
                editor.putString("online_payment_link", onlinePaymentLink);
                editor.putString("card_number", cardNumber);
                editor.putString("phone_number", phoneNumber);
                editor.putString("receipt_image", receiptImage);
                editor.putString("messenger_id", messengerId);
                editor.apply();

                // The messenger share methods read these fields, so sharing works with data from
                // the latest response.
                savedPhoneNumber = phoneNumber;
                savedMessengerId = messengerId;

                updateUI(status, expiryType, daysLeft, currentInstallment, totalInstallments, guaranteeDays);
                updatePaymentSheet(onlinePaymentLink, cardNumber, phoneNumber, receiptImage, messengerId);

                // Only one popup is shown: the warning if present, otherwise msg when the status
                // is negative and msg is not empty.
                if (!warning.isEmpty()) {
                    showWarningPopup(warning);
                } else if (!status && !msg.isEmpty()) {
                    showWarningPopup(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            error.printStackTrace();
            // The first failure recurses with isFallback true. A failure there reaches the else
            // branch, so at most two requests are sent per check.
            if (!isFallback) {
                checkServerPaymentStatus(true);
            } else {
                // Defaults apply when nothing was cached before. A first run offline therefore
                // shows 0 days, and its "unknown" type falls into updateUI's unknown-service
                // label.
                SharedPreferences prefs = getSharedPreferences("payments", MODE_PRIVATE);
                int daysLeft = prefs.getInt("days_left", 0);
                String expiryType = prefs.getString("expiry_type", "unknown");
                int currentInstallment = prefs.getInt("current_installment", 0);
                int totalInstallments = prefs.getInt("total_installments", 0);
                int guaranteeDays = prefs.getInt("guarantee_days", 0);
                
                String onlinePaymentLink = prefs.getString("online_payment_link", "");
                String cardNumber = prefs.getString("card_number", "");
                String phoneNumber = prefs.getString("phone_number", "");
                String receiptImage = prefs.getString("receipt_image", "");
                String messengerId = prefs.getString("messenger_id", "");

                savedPhoneNumber = phoneNumber;
                savedMessengerId = messengerId;

                // Offline mode passes isActive true, so the expired label depends only on the
                // cached day count. For example, a cached 30 keeps the label white.
                updateUI(true, expiryType, daysLeft, currentInstallment, totalInstallments, guaranteeDays);
                updatePaymentSheet(onlinePaymentLink, cardNumber, phoneNumber, receiptImage, messengerId);
                Toast.makeText(this, "عدم دسترسی به سرور. اطلاعات ذخیره شده نمایش داده شد.", Toast.LENGTH_LONG).show();
            }
        });

        // VolleyQueue.get supplies the queue that sends the request. The response and error
        // lambdas both update views.
        VolleyQueue.get(this).add(req);
    }

    /**
     * Fills the bottom sheet from either the live response or the cache. Missing values fall back
     * to placeholder texts.
     */
    private void updatePaymentSheet(String link, String card, String phone, String receiptImage, String messengerId) {
        // Guards against calls made before setupBottomSheet has inflated the sheet.
        if (bottomSheetView == null) return;

        if (link != null && !link.isEmpty()) {
            tvPaymentLinkInfo.setText(link);
        } else {
            tvPaymentLinkInfo.setText("لینک پرداخت در دسترس نیست");
        }

        // Each non-empty value adds one line. When all three are empty, the label shows the "not
        // loaded yet" placeholder.
        String infoText = "";
        if (card != null && !card.isEmpty()) {
            infoText += "شماره کارت: " + card + "\n";
        }
        if (phone != null && !phone.isEmpty()) {
            infoText += "شماره تماس پیام‌رسان: " + phone + "\n";
        }
        if (messengerId != null && !messengerId.isEmpty()) {
            infoText += "آیدی پیام‌رسان: " + messengerId + "\n";
        }
        if (!infoText.isEmpty()) {
            tvCardInfo.setText(infoText);
        } else {
            tvCardInfo.setText("اطلاعات پرداخت هنوز بارگذاری نشده است.");
        }

        // Only checks whether the server reported a stored receipt image. The local
        // "receipt_uploaded" flag is not consulted here.
        if (receiptImage != null && !receiptImage.isEmpty()) {
            tvReceiptUploadStatus.setText("وضعیت رسید: رسید قبلا ارسال شده  ✓");
            tvReceiptUploadStatus.setTextColor(0xFF4CAF50);
        } else {
            tvReceiptUploadStatus.setText("هنوز رسیدی ارسال نشده است");
            tvReceiptUploadStatus.setTextColor(0xFFCCCCCC);
        }
    }

    /**
     * Draws the countdown, the service label, the installment box and the guarantee bar from plain
     * values, so the live and cached paths share one renderer.
     */
    private void updateUI(boolean isActive, String expiryType, int days, int currentInst, int totalInst, int guaranteeDays) {
        // 1. آپدیت روزهای باقی مانده
        if (txtDaysLeft != null) {
            txtDaysLeft.setText(String.valueOf(days));
            // Exactly 0 turns the number red. Any other value, including a negative one, shows in
            // white.
            if (days == 0) {
                txtDaysLeft.setTextColor(0xFFFF0000); // قرمز
            } else {
                txtDaysLeft.setTextColor(0xFFFFFFFF); // سفید
            }
        }

        // 2. آپدیت پروگرس بار اصلی
        if (progressCircle != null) {
            // Both bars use a 365-day scale. ProgressBar clamps to its max, so 400 shows a full
            // bar while 100 fills about 27%.
            progressCircle.setMax(365);
            progressCircle.setProgress(days);
        }

        // 3. نمایش نام سرویس
        if (txtServiceType != null) {
            // Only "installment" and "subscription" are recognised. Anything else, including the
            // "none" and "unknown" defaults, shows as unknown.
            if (expiryType.equals("installment")) {
                txtServiceType.setText("نوع سرویس: اقساطی");
            } else if (expiryType.equals("subscription")) {
                txtServiceType.setText("نوع سرویس: اشتراک سالیانه");
            } else {
                txtServiceType.setText("نوع سرویس: نامشخص");
            }

            // حفظ منطق منقضی شدن برای خود لیبل سرویس
            if (isActive && days != 0) {
                // The expired state replaces the service-type text set just above. Zero days marks
                // the service expired even when isActive is true.
                txtServiceType.setTextColor(0xFFFFFFFF);
            } else {
                txtServiceType.setText("منقضی شده");
                txtServiceType.setTextColor(0xFFFF0000);
            }
        }

        // 4. آپدیت باکس مخصوص اقساط
        if (txtInstallmentsInfo != null) {
            // The box needs an installment type and a positive total. For example, current 3 with
            // total 12 shows "installment 3 of 12", and a total of 0 hides the box.
            if (expiryType.equals("installment") && totalInst > 0) {
                txtInstallmentsInfo.setText("قسط " + currentInst + " از " + totalInst);
                txtInstallmentsInfo.setVisibility(View.VISIBLE);
            } else {
                txtInstallmentsInfo.setVisibility(View.GONE);
            }
        }

        // 5. آپدیت و مدیریت پروگرس بار گارانتی
        if (txtGuaranteeDays != null) {
            // Same zero-is-red rule as the day countdown. The bar below shares the 365-day scale.
            txtGuaranteeDays.setText(String.valueOf(guaranteeDays));
            if (guaranteeDays == 0) {
                txtGuaranteeDays.setTextColor(0xFFFF0000); // قرمز بودن عدد گارانتی در صورت اتمام
            } else {
                txtGuaranteeDays.setTextColor(0xFFFFFFFF); // سفید بودن عدد گارانتی در صورت فعال بودن
            }
        }
        
        if (progressGuarantee != null) {
            progressGuarantee.setMax(365);
            progressGuarantee.setProgress(guaranteeDays);
        }
    }

    /**
     * Shows the server's warning or message text in a rounded dialog with a bold close button.
     */
    private void showWarningPopup(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("هشدار سامانه")
            .setMessage(message)
            .setPositiveButton("بستن", (d, which) -> d.dismiss())
            .create();

        // Styling runs after show because AlertDialog creates its buttons only when shown. Before
        // that, getButton would return null and the bold style would be skipped.
        dialog.show();

        // The null checks and the catch keep a styling failure from hiding the warning, since the
        // dialog is already on screen.
        try {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            }
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, android.graphics.Typeface.BOLD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
