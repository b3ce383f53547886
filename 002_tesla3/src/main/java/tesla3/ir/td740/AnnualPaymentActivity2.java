/*
 * Shows the subscription, installment and guarantee status of a second device, using the serial
 * and token stored in the "login_2" preferences, and lets the user pay and send a payment receipt.
 * On creation the activity builds a bottom sheet with payment details. It then asks the primary
 * API host for status, retries once on the fallback host, and after a second failure shows the
 * last values cached in "payments_2". Each status answer fills both the main counters (updateUI)
 * and the sheet (updatePaymentSheet), and stores the messenger phone and ID that the
 * receipt-sharing path reads later. A chosen receipt image can be posted as multipart form data,
 * again trying the fallback host once, or copied into the cache and handed to a messenger app
 * through a share intent.
 */
package tesla3.ir.td740;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
 * Extends BaseActivity, using its mainLayout field and applyBackground method; the activity
 * finishes straight away when no second-car login is stored.
 */
public class AnnualPaymentActivity2 extends BaseActivity {

    /**
     * Both the status GET and the receipt POST go to the same endpoint path; the primary host is
     * always tried first and the fallback only after a failure, once per request chain.
     */
    private static final String URL_PRIMARY = "https://server.example/api.php";
    private static final String URL_FALLBACK = "https://gps.server.example/api.php";

    /**
     * Main screen views, looked up once in onCreate; updateUI skips any of them that is null.
     */
    private TextView txtDaysLeft, txtServiceType, txtInstallmentsInfo, txtGuaranteeDays, txtSerial;
    private ProgressBar progressCircle, progressGuarantee;
    /**
     * Read from the "login_2" preferences in onCreate and sent with every status request and
     * upload; both must be non-null for the activity to stay open, and the serial is also part of
     * every receipt file name.
     */
    private String deviceSerial, deviceToken;

    private RelativeLayout pageLayout;
    private ImageView menuAllCars;
    private TextView btnHelp;

    // دیالوگ اطلاعات پرداخت
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Inflated once in setupBottomSheet; updatePaymentSheet does nothing while it is still null.
     */
    private View bottomSheetView;
    /**
     * Sheet views found in setupBottomSheet; the text of tvPaymentLinkInfo is also the source of
     * the link that btnGetPaymentLink opens.
     */
    private TextView tvPaymentLinkInfo, tvCardInfo, tvReceiptStatus, tvReceiptUploadStatus;
    private Button btnGetPaymentLink, btnUploadReceipt, btnShareViaMessenger, btnBackBottomSheet;
    private ImageView ivReceiptPreview;

    // متغیرها برای ذخیره اطلاعات دریافتی
    private String savedPhoneNumber = "";
    /**
     * Messenger phone number and ID from the last status answer or from the cache; until one
     * arrives they stay empty, and each messenger choice then only shows a not-found toast.
     */
    private String savedMessengerId = "";

