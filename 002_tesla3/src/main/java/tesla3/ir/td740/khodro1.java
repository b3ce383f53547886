/*
 * Shows car 1's menu, where each button starts one screen through open. onCreate calls showMenu,
 * which is protected so khodro2 can show its login first and then swap in car 2's buttons.
 */
package tesla3.ir.td740;

import android.content.Intent;
import android.os.Bundle;

/**
 * Car 1's menu: each button opens one of car 1's screens.
 */
public class khodro1 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMenu();
    }

    protected void showMenu() {
        setContentView(R.layout.activity_khodro1);
        // mainLayout is reassigned after every setContentView so it refers to the layout now
        // shown.
        mainLayout = findViewById(R.id.mainLayout);
        open(R.id.btnSettings, SettingKhodro1.class);
        open(R.id.btnTracking, TrackingMenuActivity.class);
        open(R.id.btnVoiceControl, VoiceControlActivity.class);
        open(R.id.btnVoiceCommand, VoiceCommandManagerActivity.class);
        open(R.id.btnPhoneGooya, PhoneGooyaActivity.class);
        open(R.id.btnPeriodicServices, PeriodicServicesActivity.class);
        open(R.id.btnTicket, ChatActivity.class);
    }

    protected void open(int buttonId, Class<?> screen) {
        // Each click starts a new instance of the screen class captured for that button.
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }
}
