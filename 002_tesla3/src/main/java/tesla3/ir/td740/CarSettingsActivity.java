/*
 * Lets the user change settings on a car alarm unit by sending short text commands, each tied to a
 * main button or to an option in a dialog that button opens. Every command goes through
 * sendCommand. When the stored transport choice is 1, it becomes an HTTP POST that falls back to a
 * second endpoint once; otherwise it becomes an SMS to the stored device number. Choices are
 * mirrored as green or burgundy main-button colors, saved as booleans in a private preferences
 * file and restored in onCreate. A bottom sheet fetches a status string from a server and decodes
 * its first ten characters into a labelled grid.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONObject;

/**
 * Extends BaseActivity and fills its inherited mainLayout field. State lives in fields of this one
 * instance, and preferences come from three files: car_prefs holds the transport, phone numbers
 * and SIM; login holds the serial and token; PREFS_NAME holds the button colors.
 */
public class CarSettingsActivity extends BaseActivity {

    Button btnBack;
    /**
     * Main-screen buttons, bound from the layout in onCreate. The ones paired with a KEY_ constant
     * below are recolored green or burgundy from saved state; the rest keep the background set by
     * applyStyles.
     */
    Button btnSettings, btnCharge, btnInitialSettings, btnShockSensor, btnFlasherWarning, btnStatus, btnTempWarning, btnSounds, btnRemote, btnSleepSensor;
    Button btnStartMode, btnFootSensor, btnRemoteStart, btnCalibrateStart, btnCentralLock, btnDynamoDelay, btnResetUsers;
    Button btnDefaultAlarmSound, btnStartKey, btnHoodSensor, btnFixedTimeStart, btnLadariDelay, btnSimOperator;
    Button btnStartMelody, btnRemoteDoorWarning, btnTimeSettings, btnSmsCenter;
    // The option dialog on screen, which its buttons close.
    private AlertDialog optionDialog;

    /**
     * Preference keys in PREFS_NAME, one boolean per paired main button. True paints the button
     * green; false or a missing key paints it burgundy. Each option handler writes its key and
     * recolors the button in the same step, so the screen and the saved state agree.
     */
    private static final String KEY_SHOCK_SENSOR = "btn_shock_sensor_state";
    private static final String KEY_FLASHER_WARNING = "btn_flasher_warning_state";
    private static final String KEY_START_MODE = "btn_start_mode_state";
    private static final String KEY_STATUS = "btn_status_state";
    private static final String KEY_FOOT_SENSOR = "btn_foot_sensor_state";
    private static final String KEY_SOUNDS = "btn_sounds_state";
    private static final String KEY_REMOTE_START = "btn_remote_start_state";
    private static final String KEY_CENTRAL_LOCK = "btn_central_lock_state";
    private static final String KEY_DYNAMO_DELAY = "btn_dynamo_delay_state";
    private static final String KEY_CALIBRATE_START = "btn_calibrate_start_state";
    private static final String KEY_DEFAULT_ALARM_SOUND = "btn_default_alarm_sound_state";
    private static final String KEY_HOOD_SENSOR = "btn_hood_sensor_state";
    private static final String KEY_FIXED_TIME_START = "btn_fixed_time_start_state";
    private static final String KEY_LADARI_DELAY = "btn_ladari_delay_state";
    private static final String KEY_SIM_OPERATOR = "btn_sim_operator_state";
    private static final String KEY_START_MELODY = "btn_start_melody_state";
    private static final String KEY_REMOTE_DOOR_WARNING = "btn_remote_door_warning_state";
    private static final String KEY_TIME_SETTINGS = "btn_time_settings_state";

    /**
     * SMS destination, read from car_prefs under car_phone and only in onCreate. An empty value
     * makes sendSms stop with a toast instead of sending.
     */
    private String devicePhoneNumber = "";
    /**
     * Subscription id from car_prefs. The value -1 means no SIM was chosen, so sendSms falls back
     * to the default SmsManager.
     */
    private int selectedSubId = -1;

    /**
     * Set by the refresh button in the settings sheet from this device's clock and held only in
     * memory. While they are empty, the grid shows dash placeholders, so a fresh instance of this
     * screen starts with placeholders again.
     */
    private String lastUpdateTime = "";
    private String lastUpdateDate = "";

    /**
     * Option picked in the lock-sound and alarm-sound dialogs, -1 until the user taps one. As
     * fields they keep their value when a dialog is closed and reopened, so pressing submit at
     * once resends the last pick even though every option button is drawn burgundy again.
     */
    private int selectedSoundOption = -1;
    private int selectedAlarmOption = -1;

    /**
     * Transport choice, read from car_prefs on create and on every resume. The value 1 sends
     * commands over the internet; 0 and any other value send them by SMS.
     */
    private int selectedConnectionIndex = 0;
    /**
     * Sender number from car_prefs, re-read on resume. When it is not empty, it is put in front of
     * internet commands and is also posted as its own form field.
     */
    private String userPhoneNumber = "";

    /**
     * Request code passed when asking for SEND_SMS, so the result that comes back to the activity
     * can be matched to this request.
     */
    private static final int PERMISSION_REQUEST_SMS = 100;

    /**
     * File for the per-button booleans, kept apart from car_prefs, which holds connection data
     * written elsewhere.
     */
    private static final String PREFS_NAME = "car_settings_prefs";

    /**
     * Two endpoint pairs. The first pair serves the status that the settings sheet reads with GET;
     * the second pair takes commands by POST. In each pair the second URL is tried once, after the
     * first fails.
     */
    private static final String URL_PRIMARY = "https://carservice.example/api.php";
    private static final String URL_FALLBACK = "https://gps.carservice.example/api.php";
    private static final String URL_SEND_COMMAND = "https://carservice.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.carservice.example/send-net.php";

    /**
     * Refilled each time the lock-sound dialog opens, so resetSoundButtonsColor always works on
     * the buttons of the dialog built last.
     */
    private Button[] soundButtons = new Button[4];

