/*
 * Runs the app inside Robolectric as a user would and prints each screen as text. walk() seeds the
 * TrackingServer with one account, its readings and a support number, runs the steps and stops the
 * server in a finally. run() grants every requested permission, opens the launcher intent, then
 * performs each step and prints after it. The deque screens is the back stack of
 * ActivityControllers: show() pushes a started activity, settle() pumps the main looper, pushes
 * what the app started and destroys finished screens, and top(), topDialog() and root() read its
 * head. The *Seen fields let print() report only the toasts, SMS and server commands that are new
 * since the last print.
 */
package tesla3.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import tesla3.stubs.Phone;
import tesla3.stubs.TrackingServer;

/**
 * Starts an app under Robolectric as its users start it: its launcher activity from the launcher
 * intent, with the tracking server's stand-in seeded with one account (README.md). It prints what
 * the screen shows, then walks the steps of the system property "walk", separated by ";", printing
 * the screen after each:
 * <pre>
 *   type ID TEXT   types TEXT into the field with that id
 *   click ID       clicks the view with that id (in the dialog on top, else the screen)
 *   fill A|B|…     types A, B, … into the fields of the screen or dialog on top, in order
 *   tap TEXT       clicks the view or list entry that shows TEXT
 *   back           closes the dialog on top, else presses Back
 *   wait SECONDS   lets the app run, e.g. for the server's answers
 * </pre>
 */
public final class Walker {

    /**
     * Serial and token of the one seeded account; print() reads server commands from this account
     * only.
     */
    public static final String SERIAL = "860000000000001";
    public static final String TOKEN = "t3-token";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TrackingServer server;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Number of toasts already reported; a toast is printed only when the shown-toast list has
     * grown past this count.
     */
    private int toastsSeen;
    /**
     * Index into the account's command list up to which commands have been printed.
     */
    private int commandsSeen;
    /**
     * The last SMS params object printed, compared by identity with the shadow's latest, so an SMS
     * is printed only when that object changes.
     */
    private Object smsSeen;

    private Walker(TrackingServer server) {
        this.server = server;
    }

    public static void walk() throws Exception {
        TrackingServer server = TrackingServer.start();
        // Both points carry today's date with ASCII digits, 30 minutes apart; the later one,
        // 08:30, is the latest position.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        TrackingServer.Account account = server.addAccount(SERIAL, TOKEN)
                .addTrackPoint(35.6892, 51.3890, today + " 08:00:00")
                .addTrackPoint(35.7219, 51.4215, today + " 08:30:00");
        account.readings.put("battery", 12);
        account.readings.put("dinam", 13.8);
        account.readings.put("door", 0);
        account.readings.put("speed", 0);
        account.readings.put("anten", 4);
        account.readings.put("temp", 31);
        account.majol1 = "3p02110101";
        server.supportPhone = "02100000000";
        // The finally stops the server even when an exception escapes run().
        try {
            new Walker(server).run(System.getProperty("walk", ""));
        } finally {
            server.stop();
        }
    }

    private void run(String walk) throws Exception {
        Phone.install();
        // the user allows what the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The first screen comes from the launcher intent, as a launcher would start it; settle(1)
        // lets its first loads run before the start print.
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(1);
        print("start");
        // Steps are split on ';' and trimmed, so empty ones, such as after a trailing ';', are
        // skipped; with no walk property only the start screen is printed.
        for (String step : walk.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String failure = null;
            // A RuntimeException from a step does not end the walk: the screen is still settled
            // and printed, then the message follows "!!". Examples are a missing id, or a type on
            // a view that is not an EditText.
            try {
                perform(step);
            } catch (RuntimeException e) {
                failure = e.getMessage();
            }
            settle(1);
            print(step);
            if (failure != null) System.out.println("!! " + failure);
        }
    }

    private void perform(String step) throws Exception {
        // Split into at most three words, so TEXT keeps its spaces: "type name two words" gives
        // words[2] = "two words", and "type name" alone clears the field.
        String[] words = step.split("\\s+", 3);
        switch (words[0]) {
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                find(words[1]).performClick();
                break;
            case "fill":
                List<View> views = new ArrayList<>();
                collect(root(), views);
                // The texts after "fill " are split on '|' with limit -1, so trailing empty texts
                // are kept: "fill a||" fills three fields with "a", "" and "". Extra fields stay
                // as they are, and extra texts are dropped.
                String[] texts = step.substring(5).split("\\|", -1);
                int next = 0;
                // Fields are filled in the depth-first order in which collect() visits shown
                // views.
                for (View view : views) {
                    if (view instanceof EditText && next < texts.length) ((EditText) view).setText(texts[next++].trim());
                }
                break;
            case "tap":
                tap(step.substring(4).trim());
                break;
            case "back":
                Dialog dialog = topDialog();
                // A dialog on top takes Back first; cancel() runs its cancel listeners, as the
                // Back key does on a cancelable dialog.
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                // Seconds may be fractional: "wait 0.5" keeps the settle loop going for 500 ms.
                settle(Double.parseDouble(words[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private Activity top() {
        // The head of the deque is the screen on top, since show() pushes to the front.
        return screens.peek().get();
    }

    /** The last dialog shown by the screen on top that still shows. */
    private Dialog topDialog() {
        if (screens.isEmpty()) return null;
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dialogs owned by screens below the top, so a dialog left
        // open under another screen is not picked.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i)) == top()) return shown.get(i);
        }
        return null;
    }

    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context may wrap the activity, for example in a theme wrapper, so base
        // contexts are unwrapped until an Activity appears; returns null if the chain ends without
        // one.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View root() {
        Dialog dialog = topDialog();
        // Steps act on the dialog on top when there is one, else on the top screen.
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String idName) {
        // Ids are looked up by resource name in the app's package; getIdentifier returns 0 for an
        // unknown name, which is reported like a missing view.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : root().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
        return view;
    }

    private void tap(String text) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View view : views) {
            // The first shown TextView whose trimmed text equals TEXT wins, in depth-first order.
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
                View item = view;
                // Climbs from the text to the nearest view with a click listener, stopping at a
                // row of an AdapterView or at the top of the hierarchy.
                while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
                    if (item.hasOnClickListeners()) break;
                    item = (View) item.getParent();
                }
                // A row of an AdapterView is clicked through performItemClick with its position
                // and id, which is what reaches the list's item listener.
                if (item.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) item.getParent();
                    int position = list.getPositionForView(item);
                    list.performItemClick(item, position, list.getItemIdAtPosition(position));
                } else {
                    item.performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\" on this screen");
    }

