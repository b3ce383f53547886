/*
 * Drives a vehicle remote-control screen: buttons and popups turn into short text commands that
 * reach the car either as SMS through a chosen SIM or as a POST to a command endpoint, depending
 * on the saved connection method. Two request paths keep the screen current: a 5 s handler loop
 * fetches status JSON that drives the system label, an engine-icon blink and the data popup, and a
 * settings request on create and on each resume sets the speaker and shock indicators. Incoming
 * SMS from the stored car number are deduplicated and appended to a scrolling overlay. Each remote
 * request tries a primary host first and retries once on a fallback host. The currentPopup field
 * holds the single tracked popup that every show, hide, outside-touch and back handler reads or
 * clears.
 */
package tesla3.ir.td740;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CarManagerActivity2 extends BaseActivity {
    /**
     * Image views; imgFaal, imgShockStatus and imgEngain are indicators shown or hidden from
     * server data and get no click listener here, while the others are tap targets wired in
     * onCreate.
     */
    ImageView imgOpenDoor, imgCloseDoor, imgAction, imgBoxari, imgSandog, imgSpeed, imgSpeaker, imgFaal, imgShockStatus, imgEngain,imgSearch;
    /**
     * Preference file and key for which layout to inflate: the value "k" selects
     * activity_car_managerk, and any other value selects the default layout. switchScreen flips
     * this value.
     */
    private static final String PREFS_NAME_2 = "screen_prefs_2";
    private static final String KEY_LAST_SCREEN_2 = "last_screen_activity_2";
    private BroadcastReceiver localSmsReceiver;
    EditText etSpeedValue;
    TextView txtBattery, txtAntenna;
    TextView txtSpeed, txtDinam, txtDoor;
    private LinearLayout smsListContainer;
    String URL ;
    LinearLayout popupLayout, popupBoxari, popupSpeed, popupSpeaker, popupSandog, popupHelp;
    Button btnStart, btnStop, btnStartSound;
    Button btnBoxariOn, btnBoxariOff;
    Button btnSandogYes, btnSandogNo;
    TextView emojiInfo;
    TextView btnHelp;
    Button btnSpeedLimit, btnSpeedWarn, btnSpeedLock, btnSendSpeed;
    SeekBar sbInternal, sbHorn;
    TextView tvInternalLevel, tvHornLevel;
    Button btnSendSpeaker;
    Button btnCloseHelp;
    SharedPreferences prefs;
    TextView txtTemp;
    TextView txtSpeakerStatus;
    TextView ivBogOff, ivBogOn, ivBogSpeek;
    RequestQueue queue;


    /**
     * Each endpoint comes as a primary and fallback pair; the request methods start on the primary
     * and move to the fallback only from the Volley error callback, and only once.
     */
    private static final String URL_PRIMARY_VEHICLE = "https://vehicle-service.example/androidjs.php";
    private static final String URL_FALLBACK_VEHICLE = "https://gps.vehicle-service.example/androidjs.php";

    private static final String URL_PRIMARY_API = "https://vehicle-service.example/api.php";
    private static final String URL_FALLBACK_API = "https://gps.vehicle-service.example/api.php";

    private static final String URL_SEND_COMMAND = "https://vehicle-service.example/send-net.php";
    private static final String URL_SEND_COMMAND_FALLBACK = "https://gps.vehicle-service.example/send-net.php";
    private BroadcastReceiver smsBroadcastReceiver;
    /**
     * Request codes checked in onRequestPermissionsResult; SEND_SMS and RECEIVE_SMS both use 101,
     * so their results arrive under the same code.
     */
    private static final int PERMISSION_REQUEST_SMS = 101;
    private static final int PERMISSION_REQUEST_NOTIFICATIONS = 102;
    /**
     * Built while the activity is constructed on the UI thread, so the polling and blink runnables
     * posted here run on the UI looper and may touch views directly.
     */
    Handler handler = new Handler();
    /**
     * Optional number put in front of internet commands with a space between; an empty value sends
     * the command bare.
     */
    private String userPhoneNumber_2 = "";
    String TOKEN;
    Runnable vehicleRunnable;
    String phone;


    /**
     * Saved SIM choice passed to getSubscriptionIdByUserSelection; -1 is what onCreate loads when
     * nothing was saved.
     */
    int selectedSubId_2 = -1;
    /**
     * 1 routes commands over the internet; any other value, including the default 0, sends SMS to
     * phone.
     */
    int selectedConnectionIndex_2 = 0;
    /**
     * The popup currently tracked as open, or null. togglePopup, showPopup, closePopup,
     * closeAllPopups, the outside-touch handler and the back callback all read or clear it, so
     * hiding the tracked popup is how they close whatever is open.
     */
    private LinearLayout currentPopup = null;
    /**
     * Last status response whose status was true; set to null when the server reports inactive, so
     * the data popup then shows a "not yet received" toast instead of stale values.
     */
    JSONObject lastJsonData = null;
    /**
     * Slider values, restored from prefs in onCreate and written back only by saveVolumeSettings
     * after a speaker command goes out.
     */
    int internalVolume = 0;
    int hornVolume = 0;

    /**
     * Maps the hashCode of a message body to the time it was last handled; processReceivedSms
     * compares against SMS_DEBOUNCE_TIME to drop repeats.
     */
    private Map<String, Long> processedSmsHashes = new HashMap<>();
    /**
     * Window in milliseconds during which an identical body from the car is ignored.
     */
    private static final long SMS_DEBOUNCE_TIME = 3000;

    private LinearLayout smsPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake while this screen is in the foreground.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        SharedPreferences screenPrefs = getSharedPreferences(PREFS_NAME_2, MODE_PRIVATE);
        String lastScreen = screenPrefs.getString(KEY_LAST_SCREEN_2, null);
        // The layout is chosen before any findViewById; several lookups below are used without
        // null checks, so both layouts are expected to carry those ids.
        if ("k".equals(lastScreen)) {
            setContentView(R.layout.activity_car_managerk);
        } else {
              setContentView(R.layout.activity_car_manager);
        }
        // Root container that receives the views built in code: the SMS overlay, the emoji button,
        // the speaker and shock indicators and the data popup.
        mainLayout = findViewById(R.id.mainLayout);
        prefs = getSharedPreferences("car_prefs_2", MODE_PRIVATE);
        phone = prefs.getString("car_phone", null);
        selectedSubId_2 = prefs.getInt("selected_sub_id", -1);
        selectedConnectionIndex_2 = prefs.getInt("connection_method", 0);
        userPhoneNumber_2 = prefs.getString("user_phone", "");
        SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String username = loginPrefs.getString("username", null);
        TOKEN = loginPrefs.getString("token", null);
        internalVolume = prefs.getInt("saved_internal_volume", 0);
        hornVolume = prefs.getInt("saved_horn_volume", 0);
        // Must run after mainLayout is found, because it adds the SMS overlay to that container.
        createSmsDisplayLayout();
        imgOpenDoor = findViewById(R.id.imgOpenDoor);
        imgCloseDoor = findViewById(R.id.imgCloseDoor);
        imgAction = findViewById(R.id.imgAction);
        imgBoxari = findViewById(R.id.imgBoxari);
        imgSandog = findViewById(R.id.imgSandog);
        imgSpeed = findViewById(R.id.imgSpeed);
        imgSpeaker = findViewById(R.id.imgSpeaker);
        imgFaal = findViewById(R.id.imgFaal);


        // Stays hidden until updateVehicleStatus sees a door value of 1 or 2.
        if (imgFaal != null) imgFaal.setVisibility(View.GONE);

        tvSystemStatusMain = findViewById(R.id.tvSystemStatusMain);
        if (tvSystemStatusMain != null) {
            // Placeholder text shown until the first status response arrives; it is left unchanged
            // when no credentials are saved, because polling then never starts.
            tvSystemStatusMain.setText("سامانه: در حال بررسی...");
            tvSystemStatusMain.setTextColor(Color.BLACK);
            tvSystemStatusMain.setBackgroundColor(Color.TRANSPARENT);
        }

        popupLayout = findViewById(R.id.popupLayout);
        popupBoxari = findViewById(R.id.popupBoxari);
        popupSpeed = findViewById(R.id.popupSpeed);
        popupSpeaker = findViewById(R.id.popupSpeaker);
        popupSandog = findViewById(R.id.popupSandog);
        popupHelp = findViewById(R.id.popupHelp);
        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);
        btnStartSound = findViewById(R.id.btnStartSound);
        btnBoxariOn = findViewById(R.id.btnBoxariOn);
        btnBoxariOff = findViewById(R.id.btnBoxariOff);
        btnSandogYes = findViewById(R.id.btnSandogYes);
        btnSandogNo = findViewById(R.id.btnSandogNo);

        ImageView imgBack = findViewById(R.id.imgBack);
        if (imgBack != null) {
            imgBack.setOnClickListener(v -> finish());
        }

        btnHelp = findViewById(R.id.btnHelp);
        btnSpeedLimit = findViewById(R.id.btnSpeedLimit);
        btnSpeedWarn = findViewById(R.id.btnSpeedWarn);
        btnSpeedLock = findViewById(R.id.btnSpeedLock);
        btnSendSpeed = findViewById(R.id.btnSendSpeed);
        etSpeedValue = findViewById(R.id.etSpeedValue);


        // The speed entry stays hidden until the limit button is pressed. The length filter allows
        // three characters, which matches the three-character field that padNumber produces.
        etSpeedValue.setVisibility(View.GONE);
        btnSendSpeed.setVisibility(View.GONE);

        etSpeedValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

        ivBogOff = findViewById(R.id.ivBogOff);
        ivBogOn = findViewById(R.id.ivBogOn);
        ivBogSpeek = findViewById(R.id.ivBogSpeek);
        sbInternal = findViewById(R.id.sbInternal);
        sbHorn = findViewById(R.id.sbHorn);
        tvInternalLevel = findViewById(R.id.tvInternalLevel);
        tvHornLevel = findViewById(R.id.tvHornLevel);
        sbInternal.setProgress(internalVolume);
        tvInternalLevel.setText(String.valueOf(internalVolume));
        sbHorn.setProgress(hornVolume);
        tvHornLevel.setText(String.valueOf(hornVolume));
        // The speaker popup's send button is built in code and appended as that popup's last
        // child.
        btnSendSpeaker = new Button(this);
        btnSendSpeaker.setText("ارسال");
        btnSendSpeaker.setBackgroundResource(R.drawable.btn_rounded);
        btnSendSpeaker.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
        popupSpeaker.addView(btnSendSpeaker);
        btnCloseHelp = findViewById(R.id.btnCloseHelp);


        imgSearch = findViewById(R.id.imgSearch);
        if (imgSearch != null) {
            imgSearch.setOnClickListener(v -> {
                switchScreen();
            });
        } else {
            Log.e("CarManager", "imgSearch not found in current layout!");
        }


        // Every request on this screen goes through this queue; onDestroy cancels only the
        // requests tagged vehicleRequest.
        queue = VolleyQueue.get(this);


        // Polling and the first settings fetch start only when both login values are saved.
        if (username != null && TOKEN != null) {
            URL = "https://vehicle-service.example/androidjs.php?serial=" +
                    username + "&token=" + TOKEN;
            startFetchingVehicleData();
            fetchSettingsApi();
        }
        emojiInfo = new TextView(this);

        emojiInfo.setText("📊");
        emojiInfo.setTextSize(24);
        RelativeLayout.LayoutParams paramsEmoji = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsEmoji.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsEmoji.addRule(RelativeLayout.ALIGN_PARENT_END);
        paramsEmoji.setMargins(16, 16, 16, 16);
        mainLayout.addView(emojiInfo, paramsEmoji);
        // Closes any open popup, then shows the cached status or a toast if no status has arrived
        // yet.
        emojiInfo.setOnClickListener(v -> {
            closeAllPopups();
            showVehicleDataPopupLast();
        });
        imgEngain = findViewById(R.id.imgEngain);

        if (imgEngain != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgEngain.getLayoutParams();
            if (params != null) {
                // Size is set in raw pixels, not dp, and any margins the layout gave the engine
                // icon are cleared.
                params.width = 246;
                params.height = 246;

                params.setMargins(0, 0, 0, 0);

                imgEngain.setLayoutParams(params);
            }
        }

        txtSpeakerStatus = new TextView(this);
        txtSpeakerStatus.setTextSize(40);
        txtSpeakerStatus.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams paramsSpeaker = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The speaker indicator goes below the engine icon when that icon has an id. Otherwise it
        // is placed below headerIconsContainer, and if btnHelp exists that BELOW rule is replaced
        // by one under btnHelp, because addRule with the same verb overwrites the anchor.
        if (imgEngain != null && imgEngain.getId() != View.NO_ID) {

            paramsSpeaker.addRule(RelativeLayout.BELOW, imgEngain.getId());
            paramsSpeaker.addRule(RelativeLayout.ALIGN_START, imgEngain.getId());
        } else {

            paramsSpeaker.addRule(RelativeLayout.BELOW, R.id.headerIconsContainer);
            TextView btnHelpLocal = findViewById(R.id.btnHelp);
            if (btnHelpLocal != null) {
                paramsSpeaker.addRule(RelativeLayout.BELOW, btnHelpLocal.getId());
            }
        }


        paramsSpeaker.topMargin = 40;

        txtSpeakerStatus.setLayoutParams(paramsSpeaker);
        txtSpeakerStatus.setVisibility(View.GONE);
        mainLayout.addView(txtSpeakerStatus);
        // Shock indicator, 200×200 px, at the right edge below the engine icon or help button; it
        // stays hidden until updateIconsFromApi reads a shock flag.
        imgShockStatus = new ImageView(this);
        RelativeLayout.LayoutParams paramsShock = new RelativeLayout.LayoutParams(200, 200);
        if (imgEngain != null && imgEngain.getId() != View.NO_ID) {
            paramsShock.addRule(RelativeLayout.BELOW, imgEngain.getId());
        } else {
            TextView btnHelpLocal = findViewById(R.id.btnHelp);
            if (btnHelpLocal != null) {
                paramsShock.addRule(RelativeLayout.BELOW, btnHelpLocal.getId());
            }
        }
        paramsShock.addRule(RelativeLayout.ALIGN_PARENT_END);
        paramsShock.setMargins(0, 0, 20, 0);
        imgShockStatus.setLayoutParams(paramsShock);
        imgShockStatus.setVisibility(View.GONE);
        imgShockStatus.setId(View.generateViewId());
        mainLayout.addView(imgShockStatus);


        // The icon reflects the last boxari command sent from this screen. onDestroy resets the
        // flag to false, so a fresh launch starts on boxari0. Drawables are looked up by name at
        // runtime.
        if (prefs.getBoolean("is_boxari_on", false)) {
            imgBoxari.setImageResource(getResources().getIdentifier("boxari", "drawable", getPackageName()));
        } else {
            imgBoxari.setImageResource(getResources().getIdentifier("boxari0", "drawable", getPackageName()));
        }
        // Each command string below goes unchanged to sendSmsIfPhone, which routes it by
        // connection method.
        btnStart.setOnClickListener(v -> sendSmsIfPhone("start"));
        btnStop.setOnClickListener(v -> sendSmsIfPhone("stop"));

        if (btnStartSound != null) {
            btnStartSound.setOnClickListener(v -> sendSmsIfPhone("stsart"));
        }

        // The door images send at once; the other images only toggle their popups, whose own
        // buttons send the commands.
        setInteractiveImage(imgOpenDoor, () -> sendSmsIfPhone("opendoor"));
        setInteractiveImage(imgCloseDoor, () -> sendSmsIfPhone("closedoor"));
        setInteractiveImage(imgAction, () -> togglePopup(popupLayout));
        setInteractiveImage(imgBoxari, () -> togglePopup(popupBoxari));
        setInteractiveImage(imgSandog, () -> togglePopup(popupSandog));
        setInteractiveImage(imgSpeed, () -> togglePopup(popupSpeed));
        setInteractiveImage(imgSpeaker, () -> togglePopup(popupSpeaker));

        // The on/off state is saved and the icon switched as soon as the command is handed off,
        // with no wait for any reply from the car.
        btnBoxariOn.setOnClickListener(v -> {
            sendSmsIfPhone("boxari1");
            prefs.edit().putBoolean("is_boxari_on", true).apply();
            imgBoxari.setImageResource(getResources().getIdentifier("boxari", "drawable", getPackageName()));
            closePopup(popupBoxari);
        });
        btnBoxariOff.setOnClickListener(v -> {
            sendSmsIfPhone("boxari0");
            prefs.edit().putBoolean("is_boxari_on", false).apply();
            imgBoxari.setImageResource(getResources().getIdentifier("boxari0", "drawable", getPackageName()));
            closePopup(popupBoxari);
        });

        // Only the confirm button sends rdoor; the other button just closes the popup.
        btnSandogYes.setOnClickListener(v -> {
            sendSmsIfPhone("rdoor");
            closePopup(popupSandog);
        });
        btnSandogNo.setOnClickListener(v -> closePopup(popupSandog));
        btnSpeedLimit.setOnClickListener(v -> {
            etSpeedValue.setVisibility(View.VISIBLE);
            btnSendSpeed.setVisibility(View.VISIBLE);
            etSpeedValue.requestFocus();
        });
        // Checks the typed speed. Empty input, non-numeric input and values under 60 show a toast
        // and leave the popup open. Otherwise 85 becomes "spd 85" and 120 becomes "spd120", after
        // which the speed UI is reset.
        btnSendSpeed.setOnClickListener(v -> {
            String value = etSpeedValue.getText().toString();
            if (!value.isEmpty()) {
                try {
                    int speed = Integer.parseInt(value);
                    if (speed < 60) {
                        Toast toast = Toast.makeText(this, "حداقل سرعت 60km/h", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else {
                        String smsSpeed = "spd" + padNumber(speed);
                        sendSmsIfPhone(smsSpeed);
                        resetSpeedUI();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "لطفا یک عدد معتبر وارد کنید", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "لطفا سرعت را وارد کنید", Toast.LENGTH_SHORT).show();
            }
        });
        btnSpeedWarn.setOnClickListener(v -> {
            sendSmsIfPhone("spedgoflsms");
            closePopup(popupSpeed);
        });
        btnSpeedLock.setOnClickListener(v -> {
            sendSmsIfPhone("spedgoflon");
            closePopup(popupSpeed);
        });
        // The sliders only update the fields and labels; nothing is sent or saved until the
        // speaker send button is pressed.
        sbInternal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                internalVolume = progress;
                tvInternalLevel.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbHorn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hornVolume = progress;
                tvHornLevel.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Packs both levels into one command; for example internal 5 and horn 12 give "spk  5 shsp
        // 12". The volume-check senders persist the sliders only on success, but the popup closes
        // either way.
        btnSendSpeaker.setOnClickListener(v -> {
            String msg = "spk" + padNumber(internalVolume) + " shsp" + padNumber(hornVolume);
            if (selectedConnectionIndex_2 == 1) {
                sendViaInternetWithVolumeCheck(msg);
            } else {
                if (phone != null) {
                    sendSmsWithVolumeCheck(phone, msg);
                } else {
                    Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
                }
            }
            closePopup(popupSpeaker);
        });
        // The speaker mode buttons send at once and show a centred toast naming the mode; the
        // toast appears even when no car number is stored.
        ivBogOn.setOnClickListener(v -> showMiniPopupAndSendSMS("بلندگوی معمولی", "bogon"));
        ivBogOff.setOnClickListener(v -> {
            showMiniPopupAndSendSMS("قطع بلندگو", "bogoff");
        });
        ivBogSpeek.setOnClickListener(v -> showMiniPopupAndSendSMS("بلندگوی هوشمند", "bogspeek"));
        btnCloseHelp.setOnClickListener(v -> popupHelp.setVisibility(View.GONE));
        // On ACTION_DOWN outside the tracked popup's screen bounds, that popup is hidden and
        // untracked. Returning false leaves the touch unconsumed.
        mainLayout.setOnTouchListener((v, event) -> {
            if (currentPopup != null) {
                int[] location = new int[2];
                currentPopup.getLocationOnScreen(location);
                float x = event.getRawX();
                float y = event.getRawY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (x < location[0] || x > location[0] + currentPopup.getWidth() ||
                            y < location[1] || y > location[1] + currentPopup.getHeight()) {
                        currentPopup.setVisibility(View.GONE);
                        currentPopup = null;
                    }
                }
            }
            return false;
        });

        btnHelp.setOnClickListener(v -> {
            closeAllPopups();
            showPopup(popupHelp);
        });

        // Back first hides a visible tracked popup and finishes the activity only when no popup is
        // showing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (currentPopup != null && currentPopup.getVisibility() == View.VISIBLE) {
                    currentPopup.setVisibility(View.GONE);
                    currentPopup = null;
                } else {

                    finish();
                }
            }
        });

        // The permission prompts come last, after every view and listener is in place.
        checkPermissions();
    }


    /**
     * Flips the saved layout key between "k" and "m", then relaunches with the same intent and
     * with transitions suppressed around finish, so the new instance's onCreate inflates the other
     * layout. The default here is "m", and onCreate treats any non-"k" value the same way, so the
     * first tap always selects "k".
     */
    private void switchScreen() {
        SharedPreferences prefs = getSharedPreferences("screen_prefs_2", Context.MODE_PRIVATE);
        String last = prefs.getString("last_screen_activity_2", "m");

        String next = "k".equals(last) ? "m" : "k";
        prefs.edit().putString("last_screen_activity_2", next).apply();

        Intent i = getIntent();
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(i);
    }

    /**
     * Same prefix and credential handling as sendViaInternet. The difference is the request path
     * it uses, which saves the slider volumes when the server confirms. Credentials are reread
     * from login_2 on every call.
     */
    private void sendViaInternetWithVolumeCheck(String command) {
        String combinedCommand = command;
        if (!userPhoneNumber_2.isEmpty()) {
            combinedCommand = userPhoneNumber_2 + " " + command;
        }
        SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);

        if (serial != null && token != null) {
            Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
            loadingToast.show();

            attemptInternetSendWithVolumeCheck(URL_SEND_COMMAND, serial, token, combinedCommand, loadingToast);
        } else {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs serial, token and the command as form fields; unlike attemptInternetSend, no
     * user_phone field is added. A true status saves the volumes, and a false one shows the
     * server's msg. The loading toast is cancelled on every exit path.
     */
    private void attemptInternetSendWithVolumeCheck(String url, String serial, String token, String command, Toast loadingToast) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("status")) {
                            loadingToast.cancel();
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                            saveVolumeSettings();
                        } else {
                            loadingToast.cancel();
                            Toast.makeText(this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        loadingToast.cancel();
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // This URL comparison is what limits retries to one: when the fallback request
                    // fails, its error lands in the else branch.
                    if (url.equals(URL_SEND_COMMAND)) {
                        attemptInternetSendWithVolumeCheck(URL_SEND_COMMAND_FALLBACK, serial, token, command, loadingToast);
                    } else {
                        loadingToast.cancel();
                        Toast.makeText(this, "خطا در ارسال، اینترنت بررسی شود", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serial", serial);
                params.put("token", token);
                params.put("net", command);
                return params;
            }
        };
        queue.add(stringRequest);
    }


    /**
     * Uses the same SIM selection and send path as sendSms. Volumes are saved once the send call
     * returns without throwing, which is not a delivery confirmation. Without SEND_SMS it only
     * asks for the permission and returns, and the press is not repeated after the grant.
     */
    private void sendSmsWithVolumeCheck(String phoneNumber, String message) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
            return;
        }
        // -1 means no particular subscription could be chosen, so the default SMS manager is used;
        // a failure to get the per-subscription manager also falls back to the default.
        int subId = getSubscriptionIdByUserSelection(selectedSubId_2);
        SmsManager smsManager;
        if (subId != -1) {
            try {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } catch (Exception e) {
                smsManager = SmsManager.getDefault();
            }
        } else {
            smsManager = SmsManager.getDefault();
        }
        if (smsManager == null) smsManager = SmsManager.getDefault();

        try {
            // On Android 12 and later the text is split into parts, each given the same immutable
            // SMS_SENT broadcast intent. Earlier versions send one text with no callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> pendingIntentsList = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) {
                    pendingIntentsList.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, pendingIntentsList, null);
                Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
                saveVolumeSettings();
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
                saveVolumeSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال پیامک: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Writes the keys that onCreate reads to restore the sliders.
     */
    private void saveVolumeSettings() {
        prefs.edit()
                .putInt("saved_internal_volume", internalVolume)
                .putInt("saved_horn_volume", hornVolume)
                .apply();
    }


    /**
     * Builds the received-SMS overlay in code: a translucent dark frame anchored to the bottom of
     * mainLayout around a scrollable white list. The close button is the list's first child, so it
     * scrolls with the messages, and addSmsToList appends after it. The overlay starts hidden;
     * processReceivedSms shows it.
     */
    private void createSmsDisplayLayout() {
        smsPopup = new LinearLayout(this);
        smsPopup.setOrientation(LinearLayout.VERTICAL);
        smsPopup.setBackgroundColor(Color.argb(200, 0, 0, 0));
        smsPopup.setPadding(10, 10, 10, 10);
        smsPopup.setElevation(50f);
        ScrollView smsScrollView = new ScrollView(this);
        smsListContainer = new LinearLayout(this);
        smsListContainer.setOrientation(LinearLayout.VERTICAL);
        smsListContainer.setBackgroundColor(Color.WHITE);
        smsListContainer.setPadding(10, 10, 10, 10);
        Button btnCloseSms = new Button(this);
        btnCloseSms.setText("بستن لیست پیامک‌ها");
        btnCloseSms.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Closing clears currentPopup whichever popup it currently points to.
        btnCloseSms.setOnClickListener(v -> {
            smsPopup.setVisibility(View.GONE);
            currentPopup = null;
        });
        smsListContainer.addView(btnCloseSms);
        smsScrollView.addView(smsListContainer);
        smsPopup.addView(smsScrollView);
        RelativeLayout.LayoutParams smsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        smsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        smsParams.setMargins(20, 0, 20, 20);
        mainLayout.addView(smsPopup, smsParams);
        smsPopup.bringToFront();
        smsPopup.setVisibility(View.GONE);
    }

    /**
     * Clears and hides the speed entry and the speed popup after a send, leaving no popup tracked.
     */
    private void resetSpeedUI() {
        etSpeedValue.setText("");
        etSpeedValue.setVisibility(View.GONE);
        btnSendSpeed.setVisibility(View.GONE);
        popupSpeed.setVisibility(View.GONE);
        currentPopup = null;
    }

    /**
     * Each missing permission is requested in its own call. The SMS permissions share code 101,
     * and POST_NOTIFICATIONS, which is asked only on Android 13 and later, uses 102.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_SMS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_NOTIFICATIONS);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are fetched again on every resume, so the speaker and shock indicators pick up
        // changes made while the screen was away.
        fetchSettingsApi();
        // onPause stops the status polling and the engine blink; they start again here
        if (vehicleRunnable != null) {
            // Removing the callback before posting keeps only one pending copy of the poll loop.
            handler.removeCallbacks(vehicleRunnable);
            handler.post(vehicleRunnable);
        }
        // Blinking restarts only if it was running when the screen paused, since blinkRunnable
        // stays non-null across onPause.
        if (blinkRunnable != null) handler.post(blinkRunnable);
        // A new system SMS receiver is registered on each resume and unregistered in onPause. On
        // Android 13 and later an export flag is required, and it is exported so system SMS
        // broadcasts can reach it.
        smsBroadcastReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsBroadcastReceiver, filter);
        }
        // A second entry path: an in-process local broadcast with action SMS_RECEIVED_ACTION and
        // sender and message extras goes through the same processReceivedSms filter.
        localSmsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("SMS_RECEIVED_ACTION")) {
                    String sender = intent.getStringExtra("sender");
                    String message = intent.getStringExtra("message");
                    if (sender != null && message != null) {
                        processReceivedSms(sender, message);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                localSmsReceiver,
                new IntentFilter("SMS_RECEIVED_ACTION"));
        // Writes the current layout key back, storing "m" when nothing was saved yet.
        SharedPreferences screenPrefs = getSharedPreferences("screen_prefs_2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = screenPrefs.edit();
        String lastScreen = screenPrefs.getString("last_screen_activity_2", "m");
        editor.putString("last_screen_activity_2", lastScreen);
        editor.apply();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling and blinking while the screen is hidden. Exceptions from unregistering a
        // receiver that is not registered are swallowed.
        handler.removeCallbacks(vehicleRunnable);
        handler.removeCallbacks(blinkRunnable);
        try {
            unregisterReceiver(smsBroadcastReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localSmsReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests tagged vehicleRequest are cancelled here. The boxari flag is reset so the
        // next launch shows the off icon.
        handler.removeCallbacks(vehicleRunnable);
        if (blinkRunnable != null) handler.removeCallbacks(blinkRunnable);
        if (queue != null) queue.cancelAll("vehicleRequest");
        prefs.edit().putBoolean("is_boxari_on", false).apply();
    }

    /**
     * Pulses the view to 110% over 100 ms, then back to 100% over another 100 ms.
     */
    private void animateImageView(ImageView imageView) {
        imageView.animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(100)
                .withEndAction(() -> imageView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start())
                .start();
    }

    /**
     * Adds the pulse animation to a tap action; the action runs immediately and does not wait for
     * the animation to end.
     */
    private void setInteractiveImage(ImageView imageView, Runnable action) {
        imageView.setOnClickListener(v -> {
            animateImageView(imageView);
            action.run();
        });
    }

    private void showMiniPopupAndSendSMS(String text, String smsCode) {
        sendSmsIfPhone(smsCode);
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Hides any other tracked popup, then flips this one: a GONE popup becomes visible and
     * tracked, and any other state becomes GONE and untracked. It is raised to the front each time
     * so it sits above the indicators added in code.
     */
    private void togglePopup(LinearLayout popup) {
        if (currentPopup != null && currentPopup != popup) {
            currentPopup.setVisibility(View.GONE);
        }
        if (popup.getVisibility() == View.GONE) {
            popup.setVisibility(View.VISIBLE);
            currentPopup = popup;
        } else {
            popup.setVisibility(View.GONE);
            currentPopup = null;
        }
        popup.bringToFront();
    }

    private void closePopup(LinearLayout popup) {
        popup.setVisibility(View.GONE);
        currentPopup = null;
    }

    private void closeAllPopups() {
        if (currentPopup != null) {
            currentPopup.setVisibility(View.GONE);
            currentPopup = null;
        }
    }

    /**
     * Unlike togglePopup, this always ends with the popup visible and tracked.
     */
    private void showPopup(LinearLayout popup) {
        closeAllPopups();

        popup.setVisibility(View.VISIBLE);
        popup.bringToFront();
        currentPopup = popup;

    }

    /**
     * Single dispatch point for commands: connection method 1 posts over the internet; anything
     * else sends SMS to the stored car number, or shows a toast when no number is saved.
     */
    private void sendSmsIfPhone(String message) {
        if (selectedConnectionIndex_2 == 1) {
            sendViaInternet(message);
        } else {
            if (phone != null) {
                sendSms(phone, message);
            } else {
                Toast.makeText(this, "شماره خودرو ثبت نشده", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Puts the user number in front of the command when one is saved; for example a stored number
     * N and "opendoor" give "N opendoor". The serial and token come fresh from login_2.
     */
    private void sendViaInternet(String command) {
        String combinedCommand = command;
        if (!userPhoneNumber_2.isEmpty()) {
            combinedCommand = userPhoneNumber_2 + " " + command;
        }
        SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        String token = loginPrefs.getString("token", null);
        if (serial != null && token != null) {
            Toast loadingToast = Toast.makeText(this, "در حال ارسال...", Toast.LENGTH_SHORT);
            loadingToast.show();
            attemptInternetSend(URL_SEND_COMMAND, serial, token, combinedCommand, loadingToast);
        } else {
            Toast.makeText(this, "خطا در اطلاعات احراز هویت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs the command with serial, token and user_phone. The JSON reply must carry a boolean
     * status, and when that is false its msg is shown. A reply that cannot be parsed shows an
     * invalid-response toast. A network error on the primary URL retries once on the fallback, and
     * a second error reports a connection problem.
     */
    private void attemptInternetSend(String url, String serial, String token, String command, Toast loadingToast) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("status")) {
                            loadingToast.cancel();
                            Toast.makeText(this, "با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                        } else {
                            loadingToast.cancel();
                            Toast.makeText(this, "خطا: " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        loadingToast.cancel();
                        Toast.makeText(this, "پاسخ نامعتبر سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (url.equals(URL_SEND_COMMAND)) {
                        attemptInternetSend(URL_SEND_COMMAND_FALLBACK, serial, token, command, loadingToast);
                    } else {
                        loadingToast.cancel();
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
        queue.add(stringRequest);
    }

    /**
     * Sends without touching the volumes; the success toast follows the send call, not a delivery
     * report. Without SEND_SMS it only requests the permission and returns.
     */
    private void sendSms(String phoneNumber, String message) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMISSION_REQUEST_SMS);
            return;
        }
        int subId = getSubscriptionIdByUserSelection(selectedSubId_2);
        SmsManager smsManager;
        if (subId != -1) {
            try {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } catch (Exception e) {
                smsManager = SmsManager.getDefault();
            }
        } else {
            smsManager = SmsManager.getDefault();
        }
        if (smsManager == null) smsManager = SmsManager.getDefault();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> pendingIntentsList = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) {
                    pendingIntentsList.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, pendingIntentsList, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
            Toast.makeText(this, "پیامک ارسال شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ارسال پیامک: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the saved SIM choice to a subscription id, or to -1 meaning the default SMS manager.
     * Without READ_PHONE_STATE, or with no active subscriptions, the result is -1. With exactly
     * one subscription, that id is returned whatever the choice.
     */
    private int getSubscriptionIdByUserSelection(int userSelection) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return -1;
        try {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
            List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
            if (infoList == null || infoList.isEmpty()) return -1;

            if (infoList.size() == 1) return infoList.get(0).getSubscriptionId();

            // With two or more subscriptions, the ids in slots 0 and 1 are collected. If either
            // slot was seen, choice 0 returns slot 0's id and any other choice, including the
            // default -1, returns slot 1's id, or -1 if slot 1 is empty. If neither slot matched,
            // a non-negative choice returns the first listed subscription and a negative choice
            // the second.
            if (infoList.size() >= 2) {
                int subId0 = -1;
                int subId1 = -1;
                boolean slotIndexAvailable = false;

                for (SubscriptionInfo info : infoList) {
                    int slot = info.getSimSlotIndex();
                    if (slot == 0) { subId0 = info.getSubscriptionId(); slotIndexAvailable = true; }
                    else if (slot == 1) { subId1 = info.getSubscriptionId(); slotIndexAvailable = true; }
                }

                if (slotIndexAvailable) {
                    return (userSelection == 0) ? (subId0 != -1 ? subId0 : -1) : subId1;
                } else {
                    if (userSelection >= 0) {
                        return infoList.get(0).getSubscriptionId();
                    } else {
                        return (infoList.size() > 1) ?
                                infoList.get(1).getSubscriptionId() :
                                infoList.get(0).getSubscriptionId();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the subscription lookup falls through to -1.
            e.printStackTrace();
        }
        return -1;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which matches the single-permission requests this
        // screen makes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_SMS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز ارسال/دریافت پیامک داده شد", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "مجوز پیامک داده نشد", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "مجوز نوتیفیکیشن داده شد", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "برای نمایش اعلان‌ها مجوز لازم است", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * A message is accepted only when the normalized sender equals the normalized stored car
     * number, so every message is dropped while no number is stored.
     */
    private void processReceivedSms(String sender, String message) {
        if (message == null) return;

        String normalizedSender = normalizePhoneNumber(sender);
        String storedNumber = normalizePhoneNumber(phone);

        if (storedNumber == null || storedNumber.isEmpty()) return;

        if (normalizedSender == null || !normalizedSender.equals(storedNumber)) {
            return;
        }

        // Identical bodies within 3000 ms are handled once: the same text at t=0 and again at
        // t=2000 ms is dropped, but at t=3500 ms it is shown. The map is cleared once it holds
        // more than 10 entries, which also forgets recent timestamps.
        String messageHash = Integer.toString(message.hashCode());
        long currentTime = System.currentTimeMillis();
        if (processedSmsHashes.containsKey(messageHash)) {
            Long lastProcessedTime = processedSmsHashes.get(messageHash);
            if (currentTime - lastProcessedTime < SMS_DEBOUNCE_TIME) return;
        }
        processedSmsHashes.put(messageHash, currentTime);
        if (processedSmsHashes.size() > 10) processedSmsHashes.clear();

        // Appends to the overlay and, if the overlay is hidden, shows it and makes it the tracked
        // popup.
        addSmsToList(sender, message);
        if (smsPopup.getVisibility() == View.GONE) {
            smsPopup.setVisibility(View.VISIBLE);
            currentPopup = smsPopup;
            smsPopup.bringToFront();
        }
        Toast.makeText(this, "پیامک تایید شده: " + message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Appends a divider and then the message, so every entry is preceded by a line. The scroll to
     * the bottom is posted so it runs after layout has measured the new children.
     */
    private void addSmsToList(String sender, String message) {
        if (smsListContainer == null) {
            return;
        }
        TextView smsItem = new TextView(this);
        smsItem.setText("📩 " + sender + ":\n" + message);
        smsItem.setTextColor(Color.BLACK);
        smsItem.setTextSize(14);
        smsItem.setPadding(0, 5, 0, 5);
        smsItem.setGravity(Gravity.START);
        View divider = new View(this);
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        divParams.setMargins(0, 5, 0, 5);
        divider.setLayoutParams(divParams);
        smsListContainer.addView(divider);
        smsListContainer.addView(smsItem);
        smsListContainer.post(() -> {
            if (smsListContainer.getParent() instanceof ScrollView) {
                ((ScrollView) smsListContainer.getParent()).fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Strips everything except digits and '+', then rewrites country-code forms to a leading 0 so
     * both sides of the sender comparison match. "+98 912 000 0000" gives "09120000000", and
     * "982100000000" gives "02100000000". A "98" prefix followed by 9 is kept, and a "09" number
     * longer than 11 digits is cut to 11. Null and empty input are returned unchanged.
     */
    private String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        String cleanNumber = phoneNumber.replaceAll("[^0-9+]", "");
        if (cleanNumber.startsWith("+98")) {
            cleanNumber = "0" + cleanNumber.substring(3);
        } else if (cleanNumber.startsWith("98") && !cleanNumber.startsWith("989")) {
            cleanNumber = "0" + cleanNumber.substring(2);
        } else if (cleanNumber.startsWith("09") && cleanNumber.length() > 11) {
            cleanNumber = cleanNumber.substring(0, 11);
        }
        return cleanNumber;
    }


    /**
     * Reads the raw PDUs from the system SMS broadcast and forwards each one on its own, so a
     * multipart message reaches processReceivedSms as separate parts. A PDU that fails to parse is
     * logged and skipped.
     */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    if (pdusObj != null) {
                        for (Object pdu : pdusObj) {
                            try {
                                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdu);
                                String senderPhoneNumber = currentMessage.getOriginatingAddress();
                                String messageText = currentMessage.getMessageBody();
                                processReceivedSms(senderPhoneNumber, messageText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Right-aligns to three characters with leading spaces: 7 gives "  7", 45 gives " 45" and 120
     * gives "120". Values of 1000 or more are not shortened.
     */
    private String padNumber(int number) {
        if (number < 10) return "  " + number;
        else if (number < 100) return " " + number;
        else return String.valueOf(number);
    }


    /**
     * Runs the first fetch at once and then reschedules itself every 5000 ms. A new fetch is
     * queued on time even if the previous response has not arrived. onPause and onDestroy remove
     * it, and onResume posts it again.
     */
    private void startFetchingVehicleData() {
        vehicleRunnable = new Runnable() {
            @Override
            public void run() {
                fetchVehicleJson();
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(vehicleRunnable, 0);
    }

    /**
     * Credentials are reread on every tick and TOKEN is overwritten, so a changed login is picked
     * up without a restart.
     */
    private void fetchVehicleJson() {
        SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        TOKEN = loginPrefs.getString("token", null);
        if (serial != null && TOKEN != null) {
            sendVehicleRequest(serial, TOKEN, false);
        }
    }

    /**
     * GETs status JSON with serial and token in the query and the token again as the Authorization
     * header. A false status shows a toast, with different text for the serial tesla3, and clears
     * lastJsonData. A true status caches the response and updates the indicators. A network error
     * retries once on the fallback host before a failure toast. The tag lets onDestroy cancel
     * these requests.
     */
    private void sendVehicleRequest(String serial, String token, boolean isFallback) {
        String baseUrl = isFallback ? URL_FALLBACK_VEHICLE : URL_PRIMARY_VEHICLE;
        final String requestUrl = baseUrl + "?serial=" + serial + "&token=" + token;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                requestUrl,
                null,
                response -> {
                    try {
                        boolean isActive = response.optBoolean("status", false);
                        response.optString("msg", "");
                        if (!isActive) {
                            if ("tesla3".equalsIgnoreCase(serial)) {
                                Toast.makeText(this, "حالت آفلاین", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, "اشتراک به اتمام رسیده", Toast.LENGTH_LONG).show();
                            }
                            lastJsonData = null;
                            return;
                        }

                        lastJsonData = response;
                        updateVehicleStatus(response);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    error.printStackTrace();
                    if (!isFallback) {
                        sendVehicleRequest(serial, token, true);
                    } else {
                        Toast.makeText(this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        request.setTag("vehicleRequest");
        queue.add(request);
    }


    /**
     * Same credential handling as fetchVehicleJson, but it runs once on create and on each resume
     * instead of on a timer.
     */
    private void fetchSettingsApi() {
        SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
        String serial = loginPrefs.getString("username", null);
        TOKEN = loginPrefs.getString("token", null);

        if (serial != null && TOKEN != null) {
            sendSettingsRequest(serial, TOKEN, false);
        }
    }

    /**
     * No Authorization header is added here. On success the JSON goes to updateIconsFromApi; on
     * error the request is tried once on the fallback host, and a second error shows a toast.
     */
    private void sendSettingsRequest(String serial, String token, boolean isFallback) {
        String baseUrl = isFallback ? URL_FALLBACK_API : URL_PRIMARY_API;
        final String requestUrl = baseUrl + "?serial=" + serial + "&token=" + token;

        // the token is left out of the log
        Log.d("API_DEBUG", "در حال درخواست از: " + baseUrl + "?serial=" + serial);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                requestUrl,
                null,
                response -> {
                    Log.d("API_DEBUG", "پاسخ موفق: " + response.toString());
                    updateIconsFromApi(response);
                },
                error -> {
                    Log.e("API_DEBUG", "خطای درخواست API: " + error.getMessage());
                    error.printStackTrace();

                    if (!isFallback) {
                        Log.d("API_DEBUG", "تلاش برای اتصال به سرور جایگزین...");
                        sendSettingsRequest(serial, token, true);
                    } else {
                        Toast.makeText(this, "خطا در دریافت تنظیمات: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        queue.add(request);
    }

    /**
     * Reads majol1, which must have at least five characters. Index 3 sets the speaker indicator:
     * '0', '1' and '2' give three different emoji, and anything else hides it. Index 4 sets the
     * shock icon: '1' gives shok1, '0' gives shok0, and anything else hides it. For example
     * "00010" shows the 🔊 emoji and shok0. A shorter or missing value hides both.
     */
    private void updateIconsFromApi(JSONObject data) {
        try {
            Log.d("API_DEBUG", "پردازش داده‌های تنظیمات: " + data.toString());
            String majol1 = data.optString("majol1", "");
            if (!majol1.isEmpty() && majol1.length() >= 5) {
                char[] chars = majol1.toCharArray();

                char s14 = chars[3];
                Log.d("API_DEBUG", "وضعیت بلندگو (s14): " + s14);

                if (s14 == '0') {
                    txtSpeakerStatus.setText("🔇");
                    txtSpeakerStatus.setVisibility(View.VISIBLE);
                } else if (s14 == '1') {
                    txtSpeakerStatus.setText("🔊");
                    txtSpeakerStatus.setVisibility(View.VISIBLE);
                } else if (s14 == '2') {
                    txtSpeakerStatus.setText("🎵");
                    txtSpeakerStatus.setVisibility(View.VISIBLE);
                } else {
                    txtSpeakerStatus.setVisibility(View.GONE);
                }
                char s15 = chars[4];
                Log.d("API_DEBUG", "وضعیت ضربه (s15): " + s15);

                if (s15 == '1') {
                    imgShockStatus.setImageResource(getResources().getIdentifier("shok1", "drawable", getPackageName()));
                    imgShockStatus.setVisibility(View.VISIBLE);
                } else if (s15 == '0') {
                    imgShockStatus.setImageResource(getResources().getIdentifier("shok0", "drawable", getPackageName()));
                    imgShockStatus.setVisibility(View.VISIBLE);
                } else {
                    imgShockStatus.setVisibility(View.GONE);
                }
                // Visible indicators are raised so they stay above views added to mainLayout after
                // them.
                if (txtSpeakerStatus.getVisibility() == View.VISIBLE) txtSpeakerStatus.bringToFront();
                if (imgShockStatus.getVisibility() == View.VISIBLE) imgShockStatus.bringToFront();

            } else {
                Log.w("API_DEBUG", "فرمت داده majol1 نامعتبر یا خالی است.");
                txtSpeakerStatus.setVisibility(View.GONE);
                imgShockStatus.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("API_DEBUG", "خطا در پردازش تنظیمات: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Non-null while the engine-icon blink is scheduled; updateVehicleStatus uses it as the
     * running flag.
     */
    Runnable blinkRunnable;
    TextView tvSystemStatusMain;

    private void updateVehicleStatus(JSONObject data) {
        try {
            int battery = data.optInt("battery", -1);
            // Battery above 5 marks the system active in green. A missing battery value defaults
            // to -1 and counts as inactive.
            boolean isOnline = (battery > 5);

            if (tvSystemStatusMain != null) {
                if (isOnline) {
                    tvSystemStatusMain.setText("سامانه: فعال");
                    tvSystemStatusMain.setTextColor(Color.GREEN);
                } else {
                    tvSystemStatusMain.setText("سامانه: غیر فعال");
                    tvSystemStatusMain.setTextColor(Color.RED);
                }
            }

            double dinam = data.optDouble("dinam", -1.0);
            boolean dinamValid = !Double.isNaN(dinam) && dinam > 0.0;

            // A dinam above 13.9 starts the blink once: the runnable toggles the engine icon every
            // 1500 ms, so the icon is shown for 1.5 s and then hidden for 1.5 s. Later responses
            // above the threshold leave the running blink alone. Any value at or below the
            // threshold, or a missing one (default -1), stops the blink and hides the icon; 14.2
            // blinks, 13.9 does not.
            if (dinamValid && dinam > 13.9) {
                if (blinkRunnable == null) {
                    imgEngain.setVisibility(View.VISIBLE);

                    blinkRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (imgEngain.getVisibility() == View.VISIBLE) {
                                imgEngain.setVisibility(View.GONE);
                            } else {
                                imgEngain.setVisibility(View.VISIBLE);
                            }

                            handler.postDelayed(this, 1500);
                        }
                    };
                    handler.post(blinkRunnable);
                }
            } else {
                if (blinkRunnable != null) {
                    handler.removeCallbacks(blinkRunnable);
                    blinkRunnable = null;
                }
                imgEngain.setVisibility(View.GONE);
            }

            int door = data.optInt("door", -1);
            if (imgFaal != null) {
                // Door values 1 and 2 show the indicator; a missing value or any other value hides
                // it.
                if (door == 1 || door == 2) {
                    imgFaal.setVisibility(View.VISIBLE);
                } else {
                    imgFaal.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh data popup from a status response. The first earlier popup tagged
     * vehiclePopup is removed, then one line per field is added, with a warning sign for missing,
     * null or out-of-range values. The popup is centred and becomes currentPopup, so outside taps
     * and back hide it, and the hidden popup stays in the layout until the next build removes it.
     */
    private void showVehicleDataPopup(JSONObject data) {
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            View child = mainLayout.getChildAt(i);
            if (child.getTag() != null && child.getTag().equals("vehiclePopup")) {
                mainLayout.removeView(child);
                break;
            }
        }
        LinearLayout popup = new LinearLayout(this);
        popup.setOrientation(LinearLayout.VERTICAL);
        popup.setPadding(24, 24, 24, 24);
        popup.setBackgroundResource(R.drawable.bg_rounded);
        popup.setTag("vehiclePopup");
        int textColor = Color.BLACK;

        try {
            boolean speedValid = data.has("speed") && !data.isNull("speed");
            int speed = data.optInt("speed", -1);
            if (speedValid && speed >= 0) addTextToPopup(popup, "🚗 سرعت: " + speed, textColor);
            else addTextToPopup(popup, "🚗 سرعت: ⚠", textColor);

            boolean dinamValid = data.has("dinam") && !data.isNull("dinam");
            double dinam = data.optDouble("dinam", -1.0);
            // dinam must be present and positive; it is printed with two decimals and a v suffix.
            if (dinamValid && dinam > 0) addTextToPopup(popup, String.format("⚙ ولتاژ: %.2fv", dinam), textColor);
            else addTextToPopup(popup, "⚙ ولتاژ: ⚠", textColor);

            boolean doorValid = data.has("door") && !data.isNull("door");
            int door = data.optInt("door", -1);
            String doorText = "🔓 درب: ⚠";
            // Only 0 and 1 get door labels; any other value keeps the warning text.
            if (doorValid) {
                if (door == 0) doorText = "🔓 درب: باز";
                else if (door == 1) doorText = "🔒 درب: قفل";
            }
            addTextToPopup(popup, doorText, textColor);

            boolean batteryValid = data.has("battery") && !data.isNull("battery");
            int battery = data.optInt("battery", -1);
            if (batteryValid && battery >= 0) addTextToPopup(popup, "🔋 باتری ریداب: " + battery + "%", textColor);
            else addTextToPopup(popup, "🔋 باتری ریداب: ⚠", textColor);

            boolean antenValid = data.has("anten") && !data.isNull("anten");
            int anten = data.optInt("anten", -1);
            String antenText = "⚠";
            // Signal values 0 to 31 fall into four bands of eight, so 12 lands in the second band;
            // values above 31 keep the warning.
            if (antenValid && anten >= 0) {
                if (anten >= 0 && anten <= 7) antenText = "ضعیف";
                else if (anten >= 8 && anten <= 15) antenText = "متوسط";
                else if (anten >= 16 && anten <= 23) antenText = "خوب";
                else if (anten >= 24 && anten <= 31) antenText = "عالی";
            }
            addTextToPopup(popup, "📶 آنتن ریداب: " + antenText, textColor);

            boolean tempValid = data.has("temp") && !data.isNull("temp");
            double temp = data.optDouble("temp", -1.0);
            // Temperatures of -50 or above are printed with two decimals, so 21.456 shows as
            // 21.46C; lower values show the warning.
            if (tempValid && temp >= -50.0) addTextToPopup(popup, String.format("🌡 دما: %.2fC", temp), textColor);
            else addTextToPopup(popup, "🌡 دما: ⚠", textColor);

        } catch (Exception e) {
            e.printStackTrace();
            addTextToPopup(popup, "خطا در پردازش داده‌ها", textColor);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        mainLayout.addView(popup, params);
        popup.bringToFront();
        currentPopup = popup;

    }

    private void addTextToPopup(LinearLayout popup, String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setPadding(0, 4, 0, 4);
        popup.addView(tv);
    }

    /**
     * The cache is null before the first active response and after any inactive one, and in both
     * cases the toast is shown instead.
     */
    private void showVehicleDataPopupLast() {
        if (lastJsonData != null) showVehicleDataPopup(lastJsonData);
        else Toast.makeText(this, "اطلاعات خودرو هنوز دریافت نشده", Toast.LENGTH_SHORT).show();
    }


}
