/*
 * Checks the support screen opened from the sheet. When the server has a number, the screen keeps
 * it in the support_prefs preferences, dials it with an ACTION_CALL intent and opens the website
 * from the link in the contact text. With an empty number, it shows its error text and a toast,
 * and pressing call asks the server again without dialling.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends AppTest {

    @Test
    public void theServersNumberIsKeptAndCalledAndTheWebsiteOpens() {
        // Set before the screen opens, so its first fetch reads this number.
        server.supportPhone = "02155555555";
        SupportActivity support = fromSheet(R.id.btnSupport, SupportActivity.class);
        await(() -> text(support, R.id.tvSupportPhone).equals("شماره پشتیبانی: 02155555555"));
        // The fetched number must also be stored in support_prefs under saved_support_phone.
        assertEquals("02155555555", prefs("support_prefs").getString("saved_support_phone", null));

        // CALL_PHONE is granted first, so the click is expected to dial directly with ACTION_CALL
        // on a tel: URI.
        grant(Manifest.permission.CALL_PHONE);
        click(support, R.id.btnCall);
        Intent call = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02155555555", call.getDataString());

        TextView contact = support.findViewById(R.id.tvContact);
        Spanned link = (Spanned) contact.getText();
        // The first ClickableSpan of the contact text is invoked directly, in place of a tap on
        // the link; it must start an ACTION_VIEW to the site.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(contact);
        Intent site = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.company.example", site.getDataString());
    }

    @Test
    public void withNoNumberAnywhereSupportShowsItsErrorAndCallAsksAgain() {
        // An empty server number is the case the test name calls no number anywhere.
        server.supportPhone = "";
        SupportActivity support = fromSheet(R.id.btnSupport, SupportActivity.class);
        await(() -> text(support, R.id.tvSupportPhone).equals("شماره پشتیبانی: در دسترس نیست"));
        assertEquals("خطا در دریافت شماره پشتیبانی.", ShadowToast.getTextOfLatestToast());

        // The server now has a number: the call button must show the wait toast, fetch again and
        // fill in the number.
        server.supportPhone = "02155555555";
        click(support, R.id.btnCall);
        assertEquals("لطفاً صبر کنید...", ShadowToast.getTextOfLatestToast());
        await(() -> text(support, R.id.tvSupportPhone).equals("شماره پشتیبانی: 02155555555"));
        // No intent is started: this click only fetches again, it does not dial.
        assertTrue(shadowOf(support).getNextStartedActivity() == null);
    }
}
