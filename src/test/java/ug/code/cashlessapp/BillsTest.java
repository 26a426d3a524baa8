/*
 * Drives every bill screen reachable from the home grid under Robolectric, as the user UID, and
 * checks what the test server received and what the user record holds afterwards. The assertions
 * take a starting balance of 50000 and a pin of "00". Grid cells 0 to 5 are airtime, electricity,
 * water, television, internet and school fees. Screens are reached by clicking through, except
 * where a test builds one straight from an intent to check it alone. withUnreachableApi covers the
 * paths where the network fails.
 */
package ug.code.cashlessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ug.code.cashlessapp.activity.AirtimeActivity;
import ug.code.cashlessapp.activity.BillsActivity;
import ug.code.cashlessapp.activity.DataActivity;
import ug.code.cashlessapp.activity.InternetActivity;
import ug.code.cashlessapp.activity.OtherActivity;
import ug.code.cashlessapp.activity.PayTv;
import ug.code.cashlessapp.activity.TelevisionActivity;
import ug.code.cashlessapp.activity.UtlityActivity;
import ug.code.cashlessapp.app.Cashless;

@RunWith(RobolectricTestRunner.class)
public class BillsTest extends Host {

    /**
     * The same uid as HomeTest, so both classes act on one signed-in record.
     */
    static final String UID = HomeTest.UID;
    /**
     * A twelve-digit number starting with 256; unlike "2567" in airtimeRefusals, it passes the
     * phone check.
     */
    static final String PHONE = "256772100200";

    /**
     * Position 3 of the home grid opens the bills screen, which HomeTest's grid test also asserts.
     */
    static BillsActivity bills() throws Exception {
        return gridScreen(home(), 3);
    }

    /**
     * Clicks the grid cell, then picks the choice from the latest alert dialog's list, so that
     * dialog must be the provider list the cell opened. Returns the screen the choice started.
     */
    static <T extends Activity> T provider(BillsActivity bills, int position, int choice) throws Exception {
        ((GridView) bills.findViewById(R.id.gridView)).performItemClick(null, position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, 0);
        return next(bills);
    }

    /**
     * Returns the payment the server recorded last. With none recorded, size() - 1 is -1 and get
     * throws, so call it only after a payment has gone through.
     */
    static JsonObject lastPayment() {
        return server.payments.get(server.payments.size() - 1);
    }

    /** Runs the steps with the API pointed at a port where nothing answers. */
    static void withUnreachableApi(Runnable steps) {
        String api = Cashless.ALL;
        Cashless.ALL = "http://127.0.0.1:9/";
        // The finally block puts the real URL back even when a step throws, so a failed assertion
        // cannot leave later tests pointed at the dead port.
        try {
            steps.run();
        } finally {
            Cashless.ALL = api;
        }
    }