    /**
     * Binds the views, loads the stored values, styles and colors the buttons, then wires each
     * button either to a direct command or to the dialog that issues it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_settings);

        // Stores the root view in the mainLayout field inherited from BaseActivity; this class
        // does not read it again.
        mainLayout = findViewById(R.id.mainLayout);

        btnSettings = findViewById(R.id.btnSettings);
        btnCharge = findViewById(R.id.btnCharge);
        btnInitialSettings = findViewById(R.id.btnInitialSettings);
        btnShockSensor = findViewById(R.id.btnShockSensor);
        btnFlasherWarning = findViewById(R.id.btnFlasherWarning);
        btnStatus = findViewById(R.id.btnStatus);
        btnTempWarning = findViewById(R.id.btnTempWarning);
        btnSounds = findViewById(R.id.btnSounds);
        btnRemote = findViewById(R.id.btnRemote);
        btnSleepSensor = findViewById(R.id.btnSleepSensor);
        btnBack = findViewById(R.id.btnBack);

        btnStartMode = findViewById(R.id.btnStartMode);
        btnFootSensor = findViewById(R.id.btnFootSensor);
        btnRemoteStart = findViewById(R.id.btnRemoteStart);
        btnCalibrateStart = findViewById(R.id.btnCalibrateStart);
        btnCentralLock = findViewById(R.id.btnCentralLock);
        btnDynamoDelay = findViewById(R.id.btnDynamoDelay);
        btnResetUsers = findViewById(R.id.btnResetUsers);
        btnDefaultAlarmSound = findViewById(R.id.btnDefaultAlarmSound);
        btnStartKey = findViewById(R.id.btnStartKey);
        btnHoodSensor = findViewById(R.id.btnHoodSensor);
        btnFixedTimeStart = findViewById(R.id.btnFixedTimeStart);
        btnLadariDelay = findViewById(R.id.btnLadariDelay);
        btnSimOperator = findViewById(R.id.btnSimOperator);
        btnStartMelody = findViewById(R.id.btnStartMelody);
        btnRemoteDoorWarning = findViewById(R.id.btnRemoteDoorWarning);
        btnTimeSettings = findViewById(R.id.btnTimeSettings);
        btnSmsCenter = findViewById(R.id.btnSmsCenter);

        // Asks for SEND_SMS up front. The request is asynchronous, so the steps below run whether
        // or not it has been granted yet.
        requestSmsPermission();
        // Stored values are loaded before any listener is attached, so the first tap already uses
        // the saved SIM, device number, sender number and transport.
        loadSelectedSim();
        loadDevicePhoneNumber();
        loadUserPhoneNumber();
        loadConnectionSettings();
        // applyStyles must run before loadButtonStates. It replaces the backgrounds from a
        // drawable resource, and loadButtonStates then recolors those backgrounds; in the other
        // order the saved colors would be painted over.
        applyStyles();
        loadButtonStates();

        btnSettings.setText("اطلاعات دستگاه");
        btnSettings.setOnClickListener(v -> openSettingsBottomSheet());
        // These buttons send their command at once, with no dialog and no saved state.
        btnCharge.setOnClickListener(v -> sendCommand("sharg"));
        btnInitialSettings.setOnClickListener(v -> sendCommand("setting"));

        // Each of these opens an option dialog. The chosen option sends its command, saves its
        // KEY_ boolean and recolors the main button.
        btnShockSensor.setOnClickListener(v -> showShockDialog());
        btnFlasherWarning.setOnClickListener(v -> showFlasherDialog());
        btnStatus.setOnClickListener(v -> showStatusDialog());
        btnStartMode.setOnClickListener(v -> showStartModeDialog());
        btnFootSensor.setOnClickListener(v -> showFootSensorDialog());

        btnTempWarning.setOnClickListener(v -> sendCommand("temp"));

        btnSounds.setOnClickListener(v -> showSoundsDialog());
        btnDefaultAlarmSound.setOnClickListener(v -> showDefaultAlarmSoundDialog());

        // Learning commands go through a confirmation dialog and are sent only if the user taps
        // its positive button.
        btnStartKey.setOnClickListener(v -> showStyledConfirmationDialog("تعریف کلید استارت فرمان", "fremote"));
        btnRemoteStart.setOnClickListener(v -> showRemoteStartWarningDialog());
        btnCalibrateStart.setOnClickListener(v -> showCalibrateStartDialog());
        btnCentralLock.setOnClickListener(v -> showCentralLockDialog());
        btnDynamoDelay.setOnClickListener(v -> showDynamoDelayDialog());
        // Sends reset immediately, like the charge and temperature buttons, without asking first.
        btnResetUsers.setOnClickListener(v -> sendCommand("reset"));
        btnHoodSensor.setOnClickListener(v -> showHoodSensorDialog());
        btnFixedTimeStart.setOnClickListener(v -> showFixedTimeStartWarningDialog());
        btnLadariDelay.setOnClickListener(v -> showLadariDelayDialog());
        btnSimOperator.setOnClickListener(v -> showSimOperatorDialog());

        btnRemote.setOnClickListener(v -> showStyledConfirmationDialog("تعریف ریموت جدید", "remote1"));
        btnSleepSensor.setOnClickListener(v -> showStyledConfirmationDialog("تعریف سنسور هشدار خواب", "zremote"));

        btnStartMelody.setOnClickListener(v -> showStartMelodyDialog());
        btnRemoteDoorWarning.setOnClickListener(v -> showRemoteDoorWarningDialog());
        btnTimeSettings.setOnClickListener(v -> showTimeSettingsDialog());
        btnSmsCenter.setOnClickListener(v -> showSmsCenterDialog());

        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * Only the transport and the sender number are re-read here. The device number and SIM stay as
     * loaded in onCreate, so changing them elsewhere takes effect only in a new instance of this
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadConnectionSettings();
        loadUserPhoneNumber();
    }

    /**
     * A missing key reads as 0, which sendCommand treats as SMS.
     */
    private void loadConnectionSettings() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedConnectionIndex = prefs.getInt("connection_method", 0);
    }

    private void loadUserPhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        userPhoneNumber = prefs.getString("user_phone", "");
    }

    /**
     * Single exit for every command on this screen. No dialog or button picks a transport itself,
     * so changing the rule here changes it everywhere.
     */
    private void sendCommand(String cmd) {
        if (selectedConnectionIndex == 1) {
            sendViaInternet(cmd);
        } else {
            sendSms(devicePhoneNumber, cmd);
        }
    }

    /**
     * Reads the serial and token from the login preferences. If either is missing, it shows an
     * authentication-error toast and sends nothing; no SMS is tried in its place.
     */
    private void sendViaInternet(String command) {
        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        String serial = prefs.getString("username", null);
        String token = prefs.getString("token", null);

        if (serial == null || token == null) {
            Toast.makeText(CarSettingsActivity.this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
            return;
        }

        // With a sender number of 111, the command temp goes out as "111 temp"; with no sender
        // number the command goes out unchanged.
        String finalCommand = command;
        if (!userPhoneNumber.isEmpty()) {
            finalCommand = userPhoneNumber + " " + command;
        }

        // Starts with the main endpoint; true marks this as the first of at most two attempts.
        sendViaInternetRequest(URL_SEND_COMMAND, serial, token, finalCommand, true);
    }

    /**
     * Posts serial, token, command and sender number as form fields and reports the outcome with a
     * toast. On a network or HTTP error from the main endpoint, it calls itself once with the
     * fallback URL and isMainServer set to false. An error from the fallback ends the chain with a
     * toast, so there are never more than two attempts per command.
     */
    private void sendViaInternetRequest(String url, String serial, String token, String command, boolean isMainServer) {
        // The app's one RequestQueue takes every call, including the fallback call.
        RequestQueue queue = VolleyQueue.get(this);
        // The "sending" toast is cancelled in both the success and the error callback, so it does
        // not linger over the result toast.
        Toast laodingToast = Toast.makeText(CarSettingsActivity.this, "در حال ارسال...", Toast.LENGTH_SHORT);
        laodingToast.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    laodingToast.cancel();
                    try {
                        // A reply counts as success only if it is JSON with a true status. A false
                        // status shows the server's msg. A reply that is not JSON, or that lacks
                        // status or msg, throws and ends in the invalid-response toast.
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("status")) {
                            Toast.makeText(CarSettingsActivity.this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CarSettingsActivity.this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { Toast.makeText(CarSettingsActivity.this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show(); }
                },
                error -> {
                    laodingToast.cancel();
                    // Only the first attempt retries; the retry passes false, so a failing
                    // fallback cannot start another round.
                    if (isMainServer) {
                        sendViaInternetRequest(URL_SEND_COMMAND_FALLBACK, serial, token, command, false);
                    } else {
                        Toast.makeText(CarSettingsActivity.this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            // Volley calls this when it builds the POST body. userPhoneNumber is read from the
            // field at that moment, not captured when the request was created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                params.put("user_phone", userPhoneNumber);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Shown only after a default alarm sound is submitted. It is information only, sends nothing
     * and closes on its single button.
     */
    private void showAlarmInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("راهنمای عملکرد دزدگیر");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(this);
        textView.setText("کاربر محترم \n\nپس از ثبت تنظیمات، در صورت بروز هرگونه حادثه نظیر ضربه به خودرو یا باز شدن غیرمجاز درب‌ها، ابتدا صدای انتخابی پخش شده و سپس خودرو با شماره تلفن کاربر تماس خواهد گرفت.\n\nدر صورت پاسخ به تماس، تلفن گویا فعال شده و با فشردن کلید های مربوطه، می‌توانید دستورات صوتی (حتی پخش صدای خود از بلندگوی شیپوری) را اجرا نمایید.");
        textView.setTextSize(13);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.BLACK);
        layout.addView(textView);

        builder.setView(layout);

        builder.setPositiveButton("متوجه شدم", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
        // Button styling comes after show(), because AlertDialog creates its buttons only when
        // shown and getButton returns null before that.
        styleDialogButtons(dialog);
    }

    /**
     * Shared confirm step for commands that need the user seated in the car. The command is sent
     * only from the positive button, and the negative button just closes. It never assigns
     * optionDialog, so an option dialog open beneath keeps its handle.
     */
    private void showStyledConfirmationDialog(String title, final String command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(this);
        textView.setText("لطفا داخل خودرو نشسته و فرامین سخنگو را انجام دهید چنانکه داخل خودرو نشستید کلید تایید را لمس کنید");
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        layout.addView(textView);
        builder.setView(layout);
        // The command goes through sendCommand, so the confirmation obeys the current transport
        // choice like every other button.
        builder.setPositiveButton("تایید", (dialog, which) -> {
            sendCommand(command);
            dialog.dismiss();
        });
        builder.setNegativeButton("لغو", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
        styleDialogButtons(dialog);
    }

    /**
     * Each button is checked for null, so dialogs with only a positive button pass through. Called
     * on a dialog that has not been shown yet, it changes nothing.
     */
    private void styleDialogButtons(AlertDialog dialog) {
        if (dialog == null) return;
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(Color.BLACK);
            positive.setTypeface(null, Typeface.BOLD);
        }
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setTextColor(Color.BLACK);
            negative.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Two-option pattern used by most dialogs here: the tapped option turns Color.GREEN and the
     * other burgundy, its command is sent, the boolean is saved, the main button is recolored and
     * the dialog closes. Enable sends shok1 and saves true; disable sends shok0 and saves false.
     */
    private void showShockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("سنسور ضربه");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("shok1");
            saveButtonState(KEY_SHOCK_SENSOR, true);
            updateButtonColor(btnShockSensor, true);
            // optionDialog is assigned below before show(), so it is already set by the time any
            // option can be tapped.
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("shok0");
            saveButtonState(KEY_SHOCK_SENSOR, false);
            updateButtonColor(btnShockSensor, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        // Chained assignment: the dialog is kept locally for styling and is also published to
        // optionDialog for the click handlers above.
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Same two-option pattern: rahnemaon saves true and rahnemaoff saves false.
     */
    private void showFlasherDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("هشدار فلاشر و باز بودن درب ها");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("rahnemaon");
            saveButtonState(KEY_FLASHER_WARNING, true);
            updateButtonColor(btnFlasherWarning, true);
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("rahnemaoff");
            saveButtonState(KEY_FLASHER_WARNING, false);
            updateButtonColor(btnFlasherWarning, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Here the options pick a target rather than on or off. The first sends vazkh and saves true;
     * the second sends vazdn and saves false, so the main button is green only after the first.
     */
    private void showStatusDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("وضعیت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnCar = createBurgundyButton("خودرو");
        Button btnDynam = createBurgundyButton("دینام");

        btnCar.setOnClickListener(v -> {
            changeButtonColor(btnCar, Color.GREEN);
            changeButtonColor(btnDynam, Color.parseColor("#800000"));
            sendCommand("vazkh");
            saveButtonState(KEY_STATUS, true);
            updateButtonColor(btnStatus, true);
            optionDialog.dismiss();
        });

        btnDynam.setOnClickListener(v -> {
            changeButtonColor(btnDynam, Color.GREEN);
            changeButtonColor(btnCar, Color.parseColor("#800000"));
            sendCommand("vazdn");
            saveButtonState(KEY_STATUS, false);
            updateButtonColor(btnStatus, false);
            optionDialog.dismiss();
        });

        layout.addView(btnCar);
        layout.addView(btnDynam);
        builder.setView(layout);

        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Three options, and every one saves true, so after any pick the main button turns green; only
     * the command sent differs.
     */
    private void showStartModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("حالت استارت زنی");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnSwitch = createBurgundyButton("سوئیچ");
        Button btnKeyless = createBurgundyButton("کیلس لمسی");
        Button btnDisableRemote = createBurgundyButton("قطع کیلس و سوئیچ");

        btnSwitch.setOnClickListener(v -> {
            changeButtonColor(btnSwitch, Color.GREEN);
            changeButtonColor(btnKeyless, Color.parseColor("#800000"));
            changeButtonColor(btnDisableRemote, Color.parseColor("#800000"));
            sendCommand("swith");
            saveButtonState(KEY_START_MODE, true);
            updateButtonColor(btnStartMode, true);
            optionDialog.dismiss();
        });

        btnKeyless.setOnClickListener(v -> {
            changeButtonColor(btnKeyless, Color.GREEN);
            changeButtonColor(btnSwitch, Color.parseColor("#800000"));
            changeButtonColor(btnDisableRemote, Color.parseColor("#800000"));
            sendCommand("keyless");
            saveButtonState(KEY_START_MODE, true);
            updateButtonColor(btnStartMode, true);
            optionDialog.dismiss();
        });

        btnDisableRemote.setOnClickListener(v -> {
            changeButtonColor(btnDisableRemote, Color.GREEN);
            changeButtonColor(btnSwitch, Color.parseColor("#800000"));
            changeButtonColor(btnKeyless, Color.parseColor("#800000"));
            sendCommand("disremotest");
            saveButtonState(KEY_START_MODE, true);
            updateButtonColor(btnStartMode, true);
            optionDialog.dismiss();
        });

        layout.addView(btnSwitch);
        layout.addView(btnKeyless);
        layout.addView(btnDisableRemote);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Two-option pattern: enablepir saves true and disablepir saves false.
     */
    private void showFootSensorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("سنسور صندوق پران با پا");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("enablepir");
            saveButtonState(KEY_FOOT_SENSOR, true);
            updateButtonColor(btnFootSensor, true);
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("disablepir");
            saveButtonState(KEY_FOOT_SENSOR, false);
            updateButtonColor(btnFootSensor, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Gate in front of showRemoteStartDialog. The positive button closes this dialog and then
     * opens the option dialog; the negative button closes it without sending anything.
     */
    private void showRemoteStartWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("هشدار ایمنی");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(this);
        textView.setText("کاربر محترم در مواقع اضطراری یا چنانکه دستی خودرو خراب شده و یا نیاز به استارت از ریموت و گوشی ندارید میتوانید موقتا استارت از راه دور را غیرفعال نمایید");
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        layout.addView(textView);
        builder.setView(layout);
        builder.setPositiveButton("تایید و ادامه", (dialog, which) -> {
            dialog.dismiss();
            showRemoteStartDialog();
        });
        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
        styleDialogButtons(dialog);
    }

    /**
     * Reached only through the warning dialog. enablest saves true and disablest saves false.
     */
    private void showRemoteStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("استارت از راه دور");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("enablest");
            saveButtonState(KEY_REMOTE_START, true);
            updateButtonColor(btnRemoteStart, true);
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("disablest");
            saveButtonState(KEY_REMOTE_START, false);
            updateButtonColor(btnRemoteStart, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Gate in front of showFixedTimeStartDialog, built the same way as the remote-start warning:
     * confirm opens the options, cancel sends nothing.
     */
    private void showFixedTimeStartWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("توجه مهم");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(this);
        textView.setText("لطفاً توجه داشته باشید که در صورت عدم همخوانی دینام خودرو با تنظیمات کالیبره استارت، می‌بایست از قابلیت \"استارت ثابت زمان\" استفاده نمایید.\n\nزمان استارت را متناسب با مدل خودرو و مدت زمان لازم برای روشن شدن خودرو تنظیم فرمایید.");
        textView.setTextSize(14);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.BLACK);
        layout.addView(textView);
        builder.setView(layout);
        builder.setPositiveButton("تایید و ادامه", (dialog, which) -> {
            dialog.dismiss();
            showFixedTimeStartDialog();
        });
        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
        styleDialogButtons(dialog);
    }

    /**
     * The command is stt followed by the delay in tenths of a second: 0.5 s gives stt5, 1.5 s
     * gives stt15 and 3 s gives stt30. Every option saves true, so the main button shows only that
     * some fixed time was set, not which one.
     */
    private void showFixedTimeStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیم زمان استارت ثابت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btn05 = createBurgundyButton("۰.۵ ثانیه");
        Button btn10 = createBurgundyButton("۱ ثانیه");
        Button btn15 = createBurgundyButton("۱.۵ ثانیه");
        Button btn20 = createBurgundyButton("۲ ثانیه");
        Button btn25 = createBurgundyButton("۲.۵ ثانیه");
        Button btn30 = createBurgundyButton("۳ ثانیه");

        // Kept as one array, so each handler can reset all its siblings to burgundy before marking
        // itself green.
        Button[] timeButtons = {btn05, btn10, btn15, btn20, btn25, btn30};

        btn05.setOnClickListener(v -> { resetTimeButtonsColor(timeButtons, btn05); changeButtonColor(btn05, Color.GREEN); sendCommand("stt5"); saveButtonState(KEY_FIXED_TIME_START, true); updateButtonColor(btnFixedTimeStart, true); optionDialog.dismiss(); });
        btn10.setOnClickListener(v -> { resetTimeButtonsColor(timeButtons, btn10); changeButtonColor(btn10, Color.GREEN); sendCommand("stt10"); saveButtonState(KEY_FIXED_TIME_START, true); updateButtonColor(btnFixedTimeStart, true); optionDialog.dismiss(); });
        btn15.setOnClickListener(v -> { resetTimeButtonsColor(timeButtons, btn15); changeButtonColor(btn15, Color.GREEN); sendCommand("stt15"); saveButtonState(KEY_FIXED_TIME_START, true); updateButtonColor(btnFixedTimeStart, true); optionDialog.dismiss(); });
        btn20.setOnClickListener(v -> { resetTimeButtonsColor(timeButtons, btn20); changeButtonColor(btn20, Color.GREEN); sendCommand("stt20"); saveButtonState(KEY_FIXED_TIME_START, true); updateButtonColor(btnFixedTimeStart, true); optionDialog.dismiss(); });
        btn25.setOnClickListener(v -> { resetTimeButtonsColor(timeButtons, btn25); changeButtonColor(btn25, Color.GREEN); sendCommand("stt25"); saveButtonState(KEY_FIXED_TIME_START, true); updateButtonColor(btnFixedTimeStart, true); optionDialog.dismiss(); });
        btn30.setOnClickListener(v -> { resetTimeButtonsColor(timeButtons, btn30); changeButtonColor(btn30, Color.GREEN); sendCommand("stt30"); saveButtonState(KEY_FIXED_TIME_START, true); updateButtonColor(btnFixedTimeStart, true); optionDialog.dismiss(); });

        layout.addView(btn05);
        layout.addView(btn10);
        layout.addView(btn15);
        layout.addView(btn20);
        layout.addView(btn25);
        layout.addView(btn30);

        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Recolors every button except the tapped one. Nulls and the exception are skipped, which
     * leaves the tapped button for the caller to mark green.
     */
    private void resetTimeButtonsColor(Button[] buttons, Button exception) {
        for (Button btn : buttons) if (btn != null && btn != exception) changeButtonColor(btn, Color.parseColor("#800000"));
    }

    /**
     * Explains the two start-calibration actions and offers them, each through
     * showStyledConfirmationDialog: default asks to send taxstoff and calibrate asks to send
     * taxston. The buttons turn green as soon as the confirmation opens, before the user confirms,
     * and no state is saved, so the main button keeps its loaded color.
     */
    private void showCalibrateStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("کالیبره استارت خودرو");

        // A ScrollView wraps the content because the help text plus the buttons can be taller than
        // the screen.
        ScrollView scrollView = new ScrollView(this);

        // This local mainLayout shadows the inherited field, so building the dialog never touches
        // the activity's root view.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        int paddingPx = 20;
        mainLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        mainLayout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(this);
        String fullText = "۱. چنانچه حالت پیشفرض انتخاب شود، حالت اولیه برای استارت زنی تنظیم می شود که بیشترین مدت استارت زنی را دارد که معمولا برای خودرو دنا و… استفاده می شود." + "\n\n" +
                "۲. بعد از انتخاب حالت پیشفرض اگر خودرو استارت اضافی بخورد، یکبار کالیبره را لمس کنید تا یک واحد از استارت زنی کم کند، مجدد تست کنید اگر بازهم استارت اضافی خورد مجدد کالیبره را لمس کنید تا یک واحد دیگراز استارت زنی کم کند ." + "\n\n" +
                "(دقت شود که تا ۸ بار می توانید کالیبره را لمس کنید تا دستگاه کالیبره شده و استارت اضافی نخورد . _معمولا برای پراید و.پژو و سمند، بعد از انتخاب پیشفرض ۳ تا ۴ بار کالیبره کافیست )";
        textView.setText(fullText);
        textView.setTextSize(14);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(0, 0, 0, 15);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(textParams);
        mainLayout.addView(textView);

        Button btnDefault = createBurgundyButton("پیشفرض");
        Button btnCalibrate = createBurgundyButton("کالیبره");
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnParams.setMargins(0, 10, 0, 0);
        btnDefault.setLayoutParams(btnParams);
        btnCalibrate.setLayoutParams(btnParams);

        mainLayout.addView(btnDefault);
        mainLayout.addView(btnCalibrate);

        // A hand-built grey cancel button takes the place of the builder's buttons, which are all
        // set to null below.
        Button btnCancel = new Button(this);
        btnCancel.setText("لغو");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(14);
        GradientDrawable shapeCancel = new GradientDrawable();
        shapeCancel.setColor(Color.parseColor("#555555"));
        shapeCancel.setCornerRadius(50);
        btnCancel.setBackground(shapeCancel);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cancelParams.setMargins(0, 20, 0, 20);
        btnCancel.setLayoutParams(cancelParams);
        mainLayout.addView(btnCancel);

        scrollView.addView(mainLayout);

        // One-element holder: the cancel lambda needs an effectively final reference, but the
        // dialog is created only after the listeners are attached.
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        // The confirmation opens on top of this dialog, which stays open, so the user can confirm
        // several calibration steps in a row.
        btnDefault.setOnClickListener(v -> {
            showStyledConfirmationDialog("تنظیم حالت پیشفرض", "taxstoff");
            changeButtonColor(btnDefault, Color.GREEN);
            changeButtonColor(btnCalibrate, Color.parseColor("#800000"));
        });

        btnCalibrate.setOnClickListener(v -> {
            showStyledConfirmationDialog("کالیبره استارت", "taxston");
            changeButtonColor(btnCalibrate, Color.GREEN);
            changeButtonColor(btnDefault, Color.parseColor("#800000"));
        });

        btnCancel.setOnClickListener(v -> {
            if (dialogHolder[0] != null) {
                dialogHolder[0].dismiss();
            }
        });

        builder.setView(scrollView);
        builder.setPositiveButton(null, null);
        builder.setNeutralButton(null, null);
        builder.setNegativeButton(null, null);

        AlertDialog dialog = builder.create();
        dialogHolder[0] = dialog;

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);

        dialog.show();

        // The width is set after show() so that it replaces the size the window took when shown:
        // full width, with height following the content.
        if (dialog.getWindow() != null) {
            android.view.WindowManager wm = (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int height = (int) (dm.heightPixels - dialog.getWindow().getAttributes().windowAnimations);
            int maxHeight = (int) (dm.heightPixels * 0.85);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Two-option pattern: the first option sends molti and saves true; the second sends xantia and
     * saves false.
     */
    private void showCentralLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("عملکرد قفل مرکزی");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnNormal = createBurgundyButton("عادی");
        Button btnReverse = createBurgundyButton("برعکس");

        btnNormal.setOnClickListener(v -> {
            changeButtonColor(btnNormal, Color.GREEN);
            changeButtonColor(btnReverse, Color.parseColor("#800000"));
            sendCommand("molti");
            saveButtonState(KEY_CENTRAL_LOCK, true);
            updateButtonColor(btnCentralLock, true);
            optionDialog.dismiss();
        });

        btnReverse.setOnClickListener(v -> {
            changeButtonColor(btnReverse, Color.GREEN);
            changeButtonColor(btnNormal, Color.parseColor("#800000"));
            sendCommand("xantia");
            saveButtonState(KEY_CENTRAL_LOCK, false);
            updateButtonColor(btnCentralLock, false);
            optionDialog.dismiss();
        });

        layout.addView(btnNormal);
        layout.addView(btnReverse);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Three options. ladari0 saves true; ladari1 and ladari2 both save false, so the main button
     * cannot tell those two apart.
     */
    private void showLadariDelayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تاخیر لادری درب ها");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnMomentary = createBurgundyButton("لحظه ای");
        Button btnDelayed = createBurgundyButton("با تاخیر");
        Button btnCut = createBurgundyButton("غیرفعال");

        btnMomentary.setOnClickListener(v -> {
            changeButtonColor(btnMomentary, Color.GREEN);
            changeButtonColor(btnDelayed, Color.parseColor("#800000"));
            changeButtonColor(btnCut, Color.parseColor("#800000"));
            sendCommand("ladari0");
            saveButtonState(KEY_LADARI_DELAY, true);
            updateButtonColor(btnLadariDelay, true);
            optionDialog.dismiss();
        });

        btnDelayed.setOnClickListener(v -> {
            changeButtonColor(btnDelayed, Color.GREEN);
            changeButtonColor(btnMomentary, Color.parseColor("#800000"));
            changeButtonColor(btnCut, Color.parseColor("#800000"));
            sendCommand("ladari1");
            saveButtonState(KEY_LADARI_DELAY, false);
            updateButtonColor(btnLadariDelay, false);
            optionDialog.dismiss();
        });

        btnCut.setOnClickListener(v -> {
            changeButtonColor(btnCut, Color.GREEN);
            changeButtonColor(btnMomentary, Color.parseColor("#800000"));
            changeButtonColor(btnDelayed, Color.parseColor("#800000"));
            sendCommand("ladari2");
            saveButtonState(KEY_LADARI_DELAY, false);
            updateButtonColor(btnLadariDelay, false);
            optionDialog.dismiss();
        });

        layout.addView(btnMomentary);
        layout.addView(btnDelayed);
        layout.addView(btnCut);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Two-option pattern: txdinamon saves true and txdinamoff saves false.
     */
    private void showDynamoDelayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تاخیر در عملکرد دینام");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("txdinamon");
            saveButtonState(KEY_DYNAMO_DELAY, true);
            updateButtonColor(btnDynamoDelay, true);
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("txdinamoff");
            saveButtonState(KEY_DYNAMO_DELAY, false);
            updateButtonColor(btnDynamoDelay, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Two-option pattern: kaput1 saves true and kaput0 saves false.
     */
    private void showHoodSensorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("سنسور کاپوت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("kaput1");
            saveButtonState(KEY_HOOD_SENSOR, true);
            updateButtonColor(btnHoodSensor, true);
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("kaput0");
            saveButtonState(KEY_HOOD_SENSOR, false);
            updateButtonColor(btnHoodSensor, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Choosing and submitting are separate steps. Tapping a sound stores its index and previews
     * voc1 to voc4 from raw resources; only the submit button sends. The recorded-sound option
     * leaves this flow and opens the recording guide instead.
     */
    private void showDefaultAlarmSoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("صدای پیشفرض دزدگیر");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnVoc1 = createBurgundyButton("فاصله بگیرید");
        Button btnVoc2 = createBurgundyButton("صدای کیان");
        Button btnVoc3 = createBurgundyButton("صدای سگ");
        Button btnVoc4 = createBurgundyButton("صدای شلیک");
        Button btnUserRecorded = createBurgundyButton("صدای ضبط شده کاربر");
        Button btnSubmit = createBurgundyButton("ثبت");

        // The submit button is not in this array, so resetting colors never touches it.
        Button[] alarmButtons = {btnVoc1, btnVoc2, btnVoc3, btnVoc4, btnUserRecorded};

        btnVoc1.setOnClickListener(v -> {
            selectedAlarmOption = 1; playSound("voc1.mp3"); resetAlarmButtonsColor(alarmButtons); changeButtonColor(btnVoc1, Color.GREEN);
        });
        btnVoc2.setOnClickListener(v -> {
            selectedAlarmOption = 2; playSound("voc2.mp3"); resetAlarmButtonsColor(alarmButtons); changeButtonColor(btnVoc2, Color.GREEN);
        });
        btnVoc3.setOnClickListener(v -> {
            selectedAlarmOption = 3; playSound("voc3.mp3"); resetAlarmButtonsColor(alarmButtons); changeButtonColor(btnVoc3, Color.GREEN);
        });
        btnVoc4.setOnClickListener(v -> {
            selectedAlarmOption = 4; playSound("voc4.mp3"); resetAlarmButtonsColor(alarmButtons); changeButtonColor(btnVoc4, Color.GREEN);
        });

        // Opens the guide on top of this dialog. That path sends its own commands and does not set
        // selectedAlarmOption.
        btnUserRecorded.setOnClickListener(v -> showUserRecordedSoundDialog());

        // Maps index 1 to 5 onto voc1 to voc5. Any other value, including the initial -1, leaves
        // the command empty, shows a toast and keeps the dialog open.
        btnSubmit.setOnClickListener(v -> {
            String command = "";
            if (selectedAlarmOption == 1) command = "voc1";
            else if (selectedAlarmOption == 2) command = "voc2";
            else if (selectedAlarmOption == 3) command = "voc3";
            else if (selectedAlarmOption == 4) command = "voc4";
            else if (selectedAlarmOption == 5) command = "voc5";

            if (!command.isEmpty()) {
                sendCommand(command);
                saveButtonState(KEY_DEFAULT_ALARM_SOUND, true);
                updateButtonColor(btnDefaultAlarmSound, true);
                optionDialog.dismiss();
                // The info dialog follows only a sent choice, after this dialog has been closed.
                showAlarmInfoDialog();
            } else {
                Toast.makeText(CarSettingsActivity.this, "لطفاً ابتدا یک گزینه را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        layout.addView(btnVoc1);
        layout.addView(btnVoc2);
        layout.addView(btnVoc3);
        layout.addView(btnVoc4);
        layout.addView(btnUserRecorded);
        layout.addView(btnSubmit);

        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Unlike the time and operator helpers, this one has no exception, so the caller marks its
     * pick green after the call.
     */
    private void resetAlarmButtonsColor(Button[] buttons) {
        for (Button btn : buttons) if (btn != null) changeButtonColor(btn, Color.parseColor("#800000"));
    }

    /**
     * Guide to recording a custom sound. Confirming closes it and opens showRecordActionsDialog,
     * which sends the actual commands.
     */
    private void showUserRecordedSoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("راهنمای ضبط صدا");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 20);
        layout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(this);
        textView.setText("کاربر گرامی\n\n" +
                "جهت اعمال صدای شخصی بر روی دزدگیر، لطفاً ضمن استقرار در داخل خودرو و فراهم نمودن محیطی آرام، پس از لمس گزینه «ضبط صدا» و شنیدن سیگنال بوق، فرآیند ضبط (حداکثر ۱۰ ثانیه) را آغاز نمایید. در پایان، با لمس گزینه «صدای ضبط شده»، فایل صوتی بر روی دستگاه اعمال خواهد شد." +
                "چنانکه قبلا صدایی ضبط کرده اید با لمس صدای ضبط شده ،صدای قبلی اعمال خواهد شد و با ضبط مجدد نیز صدای جدید جایگزین خواهد شد.\n" +
                "\nچنانچه داخل خودرو مستقر شدید، گزینه تایید را لمس نمایید.");
        textView.setTextSize(13);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.BLACK);
        layout.addView(textView);

        builder.setView(layout);

        builder.setPositiveButton("تایید", (dialog, which) -> {
            dialog.dismiss();
            showRecordActionsDialog();
        });

        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
        styleDialogButtons(dialog);
    }

    /**
     * zbt starts a recording on the unit and voc5 applies the recorded sound. Neither saves state
     * or recolors btnDefaultAlarmSound. This dialog takes over optionDialog, so its buttons close
     * it rather than the alarm dialog beneath.
     */
    private void showRecordActionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("عملیات ضبط صدا");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnRecord = createBurgundyButton("ضبط صدا");
        Button btnApplyRecorded = createBurgundyButton("اعمال صدای ضبط شده");

        btnRecord.setOnClickListener(v -> {
            sendCommand("zbt");
            Toast.makeText(CarSettingsActivity.this, "دستور ضبط ارسال شد", Toast.LENGTH_SHORT).show();
            optionDialog.dismiss();
        });

        btnApplyRecorded.setOnClickListener(v -> {
            sendCommand("voc5");
            Toast.makeText(CarSettingsActivity.this, "صدای ضبط شده اعمال شد", Toast.LENGTH_SHORT).show();
            optionDialog.dismiss();
        });

        layout.addView(btnRecord);
        layout.addView(btnApplyRecorded);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Same choose-then-submit flow as the alarm dialog. Each option previews ssp1 to ssp4 and
     * stores 1 to 4; submit sends spp1 to spp4 and saves true.
     */
    private void showSoundsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("صدا های قفل و باز بلندگو");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        // Overwrites the field array, so buttons from a dialog opened earlier are no longer
        // reached by resetSoundButtonsColor.
        soundButtons[0] = createBurgundyButton("پیشفرض");
        soundButtons[1] = createBurgundyButton("سخنگو");
        soundButtons[2] = createBurgundyButton("ملودی");
        soundButtons[3] = createBurgundyButton("سیگنال");
        Button btnSubmit = createBurgundyButton("ثبت");

        soundButtons[0].setOnClickListener(v -> {
            selectedSoundOption = 1; playSound("ssp1.mp3"); resetSoundButtonsColor(); changeButtonColor(soundButtons[0], Color.GREEN);
        });
        soundButtons[1].setOnClickListener(v -> {
            selectedSoundOption = 2; playSound("ssp2.mp3"); resetSoundButtonsColor(); changeButtonColor(soundButtons[1], Color.GREEN);
        });
        soundButtons[2].setOnClickListener(v -> {
            selectedSoundOption = 3; playSound("ssp3.mp3"); resetSoundButtonsColor(); changeButtonColor(soundButtons[2], Color.GREEN);
        });
        soundButtons[3].setOnClickListener(v -> {
            selectedSoundOption = 4; playSound("ssp4.mp3"); resetSoundButtonsColor(); changeButtonColor(soundButtons[3], Color.GREEN);
        });

        // An index outside 1 to 4, such as the initial -1, leaves the command empty, shows a toast
        // and keeps the dialog open.
        btnSubmit.setOnClickListener(v -> {
            String command = "";
            if (selectedSoundOption == 1) command = "spp1";
            else if (selectedSoundOption == 2) command = "spp2";
            else if (selectedSoundOption == 3) command = "spp3";
            else if (selectedSoundOption == 4) command = "spp4";

            if (!command.isEmpty()) {
                sendCommand(command);
                saveButtonState(KEY_SOUNDS, true);
                updateButtonColor(btnSounds, true);
                optionDialog.dismiss();
            } else {
                Toast.makeText(CarSettingsActivity.this, "لطفاً ابتدا یک گزینه را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        layout.addView(soundButtons[0]);
        layout.addView(soundButtons[1]);
        layout.addView(soundButtons[2]);
        layout.addView(soundButtons[3]);
        layout.addView(btnSubmit);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Walks the field array, so it resets the four options of the dialog built last.
     */
    private void resetSoundButtonsColor() {
        for (Button btn : soundButtons) if (btn != null) changeButtonColor(btn, Color.parseColor("#800000"));
    }

    /**
     * Each button gets its own GradientDrawable and spans the full width with 20 px vertical
     * margins. changeButtonColor depends on this background type.
     */
    private Button createBurgundyButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#800000"));
        shape.setCornerRadius(50);
        btn.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Precondition: the background must be a GradientDrawable, as it is on every button made by
     * createBurgundyButton, or the cast throws. A null button or null background is skipped.
     */
    private void changeButtonColor(Button btn, int color) {
        if (btn == null) return;
        GradientDrawable shape = (GradientDrawable) btn.getBackground();
        if (shape != null) {
            // mutate() keeps the new color off any other drawable that shares this one's state.
            shape.mutate();
            shape.setColor(color);
            btn.setBackground(shape);
        }
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so a
     * read right after sees the new value.
     */
    private void saveButtonState(String key, boolean isActive) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, isActive);
        editor.apply();
    }

    /**
     * Missing keys read as false, so on first run every paired main button is burgundy. Each key
     * is read and applied to its own button independently.
     */
    private void loadButtonStates() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        boolean shock = prefs.getBoolean(KEY_SHOCK_SENSOR, false);
        updateButtonColor(btnShockSensor, shock);

        boolean flasher = prefs.getBoolean(KEY_FLASHER_WARNING, false);
        updateButtonColor(btnFlasherWarning, flasher);

        boolean status = prefs.getBoolean(KEY_STATUS, false);
        updateButtonColor(btnStatus, status);

        boolean startMode = prefs.getBoolean(KEY_START_MODE, false);
        updateButtonColor(btnStartMode, startMode);

        boolean footSensor = prefs.getBoolean(KEY_FOOT_SENSOR, false);
        updateButtonColor(btnFootSensor, footSensor);

        boolean sounds = prefs.getBoolean(KEY_SOUNDS, false);
        updateButtonColor(btnSounds, sounds);

        boolean remoteStart = prefs.getBoolean(KEY_REMOTE_START, false);
        updateButtonColor(btnRemoteStart, remoteStart);

        boolean centralLock = prefs.getBoolean(KEY_CENTRAL_LOCK, false);
        updateButtonColor(btnCentralLock, centralLock);

        boolean dynamoDelay = prefs.getBoolean(KEY_DYNAMO_DELAY, false);
        updateButtonColor(btnDynamoDelay, dynamoDelay);

        boolean calibrateStart = prefs.getBoolean(KEY_CALIBRATE_START, false);
        updateButtonColor(btnCalibrateStart, calibrateStart);

        boolean defAlarmSound = prefs.getBoolean(KEY_DEFAULT_ALARM_SOUND, false);
        updateButtonColor(btnDefaultAlarmSound, defAlarmSound);

        boolean hoodSensor = prefs.getBoolean(KEY_HOOD_SENSOR, false);
        updateButtonColor(btnHoodSensor, hoodSensor);

        boolean fixedTime = prefs.getBoolean(KEY_FIXED_TIME_START, false);
        updateButtonColor(btnFixedTimeStart, fixedTime);

        boolean ladariDelay = prefs.getBoolean(KEY_LADARI_DELAY, false);
        updateButtonColor(btnLadariDelay, ladariDelay);

        boolean simOperator = prefs.getBoolean(KEY_SIM_OPERATOR, false);
        updateButtonColor(btnSimOperator, simOperator);

        boolean startMelody = prefs.getBoolean(KEY_START_MELODY, false);
        updateButtonColor(btnStartMelody, startMelody);

        boolean remoteDoorWarning = prefs.getBoolean(KEY_REMOTE_DOOR_WARNING, false);
        updateButtonColor(btnRemoteDoorWarning, remoteDoorWarning);

        boolean timeSettings = prefs.getBoolean(KEY_TIME_SETTINGS, false);
        updateButtonColor(btnTimeSettings, timeSettings);
    }

    /**
     * If the background is already a GradientDrawable, as when bg_burgundy is a shape, it is
     * mutated and recolored in place; otherwise a new shape with an 8 px radius replaces it. The
     * active color is #008000, a darker green than the Color.GREEN used inside dialogs.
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

        if (isActive) {
            shape.setColor(Color.parseColor("#008000"));
        } else {
            shape.setColor(Color.parseColor("#800000"));
        }
        btn.setBackground(shape);
    }

    /**
     * Turns "voc1.mp3" into "voc1" and looks it up as a raw resource. An id of 0 means there is no
     * such resource, and only a toast is shown. Each call creates its own MediaPlayer, released
     * when playback completes, so quick taps can overlap. Any exception is printed and swallowed.
     */
    private void playSound(String fileName) {
        try {
            int resId = getResources().getIdentifier(fileName.replace(".mp3", ""), "raw", getPackageName());
            if (resId != 0) {
                MediaPlayer mediaPlayer = MediaPlayer.create(this, resId);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(mp -> mp.release());
                }
            } else {
                Toast.makeText(this, "فایل صوتی یافت نشد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key gives -1, which sendSms reads as "use the default SMS manager".
     */
    private void loadSelectedSim() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        selectedSubId = prefs.getInt("selected_sub_id", -1);
    }

    /**
     * Shows device status in a bottom sheet; fetchMajol1Data fills the grid asynchronously after
     * the sheet is built. Refresh stamps the current time, sends update to the unit, shows two
     * toasts, fetches again and closes the sheet.
     */
    private void openSettingsBottomSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_settings, null);
        dialog.setContentView(view);
        GridLayout gridLayout = view.findViewById(R.id.gridLayout);
        Button btnClose = view.findViewById(R.id.btnClose);
        Button btnRefresh = view.findViewById(R.id.btnRefresh);
        fetchMajol1Data(gridLayout);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        btnRefresh.setOnClickListener(v -> {
            // Stamped before the fetch, so the fetched grid shows this time in its last two cells.
            updateDateTime();
            sendCommand("update");
            Toast.makeText(CarSettingsActivity.this, "دستور بروزرسانی ارسال شد", Toast.LENGTH_SHORT).show();
            showCustomToast("لطفاً یک دقیقه صبر کرده و مجدد وارد شوید");
            fetchMajol1Data(gridLayout);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Formats this device's current time as year/month/day and 24-hour hour:minute, using the
     * default locale.
     */
    private void updateDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date now = new Date();
        lastUpdateDate = dateFormat.format(now);
        lastUpdateTime = timeFormat.format(now);
    }

    /**
     * A toast with a custom burgundy rounded view and long duration, placed at the bottom centre,
     * 100 px up.
     */
    private void showCustomToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);
        layout.setGravity(Gravity.CENTER);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#800000"));
        shape.setCornerRadius(50);
        layout.setBackground(shape);

        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(14);
        text.setTypeface(null, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);

        layout.addView(text);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }

    /**
     * Missing credentials read as empty strings, are trimmed, and are still sent; the server's
     * answer then decides what the grid shows.
     */
    private void fetchMajol1Data(GridLayout gridLayout) {
        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        String serial = prefs.getString("username", "").trim();
        String token = prefs.getString("token", "").trim();
        sendMajol1Request(serial, token, gridLayout, false);
    }

    /**
     * A GET with the serial and token URL-encoded into the query. An absent or empty majol1 field
     * shows a not-found toast and leaves the grid as it was. An error from the primary endpoint
     * retries once on the fallback; a second error ends in a no-access toast.
     */
    private void sendMajol1Request(String serial, String token, GridLayout gridLayout, boolean isFallback) {
        String targetUrl = isFallback ? URL_FALLBACK : URL_PRIMARY;
        String url = targetUrl + "?serial=" + Uri.encode(serial) + "&token=" + Uri.encode(token);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // optString returns the empty default when majol1 is missing, so a missing
                        // field and an empty one are treated alike.
                        String majol1Data = response.optString("majol1", "");
                        if (!majol1Data.isEmpty()) {
                            updateGridLayout(gridLayout, majol1Data);
                        } else {
                            Toast.makeText(this, "اطلاعات دستگاه اول یافت نشد", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    if (!isFallback) {
                        sendMajol1Request(serial, token, gridLayout, true);
                    } else {
                        Toast.makeText(this, "عدم دسترسی به سرور", Toast.LENGTH_SHORT).show();
                    }
                });
        VolleyQueue.get(this).add(req);
    }

    /**
     * Rebuilds the grid from scratch: 12 cells in 3 columns, so 4 rows. The first ten cells each
     * decode one character of majol1 with Character.getNumericValue, which gives 0 to 9 for
     * digits, 10 and up for letters and -1 for other characters. The last two cells show the
     * refresh time.
     */
    private void updateGridLayout(GridLayout gridLayout, String majol1) {
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(3);

        String[] labels = {
                "کالیبره استارت", "استارت از راه دور", "صندوق پران با پا", "بلندگو",
                "سنسور ضربه", "حالت استارت", "فلاشر", "قفل مرکزی",
                "تاخیر دینام", "هشدار دمای غیرمجاز",
                "تاریخ بروزرسانی", "ساعت بروزرسانی"
        };

        // Sized to match labels; every slot is filled before the loop below reads it.
        String[] values = new String[12];

        // A string shorter than ten characters marks all ten decoded cells unknown instead of
        // indexing past its end. Characters after the tenth are ignored.
        if (majol1.length() < 10) {
            for (int i = 0; i < 10; i++) values[i] = "نامشخص";
        } else {
            char[] chars = majol1.toCharArray();

            // The digit picks the mode: 0 or a non-digit (-1) gives the default label, 1 to 7 give
            // the first to seventh mode, and 8, 9 or a letter give "other". For example, '3' gives
            // 3 and the third-mode label.
            int char11Val = Character.getNumericValue(chars[0]);
            if (char11Val < 1) values[0] = "پیشفرض";
            else if (char11Val > 0 && char11Val < 2) values[0] = "حالت اول";
            else if (char11Val > 1 && char11Val < 3) values[0] = "حالت دوم";
            else if (char11Val > 2 && char11Val < 4) values[0] = "حالت سوم";
            else if (char11Val > 3 && char11Val < 5) values[0] = "حالت چهارم";
            else if (char11Val > 4 && char11Val < 6) values[0] = "حالت پنجم";
            else if (char11Val > 5 && char11Val < 7) values[0] = "حالت ششم";
            else if (char11Val > 6 && char11Val < 8) values[0] = "حالت هفتم";
            else values[0] = "سایر";

            // Compared as a raw character, not a number: 'p' shows active, 's' shows inactive, and
            // anything else shows unknown.
            char char12 = chars[1];
            if (char12 == 'p') values[1] = "فعال";
            else if (char12 == 's') values[1] = "غیرفعال";
            else values[1] = "نامشخص";

            // 0 or a non-digit shows active, 1 shows inactive, and 2 and above show unknown; this
            // is the reverse of the shock cell's sense.
            int char13Val = Character.getNumericValue(chars[2]);
            if (char13Val < 1) values[2] = "فعال";
            else if (char13Val > 0 && char13Val < 2) values[2] = "غیرفعال";
            else values[2] = "نامشخص";

            // Exact match on 0, 1 and 2, each with its own label. A non-digit gives -1 and falls
            // to unknown.
            int char14Val = Character.getNumericValue(chars[3]);
            if (char14Val == 0) values[3] = "خاموش";
            else if (char14Val == 1) values[3] = "معمولی";
            else if (char14Val == 2) values[3] = "هوشمند";
            else values[3] = "نامشخص";

            // 0 or a non-digit shows inactive, 1 shows active, and anything higher is unknown.
            int char15Val = Character.getNumericValue(chars[4]);
            if (char15Val < 1) values[4] = "غیرفعال";
            else if (char15Val > 0 && char15Val < 2) values[4] = "فعال";
            else values[4] = "نامشخص";

            // 0 or below gives one label, 1 another, and 3 the inactive label. 2 and values of 4
            // or more fall to unknown; for example, '2' gives unknown.
            int char16Val = Character.getNumericValue(chars[5]);
            if (char16Val < 1) values[5] = "لمسی";
            else if (char16Val > 0 && char16Val < 2) values[5] = "سوئیچ";
            else if (char16Val > 2 && char16Val < 4) values[5] = "غیرفعال";
            else values[5] = "نامشخص";

            // Only 1 (active) and 3 (inactive) are named. 0 and every other value fall to unknown
            // here.
            int char17Val = Character.getNumericValue(chars[6]);
            if (char17Val > 0 && char17Val < 2) values[6] = "فعال";
            else if (char17Val > 2 && char17Val < 4) values[6] = "غیرفعال";
            else values[6] = "نامشخص";

            // 0 or a non-digit gives one mode label and 1 gives the other; anything higher is
            // unknown.
            int char18Val = Character.getNumericValue(chars[7]);
            if (char18Val < 1) values[7] = "برعکس";
            else if (char18Val > 0 && char18Val < 2) values[7] = "عادی";
            else values[7] = "نامشخص";

            // Same mapping as the shock cell: 0 or a non-digit shows inactive, 1 shows active.
            int char19Val = Character.getNumericValue(chars[8]);
            if (char19Val < 1) values[8] = "غیرفعال";
            else if (char19Val > 0 && char19Val < 2) values[8] = "فعال";
            else values[8] = "نامشخص";

            // Any value of 0 or less, including a non-digit, shows active; 1 and up shows
            // inactive.
            int char20Val = Character.getNumericValue(chars[9]);
            if (char20Val < 1) values[9] = "فعال";
            else if (char20Val > 0) values[9] = "غیرفعال";
            else values[9] = "نامشخص";
        }

        // The last two cells come from the local refresh stamp, not from the server string.
        values[10] = lastUpdateDate.isEmpty() ? "----/--/--" : lastUpdateDate;
        values[11] = lastUpdateTime.isEmpty() ? "--:--" : lastUpdateTime;

        // Labels and values share indices, so adding a cell needs an entry in both arrays and a
        // larger values array.
        for (int i = 0; i < labels.length; i++) createGridItem(gridLayout, labels[i], values[i], i);
    }

    /**
     * Builds one bordered cell with a bold label above a burgundy value and appends it to the
     * grid.
     */
    private void createGridItem(GridLayout gridLayout, String label, String value, int index) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(4, 4, 4, 4);
        item.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextSize(10);
        tvLabel.setTextColor(Color.BLACK);
        tvLabel.setTypeface(null, Typeface.BOLD);
        tvLabel.setGravity(Gravity.CENTER);

        TextView tvValue = new TextView(this);
        tvValue.setText(value);
        tvValue.setTextSize(11);
        tvValue.setTextColor(Color.parseColor("#800000"));
        tvValue.setGravity(Gravity.CENTER);

        item.addView(tvLabel);
        item.addView(tvValue);

        // Width 0 with weight 1 in the column spec makes GridLayout share the row width equally
        // among the three columns. UNDEFINED positions let it place cells in adding order, left to
        // right, then down.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.width = 0;
        params.setMargins(2, 2, 2, 2);

        item.setLayoutParams(params);
        gridLayout.addView(item);
    }

    /**
     * Without a device number it stops with a toast. Without SEND_SMS it asks again and drops this
     * command, so the user must tap again after granting.
     */
    private void sendSms(String phoneNumber, String message) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "مجوز ارسال پیامک داده نشده", Toast.LENGTH_SHORT).show();
            requestSmsPermission();
            return;
        }

        SmsManager smsManager;
        try {
            // Uses the chosen SIM when one is set; if that lookup throws, or the result below is
            // null, the default manager takes over.
            if (selectedSubId != -1) smsManager = SmsManager.getSmsManagerForSubscriptionId(selectedSubId);
            else smsManager = SmsManager.getDefault();
        } catch (Exception e) {
            smsManager = SmsManager.getDefault();
        }

        if (smsManager == null) smsManager = SmsManager.getDefault();

        try {
            // From Android 12 (S) the text is split into parts and sent as multipart, with the
            // same sent PendingIntent for each part. FLAG_IMMUTABLE is set because apps targeting
            // S must give each PendingIntent a mutability flag. Earlier versions send one plain
            // message with no callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                for (int i = 0; i < parts.size(); i++) sentIntents.add(sentPI);
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            // This toast confirms only that the send call returned without throwing, not that the
            // message was delivered.
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing key gives an empty number, which sendSms rejects with a toast.
     */
    private void loadDevicePhoneNumber() {
        SharedPreferences prefs = getSharedPreferences("car_prefs", MODE_PRIVATE);
        devicePhoneNumber = prefs.getString("car_phone", "");
    }

    /**
     * Two-option pattern, with the enable option listed first: music1 saves true and music0 saves
     * false.
     */
    private void showStartMelodyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ملودی استارت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnMusic1 = createBurgundyButton("فعال");
        Button btnMusic0 = createBurgundyButton("غیرفعال");
        btnMusic1.setText("فعال");
        btnMusic0.setText("غیرفعال");

        btnMusic0.setOnClickListener(v -> {
            changeButtonColor(btnMusic0, Color.GREEN);
            changeButtonColor(btnMusic1, Color.parseColor("#800000"));
            sendCommand("music0");
            saveButtonState(KEY_START_MELODY, false);
            updateButtonColor(btnStartMelody, false);
            optionDialog.dismiss();
        });

        btnMusic1.setOnClickListener(v -> {
            changeButtonColor(btnMusic1, Color.GREEN);
            changeButtonColor(btnMusic0, Color.parseColor("#800000"));
            sendCommand("music1");
            saveButtonState(KEY_START_MELODY, true);
            updateButtonColor(btnStartMelody, true);
            optionDialog.dismiss();
        });

        layout.addView(btnMusic1);
        layout.addView(btnMusic0);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Two-option pattern: rem1 saves true and rem0 saves false.
     */
    private void showRemoteDoorWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("هشدار باز شدن درب با ریموت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnEnable = createBurgundyButton("فعال");
        Button btnDisable = createBurgundyButton("غیرفعال");

        btnEnable.setOnClickListener(v -> {
            changeButtonColor(btnEnable, Color.GREEN);
            changeButtonColor(btnDisable, Color.parseColor("#800000"));
            sendCommand("rem1");
            saveButtonState(KEY_REMOTE_DOOR_WARNING, true);
            updateButtonColor(btnRemoteDoorWarning, true);
            optionDialog.dismiss();
        });

        btnDisable.setOnClickListener(v -> {
            changeButtonColor(btnDisable, Color.GREEN);
            changeButtonColor(btnEnable, Color.parseColor("#800000"));
            sendCommand("rem0");
            saveButtonState(KEY_REMOTE_DOOR_WARNING, false);
            updateButtonColor(btnRemoteDoorWarning, false);
            optionDialog.dismiss();
        });

        layout.addView(btnEnable);
        layout.addView(btnDisable);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * The first option sends rtc1 and saves true; the second sends rtc0 and saves false.
     */
    private void showTimeSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیمات ساعت دستگاه");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnAutoOperator = createBurgundyButton("اتوماتیک اپراتور");
        Button btnAutoServer = createBurgundyButton("اتوماتیک سرور");

        btnAutoOperator.setOnClickListener(v -> {
            changeButtonColor(btnAutoOperator, Color.GREEN);
            changeButtonColor(btnAutoServer, Color.parseColor("#800000"));
            sendCommand("rtc1");

            saveButtonState(KEY_TIME_SETTINGS, true);
            updateButtonColor(btnTimeSettings, true);

            optionDialog.dismiss();
        });

        btnAutoServer.setOnClickListener(v -> {
            changeButtonColor(btnAutoServer, Color.GREEN);
            changeButtonColor(btnAutoOperator, Color.parseColor("#800000"));
            sendCommand("rtc0");

            saveButtonState(KEY_TIME_SETTINGS, false);
            updateButtonColor(btnTimeSettings, false);

            optionDialog.dismiss();
        });

        layout.addView(btnAutoOperator);
        layout.addView(btnAutoServer);
        builder.setView(layout);
        AlertDialog dialog = optionDialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Free-text entry with no format check beyond being non-empty. The builder's buttons close the
     * dialog after their handler runs, so an empty entry shows a toast and the dialog still
     * closes. No state is saved for this setting.
     */
    private void showSmsCenterDialog() {
        AlertDialog.Builder smsBuilder = new AlertDialog.Builder(this);
        smsBuilder.setTitle("تنظیم شماره مرکز پیام");

        final EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        input.setHint("+9891100500");
        input.setHintTextColor(Color.GRAY);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(50, 20, 50, 20);
        input.setLayoutParams(lp);

        smsBuilder.setView(input);

        smsBuilder.setPositiveButton("ارسال", (dialog, which) -> {
            String userNumber = input.getText().toString().trim();
            if (userNumber.isEmpty()) {
                Toast.makeText(CarSettingsActivity.this, "لطفاً شماره را وارد کنید", Toast.LENGTH_SHORT).show();
                return;
            }

            // The trimmed number is wrapped as csms, then the number, then a closing double quote;
            // for example, 12345 becomes csms12345".
            String command = "csms" + userNumber + "\"";
            sendCommand(command);
            Toast.makeText(CarSettingsActivity.this, "دستور ارسال شد: " + command, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        // cancel() rather than dismiss(), so any cancel listener would also fire; none is set
        // here.
        smsBuilder.setNegativeButton("لغو", (dialog, which) -> dialog.cancel());

        AlertDialog dialog = smsBuilder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded);
        dialog.show();
    }

    /**
     * Paints the listed main buttons from the bg_burgundy resource with white text. btnBack is not
     * listed and keeps the layout's look.
     */
    private void applyStyles() {
        // Apply consistent styles to main buttons
        int[] mainButtonIds = {
            R.id.btnSettings, R.id.btnCharge, R.id.btnInitialSettings, R.id.btnShockSensor,
            R.id.btnFlasherWarning, R.id.btnStatus, R.id.btnTempWarning, R.id.btnSounds,
            R.id.btnRemote, R.id.btnSleepSensor, R.id.btnStartMode, R.id.btnFootSensor,
            R.id.btnRemoteStart, R.id.btnCalibrateStart, R.id.btnCentralLock, R.id.btnDynamoDelay,
            R.id.btnResetUsers, R.id.btnDefaultAlarmSound, R.id.btnStartKey, R.id.btnHoodSensor,
            R.id.btnFixedTimeStart, R.id.btnLadariDelay, R.id.btnSimOperator, R.id.btnStartMelody,
            R.id.btnRemoteDoorWarning, R.id.btnTimeSettings, R.id.btnSmsCenter
        };

        // Looks each id up again rather than using the fields, and skips ids that the layout
        // lacks.
        for (int id : mainButtonIds) {
            Button btn = findViewById(id);
            if (btn != null) {
                btn.setBackgroundResource(R.drawable.bg_burgundy);
                btn.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Asks only when the permission is not yet granted. The answer arrives later through the
     * activity's permission callback, tagged with PERMISSION_REQUEST_SMS.
     */
    private void requestSmsPermission() {
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    /**
     * Three operator commands. Each saves true, so the main button turns green after any choice.
     * Unlike most dialogs here, each handler shows a toast naming the operator after closing.
     */
    private void showSimOperatorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب اپراتور سیم کارت");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        layout.setGravity(Gravity.CENTER);

        Button btnMcinet = createBurgundyButton("همراه اول");
        Button btnMtn = createBurgundyButton("ایرانسل");
        Button btnRightel = createBurgundyButton("رایتل");

        Button[] buttons = {btnMcinet, btnMtn, btnRightel};

        btnMcinet.setOnClickListener(v -> {
            resetOperatorButtonsColor(buttons, btnMcinet);
            changeButtonColor(btnMcinet, Color.GREEN);
            sendCommand("mcinet");

            saveButtonState(KEY_SIM_OPERATOR, true);
            updateButtonColor(btnSimOperator, true);

            optionDialog.dismiss();
            Toast.makeText(CarSettingsActivity.this, "دستور همراه اول ارسال شد", Toast.LENGTH_SHORT).show();
        });

        btnMtn.setOnClickListener(v -> {
            resetOperatorButtonsColor(buttons, btnMtn);
            changeButtonColor(btnMtn, Color.GREEN);
            sendCommand("mtnirancell");

            saveButtonState(KEY_SIM_OPERATOR, true);
            updateButtonColor(btnSimOperator, true);

            optionDialog.dismiss();
            Toast.makeText(CarSettingsActivity.this, "دستور ایرانسل ارسال شد", Toast.LENGTH_SHORT).show();
        });

        btnRightel.setOnClickListener(v -> {
            resetOperatorButtonsColor(buttons, btnRightel);
            changeButtonColor(btnRightel, Color.GREEN);
            sendCommand("rightel");

            saveButtonState(KEY_SIM_OPERATOR, true);
            updateButtonColor(btnSimOperator, true);

            optionDialog.dismiss();
            Toast.makeText(CarSettingsActivity.this, "دستور رایتل ارسال شد", Toast.LENGTH_SHORT).show();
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
     * Recolors every operator button except the tapped one, which the caller then marks green;
     * null entries are skipped.
     */
    private void resetOperatorButtonsColor(Button[] buttons, Button exception) {
        for (Button btn : buttons) {
            if (btn != null && btn != exception) {
                changeButtonColor(btn, Color.parseColor("#800000"));
            }
        }
    }
}
