/*
 * Presents a settings screen whose buttons each send a short text command to a remote device. A
 * stored connection method decides whether the command goes as an SMS to a stored phone number or
 * as a form POST to a server. Most buttons open a small dialog of choices. Picking one sends the
 * matching command, stores an on/off flag in SharedPreferences and recolours the main-screen
 * button green or burgundy from that flag. Preference values loaded in onCreate and onResume
 * (device number, SIM subscription, connection method, user number) feed sendCommand_2, which
 * every dialog goes through. A bottom sheet fetches a status string from a server, retrying once
 * on a second host, and decodes its first ten characters into a labelled grid.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * mainLayout, assigned in onCreate, is not declared here, so it is inherited through BaseActivity.
 */
public class CarSettingsActivity2 extends BaseActivity {
    /**
     * Request code passed to requestPermissions when asking for SEND_SMS; it only tags the request
     * so a permission result can be matched to it.
     */
    private static final int PERMISSION_REQUEST_SMS = 100;
    /**
     * Primary and fallback endpoints for the status fetch in sendMajol1Request_2. The fallback is
     * used only after the primary request ends in a network or HTTP error.
     */
    private static final String URL_PRIMARY_2 = "https://carserver.example/api.php";
    private static final String URL_FALLBACK_2 = "https://backup.carserver.example/api.php";

    /**
     * Main-screen buttons bound in onCreate. applyStyles_2 first gives them the shared burgundy
     * drawable, then loadButtonStates_2 recolours the stateful ones from their saved flags.
     */
    Button btnSettings_2, btnCharge_2, btnInitialSettings_2, btnShockSensor_2,
            btnFlasherWarning_2, btnStatus_2, btnTempWarning_2, btnSounds_2,
            btnRemote_2, btnSleepSensor_2, btnBack_2, btnStartMode_2,
            btnFootSensor_2, btnRemoteStart_2, btnCalibrateStart_2,
            btnCentralLock_2, btnDynamoDelay_2, btnResetUsers_2,
            btnDefaultAlarmSound_2, btnStartKey_2, btnHoodSensor_2,
            btnFixedTimeStart_2, btnLadariDelay_2, btnSimOperator_2;
    /**
     * These four store their flags under keys without the _2 suffix, such as
     * btn_start_melody_state, unlike the buttons above.
     */
    Button btnStartMelody, btnRemoteDoorWarning, btnTimeSettings, btnSmsCenter;

    /**
     * SMS recipient for sendSms_2, read once in onCreate from car_prefs_2 key car_phone. An empty
     * value stops every SMS send with a toast.
     */
    private String devicePhoneNumber_2 = "";
    // The option dialog on screen, which its buttons close.
    private AlertDialog optionDialog;
    /**
     * SIM subscription id used to pick an SmsManager. -1, the default when nothing is stored,
     * means the system default manager is used.
     */
    private int selectedSubId_2 = -1;
    /**
     * Date and time of the last refresh press, filled by updateDateTime_2. They live only in
     * memory, so a new activity instance starts with them empty and the grid shows placeholder
     * dashes.
     */
    private String lastUpdateTime_2 = "";
    private String lastUpdateDate_2 = "";
    /**
     * Preference file holding only the per-button boolean flags written by saveButtonState_2 and
     * read by loadButtonStates_2.
     */
    private static final String PREFS_NAME_2 = "car_settings_prefs_2";

    /**
     * Last option picked in the sounds and default alarm dialogs: 1 to 4, or -1 before any pick.
     * As fields they outlive a dialog, so a reopened dialog's submit can send an earlier choice
     * without a new pick.
     */
    private int selectedSoundOption_2 = -1;
    private int selectedAlarmOption_2 = -1;
    /**
     * 1 routes commands over the internet in sendCommand_2; 0, the default, and every other value
     * route them over SMS.
     */
    private int selectedConnectionIndex_2 = 0;
    /**
     * Optional user number. When non-empty it is prefixed to internet commands, and it is always
     * posted as its own form field.
     */
    private String userPhoneNumber_2 = "";

    /**
     * Holds the four choice buttons of the sounds dialog so resetSoundButtonsColor_2 can reach
     * them; each opening of that dialog replaces all four entries.
     */
    private Button[] soundButtons_2 = new Button[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_settings);
        // Assigns the inherited root layout reference from the inflated activity layout.
        mainLayout = findViewById(R.id.mainLayout);

        btnSettings_2 = findViewById(R.id.btnSettings);
        btnCharge_2 = findViewById(R.id.btnCharge);
        btnInitialSettings_2 = findViewById(R.id.btnInitialSettings);
        btnShockSensor_2 = findViewById(R.id.btnShockSensor);
        btnFlasherWarning_2 = findViewById(R.id.btnFlasherWarning);
        btnStatus_2 = findViewById(R.id.btnStatus);
        btnTempWarning_2 = findViewById(R.id.btnTempWarning);
        btnSounds_2 = findViewById(R.id.btnSounds);
        btnRemote_2 = findViewById(R.id.btnRemote);
        btnSleepSensor_2 = findViewById(R.id.btnSleepSensor);
        btnBack_2 = findViewById(R.id.btnBack);
        btnStartMode_2 = findViewById(R.id.btnStartMode);
        btnFootSensor_2 = findViewById(R.id.btnFootSensor);
        btnRemoteStart_2 = findViewById(R.id.btnRemoteStart);
        btnCalibrateStart_2 = findViewById(R.id.btnCalibrateStart);
        btnCentralLock_2 = findViewById(R.id.btnCentralLock);
        btnDynamoDelay_2 = findViewById(R.id.btnDynamoDelay);
        btnResetUsers_2 = findViewById(R.id.btnResetUsers);
        btnDefaultAlarmSound_2 = findViewById(R.id.btnDefaultAlarmSound);
        btnStartKey_2 = findViewById(R.id.btnStartKey);
        btnHoodSensor_2 = findViewById(R.id.btnHoodSensor);
        btnFixedTimeStart_2 = findViewById(R.id.btnFixedTimeStart);
        btnLadariDelay_2 = findViewById(R.id.btnLadariDelay);

        btnSimOperator_2 = findViewById(R.id.btnSimOperator);

        btnStartMelody = findViewById(R.id.btnStartMelody);
        btnRemoteDoorWarning = findViewById(R.id.btnRemoteDoorWarning);
        btnTimeSettings = findViewById(R.id.btnTimeSettings);
        btnSmsCenter = findViewById(R.id.btnSmsCenter);

        // The loads below fill the fields that sendCommand_2 and sendSms_2 read, so they must
        // finish before any click handler can fire. Asking for SMS permission up front lets a
        // later SMS command avoid the missing-permission path in sendSms_2.
        requestSmsPermission_2();
        loadSelectedSim_2();
        loadDevicePhoneNumber_2();
        loadConnectionSettings_2();
        loadUserPhoneNumber_2();

        // applyStyles_2 resets every listed button to the burgundy drawable, so it must run before
        // loadButtonStates_2. Swapping the two calls would wipe the green restored from saved
        // flags.
        applyStyles_2();
        loadButtonStates_2();

        // btnSettings_2 gets its label in code, overriding the layout text, and opens the status
        // bottom sheet rather than sending a command.
        btnSettings_2.setText("اطلاعات دستگاه");
        btnSettings_2.setOnClickListener(v -> openSettingsBottomSheet_2());
        // Buttons wired straight to sendCommand_2 send a fixed command with no dialog and save no
        // flag, so their colour never changes.
        btnCharge_2.setOnClickListener(v -> sendCommand_2("sharg"));
        btnInitialSettings_2.setOnClickListener(v -> sendCommand_2("setting"));
        btnShockSensor_2.setOnClickListener(v -> showShockDialog_2());
        btnFlasherWarning_2.setOnClickListener(v -> showFlasherDialog_2());
        btnStatus_2.setOnClickListener(v -> showStatusDialog_2());
        btnStartMode_2.setOnClickListener(v -> showStartModeDialog_2());
        btnFootSensor_2.setOnClickListener(v -> showFootSensorDialog_2());
        btnTempWarning_2.setOnClickListener(v -> sendCommand_2("temp"));
        btnSounds_2.setOnClickListener(v -> showSoundsDialog_2());
        btnDefaultAlarmSound_2.setOnClickListener(v -> showDefaultAlarmSoundDialog_2());
        // These three go through the shared confirmation dialog, which sends the given command
        // only on its positive button.
        btnStartKey_2.setOnClickListener(v -> showStyledConfirmationDialog_2("تعریف کلید استارت فرمان", "fremote"));
        btnRemoteStart_2.setOnClickListener(v -> showRemoteStartWarningDialog_2());
        btnCalibrateStart_2.setOnClickListener(v -> showCalibrateStartDialog_2());
        btnCentralLock_2.setOnClickListener(v -> showCentralLockDialog_2());
        btnDynamoDelay_2.setOnClickListener(v -> showDynamoDelayDialog_2());
        btnResetUsers_2.setOnClickListener(v -> sendCommand_2("reset"));
        btnHoodSensor_2.setOnClickListener(v -> showHoodSensorDialog_2());
        btnFixedTimeStart_2.setOnClickListener(v -> showFixedTimeStartWarningDialog_2());
        btnLadariDelay_2.setOnClickListener(v -> showLadariDelayDialog_2());

        btnSimOperator_2.setOnClickListener(v -> showSimOperatorDialog_2());

        btnRemote_2.setOnClickListener(v -> showStyledConfirmationDialog_2("تعریف ریموت جدید", "remote1"));
        btnSleepSensor_2.setOnClickListener(v -> showStyledConfirmationDialog_2("تعریف سنسور هشدار خواب", "zremote"));