    // Activity Result Launcher برای انتخاب تصویر
    private ActivityResultLauncher<String> pickImageLauncher;
    /**
     * Receipt image picked through pickImageLauncher; once set, the upload button posts this image
     * instead of opening the picker, and nothing in this class clears it again.
     */
    private Uri selectedImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annual_payment);

        pageLayout = findViewById(R.id.annualPaymentLayout);
        // Sets the inherited mainLayout field to this screen's root before onResume calls
        // applyBackground.
        mainLayout = pageLayout;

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
        btnBack.setOnClickListener(v -> finish());

        btnHelp.setOnClickListener(v -> {
            // The dialog is built with create() rather than show() so its window exists and can
            // get the rounded background before it appears.
            AlertDialog dialog = new AlertDialog.Builder(AnnualPaymentActivity2.this)
                    .setTitle("راهنما")
                    .setMessage(
                            "۱. در صورت عدم پرداخت هزینه اشتراک سالیانه، سامانه از سرور خارج می‌شود ولی بقیه آپشن‌های پیامکی و ردیاب نقطه‌زن بدون مشکل به کار خود ادامه می‌دهند.\n" +

                                    "۲. چنانچه دستگاه اقساطی خریداری شده است، اقساط آن را به موقع پرداخت کنید؛ در غیر این صورت کل دستگاه تا پرداخت اقساط عقب‌مانده غیرفعال خواهد شد.\n" +

                                    "۳. برای پرداخت هزینه اشتراک یا اقساط، لطفاً به بخش «سه خط» مراجعه کرده و از طریق لینک پرداخت یا کارت‌به‌کارت موجود، اقدام نمایید. درنهایت پس از پرداخت،رسید پرداخت رااز طریق سرور یا پیام رسان ها ارسال نمایید. وضعیت دستگاه به‌طور خودکار طی 24ساعت به‌روز می‌شود."
                    )
                    .setPositiveButton("بستن", (d, w) -> d.dismiss())
                    .create();

            // A failure while setting the background is only logged; the dialog is still shown
            // with its default look.
            try {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dialog.show();
        });

        // راه اندازی بخش پرداخت
        setupBottomSheet();

        // Second-car login data; without both values there is nothing to query.
        SharedPreferences prefs = getSharedPreferences("login_2", MODE_PRIVATE);
        deviceSerial = prefs.getString("username", null);
        deviceToken = prefs.getString("token", null);

        // With both credentials the serial is shown and the first status request goes to the
        // primary host; otherwise a toast explains the missing login and the activity closes.
        if (deviceSerial != null && deviceToken != null) {
            txtSerial.setText("سریال دستگاه: " + deviceSerial);
            checkServerPaymentStatus(false);
        } else {
            Toast.makeText(this, "اطلاعات ورود خودروی دوم یافت نشد.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the inherited background is re-applied each time,
        // not only after onCreate.
        applyBackground();
    }

    /**
     * Builds the payment bottom sheet once and wires its buttons, including the main screen's menu
     * icon that opens the sheet; that icon does nothing until this method has run.
     */
    private void setupBottomSheet() {
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_payment, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        tvPaymentLinkInfo = bottomSheetView.findViewById(R.id.tvPaymentLinkInfo);
        btnGetPaymentLink = bottomSheetView.findViewById(R.id.btnGetPaymentLink);
        tvCardInfo = bottomSheetView.findViewById(R.id.tvCardInfo);
        // The sheet has its own view with the btnBack ID; looking it up on bottomSheetView keeps
        // it apart from the activity's back button, which finishes the activity instead of closing
        // the sheet.
        btnBackBottomSheet = bottomSheetView.findViewById(R.id.btnBack);

        btnBackBottomSheet.setOnClickListener(v -> {
            if (bottomSheetDialog.isShowing()) {
                bottomSheetDialog.dismiss();
            }
        });

        btnUploadReceipt = bottomSheetView.findViewById(R.id.btnUploadReceipt);
        btnShareViaMessenger = bottomSheetView.findViewById(R.id.btnShareViaMessenger);
        tvReceiptStatus = bottomSheetView.findViewById(R.id.tvReceiptStatus);
        ivReceiptPreview = bottomSheetView.findViewById(R.id.ivReceiptPreview);
        tvReceiptUploadStatus = bottomSheetView.findViewById(R.id.tvReceiptUploadStatus);

        // راه‌اندازی Activity Result Launcher برای انتخاب تصویر
        initPickImageLauncher();

        // One button, two steps: with no image chosen it opens the system picker for any image
        // type, and after a pick the next press uploads that image.
        btnUploadReceipt.setOnClickListener(v -> {
            if (selectedImageUri != null) {
                uploadReceiptToServer(selectedImageUri);
            } else {
                pickImageLauncher.launch("image/*");
            }
        });

        btnShareViaMessenger.setOnClickListener(v -> {
            if (selectedImageUri != null) {
                shareViaMessenger(selectedImageUri);
            } else {
                Toast.makeText(this, "ابتدا عکس رسید را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        // The link text also works as state: an empty text, the loading placeholder, or the text
        // updatePaymentSheet writes when no link came back all mean there is nothing to open.
        btnGetPaymentLink.setOnClickListener(v -> {
            String paymentLink = tvPaymentLinkInfo.getText().toString().trim();
            if (paymentLink.isEmpty() || paymentLink.equals("در حال دریافت...") || paymentLink.equals("لینک پرداخت در دسترس نیست")) {
                Toast.makeText(AnnualPaymentActivity2.this, "لینک پرداخت در دسترس نیست", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                if (!paymentLink.startsWith("http://") && !paymentLink.startsWith("https://")) {
                    paymentLink = "https://" + paymentLink;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink));
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(AnnualPaymentActivity2.this, "خطا در باز کردن لینک پرداخت", Toast.LENGTH_SHORT).show();
            }
        });

        // The isShowing check keeps repeated taps on the menu icon from showing the sheet twice.
        menuAllCars.setOnClickListener(v -> {
            if (!bottomSheetDialog.isShowing()) {
                bottomSheetDialog.show();
            }
        });
    }

    /**
     * Activity result launchers must be registered before the activity is started, which holds
     * here because this runs from onCreate through setupBottomSheet.
     */
    private void initPickImageLauncher() {
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> {
            // A cancelled picker returns null, which leaves any earlier choice and its preview
            // untouched.
            if (result != null) {
                selectedImageUri = result;
                ivReceiptPreview.setImageURI(result);
                ivReceiptPreview.setVisibility(View.VISIBLE);
                tvReceiptStatus.setText("عکس انتخاب شد. برای ارسال لمس کنید.");
                // From this point the upload button sends the image instead of opening the picker.
                btnUploadReceipt.setText("ارسال به سرور");
                // The messenger share button becomes visible only after an image has been picked.
                btnShareViaMessenger.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(AnnualPaymentActivity2.this, "تصویری انتخاب نشد", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Entry point for the server upload: shows progress text, disables the button so no second
     * upload starts while the thread runs, and starts the primary attempt with a fresh fallback
     * flag.
     */
    private void uploadReceiptToServer(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, "لطفاً ابتدا عکس را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        tvReceiptStatus.setText("در حال آپلود...");
        btnUploadReceipt.setEnabled(false);

        // A one-element array so the lambdas of both attempts share and change the same flag; it
        // lets the failure handlers switch to the fallback host exactly once per upload press.
        final boolean[] isFallbackAttempted = {false};

        performUpload(imageUri, isFallbackAttempted, false);
    }

    /**
     * Posts the receipt on a background thread and reports back through runOnUiThread; isFallback
     * only picks the host, while isFallbackAttempted decides whether a failure starts another
     * attempt or ends with the retry button enabled again.
     */
    private void performUpload(Uri finalUri, boolean[] isFallbackAttempted, boolean isFallback) {
        String uploadUrl = isFallback ? URL_FALLBACK : URL_PRIMARY;

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The boundary carries the current time in milliseconds, so each request gets its
                // own marker; each part starts with two hyphens plus the boundary, and the body
                // ends with the boundary wrapped in two hyphens on both sides.
                String boundary = "*****" + System.currentTimeMillis();

                URL url = new URL(uploadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                // Text parts go through the writer and the image bytes straight to outputStream;
                // each writer.flush before switching keeps the headers ahead of the image bytes in
                // the shared buffered stream.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                // فیلد سریال
                writer.append(twoHyphens + boundary).append(lineEnd);
                writer.append("Content-Disposition: form-data; name=\"serial\"").append(lineEnd);
                writer.append(lineEnd).append(deviceSerial).append(lineEnd);
                writer.flush();

                // فیلد توکن
                writer.append(twoHyphens + boundary).append(lineEnd);
                writer.append("Content-Disposition: form-data; name=\"token\"").append(lineEnd);
                writer.append(lineEnd).append(deviceToken).append(lineEnd);
                writer.flush();

                // فیلد فایل
                String fileName = "receipt_" + deviceSerial + "_" + System.currentTimeMillis() + ".jpg";
                writer.append(twoHyphens + boundary).append(lineEnd);
                writer.append("Content-Disposition: form-data; name=\"receipt_image\"; filename=\"" + fileName + "\"").append(lineEnd);
                writer.append("Content-Type: image/jpeg").append(lineEnd);
                writer.append(lineEnd);
                writer.flush();

                // When the resolver returns null the part goes out with no bytes instead of
                // failing; otherwise the image is copied in 4096-byte chunks.
                InputStream inputStream = getContentResolver().openInputStream(finalUri);
                if (inputStream != null) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                    inputStream.close();
                }

                // Closing the writer also closes the connection's output stream, which ends the
                // request body before getResponseCode reads the reply.
                writer.append(lineEnd);
                writer.append(twoHyphens + boundary + twoHyphens).append(lineEnd);
                writer.flush();
                writer.close();

                int responseCode = connection.getResponseCode();

                java.io.InputStream responseStream;
                // Only status 200 reads the normal stream; any other status reads the error
                // stream, whose body may still hold a JSON message for the user.
                if (responseCode == 200) {
                    responseStream = new BufferedInputStream(connection.getInputStream());
                } else {
                    responseStream = new BufferedInputStream(connection.getErrorStream());
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                String finalResponse = response.toString();
                // Kept in a final local so the UI lambda can tell a 200 reply apart from a JSON
                // status flag.
                final boolean isSuccessCode = (responseCode == 200);

                runOnUiThread(() -> {
                    try {
                        boolean success = false;
                        String message = "";

                        // A reply that is not JSON still counts as success when the status was
                        // 200; with JSON, success needs a true "status", and a missing "msg" falls
                        // back to a processing-error text.
                        try {
                            JSONObject jsonResponse = new JSONObject(finalResponse);
                            success = jsonResponse.optBoolean("status", false);
                            message = jsonResponse.optString("msg", "خطا در پردازش پاسخ");
                        } catch (Exception erroparse) {
                            if (isSuccessCode) {
                                success = true;
                                message = "ارسال موفقیت آمیز بود.";
                            } else {
                                message = "خطا در دریافت پاسخ JSON از سرور.";
                            }
                        }

                        // Success needs both a 200 and a true status; it keeps the button disabled
                        // with a sent label so the same receipt is not posted again.
                        if (isSuccessCode && success) {
                            tvReceiptStatus.setText("ارسال رسید با موفقیت انجام شد ✓");
                            tvReceiptStatus.setTextColor(0xFF4CAF50);
                            btnUploadReceipt.setText("ارسال شد");
                            btnUploadReceipt.setEnabled(false);

                            // The uploaded flag goes into payments_2, the same file as the status
                            // cache.
                            SharedPreferences prefs = getSharedPreferences("payments_2", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("receipt_uploaded", true);
                            editor.apply();

                            Toast.makeText(AnnualPaymentActivity2.this, message, Toast.LENGTH_SHORT).show();

                        } else {
                            // First failure sets the flag and sends the same image to the fallback
                            // host; a failure there enables the button again as a retry and shows
                            // the server message.
                            if (!isFallbackAttempted[0]) {
                                tvReceiptStatus.setText("خطا در اتصال امن. تلاش با سرور جایگزین...");
                                tvReceiptStatus.setTextColor(0xFFFF9800);
                                isFallbackAttempted[0] = true;
                                performUpload(finalUri, isFallbackAttempted, true);
                            } else {
                                tvReceiptStatus.setText("خطا: " + message);
                                tvReceiptStatus.setTextColor(0xFFFF5722);
                                btnUploadReceipt.setEnabled(true);
                                btnUploadReceipt.setText("تلاش مجدد");
                                Toast.makeText(AnnualPaymentActivity2.this, message, Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception e) {
                        // Any exception while handling the reply follows the same one-time
                        // fallback rule, ending with advice to use a messenger.
                        e.printStackTrace();
                        if (!isFallbackAttempted[0]) {
                            tvReceiptStatus.setText("خطا در اتصال. تلاش با سرور جایگزین...");
                            tvReceiptStatus.setTextColor(0xFFFF9800);
                            isFallbackAttempted[0] = true;
                            performUpload(finalUri, isFallbackAttempted, true);
                        } else {
                            tvReceiptStatus.setText("خطا در اتصال. از پیام‌رسان استفاده کنید.");
                            tvReceiptStatus.setTextColor(0xFFFF5722);
                            btnUploadReceipt.setEnabled(true);
                            btnUploadReceipt.setText("تلاش مجدد");
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Network and stream errors on the worker thread land here; the follow-up is
                // posted to the main thread because the views may only be changed there.
                Log.e("UploadReceipt", "Error: " + e.getMessage());
                runOnUiThread(() -> {
                    if (!isFallbackAttempted[0]) {
                        tvReceiptStatus.setText("خطا در اتصال. تلاش با سرور جایگزین...");
                        tvReceiptStatus.setTextColor(0xFFFF9800);
                        isFallbackAttempted[0] = true;
                        performUpload(finalUri, isFallbackAttempted, true);
                    } else {
                        tvReceiptStatus.setText("خطا در اتصال. از پیام‌رسان استفاده کنید.");
                        tvReceiptStatus.setTextColor(0xFFFF5722);
                        btnUploadReceipt.setEnabled(true);
                        btnUploadReceipt.setText("تلاش مجدد");
                    }
                });
            } finally {
                // Runs on every path; a fallback attempt opens its own connection on a new thread.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // اشتراک‌گذاری رسید - محتویات داخل کلیپ‌بورد کپی شود
    private void shareViaMessenger(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, "لطفاً ابتدا عکس را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses a fixed unknown label when no serial is stored; the same serial and timestamp go
        // both to the clipboard and, through proceedWithMessengerSelection, into the share text.
        String serial = deviceSerial != null ? deviceSerial : "نامشخص";
        String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                .format(new Date());

        // متن کامل برای کلیپ‌بورد
        String clipboardText = "سریال دستگاه: " + serial + "\nتاریخ و ساعت: " + dateTime + "\n";

        // کپی به کلیپ‌بورد
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the serial and time as plain text before any messenger opens, so the user can
        // still paste them when a missing app leads to the browser fallback, which receives
        // neither text nor image.
        ClipData clip = ClipData.newPlainText("رسید پرداخت", clipboardText);
        clipboard.setPrimaryClip(clip);

        // نمایش دیالوگ کوتاه
        new AlertDialog.Builder(this)
                .setTitle("کپی شد")
                .setMessage("محتویات کپی شد.\nلطفاً در پیام‌رسان الصاق کنید و به همراه عکس رسید ارسال کنید.")
                .setPositiveButton("تایید و ادامه", (dialog, which) -> {
                    // Continues only on confirmation; cancelling leaves just the clipboard text.
                    proceedWithMessengerSelection(imageUri, serial, dateTime);
                })
                .setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss())
                .show();
    }

    // ادامه فرآیند اشتراک‌گذاری
    private void proceedWithMessengerSelection(Uri imageUri, String serial, String dateTime) {
        // آماده‌سازی داده‌های پیام‌رسان
        String formattedPhone = "";
        String cleanMessengerId = "";

        // فرمت کردن شماره تماس برای واتساپ
        if (savedPhoneNumber != null && !savedPhoneNumber.isEmpty()) {
            // حذف کاراکترهای اضافی
            formattedPhone = savedPhoneNumber.replaceAll("[^0-9]", "");
            // حذف 0 اول و اضافه کردن 98
            if (formattedPhone.startsWith("0")) {
                // Only digits are kept, a leading 0 is removed and 98 is put in front unless
                // already present, e.g. 0912 000 1111 becomes 09120001111, then 9120001111, then
                // 989120001111.
                formattedPhone = formattedPhone.substring(1);
            }
            if (!formattedPhone.startsWith("98")) {
                formattedPhone = "98" + formattedPhone;
            }
        }

        // Only trimmed here; each messenger opener removes a leading @ later.
        if (savedMessengerId != null && !savedMessengerId.isEmpty()) {
            cleanMessengerId = savedMessengerId.trim();
        }

        // متن پیام کامل برای اشتراک‌گذاری
        String shareText = "رسید پرداخت اشتراک\n" +
                "سریال دستگاه: " + serial + "\n" +
                "تاریخ: " + dateTime + "\n\n" +
                "توضیحات: لطفاً رسید را پیوست نمایید.";

        // اگر شماره تماس یا آیدی دارد، به متن اضافه شود
        if (!formattedPhone.isEmpty()) {
            // The share text shows the phone as stored, not the digits-only form passed to the
            // phone-based opener.
            shareText += "شماره تماس پیام‌رسان: " + savedPhoneNumber + "\n";
        }
        if (!cleanMessengerId.isEmpty()) {
            shareText += "آیدی پیام‌رسان: " + cleanMessengerId + "\n";
        }

        // نمایش دیالوگ انتخاب پیام‌رسان
        showMessengerSelectionDialog(imageUri, shareText, cleanMessengerId, formattedPhone);
    }

    // انتخاب پیام‌رسان
    private void showMessengerSelectionDialog(Uri imageUri, String shareText, String cleanMessengerId, String formattedPhone) {
        // Item order matches the switch cases below: indexes 0 to 2 use the messenger ID and index
        // 3 uses the formatted phone.
        String[] options = {
                "ایتا (Eitaa)",
                "تلگرام (Telegram)",
                "روبیکا (Rubika)",
                "واتس‌اپ (WhatsApp)"
        };

        new AlertDialog.Builder(this)
                .setTitle("انتخاب پیام‌رسان برای ارسال رسید")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            openEitaaWithImage(imageUri, shareText, cleanMessengerId);
                            break;
                        case 1:
                            openTelegramWithImage(imageUri, shareText, cleanMessengerId);
                            break;
                        case 2:
                            openRubikaWithImage(imageUri, shareText, cleanMessengerId);
                            break;
                        case 3:
                            openWhatsAppWithImage(imageUri, shareText, formattedPhone);
                            break;
                    }
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    // کپی تصویر به کش
    private Uri copyImageToCache(Uri sourceUri) {
        // Copies the picked image into the app cache under a serial-and-time name and returns a
        // FileProvider content URI that other apps can read once given the read grant; the
        // authority, package name plus .provider, must match a declared provider, and any failure,
        // including a null stream, returns null.
        try {
            InputStream in = getContentResolver().openInputStream(sourceUri);
            if (in == null) return null;

            File cacheDir = getCacheDir();
            String fileName = "receipt_" + deviceSerial + "_" + System.currentTimeMillis() + ".jpg";
            File cacheFile = new File(cacheDir, fileName);

            // Each share writes a new cache file, since the name includes the current time.
            OutputStream out = new FileOutputStream(cacheFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();

            // استفاده از FileProvider برای دسترسی امن
            return FileProvider.getUriForFile(this, getPackageName() + ".provider", cacheFile);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // توابع باز کردن هر پیام‌رسان با کپی امن تصویر
    private void openEitaaWithImage(Uri imageUri, String shareText, String messengerId) {
        // Each opener needs a messenger ID, copies the image, and sends image and text to one
        // messenger package; if startActivity throws, for example because the app is not
        // installed, it opens the messenger's profile page for that ID in a browser instead,
        // without the image.
        if (messengerId == null || messengerId.isEmpty()) {
            Toast.makeText(this, "آیدی ایتا برای ارسال یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        // کپی امن تصویر
        Uri secureUri = copyImageToCache(imageUri);
        if (secureUri == null) {
            Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
            return;
        }

        // A leading @ is removed, e.g. @support becomes support, before the profile address is
        // built.
        String username = messengerId.startsWith("@") ? messengerId.substring(1) : messengerId;
        String eitaaUrl = "https://eitaa.com/" + username;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TEXT, shareText); // متن رسید + متن کامل
        intent.putExtra(Intent.EXTRA_STREAM, secureUri);
        // The read grant lets the receiving app open the cache file behind the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Limiting the intent to one package is what makes a missing app end in the catch instead
        // of a chooser.
        intent.setPackage("com.mobild.eitaa");

        try {
            startActivity(intent);
        } catch (Exception e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(eitaaUrl));
            startActivity(browserIntent);
        }
    }

    /**
     * Same steps as the previous opener with another package and profile address; an empty ID
     * stops before any file is copied.
     */
    private void openTelegramWithImage(Uri imageUri, String shareText, String messengerId) {
        if (messengerId == null || messengerId.isEmpty()) {
            Toast.makeText(this, "آیدی تلگرام برای ارسال یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri secureUri = copyImageToCache(imageUri);
        if (secureUri == null) {
            Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
            return;
        }

        String username = messengerId.startsWith("@") ? messengerId.substring(1) : messengerId;
        String telegramUrl = "https://t.me/" + username;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_STREAM, secureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage("org.telegram.messenger");

        try {
            startActivity(intent);
        } catch (Exception e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl));
            startActivity(browserIntent);
        }
    }

    /**
     * Same steps again with its own package and profile address.
     */
    private void openRubikaWithImage(Uri imageUri, String shareText, String messengerId) {
        if (messengerId == null || messengerId.isEmpty()) {
            Toast.makeText(this, "آیدی روبیکا برای ارسال یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri secureUri = copyImageToCache(imageUri);
        if (secureUri == null) {
            Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
            return;
        }

        String username = messengerId.startsWith("@") ? messengerId.substring(1) : messengerId;
        String rubikaUrl = "https://rubika.ir/" + username;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_STREAM, secureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage("ir.rubika");

        try {
            startActivity(intent);
        } catch (Exception e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rubikaUrl));
            startActivity(browserIntent);
        }
    }

    /**
     * Needs the digits-only phone from proceedWithMessengerSelection instead of an ID; the
     * fallback chat address is built directly from those digits.
     */
    private void openWhatsAppWithImage(Uri imageUri, String shareText, String phone) {
        if (phone == null || phone.isEmpty()) {
            Toast.makeText(this, "شماره تماس یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri secureUri = copyImageToCache(imageUri);
        if (secureUri == null) {
            Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
            return;
        }

        String whatsappUrl = "https://wa.me/" + phone;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_STREAM, secureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage("com.whatsapp");

        try {
            startActivity(intent);
        } catch (Exception e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl));
            startActivity(browserIntent);
        }
    }

    /**
     * Queries status for the stored serial and token with a GET on the chosen host; on error the
     * primary attempt calls itself once with useFallback true, and an error on the fallback shows
     * the cached values from payments_2.
     */
    private void checkServerPaymentStatus(boolean useFallback) {
        String baseUrl = useFallback ? URL_FALLBACK : URL_PRIMARY;
        String url = baseUrl + "?serial=" + deviceSerial + "&token=" + deviceToken;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // Every field is read with a default, so a missing key yields false, 0,
                        // none or an empty string instead of an exception.
                        boolean s = response.optBoolean("status", false);
                        String msg = response.optString("msg", "");
                        int daysLeft = response.optInt("countdown", 0);
                        String expiryType = response.optString("expiry_type", "none");
                        String countdownWarning = response.optString("warning", "");

                        int currentInstallment = response.optInt("current_installment", 0);
                        int totalInstallments = response.optInt("total_installments", 0);

                        int guaranteeDays = response.optInt("guarantee_days", 0);

                        String onlineLink = response.optString("online_payment_link", "");
                        String card = response.optString("card_number", "");
                        String phone = response.optString("phone_number", "");
                        String receiptImage = response.optString("receipt_image", "");
                        String messengerId = response.optString("shared_messenger_id", "");

                        // Each fresh answer overwrites the cache that the fallback error path
                        // reads, so the offline view always shows the last successful answer.
                        SharedPreferences paymentPrefs = getSharedPreferences("payments_2", MODE_PRIVATE);
                        SharedPreferences.Editor editor = paymentPrefs.edit();
                        editor.putInt("days_left", daysLeft);
                        editor.putString("expiry_type", expiryType);
                        editor.putInt("current_installment", currentInstallment);
                        editor.putInt("total_installments", totalInstallments);
                        editor.putInt("guarantee_days", guaranteeDays);
                        editor.putString("online_payment_link", onlineLink);
                        editor.putString("card_number", card);
                        editor.putString("phone_number", phone);
                        editor.putString("receipt_image", receiptImage);
                        editor.putString("messenger_id", messengerId);
                        editor.apply();

                        // ذخیره اطلاعات در متغیرهای کلاس
                        savedPhoneNumber = phone;
                        // Copied into fields for the receipt-sharing dialogs, which read them
                        // there and not from the preferences.
                        savedMessengerId = messengerId;

                        updateUI(s, expiryType, daysLeft, currentInstallment, totalInstallments, guaranteeDays);
                        updatePaymentSheet(onlineLink, card, phone, receiptImage, messengerId);

                        // At most one popup: a server warning wins, and msg is shown only when
                        // status is false.
                        if (!countdownWarning.isEmpty()) {
                            showWarningPopup(countdownWarning);
                        } else if (!s && !msg.isEmpty()) {
                            showWarningPopup(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();

                    if (!useFallback) {
                        checkServerPaymentStatus(true);
                    } else {
                        SharedPreferences paymentPrefs = getSharedPreferences("payments_2", MODE_PRIVATE);
                        int daysLeft = paymentPrefs.getInt("days_left", 0);
                        String expiryType = paymentPrefs.getString("expiry_type", "unknown");

                        int currentInstallment = paymentPrefs.getInt("current_installment", 0);
                        int totalInstallments = paymentPrefs.getInt("total_installments", 0);
                        int guaranteeDays = paymentPrefs.getInt("guarantee_days", 0);

                        String openLink = paymentPrefs.getString("online_payment_link", "");
                        String cardNumber = paymentPrefs.getString("card_number", "");
                        String phoneNum = paymentPrefs.getString("phone_number", "");
                        String receiptImg = paymentPrefs.getString("receipt_image", "");
                        String messengerId = paymentPrefs.getString("messenger_id", "");

                        // ذخیره اطلاعات در متغیرهای کلاس
                        savedPhoneNumber = phoneNum;
                        savedMessengerId = messengerId;

                        // Cached data is shown with isSuccess true, so updateUI marks it expired
                        // only when the stored days_left is 0; with an empty cache the defaults 0
                        // and unknown apply and the screen reads expired.
                        updateUI(true, expiryType, daysLeft, currentInstallment, totalInstallments, guaranteeDays);
                        updatePaymentSheet(openLink, cardNumber, phoneNum, receiptImg, messengerId);

                        Toast.makeText(this, "عدم دسترسی به سرور. اطلاعات ذخیره شده نمایش داده شد.", Toast.LENGTH_LONG).show();
                    }
                });

        // Volley delivers both callbacks on the main thread, which is why they change views and
        // start the fallback request directly.
        VolleyQueue.get(this).add(jsonRequest);
    }

    /**
     * Fills the sheet from one status answer or the cache; with no link the link view gets a fixed
     * not-available text, which the link button then treats as missing.
     */
    private void updatePaymentSheet(String onlinePaymentLink, String cardNumber, String phoneNumber, String receiptImage, String messengerId) {
        if (bottomSheetView == null) return;

        if (onlinePaymentLink != null && !onlinePaymentLink.isEmpty()) {
            tvPaymentLinkInfo.setText(onlinePaymentLink);
        } else {
            tvPaymentLinkInfo.setText("لینک پرداخت در دسترس نیست");
        }

        // Card, phone and messenger ID each add a line only when non-empty; when none is present
        // the card view shows a not-loaded text instead.
        String info = "";
        if (cardNumber != null && !cardNumber.isEmpty()) {
            info += "شماره کارت: " + cardNumber + "\n";
        }

        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            info += "شماره تماس پیام‌رسان: " + phoneNumber + "\n";
        }

        if (messengerId != null && !messengerId.isEmpty()) {
            info += "آیدی پیام‌رسان: " + messengerId + "\n";
        }

        if (!info.isEmpty()) {
            tvCardInfo.setText(info);
        } else {
            tvCardInfo.setText("اطلاعات پرداخت هنوز بارگذاری نشده است.");
        }

        // وضعیت رسید بر اساس receipt_image
        if (receiptImage != null && !receiptImage.isEmpty()) {
            // Only the server's receipt_image value decides this line; the local receipt_uploaded
            // flag written after an upload is not read here.
            tvReceiptUploadStatus.setText("وضعیت رسید: رسید قبلا ارسال شده  ✓");
            tvReceiptUploadStatus.setTextColor(0xFF4CAF50);
        } else {
            tvReceiptUploadStatus.setText("هنوز رسیدی ارسال نشده است");
            tvReceiptUploadStatus.setTextColor(0xFFCCCCCC);
        }
    }

    /**
     * Maps status values onto the main views; each block is skipped when its view is null.
     */
    private void updateUI(boolean isSuccess, String expiryType, int daysLeft, int currentInstallment, int totalInstallments, int guaranteeDays) {
        if (txtDaysLeft != null) {
            txtDaysLeft.setText(String.valueOf(daysLeft));
            if (daysLeft == 0) {
                txtDaysLeft.setTextColor(Color.RED);
            } else {
                txtDaysLeft.setTextColor(Color.WHITE);
            }
        }

        if (progressCircle != null) {
            // Both bars use a 365-day scale, and ProgressBar clamps the value, so 400 days shows a
            // full bar and a negative count an empty one.
            progressCircle.setMax(365);
            progressCircle.setProgress(daysLeft);
        }

        if (txtServiceType != null) {
            if (expiryType.equals("installment")) {
                txtServiceType.setText("نوع سرویس: اقساطی");
            } else if (expiryType.equals("subscription")) {
                txtServiceType.setText("نوع سرویس: اشتراک سالیانه");
            } else {
                txtServiceType.setText("نوع سرویس: نامشخص");
            }

            // Runs after the type text is set and replaces it: a false status or 0 days shows the
            // expired label in red, e.g. subscription with 0 days reads expired, not annual
            // subscription.
            if (!isSuccess || daysLeft == 0) {
                txtServiceType.setText("منقضی شده");
                txtServiceType.setTextColor(Color.RED);
            } else {
                txtServiceType.setTextColor(Color.WHITE);
            }
        }

        if (txtInstallmentsInfo != null) {
            // The counter line appears only for installment plans with a positive total, e.g.
            // current 3 and total 12 gives installment 3 of 12; otherwise it is hidden.
            if (expiryType.equals("installment") && totalInstallments > 0) {
                txtInstallmentsInfo.setText("قسط " + currentInstallment + " از " + totalInstallments);
                txtInstallmentsInfo.setVisibility(View.VISIBLE);
            } else {
                txtInstallmentsInfo.setVisibility(View.GONE);
            }
        }

        if (txtGuaranteeDays != null) {
            txtGuaranteeDays.setText(String.valueOf(guaranteeDays));
            // Zero guarantee days turns the number red, like zero days left above.
            if (guaranteeDays == 0) {
                txtGuaranteeDays.setTextColor(Color.RED);
            } else {
                txtGuaranteeDays.setTextColor(Color.WHITE);
            }
        }

        if (progressGuarantee != null) {
            progressGuarantee.setMax(365);
            progressGuarantee.setProgress(guaranteeDays);
        }
    }

    /**
     * Shows a server message in an alert; the background and button typeface are changed after
     * show because the positive button does not exist before then, and any failure there is only
     * logged.
     */
    private void showWarningPopup(String message) {
        AlertDialog dialog = new AlertDialog.Builder(AnnualPaymentActivity2.this)
                .setTitle("هشدار سامانه")
                .setMessage(message)
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        dialog.show();

        try {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
            }
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