    private static void collect(View view, List<View> out) {
        // A hidden view is left out together with all its children, so steps and prints see only
        // what is on screen.
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Lets the app run for a while, follows the screens it opens and closes. */
    private void settle(double seconds) throws Exception {
        // The loop runs at least once, so settle(0) still idles the looper and takes in newly
        // started screens once.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass runs the main looper's due tasks, then sleeps 20 ms of real time so that
            // work on other threads can post back.
            Thread.sleep(20);
            Intent next;
            // Every activity the app started since the last pass is built and pushed, in start
            // order.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                show(next);
            }
            // finished screens do not stay under the one on top; those are stopped already
            ActivityController<? extends Activity> onTop = screens.peek();
            // The top is spared here even when finishing, so that the loop below can pause and
            // stop it before destroying it.
            for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> screen = it.next();
                if (screen != onTop && screen.get().isFinishing()) {
                    it.remove();
                    screen.destroy();
                }
            }
            // When the top screen finishes it is popped, and the one below is restarted and
            // resumed; this repeats while each new top is also finishing.
            while (!screens.isEmpty() && top().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) screens.peek().restart().resume();
            }
        } while (System.currentTimeMillis() < end);
    }

    private void show(Intent intent) throws Exception {
        // Intents with no component or meant for another package, such as a browser, call or geo
        // intent, are only logged, and the stack is left unchanged.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("  -> handed to another app: " + intent);
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK destroys the whole stack first; otherwise the current top is
        // paused and stopped, because the new screen covers it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        } else if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new activity through create, start, post-create, resume and visible
        // before it is pushed.
        screens.push(Robolectric.buildActivity(screen, intent).setup());
    }

    private void print(String step) {
        System.out.println("== " + step);
        if (screens.isEmpty()) {
            System.out.println("(the app is closed)");
        } else {
            System.out.println("screen: " + top().getClass().getSimpleName());
            List<View> views = new ArrayList<>();
            collect(top().getWindow().getDecorView(), views);
            views.forEach(this::printView);
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("dialog: " + dialog.getClass().getSimpleName());
            List<View> views = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), views);
            views.forEach(this::printView);
        }
        // Only the latest toast's text is printed, even when several were shown since the last
        // print.
        int toasts = shadowOf(app).getShownToasts().size();
        if (toasts > toastsSeen) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toastsSeen = toasts;
        }
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        if (sms != null && sms != smsSeen) {
            System.out.println("sms to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
            smsSeen = sms;
        }
        List<String> commands = server.account(SERIAL).commands;
        // commandsSeen advances over the account's command list so each command is printed once:
        // with 3 commands and commandsSeen at 1, commands 1 and 2 are printed and it ends at 3.
        for (; commandsSeen < commands.size(); commandsSeen++) {
            System.out.println("the server got the command: " + commands.get(commandsSeen));
        }
    }

    private void printView(View view) {
        // Only app ids are named: for 0x7f0a0012, shifting right by 24 gives 0x7f, so it is named,
        // while framework ids and generated view ids, whose top byte is not 0x7f, are left bare.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
        // EditText and Button are tested before TextView because both extend it; empty TextViews
        // are skipped, and an image is printed only when it has an app id or a content
        // description.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("  " + id + "field \"" + edit.getText() + "\" (" + edit.getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("  " + id + "button \"" + ((Button) view).getText() + "\"");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + id + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && (!id.isEmpty() || view.getContentDescription() != null)) {
            System.out.println("  " + id + "image " + (view.getContentDescription() == null
                    ? "" : "\"" + view.getContentDescription() + "\""));
        } else if (view instanceof MapView) {
            MapView map = (MapView) view;
            System.out.println("  " + id + "map centred on " + map.getMapCenter() + ", zoom " + map.getZoomLevelDouble());
            // Every overlay is listed: markers with their title and position, all others by class
            // name.
            for (Overlay overlay : map.getOverlays()) {
                System.out.println("    " + (overlay instanceof Marker
                        ? "marker \"" + ((Marker) overlay).getTitle() + "\" at " + ((Marker) overlay).getPosition()
                        : overlay.getClass().getSimpleName()));
            }
        }
    }
}
