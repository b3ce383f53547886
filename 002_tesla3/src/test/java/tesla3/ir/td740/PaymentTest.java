/*
 * Checks the yearly-payment screens against the fake tracking server: fields set on the account
 * decide what the screen shows. A menu dialog then leads to online payment, picking and uploading
 * a receipt, and sharing it by messenger. Car two's screen must fall back to the values it stored
 * earlier when both of its hosts fail.
 */
package tesla3.ir.td740;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tesla3.stubs.ExampleHosts;
import tesla3.stubs.TrackingServer;

public class PaymentTest extends AppTest {

    /**
     * Reaches the screen as a user does: car one, its settings, then the payments button.
     */
    private AnnualPaymentActivity carOnePayments() {
        return open(open(carOne(), R.id.btnSettings, SettingKhodro1.class), R.id.btnPayments, AnnualPaymentActivity.class);
    }

    @Test
    public void anUnpaidSubscriptionShowsExpired() {
        // An account left untouched reads as expired, with 0 days left and a subscription-ended
        // dialog.
        AnnualPaymentActivity payments = carOnePayments();
        await(() -> text(payments, R.id.txtServiceType).equals("منقضی شده"));
        assertEquals("0", text(payments, R.id.txtDaysLeft));
        assertEquals("سریال دستگاه: " + SERIAL, text(payments, R.id.txtSerial));
        assertTrue(dialogShows("اشتراک به اتمام رسیده"));
    }

    @Test
    public void aPaidInstallmentPlanShowsItsTermsAndTheReceiptIsUploadedAndShared() throws Exception {
        // Each value reappears on screen: countdown 120 as days left, installment 3 of 12 as "قسط
        // 3 از 12", and 200 as guarantee days.
        TrackingServer.Account account = server.account(SERIAL);
        account.countdown = 120;
        account.expiryType = "installment";
        account.currentInstallment = 3;
        account.totalInstallments = 12;
        account.guaranteeDays = 200;
        account.onlinePaymentLink = "https://pay.example/t3";
        account.messengerId = "@t3support";
        AnnualPaymentActivity payments = carOnePayments();
        await(() -> text(payments, R.id.txtServiceType).equals("نوع سرویس: اقساطی"));
        assertEquals("120", text(payments, R.id.txtDaysLeft));
        assertEquals("قسط 3 از 12", text(payments, R.id.txtInstallmentsInfo));
        assertEquals("200", text(payments, R.id.txtGuaranteeDays));

        // The menu button opens the payment dialog, and online payment starts an activity whose
        // data is the account's payment link.
        click(payments, R.id.menuAllCars);
        tapInDialog("پرداخت آنلاین");
        Intent pay = shadowOf(payments).getNextStartedActivity();
        assertEquals("https://pay.example/t3", pay.getDataString());

        byte[] receipt = PNG;
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/9");
        // The picked document is served from this registered URI, so the bytes the server receives
        // as its first receipt must equal PNG exactly.
        shadowOf(payments.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(receipt));
        tapInDialog("انتخاب عکس رسید");
        Intent pick = shadowOf(payments).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(payments).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        tapInDialog("ارسال به سرور");
        await(() -> dialogShows("ارسال رسید با موفقیت انجام شد ✓"));
        assertArrayEquals(receipt, account.receipts.get(0));

        // Sharing first copies text holding the serial to the clipboard. After confirming, it
        // sends ACTION_SEND with a stream extra to the Telegram package.
        tapInDialog("ارسال رسید با پیام‌رسان");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(SERIAL));
        tapInDialog("تایید و ادامه");
        tapInDialog("تلگرام (Telegram)");
        Intent share = shadowOf(payments).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("org.telegram.messenger", share.getPackage());
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void carTwoShowsItsCachedSubscriptionWhenTheServerCannotBeReached() {
        // The first opening reaches the server and shows 30 days. With both hosts failing, a
        // second opening must still show 30 days and the annual type beside a saved-data toast, so
        // the first load has to have stored them.
        server.account(SERIAL).countdown = 30;
        server.account(SERIAL).expiryType = "subscription";
        khodro2 car2 = carTwo();
        SettingKhodro2 settings = open(car2, R.id.btnSettings, SettingKhodro2.class);
        AnnualPaymentActivity2 payments = open(settings, R.id.btnPayments, AnnualPaymentActivity2.class);
        await(() -> text(payments, R.id.txtDaysLeft).equals("30"));

        ExampleHosts.fail("server.example");
        ExampleHosts.fail("gps.server.example");
        AnnualPaymentActivity2 offline = open(settings, R.id.btnPayments, AnnualPaymentActivity2.class);
        await(() -> "عدم دسترسی به سرور. اطلاعات ذخیره شده نمایش داده شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("30", text(offline, R.id.txtDaysLeft));
        assertEquals("نوع سرویس: اشتراک سالیانه", text(offline, R.id.txtServiceType));
    }
}