    /**
     * Sets the spinner item, then calls idle before returning, so the screen has reacted to the
     * new item before the next step.
     */
    static void select(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.post_spinner)).setSelection(position);
        idle();
    }

    /**
     * Spinner item 1 is airtel. Paying 1000 from 50000 leaves 49000 with spent at 1000, and one
     * history line records the debit as -1,000 UGX. Confirming the success dialog starts
     * MainActivity.
     */
    @Test
    public void airtimeIsBoughtForThePhone() throws Exception {
        AirtimeActivity airtime = gridScreen(bills(), 0);
        select(airtime, 1);
        type(airtime, R.id.editID, "256752300400");
        type(airtime, R.id.editAmount, "1000");
        type(airtime, R.id.editpin, "00");
        click(airtime, R.id.payingBtn);

        assertEquals("airtel", lastPayment().get("provider").getAsString());
        assertEquals("1000", lastPayment().get("amount").getAsString());
        assertEquals("49000", field(UID, "balance"));
        assertEquals("1000", field(UID, "spent"));
        assertEquals("[Airtime for 256752300400 -1,000 UGX]", MoneyTest.history(UID).toString());
        assertEquals("Payment Successful", dialog().getTitleText());
        confirm();
        assertEquals(MainActivity.class.getName(), shadowOf(airtime).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fixes one input after each refusal: amount 10, phone 2567, pin 99, then 50001, which is one
     * above the 50000 balance. Spinner item 3 names the unknown provider utl. The balance ends at
     * 50000, so no refusal took money.
     */
    @Test
    public void airtimeRefusals() throws Exception {
        AirtimeActivity airtime = gridScreen(bills(), 0);
        type(airtime, R.id.editAmount, "10");
        click(airtime, R.id.payingBtn);
        assertEquals("Enter Amount", toast());
        type(airtime, R.id.editAmount, "1000");
        type(airtime, R.id.editID, "2567");
        click(airtime, R.id.payingBtn);
        assertEquals("Enter Phone Number", toast());
        type(airtime, R.id.editID, PHONE);
        type(airtime, R.id.editpin, "99");
        click(airtime, R.id.payingBtn);
        assertEquals("Wrong Pin", dialog().getContentText());
        type(airtime, R.id.editpin, "00");
        type(airtime, R.id.editAmount, "50001");
        click(airtime, R.id.payingBtn);
        assertEquals("Insufficient Balance!", dialog().getContentText());
        select(airtime, 3);
        type(airtime, R.id.editAmount, "1000");
        click(airtime, R.id.payingBtn);
        assertEquals("Unknown provider utl", dialog().getContentText());
        assertEquals("50000", field(UID, "balance"));
    }

    /**
     * peekNextStartedActivity only looks at the started intent. A refused check therefore returns
     * null and leaves its dialog or toast to be asserted, while an accepted check returns the
     * UtlityActivity it started.
     */
    static UtlityActivity advice(OtherActivity other, String account, String amount) throws Exception {
        type(other, R.id.phoneN, PHONE);
        type(other, R.id.editID, account);
        type(other, R.id.editAmount, amount);
        click(other, R.id.payingBtn);
        return shadowOf(other).peekNextStartedActivity() == null ? null : next(other);
    }

    /**
     * 10000 falls in the 5001 to 10000 band, so the charge is 550 and the total 10550. The balance
     * drops 50000 - 10550 = 39450, and the account's outstanding in the server data drops from
     * 45000 to 34450 by the whole total, charge included.
     */
    @Test
    public void electricityBillIsCheckedThenPaidWithCharges() throws Exception {
        OtherActivity power = gridScreen(bills(), 1);
        assertEquals("Select Account Type:", text(power, R.id.loca));
        UtlityActivity utility = advice(power, "04123456789", "10000");
        assertEquals("Account Name: Ann Nakato", text(utility, R.id.name));
        assertEquals("Pending Bill: 45,000 UGX", text(utility, R.id.bla));
        assertEquals("Paying Amount: 10,000 UGX", text(utility, R.id.amount));
        assertEquals("Charges: 550 UGX", text(utility, R.id.editCharges));
        assertEquals("Total Payment: 10,550 UGX", text(utility, R.id.editTotal));
        type(utility, R.id.editpin, "00");
        click(utility, R.id.payingBtn);

        assertEquals("10550", lastPayment().get("amount").getAsString());
        assertEquals(45000 - 10550, server.data.getAsJsonObject("bills").getAsJsonObject("umeme")
                .getAsJsonObject("04123456789").get("outstanding").getAsInt());
        assertEquals("39450", field(UID, "balance"));
        assertEquals("[UMEME Payment -10,550 UGX]", MoneyTest.history(UID).toString());
    }

    /**
     * Account 2001234 is refused under spinner item 1 and accepted under item 0, whose location is
     * kampala, so accounts are looked up per location. 5000 sits in the 500 to 5000 band, giving
     * 5000 + 330 = 5330.
     */
    @Test
    public void waterBillIsCheckedAndPaidForItsLocation() throws Exception {
        OtherActivity water = gridScreen(bills(), 2);
        select(water, 1);
        assertEquals(null, advice(water, "2001234", "5000"));
        assertEquals("Invalid account number", dialog().getContentText());
        select(water, 0);
        UtlityActivity utility = advice(water, "2001234", "5000");
        assertEquals("Account Name: Brian Okello", text(utility, R.id.name));
        assertEquals("Total Payment: 5,330 UGX", text(utility, R.id.editTotal));
        type(utility, R.id.editpin, "00");
        click(utility, R.id.payingBtn);

        assertEquals("kampala", lastPayment().get("location").getAsString());
        assertEquals("5330", lastPayment().get("amount").getAsString());
        assertEquals("[NWSC Payment -5,330 UGX]", MoneyTest.history(UID).toString());
    }

    /**
     * Each check refuses before the bill screen opens: 0400000000 is an unknown account, 60000
     * exceeds the 50000 balance and 10 is too small. Pin 11 is refused only on the bill screen
     * itself.
     */
    @Test
    public void utilityRefusals() throws Exception {
        OtherActivity power = gridScreen(bills(), 1);
        assertEquals(null, advice(power, "0400000000", "10000"));
        assertEquals("Invalid account number", dialog().getContentText());
        assertEquals(null, advice(power, "04123456789", "60000"));
        assertEquals("TopUp Account!", dialog().getContentText());
        assertEquals(null, advice(power, "04123456789", "10"));
        assertEquals("Enter Amount", toast());
        UtlityActivity utility = advice(power, "04123456789", "10000");
        type(utility, R.id.editpin, "11");
        click(utility, R.id.payingBtn);
        assertEquals("Wrong Pin", dialog().getContentText());
    }

    /**
     * 5200 covers the 5000 bill but not 5330 with the charge, so the charge is counted in the
     * balance check. After 50000 is restored, one click goes to the dead API and one to the live
     * one. 50000 - 5330 = 44670 shows that only the live click took money.
     */
    @Test
    public void utilityChargeIsCountedOnceAgainstTheBalance() throws Exception {
        HomeTest.update("balance", "5200");
        UtlityActivity utility = advice(gridScreen(bills(), 2), "2001234", "5000");
        type(utility, R.id.editpin, "00");
        click(utility, R.id.payingBtn);
        assertEquals("Insufficient Balance!", dialog().getContentText());
        HomeTest.update("balance", "50000");
        withUnreachableApi(() -> click(utility, R.id.payingBtn));
        click(utility, R.id.payingBtn);
        assertEquals("5330", lastPayment().get("amount").getAsString());
        assertEquals("44670", field(UID, "balance"));
    }

    /**
     * Each pair is an amount and the charge expected for it, taken at both edges of every band:
     * 5000 gives 330 while 5001 gives 550, and 499 gives 0. %,d groups thousands, so 11000 reads
     * "11,000". The amount is the assertion message.
     */
    @Test
    public void serviceChargeBandsAtTheirEdges() {
        int[][] bands = {{499, 0}, {500, 330}, {5000, 330}, {5001, 550}, {10000, 550}, {10001, 1100},
                {20000, 1100}, {20001, 1800}, {50000, 1800}, {50001, 3000}, {100000, 3000}, {100001, 3500},
                {200000, 3500}, {200001, 5500}, {500000, 5500}, {500001, 11000}, {3000000, 11000}};
        for (int[] band : bands) {
            Intent intent = new Intent().putExtra("AMOUNT", String.valueOf(band[0])).putExtra("OUTSTANDING", "0")
                    .putExtra("PROVIDER", "umeme");
            // Built straight from the intent with OUTSTANDING "0", so only the charge calculation
            // is exercised and nothing is paid.
            UtlityActivity utility = Robolectric.buildActivity(UtlityActivity.class, intent).setup().get();
            assertEquals(band[0] + "", "Charges: " + String.format("%,d", band[1]) + " UGX", text(utility, R.id.editCharges));
        }
    }

    /**
     * 30500 is exactly DStv Family's 30000 plus its 500 charge, so paying leaves 0. dstv is choice
     * 0 of cell 3, and its list holds two packages, with Family at index 1.
     */
    @Test
    public void televisionPackagesOfTheProviderArePaid() throws Exception {
        HomeTest.update("balance", "30500");
        BillsActivity bills = bills();
        TelevisionActivity tv = provider(bills, 3, 0);
        RecyclerView list = tv.findViewById(R.id.tvpayment);
        // The RecyclerView has made no child views until it is measured and laid out, and
        // getChildAt needs them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals(2, list.getAdapter().getItemCount());
        View family = list.getChildAt(1);
        assertEquals("Package Name: DStv Family", ((android.widget.TextView) family.findViewById(R.id.name)).getText().toString());
        assertEquals("Amount: 30,000 UGX", ((android.widget.TextView) family.findViewById(R.id.amount)).getText().toString());
        assertEquals("Charge: 500 UGX", ((android.widget.TextView) family.findViewById(R.id.charge)).getText().toString());
        assertTrue(((ImageView) family.findViewById(R.id.thumbnail)).getDrawable() instanceof TextDrawable);
        family.findViewById(R.id.hsdh).performClick();
        PayTv pay = next(tv);
        assertEquals("Pay DStv Family", text(pay, R.id.title));
        assertEquals("30500 UGX", text(pay, R.id.editAmount));
        type(pay, R.id.editNum, PHONE);
        type(pay, R.id.editAccount, "7012345678");
        type(pay, R.id.editpin, "00");
        click(pay, R.id.payingBtn);

        assertEquals("FAMILY", lastPayment().get("bundleId").getAsString());
        assertEquals("dstv", lastPayment().get("provider").getAsString());
        assertEquals("0", field(UID, "balance"));
        assertEquals("[Pay DStv Family -30,500 UGX]", MoneyTest.history(UID).toString());
    }

    /**
     * The pay screen is built from an intent. With the API unreachable, the test expects the
     * stated error text, and every "Paying TV..." dialog that was shown must be closed again.
     */
    @Test
    public void televisionPaymentThatFailsClosesItsProgress() throws Exception {
        Intent intent = new Intent().putExtra("AMOUNT", "12300").putExtra("TITLE", "GOtv Lite")
                .putExtra("PROVIDER", "gotv").putExtra("ID", "GOTVLITE");
        PayTv pay = Robolectric.buildActivity(PayTv.class, intent).setup().get();
        idle();
        type(pay, R.id.editNum, PHONE);
        type(pay, R.id.editAccount, "7012345678");
        type(pay, R.id.editpin, "00");
        withUnreachableApi(() -> click(pay, R.id.payingBtn));
        assertEquals("Phone should start with 256", dialog().getContentText());
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if ("Paying TV...".equals(((cn.pedant.SweetAlert.SweetAlertDialog) shown).getTitleText())) {
                assertFalse(shown.isShowing());
            }
        }
    }

    /**
     * africell_inet is choice 0 of cell 4. Passing null as convertView to getView inflates a fresh
     * row outside layout. Buying Daily 1GB sends bundleId AF1GB for the typed account, and 50000 -
     * 2000 = 48000.
     */
    @Test
    public void internetBundlesAreListedAndBought() throws Exception {
        InternetActivity internet = provider(bills(), 4, 0);
        ListView list = internet.findViewById(R.id.internetList);
        assertEquals(2, list.getAdapter().getCount());
        View daily = list.getAdapter().getView(0, null, list);
        assertEquals("Price: 2000", ((android.widget.TextView) daily.findViewById(R.id.amount)).getText().toString());
        assertEquals("Description: 1GB valid for 24 hours", ((android.widget.TextView) daily.findViewById(R.id.charge)).getText().toString());
        list.performItemClick(daily, 0, 0);
        DataActivity data = next(internet);
        assertEquals("Daily 1GB", text(data, R.id.editName));
        assertEquals("2000 UGX", text(data, R.id.editAmount));
        type(data, R.id.editAccount, "256752300400");
        type(data, R.id.editpin, "00");
        click(data, R.id.payingBtn);

        assertEquals("AF1GB", lastPayment().get("bundleId").getAsString());
        assertEquals("256752300400", lastPayment().get("account").getAsString());
        assertEquals("48000", field(UID, "balance"));
        assertEquals("[Bought Data From africell_inet -2,000 UGX]", MoneyTest.history(UID).toString());
    }

    /**
     * A provider the server does not know and a connection that fails each produce one toast. Two
     * loads give two toasts in total, so neither failure toasts twice.
     */
    @Test
    public void internetBundleErrorsAreShownOnce() throws Exception {
        Intent intent = new Intent().putExtra("PROVIDER", "nosuch_inet");
        Robolectric.buildActivity(InternetActivity.class, intent).setup();
        idle();
        assertEquals("Server Error Try Again", toast());
        withUnreachableApi(() -> {
            Robolectric.buildActivity(InternetActivity.class, intent).setup();
            idle();
        });
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * Cell 5 starts nothing; it only shows a toast.
     */
    @Test
    public void schoolFeesAreComingSoon() throws Exception {
        BillsActivity bills = bills();
        ((GridView) bills.findViewById(R.id.gridView)).performItemClick(null, 5, 0);
        assertEquals("Coming Soon", toast());
    }
}
