/*
 * Turns a spoken Persian phrase into a car command and sends it by SMS or over the internet.
 * Tapping listen checks the SMS permission, then starts the system speech recognizer.
 * onActivityResult saves and shows the top transcript and maps its keywords to a command word.
 * sendVoiceCommand then picks a route from the connection settings in the "car_prefs" preferences.
 * Those settings are re-read on every resume, so each send uses the values saved last. Internet
 * sends try a main server first and retry once on a fallback URL after a network error.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class VoiceCommandManagerActivity extends BaseActivity {

    /**
     * Request code that onActivityResult uses to recognise the speech recognizer's result.
     */
    private static final int REQ_SPEECH = 200;
    TextView txtLastCommand;

    // تنظیمات اتصال
    private int selectedSubId = -1;
    /**
     * Read from "connection_method"; 1 sends over the internet, and any other value, including the
     * default 0, sends by SMS.
     */
    private int selectedConnectionIndex = 0;
    /**
     * Empty when no "user_phone" is saved; sendViaInternet then sends the bare command.
     */
    private String userPhoneNumber = "";

    /**
     * Primary endpoint; after a network error the request is repeated once against
     * URL_SEND_COMMAND_FALLBACK.
     */
    private static final String URL_SEND_COMMAND = "https://command-server.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.command-server.example/send-net.php";
    private static final int PERMISSION_REQUEST_SMS = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_command_manager);

        mainLayout = findViewById(R.id.mainLayoutVoice);

        Button btnListen = findViewById(R.id.btnListenVoice);
        txtLastCommand = findViewById(R.id.txtLastCommand);
        Button btnBackVoice = findViewById(R.id.btnBackVoice);
        TextView btnHelpVoice = findViewById(R.id.btnHelpVoice);

        // The settings are loaded before any button can be pressed, so the first command already
        // sees the saved route and SIM.
        loadConnectionSettings();
        loadUserPhoneNumber();

        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);

        // Shows the last transcript saved by onActivityResult, or a placeholder when none has been
        // saved yet.
        String lastCmd = prefs.getString("last_voice_command", "هنوز فرمانی ثبت نشده");
        txtLastCommand.setText("آخرین فرمان صوتی: " + lastCmd);

        btnListen.setOnClickListener(v -> checkPermissionsAndListen());
        btnBackVoice.setOnClickListener(v -> finish());
        btnHelpVoice.setOnClickListener(v -> showHelpDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here applies settings changed while this activity was in the background before
        // the next command is sent.
        loadConnectionSettings();
        loadUserPhoneNumber();
    }

    private void loadConnectionSettings() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber() {
        userPhoneNumber = getSharedPreferences("car_prefs", MODE_PRIVATE).getString("user_phone", "");
    }

    // --- Voice Recognition ---

    private void checkPermissionsAndListen() {
        // SEND_SMS must be granted before listening starts, even when the internet route is
        // selected.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        } else {
            startListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_SMS) {
            // Listening starts only if the first requested permission was granted; an empty
            // result, such as a cancelled dialog, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening();
            } else {
                Toast.makeText(this, "دسترسی ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startListening() {
        // Returning early stops startActivityForResult from being called when no recognition
        // service is available.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "تشخیص گفتار در این دستگاه پشتیبانی نمی\u200cشود", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for Persian recognition, so the transcript is in the script that the keyword checks
        // in onActivityResult expect.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, new Locale("fa").toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "فرمان صوتی را بگویید");
        startActivityForResult(intent, REQ_SPEECH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recognizer or a missing Intent leaves the saved last command unchanged.
        if (requestCode == REQ_SPEECH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                // Only the recognizer's first, best-ranked candidate is used.
                String spokenText = results.get(0);
                txtLastCommand.setText("آخرین فرمان صوتی: " + spokenText);

                SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
                prefs.edit().putString("last_voice_command", spokenText).apply();

                // The branches below match keyword fragments as substrings and the first match
                // wins. A phrase that has both a trunk word and the open word "باز" gives "rdoor",
                // because the trunk check comes before the door check. A phrase with both "خاموش"
                // and "روشن" gives "stop".
                String commandToSend = null;

                // --- تحلیل فارسی ---
                if (spokenText.contains("خاموش") || spokenText.contains("خامش")) {
                    commandToSend = "stop";
                } else if (spokenText.contains("روشن") || spokenText.contains("استارت") || spokenText.contains("خوددا") || spokenText.contains("یاندر") || spokenText.contains("خوتدا")) {
                    commandToSend = "start";
                } else if (spokenText.contains("ساندخ") || spokenText.contains("ساندق") || spokenText.contains("صاندق") || spokenText.contains("ساندگ") || spokenText.contains("صاندغی") || spokenText.contains("ساندغی") || spokenText.contains("صاندخ") || spokenText.contains("صندوق") || spokenText.contains("سندوق")) {
                    // Covers the correct spelling of the trunk word and several misspellings the
                    // recognizer may return.
                    commandToSend = "rdoor";
                } else if (spokenText.contains("آچ") || spokenText.contains("باز") || spokenText.contains("عاچ") || spokenText.contains("عاج")) {
                    commandToSend = "opendoor";
                } else if (spokenText.contains("باغلا") || spokenText.contains("ببند") || spokenText.contains("قفل")) {
                    commandToSend = "closedoor";
                } else if (spokenText.contains("ایت") || spokenText.contains("عیت") || spokenText.contains("سگ") || spokenText.contains("هاپو") || spokenText.contains("حاپو")) {
                    commandToSend = "sag";
                } else if (spokenText.contains("آت") || spokenText.contains("عات") || spokenText.contains("اسب")) {
                    commandToSend = "asb";
                } else if (spokenText.contains("شلیک") || spokenText.contains("شللیک") || spokenText.contains("گول") || spokenText.contains("قول")) {
                    commandToSend = "selah";
                } else if (spokenText.contains("گاز") || spokenText.contains("قاز")) {
                    commandToSend = "gazz";
                }

                // A null command means no keyword list matched, and nothing is sent.
                if (commandToSend != null) {
                    sendVoiceCommand(commandToSend);
                } else {
                    Toast.makeText(this, "فرمان معتبر تشخیص داده نشد", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // --- Send Command Logic (Smart Selection) ---

    private void sendVoiceCommand(String command) {
        // Selecting the route here makes the internet path use login credentials and the SMS path
        // use the saved car number.
        if (selectedConnectionIndex == 1) {
            sendViaInternet(command);
        } else {
            String carPhone = getSharedPreferences("car_prefs", MODE_PRIVATE).getString("car_phone", null);
            // Only a missing "car_phone" is caught here; an empty saved number is rejected later
            // in sendSMSWithSimSelection.
            if (carPhone == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection(carPhone, command, selectedSubId);
        }
    }

    private void sendSMSWithSimSelection(String phoneNumber, String message, int subscriptionId) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        // The permission is checked again because it can be revoked between listening and sending.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager;

        // استفاده از روش هوشمند برای دریافت مدیریت کننده پیامک
        try {
            // -1 means no SIM subscription was chosen, so the default SMS manager is used.
            if (subscriptionId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            } else {
                smsManager = SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = SmsManager.getDefault();
        }

        // Whatever the lookup returns, smsManager is never null past this point.
        if (smsManager == null) {
            smsManager = SmsManager.getDefault();
        }

        try {
            // On Android S and later the message is split with divideMessage, and the same
            // PendingIntent is attached to each part. Older versions send it as a single text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // FLAG_IMMUTABLE is included because newer Android versions require PendingIntents
                // to declare mutability.
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // This toast only means the send call returned without an exception, not that the car
            // received the SMS.
            Toast.makeText(this, "پیامک ارسال شد: " + message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the credentials from the separate "login" preferences, not from "car_prefs".
     */
    private void sendViaInternet(String command) {
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String serialNumber = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);

        // Without both serial and token no request is made, and the fallback server is never
        // tried.
        if (serialNumber == null || token == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // If userPhoneNumber is "123" and the command is "start", the "net" field becomes "123
        // start"; with an empty phone it stays "start".
        String finalCommand = command;
        if (!userPhoneNumber.isEmpty()) {
            finalCommand = userPhoneNumber + " " + command;
        }

        sendViaInternetRequest(URL_SEND_COMMAND, serialNumber, token, finalCommand, true);
    }

    /**
     * isMainServer limits retries: the main request passes true and the fallback passes false, so
     * at most two requests are made per command.
     */
    private void sendViaInternetRequest(String url, String serialNumber, String token, String finalCommand, boolean isMainServer) {
        RequestQueue queue = VolleyQueue.get(this);
        Toast progressToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        progressToast.show();

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress toast is cancelled in both callbacks so it does not stay on
                    // screen over the result message.
                    progressToast.cancel();
                    try {
                        JSONObject json = new JSONObject(response);
                        // A reply without a boolean "status", or a false status without "msg",
                        // throws and ends in the invalid-response toast.
                        boolean status = json.getBoolean("status");
                        if (status) {
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            String errorMsg = json.getString("msg");
                            Toast.makeText(this, "خطا: " + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressToast.cancel();
                    // Only transport errors reach this branch; a reply from the main server with a
                    // false status is not retried on the fallback.
                    if (isMainServer) {
                        sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serialNumber, token, finalCommand, false);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the form carries the values
                // captured when the request was created, plus the current userPhoneNumber field.
                Map<String, String> params = new HashMap<>();
                params.put("serial", serialNumber);
                params.put("token", token);
                params.put("net", finalCommand);
                // The user phone is sent as its own field and is also included in the "net" text
                // when it is not empty.
                params.put("user_phone", userPhoneNumber); // ارسال شماره کاربر به عنوان کلید مجزا
                return params;
            }
        };
        queue.add(request);
    }


    private void showHelpDialog() {
        // The numbered phrases match the command order of the keyword checks in onActivityResult,
        // except that stop is listed before start.
        String helpMessage = "به محض لمس کردن علامت گفتوگو، فیلترهای زبان فارسی و ترکی زیر را بیان کنید تا فرمان اجرا شود.\n\n" +
                "1️⃣ روشن کن، استارت بزن، خوددا گدخ، یاندر عموغلو\n" +
                "2️⃣ خاموش کن، خامش لا\n" +
                "3️⃣ درب هارو باز کن، قاپلاری آچ، آچ گاپینی\n" +
                "4️⃣ درب هارو قفل کن، ببند، قاپلاری باغا، باغلا گاپینی\n" +
                "5️⃣ صندوق عقب رو باز کن، دال صاندغی آچ\n" +
                "6️⃣ صدای سگ یا صدای هاپو دربیار، ایت سسی چخاد\n" +
                "7️⃣ صدای اسب دربیار، آت سسی چخاد\n" +
                "8️⃣ شللیک کن\n" +
                "9️⃣ گاز بده، گاز ور";

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنما فرمان صوتی")
                .setMessage(helpMessage)
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        // The window is styled after create() and before show(), because getWindow() is only
        // available once the dialog has been built.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }
}
