/*
 * Exercises the support chat screens against the test server. Messages seeded per serial are
 * listed as rows in llMessagesContainer, and opening the screen marks the admin reply read.
 * Sending, editing and deleting go back to the server, and a message added later appears after
 * three seconds of main-looper time. bubbles and bubble read the rendered list, so the assertions
 * follow what the user sees. Car two's chat uses the login_2 credentials and closes itself when
 * they are absent.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

    /**
     * Copies the container's direct children in display order without looking inside them, so each
     * child is taken to be one message row.
     */
    private static List<View> bubbles(android.app.Activity chat) {
        LinearLayout list = chat.findViewById(R.id.llMessagesContainer);
        java.util.ArrayList<View> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) items.add(list.getChildAt(i));
        return items;
    }

    /**
     * Returns the first row whose tvMessageText equals text exactly, or null when none does. This
     * lets await poll for a bubble appearing or vanishing.
     */
    private static View bubble(android.app.Activity chat, String text) {
        return bubbles(chat).stream().filter(b -> ((TextView) b.findViewById(R.id.tvMessageText)).getText()
                .toString().equals(text)).findFirst().orElse(null);
    }

    @Test
    public void carOnesChatListsSendsEditsAndDeletesMessages() {
        int asked = server.addMessage(SERIAL, "user", "ماشین روشن نمی‌شود", true);
        server.addMessage(SERIAL, "admin", "باتری را بررسی کنید", false);
        server.addMessage("860000000000002", "user", "پیام خودروی دیگر", false);
        ChatActivity chat = open(carOne(), R.id.btnTicket, ChatActivity.class);
        // Only SERIAL's two messages may be listed; the third belongs to another serial. Index 1
        // is the admin message, which must come back with is_read set.
        await(() -> bubbles(chat).size() == 2);
        await(() -> server.messages(SERIAL).get(1).optInt("is_read") == 1);

        View own = bubble(chat, "ماشین روشن نمی‌شود");
        LinearLayout ownLayout = own.findViewById(R.id.llMessageContainer);
        // The user's own message is aligned to the end, drawn selected and shows the double tick
        // because it was seeded as read. The admin's row is not selected.
        assertEquals(Gravity.END, ownLayout.getGravity() & Gravity.END);
        assertTrue(ownLayout.isSelected());
        assertEquals("✓✓", ((TextView) own.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(!bubble(chat, "باتری را بررسی کنید").findViewById(R.id.llMessageContainer).isSelected());

        click(chat, R.id.btnSend);
        // Sending with an empty field adds nothing: the three seeded messages across both serials
        // stay three.
        assertEquals(3, server.messages(SERIAL).size() + server.messages("860000000000002").size());
        type(chat, R.id.etMessage, "ممنون");
        click(chat, R.id.btnSend);
        await(() -> bubble(chat, "ممنون") != null);
        assertEquals("ممنون", server.messages(SERIAL).get(2).optString("message"));

        own.findViewById(R.id.ivEdit).performClick();
        typeInDialog("");
        tapInDialog("تایید");
        assertEquals("متن نمی‌تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        bubble(chat, "ماشین روشن نمی‌شود").findViewById(R.id.ivEdit).performClick();
        typeInDialog("ماشین استارت نمی‌خورد");
        tapInDialog("تایید");
        await(() -> bubble(chat, "ماشین استارت نمی‌خورد") != null);
        assertEquals("ماشین استارت نمی‌خورد", server.messages(SERIAL).get(0).optString("message"));

        bubble(chat, "ممنون").findViewById(R.id.ivDelete).performClick();
        await(() -> bubble(chat, "ممنون") == null);
        assertEquals(2, server.messages(SERIAL).size());

        server.addMessage(SERIAL, "admin", "مشکل حل شد؟", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> bubble(chat, "مشکل حل شد؟") != null);
        // The first row's tag holds the id returned by addMessage, which ties a row to its server
        // record even after an edit and a refresh.
        assertEquals(asked, (int) (Integer) bubbles(chat).get(0).getTag());
    }

    @Test
    public void carTwosChatShowsCarTwosMessagesAndNeedsALogin() {
        server.addAccount("860000000000002", "t3-token-2");
        server.addMessage("860000000000002", "admin", "پیام خودروی دوم", false);
        server.addMessage(SERIAL, "admin", "پیام خودروی اول", false);
        khodro2 car2 = carTwo();
        prefs("login_2").edit().putString("username", "860000000000002").putString("token", "t3-token-2").apply();
        ChatActivity2 chat = open(car2, R.id.btnTicket, ChatActivity2.class);
        await(() -> bubble(chat, "پیام خودروی دوم") != null);
        assertEquals(1, bubbles(chat).size());

        prefs("login_2").edit().clear().apply();
        ChatActivity2 closed = open(car2, R.id.btnTicket, ChatActivity2.class);
        // Without stored credentials the screen finishes itself and shows the login-needed toast.
        assertTrue(closed.isFinishing());
        assertEquals("لطفا ابتدا وارد شوید", ShadowToast.getTextOfLatestToast());
    }
}