        btnStartMelody.setOnClickListener(v -> showStartMelodyDialog_2());
        btnRemoteDoorWarning.setOnClickListener(v -> showRemoteDoorWarningDialog_2());
        btnTimeSettings.setOnClickListener(v -> showTimeSettingsDialog_2());
        btnSmsCenter.setOnClickListener(v -> showSmsCenterDialog_2());

        // Back only finishes the activity. Nothing needs saving here because each choice already
        // stored its flag when it was picked.
        btnBack_2.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connection method and user number are re-read on every resume, so values stored
        // elsewhere while this screen was paused take effect. Device number and SIM id are read
        // only in onCreate.
        loadConnectionSettings_2();
        loadUserPhoneNumber_2();
    }

    /**
     * Reads the optional user number from car_prefs_2. A missing key gives an empty string, which
     * sendViaInternet_2 treats as no prefix.
     */
    private void loadUserPhoneNumber_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        userPhoneNumber_2 = prefs.getString("user_phone", "");
    }

    /**
     * A missing key yields 0, so until a method is stored every command goes over SMS.
     */
    private void loadConnectionSettings_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedConnectionIndex_2 = prefs.getInt("connection_method", 0);
    }

    // Connection method 1 sends over the internet, anything else by SMS
    private void sendCommand_2(String cmd) {
        if (selectedConnectionIndex_2 == 1) {
            sendViaInternet_2(cmd);
        } else {
            // The device number is not checked here; sendSms_2 rejects an empty number with its
            // own toast.
            sendSms_2(devicePhoneNumber_2, cmd);
        }
    }

    /**
     * Command endpoints for sendViaInternetRequest_2. The first is always tried first, the second
     * at most once, after an error on the first.
     */
    private static final String URL_SEND_COMMAND_2 = "https://carserver.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK_2 = "https://backup.carserver.example/send-net.php";

    /**
     * Reads the login serial and token from login_2 with a null default. A missing value stops the
     * send with a toast before any request is built.
     */
    private void sendViaInternet_2(String command) {
        SharedPreferences prefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial = prefs.getString("username", null);
        String token = prefs.getString("token", null);

        if (serial == null || token == null) {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: command temp with stored user number N becomes "N temp"; with no stored number
        // the command goes out bare.
        String combinedCommand = command;
        if (!userPhoneNumber_2.isEmpty()) {
            combinedCommand = userPhoneNumber_2 + " " + command;
        }

        // Always starts with isMainServer true, which allows exactly one fallback attempt.
        sendViaInternetRequest_2(URL_SEND_COMMAND_2, serial, token, combinedCommand, true);
    }

    /**
     * Posts the command as form fields and reports the outcome by toast. Only a transport or HTTP
     * error triggers the fallback. A reply that parses with status false, or that fails to parse,
     * is reported and not retried. With isMainServer false the error branch only toasts, so each
     * command makes at most two requests.
     */
    private void sendViaInternetRequest_2(String url, String serial, String token, String command, boolean isMainServer) {
        // The app's one request queue takes every call, including the fallback retry.
        RequestQueue queue = VolleyQueue.get(this);
        // Each attempt, the fallback included, shows its own loading toast and cancels it when
        // that attempt answers.
        Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
        loadingToast.show();

        StringRequest req = new StringRequest(Request.Method.POST, url,
                response -> {
                    loadingToast.cancel();
                    // getBoolean throws if status is missing or not a boolean, and getString
                    // throws if msg is missing on a false status. Both land in the catch and show
                    // the invalid-reply toast.
                    try {
                        org.json.JSONObject res = new org.json.JSONObject(response);
                        if (res.getBoolean("status")) {
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = res.getString("msg");
                            Toast.makeText(this, "خطا: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingToast.cancel();
                    // Passing false on the retry makes a second error end in a toast instead of
                    // another retry.
                    if (isMainServer) {
                        sendViaInternetRequest_2(URL_SEND_COMMAND_FALLBACK_2, serial, token, command, false);
                    } else {
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber_2);
                return params;
            }
        };
        queue.add(req);
    }

    /**
     * Information dialog opened after a default alarm sound is submitted. Its only button closes
     * it, and it sends nothing.
     */
    private void showAlarmInfoDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("راهنمای عملکرد دزدگیر");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        tv.setText("\u06a9\u0627\u0631\u0628\u0631 \u0645\u062d\u062a\u0631\u0645 \n\n\u067e\u0633 \u0627\u0632 \u062b\u0628\u062a \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u060c \u062f\u0631 \u0635\u0648\u0631\u062a \u0628\u0631\u0648\u0632 \u0647\u0631\u06af\u0648\u0646\u0647 \u062d\u0627\u062f\u062b\u0647 \u0646\u0638\u06cc\u0631 \u0636\u0631\u0628\u0647 \u0628\u0647 \u062e\u0648\u062f\u0631\u0648 \u06cc\u0627 \u0628\u0627\u0632 \u0634\u062f\u0646 \u063a\u06cc\u0631\u0645\u062c\u0627\u0632 \u062f\u0631\u0628\u200c\u0647\u0627\u060c \u0627\u0628\u062a\u062f\u0627 \u0635\u062f\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u067e\u062e\u0634 \u0634\u062f\u0647 \u0648 \u0633\u067e\u0633 \u062e\u0648\u062f\u0631\u0648 \u0628\u0627 \u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u06a9\u0627\u0631\u0628\u0631 \u062a\u0645\u0627\u0633 \u062e\u0648\u0627\u0647\u062f \u06af\u0631\u0641\u062a.\n\n\u062f\u0631 \u0635\u0648\u0631\u062a \u067e\u0627\u0633\u062e \u0628\u0647 \u062a\u0645\u0627\u0633\u060c \u062a\u0644\u0641\u0646 \u06af\u0648\u06cc\u0627 \u0641\u0639\u0627\u0644 \u0634\u062f\u0647 \u0648 \u0628\u0627 \u0641\u0634\u0631\u062f\u0646 \u06a9\u0644\u06cc\u062f \u0647\u0627\u06cc \u0645\u0631\u0628\u0648\u0637\u0647\u060c \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u062f\u0633\u062a\u0648\u0631\u0627\u062a \u0635\u0648\u062a\u06cc (\u062d\u062a\u06cc \u067e\u062e\u0634 \u0635\u062f\u0627\u06cc \u062e\u0648\u062f \u0627\u0632 \u0628\u0644\u0646\u062f\u06af\u0648\u06cc \u0634\u06cc\u067e\u0648\u0631\u06cc) \u0631\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u06cc\u06cc\u062f.");
        tv.setTextSize(13);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextColor(Color.BLACK);

        layout.addView(tv);
        builder.setView(layout);

        builder.setPositiveButton("متوجه شدم", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        // The rounded background is set on the window before show(), so the dialog first appears
        // with it.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();

        // Runs after show() because AlertDialog builds its button views only when shown. Called
        // earlier, getButton would return null and nothing would be styled.
        styleDialogButtons(dialog);
    }

    /**
     * Shared confirmation used for remote pairing, the sleep sensor, the start key and both
     * calibration options. The command goes out only on the positive button; cancelling sends
     * nothing. It does not assign optionDialog, so an option dialog open underneath keeps its
     * reference.
     */
    private void showStyledConfirmationDialog_2(String title, String command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        String text = "لطفا داخل خودرو نشسته و فرامین سخنگو را انجام دهید چنانکه داخل خودرو نشستید کلید تایید را لمس کنید";
        tv.setText(text);
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        layout.addView(tv);

        builder.setView(layout);

        builder.setPositiveButton("تایید", (d, w) -> {
            sendCommand_2(command);
            d.dismiss();
        });
        builder.setNegativeButton("لغو", (d, w) -> d.dismiss());

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();

        styleDialogButtons(dialog);
    }

    /**
     * Makes the positive and negative buttons black and bold. Each is null-checked because a
     * dialog may lack one, and a null dialog is a no-op.
     */
    private void styleDialogButtons(AlertDialog dialog) {
        if (dialog == null) return;
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(Color.BLACK);
            btnPositive.setTypeface(null, Typeface.BOLD);
        }
        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnNegative != null) {
            btnNegative.setTextColor(Color.BLACK);
            btnNegative.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Two-choice pattern shared by most option dialogs. On a pick, the chosen button turns green
     * and the other burgundy, the command is sent, the flag is saved, the main button is
     * recoloured and optionDialog is dismissed. Here, enable sends shok1 and saves true; disable
     * sends shok0 and saves false.
     */
    private void showShockDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("سنسور ضربه");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("shok1");
            saveButtonState_2("btn_shock_sensor_state_2", true);
            updateButtonColor(btnShockSensor_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("shok0");
            saveButtonState_2("btn_shock_sensor_state_2", false);
            updateButtonColor(btnShockSensor_2, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        // optionDialog must point at this dialog before any button can be pressed, because the
        // handlers above dismiss through it. Opening another option dialog reassigns it.
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    private void showFlasherDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("هشدار فلاشر و باز بودن درب ها");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        // Enable sends rahnemaon and saves true; disable sends rahnemaoff and saves false.
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("rahnemaon");
            saveButtonState_2("btn_flasher_warning_state_2", true);
            updateButtonColor(btnFlasherWarning_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("rahnemaoff");
            saveButtonState_2("btn_flasher_warning_state_2", false);
            updateButtonColor(btnFlasherWarning_2, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * The first choice sends vazkh with flag true and the second sends vazdn with flag false, so
     * the main button is green only after the first choice.
     */
    private void showStatusDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("وضعیت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button car = createBurgundyButton_2("خودرو");
        Button dynamo = createBurgundyButton_2("دینام");
        car.setOnClickListener(v -> {
            changeButtonColor(car, Color.GREEN);
            changeButtonColor(dynamo, Color.parseColor("#800000"));
            sendCommand_2("vazkh");
            saveButtonState_2("btn_status_state_2", true);
            updateButtonColor(btnStatus_2, true);
            optionDialog.dismiss();
        });
        dynamo.setOnClickListener(v -> {
            changeButtonColor(dynamo, Color.GREEN);
            changeButtonColor(car, Color.parseColor("#800000"));
            sendCommand_2("vazdn");
            saveButtonState_2("btn_status_state_2", false);
            updateButtonColor(btnStatus_2, false);
            optionDialog.dismiss();
        });
        layout.addView(car);
        layout.addView(dynamo);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Three-way choice sending swith, keyless or disremotest. Every option saves true under
     * btn_start_mode_state_2, so the main button turns green after any pick, and the flag does not
     * record which mode was sent.
     */
    private void showStartModeDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("حالت استارت زنی");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button switch1 = createBurgundyButton_2("سوئیچ");
        Button keyless = createBurgundyButton_2("کیلس لمسی");
        Button disable = createBurgundyButton_2("قطع کیلس و سوئیچ");

        switch1.setOnClickListener(v -> {
            changeButtonColor(switch1, Color.GREEN);
            changeButtonColor(keyless, Color.parseColor("#800000"));
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("swith");
            saveButtonState_2("btn_start_mode_state_2", true);
            updateButtonColor(btnStartMode_2, true);
            optionDialog.dismiss();
        });
        keyless.setOnClickListener(v -> {
            changeButtonColor(keyless, Color.GREEN);
            changeButtonColor(switch1, Color.parseColor("#800000"));
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("keyless");
            saveButtonState_2("btn_start_mode_state_2", true);
            updateButtonColor(btnStartMode_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(switch1, Color.parseColor("#800000"));
            changeButtonColor(keyless, Color.parseColor("#800000"));
            sendCommand_2("disremotest");
            saveButtonState_2("btn_start_mode_state_2", true);
            updateButtonColor(btnStartMode_2, true);
            optionDialog.dismiss();
        });
        layout.addView(switch1);
        layout.addView(keyless);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Enable sends enablepir and saves true; disable sends disablepir and saves false.
     */
    private void showFootSensorDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("سنسور صندوق پران با پا");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("enablepir");
            saveButtonState_2("btn_foot_sensor_state_2", true);
            updateButtonColor(btnFootSensor_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("disablepir");
            saveButtonState_2("btn_foot_sensor_state_2", false);
            updateButtonColor(btnFootSensor_2, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Warning step before the remote start options. Only the positive button continues, dismissing
     * this dialog first and then opening showRemoteStartDialog_2; cancelling sends nothing.
     */
    private void showRemoteStartWarningDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("هشدار ایمنی");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        String text = "کاربر محترم در مواقع اضطراری یا چنانکه دستی خودرو خراب شده و یا نیاز به استارت از ریموت و گوشی ندارید میتوانید موقتا استارت از راه دور را غیرفعال نمایید";
        tv.setText(text);
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);

        layout.addView(tv);
        builder.setView(layout);

        builder.setPositiveButton("تایید و ادامه", (dialog, which) -> {
            dialog.dismiss();
            showRemoteStartDialog_2();
        });

        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();

        styleDialogButtons(dialog);
    }

    /**
     * Enable sends enablest and saves true; disable sends disablest and saves false.
     */
    private void showRemoteStartDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("استارت از راه دور");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("enablest");
            saveButtonState_2("btn_remote_start_state_2", true);
            updateButtonColor(btnRemoteStart_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("disablest");
            saveButtonState_2("btn_remote_start_state_2", false);
            updateButtonColor(btnRemoteStart_2, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Warning step before the fixed time options. Confirming closes it and opens
     * showFixedTimeStartDialog_2; cancelling sends nothing.
     */
    private void showFixedTimeStartWarningDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("توجه مهم");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        String text = "\u0644\u0637\u0641\u0627\u064b \u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u06cc\u062f \u06a9\u0647 \u062f\u0631 \u0635\u0648\u0631\u062a \u0639\u062f\u0645 \u0647\u0645\u062e\u0648\u0627\u0646\u06cc \u062f\u06cc\u0646\u0627\u0645 \u062e\u0648\u062f\u0631\u0648 \u0628\u0627 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u06a9\u0627\u0644\u06cc\u0628\u0631\u0647 \u0627\u0633\u062a\u0627\u0631\u062a\u060c \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u0627\u0632 \u0642\u0627\u0628\u0644\u06cc\u062a \"\u0627\u0633\u062a\u0627\u0631\u062a \u062b\u0627\u0628\u062a \u0632\u0645\u0627\u0646\" \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f.\n\n" +
                "\u0632\u0645\u0627\u0646 \u0627\u0633\u062a\u0627\u0631\u062a \u0631\u0627 \u0645\u062a\u0646\u0627\u0633\u0628 \u0628\u0627 \u0645\u062f\u0644 \u062e\u0648\u062f\u0631\u0648 \u0648 \u0645\u062f\u062a \u0632\u0645\u0627\u0646 \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u0631\u0648\u0634\u0646 \u0634\u062f\u0646 \u062e\u0648\u062f\u0631\u0648 \u062a\u0646\u0638\u06cc\u0645 \u0641\u0631\u0645\u0627\u06cc\u06cc\u062f.";
        tv.setText(text);
        tv.setTextSize(14);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextColor(Color.BLACK);

        layout.addView(tv);
        builder.setView(layout);

        builder.setPositiveButton("تایید و ادامه", (dialog, which) -> {
            dialog.dismiss();
            showFixedTimeStartDialog_2();
        });

        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();

        styleDialogButtons(dialog);
    }

    /**
     * Six duration buttons, each sending one command from a parallel array and then closing
     * through optionDialog.
     */
    private void showFixedTimeStartDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیم زمان استارت ثابت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button[] buttons = new Button[]{
                createBurgundyButton_2("۰.۵ ثانیه"),
                createBurgundyButton_2("۱ ثانیه"),
                createBurgundyButton_2("۱.۵ ثانیه"),
                createBurgundyButton_2("۲ ثانیه"),
                createBurgundyButton_2("۲.۵ ثانیه"),
                createBurgundyButton_2("۳ ثانیه")
        };
        // Index i of buttons sends commands[i]; for example the third button (index 2) sends
        // stt15. Every choice saves true, so the main button goes green whichever time is picked.
        String[] commands = new String[]{"stt5", "stt10", "stt15", "stt20", "stt25", "stt30"};

        // Each handler resets the other five to burgundy before marking its own green. That order
        // leaves exactly one green button.
        buttons[0].setOnClickListener(v -> {
            resetTimeButtonsColor(buttons, buttons[0]);
            changeButtonColor(buttons[0], Color.GREEN);
            sendCommand_2(commands[0]);
            saveButtonState_2("btn_fixed_time_start_state_2", true);
            updateButtonColor(btnFixedTimeStart_2, true);
            optionDialog.dismiss();
        });
        buttons[1].setOnClickListener(v -> {
            resetTimeButtonsColor(buttons, buttons[1]);
            changeButtonColor(buttons[1], Color.GREEN);
            sendCommand_2(commands[1]);
            saveButtonState_2("btn_fixed_time_start_state_2", true);
            updateButtonColor(btnFixedTimeStart_2, true);
            optionDialog.dismiss();
        });
        buttons[2].setOnClickListener(v -> {
            resetTimeButtonsColor(buttons, buttons[2]);
            changeButtonColor(buttons[2], Color.GREEN);
            sendCommand_2(commands[2]);
            saveButtonState_2("btn_fixed_time_start_state_2", true);
            updateButtonColor(btnFixedTimeStart_2, true);
            optionDialog.dismiss();
        });
        buttons[3].setOnClickListener(v -> {
            resetTimeButtonsColor(buttons, buttons[3]);
            changeButtonColor(buttons[3], Color.GREEN);
            sendCommand_2(commands[3]);
            saveButtonState_2("btn_fixed_time_start_state_2", true);
            updateButtonColor(btnFixedTimeStart_2, true);
            optionDialog.dismiss();
        });
        buttons[4].setOnClickListener(v -> {
            resetTimeButtonsColor(buttons, buttons[4]);
            changeButtonColor(buttons[4], Color.GREEN);
            sendCommand_2(commands[4]);
            saveButtonState_2("btn_fixed_time_start_state_2", true);
            updateButtonColor(btnFixedTimeStart_2, true);
            optionDialog.dismiss();
        });
        buttons[5].setOnClickListener(v -> {
            resetTimeButtonsColor(buttons, buttons[5]);
            changeButtonColor(buttons[5], Color.GREEN);
            sendCommand_2(commands[5]);
            saveButtonState_2("btn_fixed_time_start_state_2", true);
            updateButtonColor(btnFixedTimeStart_2, true);
            optionDialog.dismiss();
        });

        // Buttons are added in array order, so their screen order matches the index-to-command
        // pairing.
        for (Button btn : buttons) layout.addView(btn);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Sets burgundy on every non-null button except the one passed as exception, compared by
     * reference.
     */
    private void resetTimeButtonsColor(Button[] buttons, Button exception) {
        for (Button btn : buttons) {
            if (btn != null && btn != exception) {
                changeButtonColor(btn, Color.parseColor("#800000"));
            }
        }
    }

    /**
     * Builds its own cancel button inside a ScrollView instead of using AlertDialog buttons, so
     * the long guidance text can scroll above the two choices.
     */
    private void showCalibrateStartDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("کالیبره استارت خودرو");

        ScrollView scrollView = new ScrollView(this);
        // This local mainLayout shadows the inherited field of the same name and holds only this
        // dialog's content.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        int paddingPx = 20;
        mainLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        mainLayout.setGravity(Gravity.CENTER);

        TextView tvMessage = new TextView(this);
        String msg = "\u06f1. \u0686\u0646\u0627\u0646\u0686\u0647 \u062d\u0627\u0644\u062a \u067e\u06cc\u0634\u0641\u0631\u0636 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0648\u062f\u060c \u062d\u0627\u0644\u062a \u0627\u0648\u0644\u06cc\u0647 \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0627\u0631\u062a \u0632\u0646\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0645\u06cc \u0634\u0648\u062f \u06a9\u0647 \u0628\u06cc\u0634\u062a\u0631\u06cc\u0646 \u0645\u062f\u062a \u0627\u0633\u062a\u0627\u0631\u062a \u0632\u0646\u06cc \u0631\u0627 \u062f\u0627\u0631\u062f \u06a9\u0647 \u0645\u0639\u0645\u0648\u0644\u0627 \u0628\u0631\u0627\u06cc \u062e\u0648\u062f\u0631\u0648 \u062f\u0646\u0627 \u0648\u2026 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc \u0634\u0648\u062f.\n\n" +
                "\u06f2. \u0628\u0639\u062f \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u062d\u0627\u0644\u062a \u067e\u06cc\u0634\u0641\u0631\u0636 \u0627\u06af\u0631 \u062e\u0648\u062f\u0631\u0648 \u0627\u0633\u062a\u0627\u0631\u062a \u0627\u0636\u0627\u0641\u06cc \u0628\u062e\u0648\u0631\u062f\u060c \u06cc\u06a9\u0628\u0627\u0631 \u06a9\u0627\u0644\u06cc\u0628\u0631\u0647 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u06cc\u06a9 \u0648\u0627\u062d\u062f \u0627\u0632 \u0627\u0633\u062a\u0627\u0631\u062a \u0632\u0646\u06cc \u06a9\u0645 \u06a9\u0646\u062f\u060c \u0645\u062c\u062f\u062f \u062a\u0633\u062a \u06a9\u0646\u06cc\u062f \u0627\u06af\u0631 \u0628\u0627\u0632\u0647\u0645 \u0627\u0633\u062a\u0627\u0631\u062a \u0627\u0636\u0627\u0641\u06cc \u062e\u0648\u0631\u062f \u0645\u062c\u062f\u062f \u06a9\u0627\u0644\u06cc\u0628\u0631\u0647 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u06cc\u06a9 \u0648\u0627\u062d\u062f \u062f\u06cc\u06af\u0631\u0627\u0632 \u0627\u0633\u062a\u0627\u0631\u062a \u0632\u0646\u06cc \u06a9\u0645 \u06a9\u0646\u062f .\n\n" +
                "(\u062f\u0642\u062a \u0634\u0648\u062f \u06a9\u0647 \u062a\u0627 \u06f8 \u0628\u0627\u0631 \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u06a9\u0627\u0644\u06cc\u0628\u0631\u0647 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u062f\u0633\u062a\u06af\u0627\u0647 \u06a9\u0627\u0644\u06cc\u0628\u0631\u0647 \u0634\u062f\u0647 \u0648 \u0627\u0633\u062a\u0627\u0631\u062a \u0627\u0636\u0627\u0641\u06cc \u0646\u062e\u0648\u0631\u062f . _\u0645\u0639\u0645\u0648\u0644\u0627 \u0628\u0631\u0627\u06cc \u067e\u0631\u0627\u06cc\u062f \u0648.\u067e\u0698\u0648 \u0648 \u0633\u0645\u0646\u062f\u060c \u0628\u0639\u062f \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u067e\u06cc\u0634\u0641\u0631\u0636 \u06f3 \u062a\u0627 \u06f4 \u0628\u0627\u0631 \u06a9\u0627\u0644\u06cc\u0628\u0631\u0647 \u06a9\u0627\u0641\u06cc\u0633\u062a )";
        tvMessage.setText(msg);
        tvMessage.setTextSize(14);
        tvMessage.setGravity(Gravity.RIGHT);
        tvMessage.setTextColor(Color.BLACK);
        tvMessage.setPadding(0, 0, 0, 15);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvMessage.setLayoutParams(tvParams);
        mainLayout.addView(tvMessage);

        Button btnDefault = createBurgundyButton_2("پیشفرض");
        Button btnCalibrate = createBurgundyButton_2("کالیبره");
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 10, 0, 0);
        btnDefault.setLayoutParams(btnParams);
        btnCalibrate.setLayoutParams(btnParams);
        mainLayout.addView(btnDefault);
        mainLayout.addView(btnCalibrate);

        Button btnCancel = new Button(this);
        btnCancel.setText("لغو");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(14);
        GradientDrawable cancelShape = new GradientDrawable();
        cancelShape.setColor(Color.parseColor("#555555"));
        cancelShape.setCornerRadius(50);
        btnCancel.setBackground(cancelShape);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(0, 20, 0, 20);
        btnCancel.setLayoutParams(cancelParams);
        mainLayout.addView(btnCancel);

        scrollView.addView(mainLayout);

        // A one-element array lets the cancel lambda, written before the dialog exists, reach the
        // dialog stored after create(); a plain local captured by a lambda could not be assigned
        // later.
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        // Each choice opens the shared confirmation dialog: the first with taxstoff, the second
        // with taxston. The highlight here changes as soon as the confirmation opens, and no flag
        // is saved for btnCalibrateStart_2.
        btnDefault.setOnClickListener(v -> {
            showStyledConfirmationDialog_2("تنظیم حالت پیشفرض", "taxstoff");
            changeButtonColor(btnDefault, Color.GREEN);
            changeButtonColor(btnCalibrate, Color.parseColor("#800000"));
        });
        btnCalibrate.setOnClickListener(v -> {
            showStyledConfirmationDialog_2("کالیبره استارت", "taxston");
            changeButtonColor(btnCalibrate, Color.GREEN);
            changeButtonColor(btnDefault, Color.parseColor("#800000"));
        });
        // dialogHolder[0] is filled before show(), so it is set by the time this button can be
        // tapped; the null check guards the reference anyway.
        btnCancel.setOnClickListener(v -> {
            if (dialogHolder[0] != null) {
                dialogHolder[0].dismiss();
            }
        });

        builder.setView(scrollView);
        // Null text and listeners leave the dialog without standard buttons, so btnCancel is the
        // in-dialog way to close it.
        builder.setPositiveButton(null, null);
        builder.setNeutralButton(null, null);
        builder.setNegativeButton(null, null);

        AlertDialog dialog = builder.create();
        dialogHolder[0] = dialog;
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);

        dialog.show();

        if (dialog.getWindow() != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            int height = screenHeight - dialog.getWindow().getAttributes().windowAnimations;
            int maxHeight = (int) (displayMetrics.heightPixels * 0.85);
            // Applied after show(): the window spans the full width and is only as tall as its
            // content, with the ScrollView handling overflow.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * The first choice sends molti and saves true; the second sends xantia and saves false.
     */
    private void showCentralLockDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("عملکرد قفل مرکزی");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button normal = createBurgundyButton_2("عادی");
        Button reverse = createBurgundyButton_2("برعکس");
        normal.setOnClickListener(v -> {
            changeButtonColor(normal, Color.GREEN);
            changeButtonColor(reverse, Color.parseColor("#800000"));
            sendCommand_2("molti");
            saveButtonState_2("btn_central_lock_state_2", true);
            updateButtonColor(btnCentralLock_2, true);
            optionDialog.dismiss();
        });
        reverse.setOnClickListener(v -> {
            changeButtonColor(reverse, Color.GREEN);
            changeButtonColor(normal, Color.parseColor("#800000"));
            sendCommand_2("xantia");
            saveButtonState_2("btn_central_lock_state_2", false);
            updateButtonColor(btnCentralLock_2, false);
            optionDialog.dismiss();
        });
        layout.addView(normal);
        layout.addView(reverse);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Three-way choice where only the first option saves true: ladari0 stores true, while ladari1
     * and ladari2 store false. The main button is therefore green only after the first choice.
     */
    private void showLadariDelayDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تاخیر لادری درب ها");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button instant = createBurgundyButton_2("لحظه ای");
        Button delayed = createBurgundyButton_2("با تاخیر");
        Button disable = createBurgundyButton_2("غیرفعال");

        instant.setOnClickListener(v -> {
            changeButtonColor(instant, Color.GREEN);
            changeButtonColor(delayed, Color.parseColor("#800000"));
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("ladari0");
            saveButtonState_2("btn_ladari_delay_state_2", true);
            updateButtonColor(btnLadariDelay_2, true);
            optionDialog.dismiss();
        });
        delayed.setOnClickListener(v -> {
            changeButtonColor(delayed, Color.GREEN);
            changeButtonColor(instant, Color.parseColor("#800000"));
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("ladari1");
            saveButtonState_2("btn_ladari_delay_state_2", false);
            updateButtonColor(btnLadariDelay_2, false);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(instant, Color.parseColor("#800000"));
            changeButtonColor(delayed, Color.parseColor("#800000"));
            sendCommand_2("ladari2");
            saveButtonState_2("btn_ladari_delay_state_2", false);
            updateButtonColor(btnLadariDelay_2, false);
            optionDialog.dismiss();
        });
        layout.addView(instant);
        layout.addView(delayed);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Enable sends txdinamon and saves true; disable sends txdinamoff and saves false.
     */
    private void showDynamoDelayDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تاخیر در عملکرد دینام");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("txdinamon");
            saveButtonState_2("btn_dynamo_delay_state_2", true);
            updateButtonColor(btnDynamoDelay_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("txdinamoff");
            saveButtonState_2("btn_dynamo_delay_state_2", false);
            updateButtonColor(btnDynamoDelay_2, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Enable sends kaput1 and saves true; disable sends kaput0 and saves false.
     */
    private void showHoodSensorDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("سنسور کاپوت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("kaput1");
            saveButtonState_2("btn_hood_sensor_state_2", true);
            updateButtonColor(btnHoodSensor_2, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("kaput0");
            saveButtonState_2("btn_hood_sensor_state_2", false);
            updateButtonColor(btnHoodSensor_2, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * The first four options only preview a sound and record the choice; nothing is sent until
     * submit. The fifth button opens the recording guidance instead of setting an option.
     */
    private void showDefaultAlarmSoundDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("صدای پیشفرض دزدگیر");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button v1 = createBurgundyButton_2("فاصله بگیرید");
        Button v2 = createBurgundyButton_2("صدای کیان");
        Button v3 = createBurgundyButton_2("صدای سگ");
        Button v4 = createBurgundyButton_2("صدای شلیک");
        Button v5 = createBurgundyButton_2("صدای ضبط شده کاربر");
        Button submit = createBurgundyButton_2("ثبت");

        // The array lets each handler clear the highlight on all five before marking its own
        // green.
        Button[] buttons = {v1, v2, v3, v4, v5};

        // The option number feeds both the previewed raw resource (voc1) and the command sent on
        // submit (voc1).
        v1.setOnClickListener(v -> {
            selectedAlarmOption_2 = 1;
            playSound_2("voc1.mp3");
            resetAlarmButtonsColor(buttons);
            changeButtonColor(v1, Color.GREEN);
        });
        v2.setOnClickListener(v -> {
            selectedAlarmOption_2 = 2;
            playSound_2("voc2.mp3");
            resetAlarmButtonsColor(buttons);
            changeButtonColor(v2, Color.GREEN);
        });
        v3.setOnClickListener(v -> {
            selectedAlarmOption_2 = 3;
            playSound_2("voc3.mp3");
            resetAlarmButtonsColor(buttons);
            changeButtonColor(v3, Color.GREEN);
        });
        v4.setOnClickListener(v -> {
            selectedAlarmOption_2 = 4;
            playSound_2("voc4.mp3");
            resetAlarmButtonsColor(buttons);
            changeButtonColor(v4, Color.GREEN);
        });
        v5.setOnClickListener(v -> showUserRecordedSoundDialog_2());

        // Submit maps the stored option 1 to 5 onto voc1 to voc5. Example: option 3 sends voc3,
        // saves true, dismisses optionDialog and opens the alarm info dialog. With -1 or any other
        // value the command stays empty, a toast asks for a choice, and the dialog stays open
        // because submit is a plain button.
        submit.setOnClickListener(v -> {
            String command = "";
            if (selectedAlarmOption_2 == 1) command = "voc1";
            else if (selectedAlarmOption_2 == 2) command = "voc2";
            else if (selectedAlarmOption_2 == 3) command = "voc3";
            else if (selectedAlarmOption_2 == 4) command = "voc4";
            else if (selectedAlarmOption_2 == 5) command = "voc5";

            if (!command.isEmpty()) {
                sendCommand_2(command);
                saveButtonState_2("btn_default_alarm_sound_state_2", true);
                updateButtonColor(btnDefaultAlarmSound_2, true);
                // Dismissed before the info dialog opens; showAlarmInfoDialog_2 does not reassign
                // optionDialog.
                optionDialog.dismiss();
                showAlarmInfoDialog_2();
            } else {
                Toast.makeText(this, "لطفاً ابتدا یک گزینه را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        layout.addView(v1);
        layout.addView(v2);
        layout.addView(v3);
        layout.addView(v4);
        layout.addView(v5);
        layout.addView(submit);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Unlike resetTimeButtonsColor there is no exception, so callers set the green afterwards.
     */
    private void resetAlarmButtonsColor(Button[] buttons) {
        for (Button btn : buttons) {
            if (btn != null) changeButtonColor(btn, Color.parseColor("#800000"));
        }
    }

    /**
     * Guidance step before recording. The positive button closes it and opens
     * showRecordActionsDialog_2, which assigns optionDialog anew while the alarm dialog beneath
     * stays open.
     */
    private void showUserRecordedSoundDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("راهنمای ضبط صدا");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        tv.setText("\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc\n\n\u062c\u0647\u062a \u0627\u0639\u0645\u0627\u0644 \u0635\u062f\u0627\u06cc \u0634\u062e\u0635\u06cc \u0628\u0631 \u0631\u0648\u06cc \u062f\u0632\u062f\u06af\u06cc\u0631\u060c \u0644\u0637\u0641\u0627\u064b \u0636\u0645\u0646 \u0627\u0633\u062a\u0642\u0631\u0627\u0631 \u062f\u0631 \u062f\u0627\u062e\u0644 \u062e\u0648\u062f\u0631\u0648 \u0648 \u0641\u0631\u0627\u0647\u0645 \u0646\u0645\u0648\u062f\u0646 \u0645\u062d\u06cc\u0637\u06cc \u0622\u0631\u0627\u0645\u060c \u067e\u0633 \u0627\u0632 \u0644\u0645\u0633 \u06af\u0632\u06cc\u0646\u0647 \u00ab\u0636\u0628\u0637 \u0635\u062f\u0627\u00bb \u0648 \u0634\u0646\u06cc\u062f\u0646 \u0633\u06cc\u06af\u0646\u0627\u0644 \u0628\u0648\u0642\u060c \u0641\u0631\u0622\u06cc\u0646\u062f \u0636\u0628\u0637 (\u062d\u062f\u0627\u06a9\u062b\u0631 \u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647) \u0631\u0627 \u0622\u063a\u0627\u0632 \u0646\u0645\u0627\u06cc\u06cc\u062f. \u062f\u0631 \u067e\u0627\u06cc\u0627\u0646\u060c \u0628\u0627 \u0644\u0645\u0633 \u06af\u0632\u06cc\u0646\u0647 \u00ab\u0635\u062f\u0627\u06cc \u0636\u0628\u0637 \u0634\u062f\u0647\u00bb\u060c \u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0627\u0639\u0645\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f.\u0686\u0646\u0627\u0646\u06a9\u0647 \u0642\u0628\u0644\u0627 \u0635\u062f\u0627\u06cc\u06cc \u0636\u0628\u0637 \u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f \u0628\u0627 \u0644\u0645\u0633 \u0635\u062f\u0627\u06cc \u0636\u0628\u0637 \u0634\u062f\u0647 \u060c\u0635\u062f\u0627\u06cc \u0642\u0628\u0644\u06cc \u0627\u0639\u0645\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f \u0648 \u0628\u0627 \u0636\u0628\u0637 \u0645\u062c\u062f\u062f \u0646\u06cc\u0632 \u0635\u062f\u0627\u06cc \u062c\u062f\u06cc\u062f \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u062e\u0648\u0627\u0647\u062f \u0634\u062f.\n\n\u0686\u0646\u0627\u0646\u0686\u0647 \u062f\u0627\u062e\u0644 \u062e\u0648\u062f\u0631\u0648 \u0645\u0633\u062a\u0642\u0631 \u0634\u062f\u06cc\u062f\u060c \u06af\u0632\u06cc\u0646\u0647 \u062a\u0627\u06cc\u06cc\u062f \u0631\u0627 \u0644\u0645\u0633 \u0646\u0645\u0627\u06cc\u06cc\u062f.");
        tv.setTextSize(13);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextColor(Color.BLACK);

        layout.addView(tv);
        builder.setView(layout);

        builder.setPositiveButton("تایید", (dialog, which) -> {
            dialog.dismiss();
            showRecordActionsDialog_2();
        });

        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();

        styleDialogButtons(dialog);
    }

    /**
     * The first button sends zbt and the second sends voc5. Neither saves a flag or recolours a
     * main button.
     */
    private void showRecordActionsDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("عملیات ضبط صدا");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button record = createBurgundyButton_2("ضبط صدا");
        Button saved = createBurgundyButton_2("اعمال صدای ضبط شده");

        record.setOnClickListener(v -> {
            sendCommand_2("zbt");
            // This toast confirms only that sendCommand_2 was called; the SMS or internet path
            // reports its own result separately.
            Toast.makeText(this, "دستور ضبط ارسال شد", Toast.LENGTH_SHORT).show();
            optionDialog.dismiss();
        });

        saved.setOnClickListener(v -> {
            sendCommand_2("voc5");
            Toast.makeText(this, "صدای ضبط شده اعمال شد", Toast.LENGTH_SHORT).show();
            optionDialog.dismiss();
        });

        layout.addView(record);
        layout.addView(saved);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Four choices preview ssp1 to ssp4 and submit sends spp1 to spp4; the preview file names and
     * the command names differ in letter order.
     */
    private void showSoundsDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("صدا های قفل و باز بلندگو");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        // New buttons replace the field entries on each opening, so resetSoundButtonsColor_2
        // always works on the dialog currently shown.
        soundButtons_2[0] = createBurgundyButton_2("پیشفرض");
        soundButtons_2[1] = createBurgundyButton_2("سخنگو");
        soundButtons_2[2] = createBurgundyButton_2("ملودی");
        soundButtons_2[3] = createBurgundyButton_2("سیگنال");
        Button submit = createBurgundyButton_2("ثبت");

        soundButtons_2[0].setOnClickListener(v -> {
            selectedSoundOption_2 = 1;
            playSound_2("ssp1.mp3");
            resetSoundButtonsColor_2();
            changeButtonColor(soundButtons_2[0], Color.GREEN);
        });
        soundButtons_2[1].setOnClickListener(v -> {
            selectedSoundOption_2 = 2;
            playSound_2("ssp2.mp3");
            resetSoundButtonsColor_2();
            changeButtonColor(soundButtons_2[1], Color.GREEN);
        });
        soundButtons_2[2].setOnClickListener(v -> {
            selectedSoundOption_2 = 3;
            playSound_2("ssp3.mp3");
            resetSoundButtonsColor_2();
            changeButtonColor(soundButtons_2[2], Color.GREEN);
        });
        soundButtons_2[3].setOnClickListener(v -> {
            selectedSoundOption_2 = 4;
            playSound_2("ssp4.mp3");
            resetSoundButtonsColor_2();
            changeButtonColor(soundButtons_2[3], Color.GREEN);
        });

        // Example: after the third choice, submit sends spp3, saves true for btn_sounds_state_2
        // and dismisses. With no choice a toast asks for one, and the dialog stays open because
        // submit is a plain button.
        submit.setOnClickListener(v -> {
            String command = "";
            if (selectedSoundOption_2 == 1) command = "spp1";
            else if (selectedSoundOption_2 == 2) command = "spp2";
            else if (selectedSoundOption_2 == 3) command = "spp3";
            else if (selectedSoundOption_2 == 4) command = "spp4";

            if (!command.isEmpty()) {
                sendCommand_2(command);
                saveButtonState_2("btn_sounds_state_2", true);
                updateButtonColor(btnSounds_2, true);
                optionDialog.dismiss();
            } else {
                Toast.makeText(this, "لطفاً ابتدا یک گزینه را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        layout.addView(soundButtons_2[0]);
        layout.addView(soundButtons_2[1]);
        layout.addView(soundButtons_2[2]);
        layout.addView(soundButtons_2[3]);
        layout.addView(submit);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Walks the field array and skips empty slots, so it is harmless before the dialog has ever
     * been opened.
     */
    private void resetSoundButtonsColor_2() {
        for (Button btn : soundButtons_2) {
            if (btn != null) changeButtonColor(btn, Color.parseColor("#800000"));
        }
    }

    /**
     * Builds an option button: white text on a burgundy GradientDrawable with corner radius 50,
     * full width, with 20 px top and bottom margins. changeButtonColor relies on this background
     * being a GradientDrawable.
     */
    private Button createBurgundyButton_2(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#800000"));
        shape.setCornerRadius(50);
        btn.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 20, 0, 20);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Recolours a button made by createBurgundyButton_2. mutate() gives the drawable its own
     * state, so the new colour does not spread to other drawables sharing the same constant state.
     * A null button is a no-op.
     */
    private void changeButtonColor(Button btn, int color) {
        if (btn == null) return;
        GradientDrawable shape = (GradientDrawable) btn.getBackground();
        if (shape != null) {
            shape.mutate();
            shape.setColor(color);
            btn.setBackground(shape);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later read in the same process sees the new flag either way.
     */
    private void saveButtonState_2(String key, boolean isActive) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME_2, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, isActive);
        editor.apply();
    }

    /**
     * Recolours each stateful main button from its saved flag; a missing flag defaults to false,
     * which means burgundy. Buttons with no key here, such as charge or the SMS center, keep the
     * look set by applyStyles_2.
     */
    private void loadButtonStates_2() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME_2, MODE_PRIVATE);
        boolean shockState = prefs.getBoolean("btn_shock_sensor_state_2", false);
        updateButtonColor(btnShockSensor_2, shockState);

        boolean flasherState = prefs.getBoolean("btn_flasher_warning_state_2", false);
        updateButtonColor(btnFlasherWarning_2, flasherState);

        boolean statusState = prefs.getBoolean("btn_status_state_2", false);
        updateButtonColor(btnStatus_2, statusState);

        boolean startModeState = prefs.getBoolean("btn_start_mode_state_2", false);
        updateButtonColor(btnStartMode_2, startModeState);

        boolean footSensorState = prefs.getBoolean("btn_foot_sensor_state_2", false);
        updateButtonColor(btnFootSensor_2, footSensorState);

        boolean soundsState = prefs.getBoolean("btn_sounds_state_2", false);
        updateButtonColor(btnSounds_2, soundsState);

        boolean remoteStartState = prefs.getBoolean("btn_remote_start_state_2", false);
        updateButtonColor(btnRemoteStart_2, remoteStartState);

        boolean centralLockState = prefs.getBoolean("btn_central_lock_state_2", false);
        updateButtonColor(btnCentralLock_2, centralLockState);

        boolean dynamoDelayState = prefs.getBoolean("btn_dynamo_delay_state_2", false);
        updateButtonColor(btnDynamoDelay_2, dynamoDelayState);

        boolean calibrateStartState = prefs.getBoolean("btn_calibrate_start_state_2", false);
        updateButtonColor(btnCalibrateStart_2, calibrateStartState);

        boolean defaultAlarmSoundState = prefs.getBoolean("btn_default_alarm_sound_state_2", false);
        updateButtonColor(btnDefaultAlarmSound_2, defaultAlarmSoundState);

        boolean hoodSensorState = prefs.getBoolean("btn_hood_sensor_state_2", false);
        updateButtonColor(btnHoodSensor_2, hoodSensorState);

        boolean fixedTimeStartState = prefs.getBoolean("btn_fixed_time_start_state_2", false);
        updateButtonColor(btnFixedTimeStart_2, fixedTimeStartState);

        boolean ladariDelayState = prefs.getBoolean("btn_ladari_delay_state_2", false);
        updateButtonColor(btnLadariDelay_2, ladariDelayState);

        boolean simOperatorState = prefs.getBoolean("btn_sim_operator_state_2", false);
        updateButtonColor(btnSimOperator_2, simOperatorState);

        boolean startMelodyState = prefs.getBoolean("btn_start_melody_state", false);
        updateButtonColor(btnStartMelody, startMelodyState);

        boolean remoteDoorWarningState = prefs.getBoolean("btn_remote_door_warning_state", false);
        updateButtonColor(btnRemoteDoorWarning, remoteDoorWarningState);

        boolean timeSettingsState = prefs.getBoolean("btn_time_settings_state", false);
        updateButtonColor(btnTimeSettings, timeSettingsState);
    }

    /**
     * Active means green #008000, otherwise burgundy #800000. An existing GradientDrawable
     * background is mutated and reused, keeping its shape; any other background is replaced by a
     * new drawable with corner radius 8.
     */
    private void updateButtonColor(Button btn, boolean isActive) {
        if (btn == null) return;
        GradientDrawable shape;
        if (btn.getBackground() instanceof GradientDrawable) {
            shape = (GradientDrawable) btn.getBackground();
            shape.mutate();
        } else {
            shape = new GradientDrawable();
            shape.setCornerRadius(8);
        }
        if (isActive) shape.setColor(Color.parseColor("#008000"));
        else shape.setColor(Color.parseColor("#800000"));
        btn.setBackground(shape);
    }

    /**
     * Resolves a raw resource by name after dropping ".mp3", so "ssp2.mp3" looks up raw/ssp2. An
     * id of 0 means no such resource and gives a toast. Each call creates a MediaPlayer released
     * on completion, so quick repeated taps can overlap. Any exception is only logged.
     */
    private void playSound_2(String fileName) {
        try {
            int resId = getResources().getIdentifier(fileName.replace(".mp3", ""), "raw", getPackageName());
            if (resId != 0) {
                MediaPlayer mp = MediaPlayer.create(this, resId);
                if (mp != null) {
                    mp.start();
                    mp.setOnCompletionListener(MediaPlayer::release);
                }
            } else {
                Toast.makeText(this, "فایل صوتی یافت نشد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 when no SIM was chosen, which sendSms_2 reads as use the default manager.
     */
    private void loadSelectedSim_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        selectedSubId_2 = prefs.getInt("selected_sub_id", -1);
    }

    /**
     * Inflates the settings sheet, fills its grid from the server at once, and wires the close and
     * refresh buttons.
     */
    private void openSettingsBottomSheet_2() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_settings, null);
        bottomSheetDialog.setContentView(view);

        GridLayout gridLayout = view.findViewById(R.id.gridLayout);
        Button btnClose = view.findViewById(R.id.btnClose);
        Button btnRefresh = view.findViewById(R.id.btnRefresh);

        fetchMajol1Data_2(gridLayout);

        btnClose.setOnClickListener(v -> bottomSheetDialog.dismiss());
        btnRefresh.setOnClickListener(v -> {
            // Refresh stamps the update time before refetching, so the last two grid cells pick up
            // the new values. It then sends the update command and shows two toasts before
            // dismissing the sheet.
            updateDateTime_2();
            sendCommand_2("update");
            Toast.makeText(this, "دستور بروزرسانی ارسال شد", Toast.LENGTH_SHORT).show();
            showCustomToast_2("لطفاً یک دقیقه صبر کرده و مجدد وارد شوید");
            fetchMajol1Data_2(gridLayout);
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * Both patterns use the device default locale; the results fill the last two grid cells.
     */
    private void updateDateTime_2() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date now = new Date();
        lastUpdateDate_2 = dateFormat.format(now);
        lastUpdateTime_2 = timeFormat.format(now);
    }

    /**
     * Custom-view toast: a burgundy rounded box with bold, white, centred text, shown for the long
     * duration at bottom centre, 100 px up.
     */
    private void showCustomToast_2(String message) {
        LinearLayout toastLayout = new LinearLayout(this);
        toastLayout.setOrientation(LinearLayout.VERTICAL);
        toastLayout.setPadding(40, 20, 40, 20);
        toastLayout.setGravity(Gravity.CENTER);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#800000"));
        shape.setCornerRadius(50);
        toastLayout.setBackground(shape);

        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);

        toastLayout.addView(textView);

        Toast toast = new Toast(this);
        toast.setView(toastLayout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }

    /**
     * Unlike sendViaInternet_2, missing login values default to empty strings and are trimmed, so
     * the request is sent even with an empty serial or token.
     */
    private void fetchMajol1Data_2(GridLayout gridLayout) {
        SharedPreferences prefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial = prefs.getString("username", "").trim();
        String token = prefs.getString("token", "").trim();
        sendMajol1Request_2(serial, token, gridLayout, false);
    }

    /**
     * Sends a GET with serial and token in the query string and reads majol1 from the JSON reply.
     * A non-empty value redraws the grid; an empty or missing one gives a toast and leaves the
     * grid as it was. An error on the primary retries once on the fallback; an error there ends in
     * a toast.
     */
    private void sendMajol1Request_2(String serial, String token, GridLayout gridLayout, boolean isFallback) {
        String baseUrl = isFallback ? URL_FALLBACK_2 : URL_PRIMARY_2;
        String finalUrl = baseUrl + "?serial=" + serial + "&token=" + token;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, finalUrl, null,
                response -> {
                    try {
                        String majol1 = response.optString("majol1", "");
                        if (!majol1.isEmpty()) {
                            updateGridLayout_2(gridLayout, majol1);
                        } else {
                            Toast.makeText(CarSettingsActivity2.this, "اطلاعات دستگاه دوم یافت نشد", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CarSettingsActivity2.this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    if (!isFallback) {
                        sendMajol1Request_2(serial, token, gridLayout, true);
                    } else {
                        Toast.makeText(CarSettingsActivity2.this, "عدم دسترسی به سرور", Toast.LENGTH_SHORT).show();
                    }
                });
        VolleyQueue.get(this).add(req);
    }

    // Each of the first ten characters of majol1 encodes one device setting
    private void updateGridLayout_2(GridLayout gridLayout, String majol1) {
        // Clearing first makes a refetch replace the cells instead of appending to them. Three
        // columns for twelve items give four rows.
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(3);
        String[] labels = {"کالیبره استارت", "استارت از راه دور", "صندوق پران با پا", "بلندگو", "سنسور ضربه", "حالت استارت", "فلاشر", "قفل مرکزی", "تاخیر دینام", "هشدار دمای غیرمجاز", "تاریخ بروزرسانی", "ساعت بروزرسانی"};
        String[] values = new String[12];
        // With fewer than ten characters, the first ten cells show the unknown label; the two date
        // cells are still filled below.
        if (majol1.length() < 10) {
            for (int i = 0; i < 10; i++) values[i] = "نامشخص";
        } else {
            // Worked example: "3p01110110" yields the third-mode label for the first cell, the 'p'
            // label for the second and the first label for the third. Then come the second of
            // three labels, the active label, the second label, unknown for the seventh cell (its
            // digit is 0), the second label, the active label, and the first label for the tenth.
            char[] chars = majol1.toCharArray();
            // getNumericValue gives 0 to 9 for digits, 10 to 35 for letters and -1 for characters
            // with no numeric value. So '0' or a symbol such as '-' hits the first branch, '1' to
            // '7' pick the matching numbered mode label, and '8', '9' or any letter fall to the
            // last branch.
            int s1 = Character.getNumericValue(chars[0]);
            if (s1 < 1) values[0] = "پیشفرض";
            else if (s1 > 0 && s1 < 2) values[0] = "حالت اول";
            else if (s1 > 1 && s1 < 3) values[0] = "حالت دوم";
            else if (s1 > 2 && s1 < 4) values[0] = "حالت سوم";
            else if (s1 > 3 && s1 < 5) values[0] = "حالت چهارم";
            else if (s1 > 4 && s1 < 6) values[0] = "حالت پنجم";
            else if (s1 > 5 && s1 < 7) values[0] = "حالت ششم";
            else if (s1 > 6 && s1 < 8) values[0] = "حالت هفتم";
            else values[0] = "سایر";

            // The second character is compared as a raw char: 'p' and 's' give the two states, and
            // anything else gives unknown.
            char s2 = chars[1];
            if (s2 == 'p') values[1] = "فعال";
            else if (s2 == 's') values[1] = "غیرفعال";
            else values[1] = "نامشخص";

            // Third character: '0' or any non-numeric symbol (value -1) gives the first label, '1'
            // the second, and '2' or higher, letters included, gives unknown.
            int s3 = Character.getNumericValue(chars[2]);
            if (s3 < 1) values[2] = "فعال";
            else if (s3 > 0 && s3 < 2) values[2] = "غیرفعال";
            else values[2] = "نامشخص";

            // Fourth character uses exact matches only: 0, 1 or 2 picks a label, and anything
            // else, including -1, is unknown.
            int s4 = Character.getNumericValue(chars[3]);
            if (s4 == 0) values[3] = "خاموش";
            else if (s4 == 1) values[3] = "معمولی";
            else if (s4 == 2) values[3] = "هوشمند";
            else values[3] = "نامشخص";

            // Fifth character: 0 or -1 gives the first label, 1 the second, and higher values give
            // unknown.
            int s5 = Character.getNumericValue(chars[4]);
            if (s5 < 1) values[4] = "غیرفعال";
            else if (s5 > 0 && s5 < 2) values[4] = "فعال";
            else values[4] = "نامشخص";

            // Sixth character: 0 or -1 gives the first label, 1 the second and 3 the third; 2 and
            // anything above 3 are unknown.
            int s6 = Character.getNumericValue(chars[5]);
            if (s6 < 1) values[5] = "لمسی";
            else if (s6 > 0 && s6 < 2) values[5] = "سوئیچ";
            else if (s6 > 2 && s6 < 4) values[5] = "غیرفعال";
            else values[5] = "نامشخص";

            // Seventh character: only 1 and 3 are recognised; 0, 2, -1 and everything else are
            // unknown.
            int s7 = Character.getNumericValue(chars[6]);
            if (s7 > 0 && s7 < 2) values[6] = "فعال";
            else if (s7 > 2 && s7 < 4) values[6] = "غیرفعال";
            else values[6] = "نامشخص";

            // Eighth character: 0 or -1 gives the first label, 1 the second, and higher values
            // give unknown.
            int s8 = Character.getNumericValue(chars[7]);
            if (s8 < 1) values[7] = "برعکس";
            else if (s8 > 0 && s8 < 2) values[7] = "عادی";
            else values[7] = "نامشخص";

            // Ninth character: 0 or -1 gives the first label, 1 the second, and higher values give
            // unknown.
            int s9 = Character.getNumericValue(chars[8]);
            if (s9 < 1) values[8] = "غیرفعال";
            else if (s9 > 0 && s9 < 2) values[8] = "فعال";
            else values[8] = "نامشخص";

            // Tenth character: any value below 1 (0 or -1) gives the first label, and any positive
            // value, letters included, gives the second.
            int s10 = Character.getNumericValue(chars[9]);
            if (s10 < 1) values[9] = "فعال";
            else if (s10 > 0) values[9] = "غیرفعال";
            else values[9] = "نامشخص";
        }

        // Placeholders are shown when no refresh has been pressed in this activity instance.
        values[10] = lastUpdateDate_2.isEmpty() ? "----/--/--" : lastUpdateDate_2;
        values[11] = lastUpdateTime_2.isEmpty() ? "--:--" : lastUpdateTime_2;

        // labels and values both have twelve entries, so each label gets one cell, filled row by
        // row across the three columns.
        for (int i = 0; i < labels.length; i++) {
            createGridItem_2(gridLayout, labels[i], values[i], i);
        }
    }

    /**
     * Each cell is a framed vertical pair: a bold black label over a burgundy value. Width 0 with
     * column weight 1 makes the three columns share the grid width equally, and row weight 1
     * spreads the rows the same way.
     */
    private void createGridItem_2(GridLayout gridLayout, String label, String value, int index) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setGravity(Gravity.CENTER);
        itemLayout.setPadding(4, 4, 4, 4);
        itemLayout.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);

        TextView txtLabel = new TextView(this);
        txtLabel.setText(label);
        txtLabel.setTextSize(10);
        txtLabel.setTextColor(Color.BLACK);
        txtLabel.setTypeface(null, Typeface.BOLD);
        txtLabel.setGravity(Gravity.CENTER);

        TextView txtValue = new TextView(this);
        txtValue.setText(value);
        txtValue.setTextSize(11);
        txtValue.setTextColor(Color.parseColor("#800000"));
        txtValue.setGravity(Gravity.CENTER);

        itemLayout.addView(txtLabel);
        itemLayout.addView(txtValue);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.width = 0;
        params.setMargins(2, 2, 2, 2);

        itemLayout.setLayoutParams(params);
        gridLayout.addView(itemLayout);
    }

    /**
     * Sends the command text by SMS. It returns early with a toast when no device number is
     * stored, or when SEND_SMS is not granted, in which case it asks for the permission again and
     * drops this command.
     */
    private void sendSms_2(String recipient, String message) {
        if (recipient == null || recipient.isEmpty()) {
            Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده", Toast.LENGTH_SHORT).show();
            requestSmsPermission_2();
            return;
        }

        // Uses the stored subscription's SmsManager when one is set and the default otherwise. An
        // exception or a null result also falls back to the default manager.
        android.telephony.SmsManager smsManager;
        try {
            if (selectedSubId_2 != -1) {
                smsManager = android.telephony.SmsManager.getSmsManagerForSubscriptionId(selectedSubId_2);
            } else {
                smsManager = android.telephony.SmsManager.getDefault();
            }
        } catch (Exception e) {
            smsManager = android.telephony.SmsManager.getDefault();
        }

        if (smsManager == null) smsManager = android.telephony.SmsManager.getDefault();

        try {
            // From Android 12 (S) on, the text is split and sent as a multipart message with the
            // same sent PendingIntent for every part. FLAG_IMMUTABLE satisfies the rule that
            // PendingIntents on S and later declare mutability. Older versions send a single text
            // message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(recipient, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(recipient, null, message, null, null);
            }
            // Shown once the manager accepted the call; it does not confirm delivery. An exception
            // from the manager shows its message in a long toast instead.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty when unset, which sendSms_2 reports as no car number.
     */
    private void loadDevicePhoneNumber_2() {
        SharedPreferences prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        devicePhoneNumber_2 = prefs.getString("car_phone", "");
    }

    /**
     * The first choice sends music1 and saves true; the second sends music0 and saves false. The
     * first choice is added above the second.
     */
    private void showStartMelodyDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ملودی استارت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button music1 = createBurgundyButton_2("فعال");
        Button music0 = createBurgundyButton_2("غیرفعال");
        music1.setText("فعال");
        music0.setText("غیرفعال");

        music0.setOnClickListener(v -> {
            changeButtonColor(music0, Color.GREEN);
            changeButtonColor(music1, Color.parseColor("#800000"));
            sendCommand_2("music0");
            saveButtonState_2("btn_start_melody_state", false);
            updateButtonColor(btnStartMelody, false);
            optionDialog.dismiss();
        });

        music1.setOnClickListener(v -> {
            changeButtonColor(music1, Color.GREEN);
            changeButtonColor(music0, Color.parseColor("#800000"));
            sendCommand_2("music1");
            saveButtonState_2("btn_start_melody_state", true);
            updateButtonColor(btnStartMelody, true);
            optionDialog.dismiss();
        });

        layout.addView(music1);
        layout.addView(music0);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Enable sends rem1 and saves true; disable sends rem0 and saves false.
     */
    private void showRemoteDoorWarningDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("هشدار باز شدن درب با ریموت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button enable = createBurgundyButton_2("فعال");
        Button disable = createBurgundyButton_2("غیرفعال");
        enable.setOnClickListener(v -> {
            changeButtonColor(enable, Color.GREEN);
            changeButtonColor(disable, Color.parseColor("#800000"));
            sendCommand_2("rem1");
            saveButtonState_2("btn_remote_door_warning_state", true);
            updateButtonColor(btnRemoteDoorWarning, true);
            optionDialog.dismiss();
        });
        disable.setOnClickListener(v -> {
            changeButtonColor(disable, Color.GREEN);
            changeButtonColor(enable, Color.parseColor("#800000"));
            sendCommand_2("rem0");
            saveButtonState_2("btn_remote_door_warning_state", false);
            updateButtonColor(btnRemoteDoorWarning, false);
            optionDialog.dismiss();
        });
        layout.addView(enable);
        layout.addView(disable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * The first choice sends rtc1 and saves true; the second sends rtc0 and saves false.
     */
    private void showTimeSettingsDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیمات ساعت دستگاه");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);
        Button autoOp = createBurgundyButton_2("اتوماتیک اپراتور");
        Button autoServer = createBurgundyButton_2("اتوماتیک سرور");
        autoOp.setOnClickListener(v -> {
            changeButtonColor(autoOp, Color.GREEN);
            changeButtonColor(autoServer, Color.parseColor("#800000"));
            sendCommand_2("rtc1");
            saveButtonState_2("btn_time_settings_state", true);
            updateButtonColor(btnTimeSettings, true);
            optionDialog.dismiss();
        });
        autoServer.setOnClickListener(v -> {
            changeButtonColor(autoServer, Color.GREEN);
            changeButtonColor(autoOp, Color.parseColor("#800000"));
            sendCommand_2("rtc0");
            saveButtonState_2("btn_time_settings_state", false);
            updateButtonColor(btnTimeSettings, false);
            optionDialog.dismiss();
        });
        layout.addView(autoOp);
        layout.addView(autoServer);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Takes a phone-type number and sends csms, then the number, then a closing double quote;
     * input 12345 sends csms12345". Empty input only shows a toast. The full command text is
     * echoed in the confirmation toast.
     */
    private void showSmsCenterDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیم شماره مرکز پیام");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("+9891100500");
        input.setHintTextColor(android.graphics.Color.GRAY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(50, 20, 50, 20);
        input.setLayoutParams(lp);
        builder.setView(input);
        builder.setPositiveButton("ارسال", (dialog, which) -> {
            String userNumber = input.getText().toString().trim();
            if (userNumber.isEmpty()) {
                Toast.makeText(CarSettingsActivity2.this, "لطفاً شماره را وارد کنید", Toast.LENGTH_SHORT).show();
            } else {
                String commandString = "csms" + userNumber + "\"";
                sendCommand_2(commandString);
                Toast.makeText(CarSettingsActivity2.this, "دستور ارسال شد: " + commandString, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("لغو", (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Applies the burgundy drawable and white text to 27 layout buttons; the null check skips any
     * id the layout lacks. btnBack is not in the list and keeps its layout style.
     */
    private void applyStyles_2() {
        int[] btnIds = {R.id.btnSettings, R.id.btnCharge, R.id.btnInitialSettings, R.id.btnShockSensor,
                R.id.btnFlasherWarning, R.id.btnStatus, R.id.btnTempWarning, R.id.btnSounds,
                R.id.btnRemote, R.id.btnSleepSensor, R.id.btnStartMode, R.id.btnFootSensor,
                R.id.btnRemoteStart, R.id.btnCalibrateStart, R.id.btnCentralLock,
                R.id.btnDynamoDelay, R.id.btnResetUsers, R.id.btnDefaultAlarmSound,
                R.id.btnStartKey, R.id.btnHoodSensor, R.id.btnFixedTimeStart,
                R.id.btnLadariDelay, R.id.btnSimOperator,
                R.id.btnStartMelody, R.id.btnRemoteDoorWarning, R.id.btnTimeSettings,
                R.id.btnSmsCenter};
        for (int id : btnIds) {
            Button btn = findViewById(id);
            if (btn != null) {
                btn.setBackgroundResource(R.drawable.bg_burgundy);
                btn.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Requests SEND_SMS only when it is not already granted, using the same request code each
     * time.
     */
    private void requestSmsPermission_2() {
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    /**
     * Three operator buttons, each sending its own fixed command. All three save true, so the flag
     * records only that some operator was chosen, not which one.
     */
    private void showSimOperatorDialog_2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب اپراتور سیم کارت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnMcinet = createBurgundyButton_2("همراه اول");
        Button btnMtn = createBurgundyButton_2("ایرانسل");
        Button btnRightel = createBurgundyButton_2("رایتل");

        Button[] buttons = {btnMcinet, btnMtn, btnRightel};

        btnMcinet.setOnClickListener(v -> {
            // Clears the other two highlights before marking the tapped button green, then sends,
            // saves, recolours, dismisses and confirms with a toast.
            resetOperatorButtonsColor(buttons, btnMcinet);
            changeButtonColor(btnMcinet, Color.GREEN);
            sendCommand_2("mcinet");
            saveButtonState_2("btn_sim_operator_state_2", true);
            updateButtonColor(btnSimOperator_2, true);
            optionDialog.dismiss();
            Toast.makeText(this, "دستور همراه اول ارسال شد", Toast.LENGTH_SHORT).show();
        });

        btnMtn.setOnClickListener(v -> {
            resetOperatorButtonsColor(buttons, btnMtn);
            changeButtonColor(btnMtn, Color.GREEN);
            sendCommand_2("mtnirancell");
            saveButtonState_2("btn_sim_operator_state_2", true);
            updateButtonColor(btnSimOperator_2, true);
            optionDialog.dismiss();
            Toast.makeText(this, "دستور ایرانسل ارسال شد", Toast.LENGTH_SHORT).show();
        });

        btnRightel.setOnClickListener(v -> {
            resetOperatorButtonsColor(buttons, btnRightel);
            changeButtonColor(btnRightel, Color.GREEN);
            sendCommand_2("rightel");
            saveButtonState_2("btn_sim_operator_state_2", true);
            updateButtonColor(btnSimOperator_2, true);
            optionDialog.dismiss();
            Toast.makeText(this, "دستور رایتل ارسال شد", Toast.LENGTH_SHORT).show();
        });

        layout.addView(btnMcinet);
        layout.addView(btnMtn);
        layout.addView(btnRightel);

        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Same rule as resetTimeButtonsColor: every non-null button except the one passed, compared by
     * reference, turns burgundy.
     */
    private void resetOperatorButtonsColor(Button[] buttons, Button exception) {
        for (Button btn : buttons) {
            if (btn != null && btn != exception) {
                changeButtonColor(btn, Color.parseColor("#800000"));
            }
        }
    }
}
