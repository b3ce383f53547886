/*
 * Turns a spoken phrase into a car command and sends it either as an SMS to the car's number or as
 * a POST to a web endpoint. A tap goes through the SEND_SMS check, then the platform speech
 * recognizer, and the result comes back in onActivityResult, where keyword matching picks the
 * command. sendVoiceCommand_2 then chooses the route from the stored connection method. The send
 * settings, last command, car number and login values are read from SharedPreferences, so other
 * screens decide what this one sends.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class VoiceCommandManagerActivity2 extends BaseActivity {

    /**
     * Primary endpoint; URL_SEND_COMMAND_FALLBACK is tried once, only when a request to this one
     * ends in a Volley error.
     */
    private static final String URL_SEND_COMMAND = "https://server.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.server.example/send-net.php";
    /**
     * Lets onActivityResult tell the recognizer's reply apart from other activity results.
     */
    private static final int REQ_SPEECH = 200;
    private static final int PERMISSION_REQUEST_SMS = 1001;

    /**
     * SIM subscription used for SMS; -1 means the default SmsManager is used instead.
     */
    private int selectedSubId_2 = -1;
    /**
     * A value of 1 selects the internet route; every other value sends by SMS.
     */
    private int selectedConnectionIndex_2 = 0;
    /**
     * When empty, the internet command goes out without the phone prefix.
     */
    private String userPhoneNumber_2 = "";

    TextView txtLastCommand_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_command_manager);

        // Assigns the layout field that BaseActivity declares.
        mainLayout = findViewById(R.id.mainLayoutVoice);

        Button btnListen_2 = findViewById(R.id.btnListenVoice);
        txtLastCommand_2 = findViewById(R.id.txtLastCommand);
        Button btnBackVoice_2 = findViewById(R.id.btnBackVoice);
        TextView btnHelpVoice_2 = findViewById(R.id.btnHelpVoice);

        loadConnectionSettings_2();
        loadUserPhoneNumber_2();

        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSubId_2 = prefs_2.getInt("selected_sub_id", -1);

        // Shows the stored last command, or the fixed placeholder text when nothing has been saved
        // yet.
        String lastCmd = prefs_2.getString("last_voice_command", "هنوز فرمانی ثبت نشده");
        txtLastCommand_2.setText("آخرین فرمان صوتی: " + lastCmd);

        // Listening goes through the permission check first, since a recognized command may be
        // sent by SMS.
        btnListen_2.setOnClickListener(v -> checkPermissionsAndListen_2());

        btnBackVoice_2.setOnClickListener(v -> finish());
        btnHelpVoice_2.setOnClickListener(v -> showHelpDialog_2());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the settings on every return to this screen, so changes made elsewhere take
        // effect without recreating it.
        loadConnectionSettings_2();
        loadUserPhoneNumber_2();
    }

    private void loadConnectionSettings_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSubId_2 = prefs_2.getInt("selected_sub_id", -1);
        selectedConnectionIndex_2 = prefs_2.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = prefs_2.getString("user_phone", "");
    }

    private void checkPermissionsAndListen_2() {
        // SEND_SMS is required before listening even when the internet route is selected.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        } else {
            startListening_2();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_SMS) {
            // An empty grantResults array means the request was cancelled, which is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening_2();
            } else {
                Toast.makeText(this, "دسترسی ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startListening_2() {
        // Without this check the recognizer intent could find no activity to handle it.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "تشخیص گفتار در این دستگاه پشتیبانی نمی\u200cشود", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognizer reads the language as a tag string, not a Locale object
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, new Locale("fa").toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "فرمان صوتی را بگویید");
        // The recognized text comes back in onActivityResult under REQ_SPEECH.
        startActivityForResult(intent, REQ_SPEECH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled recognitions and unrelated results are ignored without any message.
        if (requestCode == REQ_SPEECH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results == null || results.isEmpty()) return;

            // Only the recognizer's first hypothesis is matched; any others are dropped.
            String spokenText = results.get(0);
            txtLastCommand_2.setText("آخرین فرمان صوتی: " + spokenText);

            SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
            // Saved before matching, so a phrase that maps to no command still becomes the last
            // command shown.
            prefs_2.edit().putString("last_voice_command", spokenText).apply();

            String commandToSend = null;

            // --- بخش تشخیص فرمان ها ---
            
            if (spokenText.contains("خاموش") || spokenText.contains("خامش")) {
                // Branches are tested in order and the first match wins, so a phrase holding both
                // the stop keyword and the start keyword "روشن" yields "stop".
                commandToSend = "stop";
            } else if (spokenText.contains("روشن") || spokenText.contains("استارت") || spokenText.contains("خوددا") || spokenText.contains("یاندر") || spokenText.contains("خوتدا")) {
                commandToSend = "start";
            } else if (spokenText.contains("ساندخ") || spokenText.contains("ساندق") || spokenText.contains("صاندق") || spokenText.contains("ساندگ") || spokenText.contains("صاندغی") || spokenText.contains("ساندغی") || spokenText.contains("صاندخ") || spokenText.contains("صندوق") || spokenText.contains("سندوق")) {
                // The trunk keywords come before the open keywords: the help phrase "صندوق عقب رو
                // باز کن" also contains "باز", but it matches "صندوق" here first and yields
                // "rdoor", not "opendoor".
                commandToSend = "rdoor";
            } else if (spokenText.contains("آچ") || spokenText.contains("باز") || spokenText.contains("عاچ") || spokenText.contains("عاج")) {
                commandToSend = "opendoor";
            } else if (spokenText.contains("باغلا") || spokenText.contains("ببند") || spokenText.contains("قفل")) {
                // Matching is by substring, so "درب هارو قفل کن" yields "closedoor" through "قفل"
                // wherever that word falls in the phrase.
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

            // A null command means no branch matched, and nothing is sent.
            if (commandToSend != null) {
                sendVoiceCommand_2(commandToSend);
            } else {
                Toast.makeText(this, "فرمان معتبر تشخیص داده نشد", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendVoiceCommand_2(String command) {
        // The internet route does not need the car number; the SMS route aborts if none is stored.
        if (selectedConnectionIndex_2 == 1) {
            sendViaInternet_2(command);
        } else {
            SharedPreferences prefs_2 = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
            String phone_2 = prefs_2.getString("car_phone", null);
            if (phone_2 == null) {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSMSWithSimSelection_2(phone_2, command, selectedSubId_2);
        }
    }

    /**
     * Validates the number and permission, picks an SmsManager for the chosen SIM, and reports the
     * outcome with a toast.
     */
    private void sendSMSWithSimSelection_2(String phoneNumber, String message, int subId_2) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره تلفن معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده است", Toast.LENGTH_SHORT).show();
            return;
        }
        android.telephony.SmsManager smsManager;
        try {
            // A stored subscription id selects that SIM; -1 uses the default manager.
            if (subId_2 != -1) {
                smsManager = android.telephony.SmsManager.getSmsManagerForSubscriptionId(subId_2);
            } else {
                smsManager = android.telephony.SmsManager.getDefault();
            }
        } catch (Exception e) {
            // If the SIM-specific lookup throws, the default manager is used so the send can still
            // go ahead.
            smsManager = android.telephony.SmsManager.getDefault();
        }
        if (smsManager == null) {
            smsManager = android.telephony.SmsManager.getDefault();
        }

        try {
            // On Android 12 and later the message is split into parts, and one shared sent
            // PendingIntent is given for each part, because the list must match the number of
            // parts. FLAG_IMMUTABLE is set because apps targeting this level must state
            // mutability.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                // Older versions send a single text with no sent or delivery callbacks.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // This toast means the message was handed to SmsManager, not that the car received it.
            Toast.makeText(this, "پیامک ارسال شد: " + message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void sendViaInternet_2(String command) {
        SharedPreferences loginPrefs_2 = getSharedPreferences("login_2", MODE_PRIVATE);
        // The login username is sent as the serial; if either the username or the token is
        // missing, nothing is sent.
        String serial_2 = loginPrefs_2.getString("username", null);
        String token_2 = loginPrefs_2.getString("token", null);

        if (serial_2 == null || token_2 == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        String combinedCommand = command;
        if (!userPhoneNumber_2.isEmpty()) {
            // The phone number and the command are joined by one space, such as the stored number
            // followed by " start". The bare number is still sent separately as user_phone.
            combinedCommand = userPhoneNumber_2 + " " + command;
        }

        // The true flag marks the first attempt, which allows one retry against the fallback.
        sendViaInternetRequest_2(URL_SEND_COMMAND, serial_2, token_2, combinedCommand, userPhoneNumber_2, true);
    }

    /**
     * Posts the command as form fields and expects a JSON reply with a boolean "status" and, on
     * failure, a "msg".
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, String userPhoneNumber, boolean isMainServer) {
        // The app's one queue takes each call, including the fallback attempt.
        RequestQueue queue = VolleyQueue.get(this);
        // The loading toast is cancelled by either callback, so it closes as soon as a reply or
        // error arrives.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A reply that is not JSON or lacks "status" falls to the catch and shows
                        // the invalid-response message.
                        if (obj.getBoolean("status")) {
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            // A status of false is a server answer, not a Volley error, so it
                            // never triggers the fallback.
                            Toast.makeText(this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingToast.cancel();
                    // A failure on the main server retries once with isMainServer false, so there
                    // are at most two attempts. The second failure ends in the connectivity
                    // message.
                    if (isMainServer) {
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK, serial, token, command, userPhoneNumber, false);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };

        queue.add(stringRequest);
    }

    private void showHelpDialog_2() {
        // Lists the phrases the user may say; it is kept separate from the keyword checks in
        // onActivityResult, so changes to one should be made in the other.
        String helpMessage = "به محض لمس کردن علامت گفتوگو، فیلترهای زبان فارسی و ترکی زیر را بیان کنید تا فرمان اجرا شود.\n\n"
                + "1️⃣ روشن کن، استارت بزن، خوددا گدخ، یاندر عموغلو\n"
                + "2️⃣ خاموش کن، خامش لا\n"
                + "3️⃣ درب هارو باز کن، قاپلاری آچ، آچ گاپینی\n"
                + "4️⃣ درب هارو قفل کن، ببند، قاپلاری باغا، باغلا گاپینی\n"
                + "5️⃣ صندوق عقب رو باز کن، دال صاندغی آچ\n"
                + "6️⃣ صدای سگ یا صدای هاپو دربیار، ایت سسی چخاد\n"
                + "7️⃣ صدای اسب دربیار، آت سسی چخاد\n"
                + "8️⃣ شللیک کن\n"
                + "9️⃣ گاز بده، گاز ور";

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنما فرمان صوتی")
                .setMessage(helpMessage)
                .setPositiveButton("بستن", (d, w) -> d.dismiss())
                .create();

        // The window exists once create() has run, so the rounded background is applied before
        // show().
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }
}
