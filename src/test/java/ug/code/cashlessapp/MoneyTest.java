package ug.code.cashlessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.budiyev.android.codescanner.CodeScannerView;
import com.flutterwave.raveandroid.RavePayActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ug.code.cashlessapp.activity.TopUpActivity;
import ug.code.cashlessapp.activity.UserDetails;
import ug.code.cashlessapp.activity.WithdrawActivity;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends Host {

    /**
     * Phone number of the signed-in user; the mobile money top-up asserts that the screen prefills
     * it.
     */
    static final String ANN = "256772100200";

    /**
     * Mobile money balance that the stub server holds for a phone; a number with no entry there
     * gives null, so getAsLong throws.
     */
    static long wallet(String phone) {
        return server.data.getAsJsonObject("mobilemoney").get(phone).getAsLong();
    }

    /** The user's history as "reason amount", newest first. */
    static List<String> history(String uid) {
        // Tests compare the whole list through toString, so one extra or missing entry fails the
        // assertion; at most 50 entries are read, ordered by the "sort" field descending.
        List<String> entries = new ArrayList<>();
        for (DocumentSnapshot entry : FirebaseFirestore.getInstance().collection("history")
                .whereEqualTo("user", uid).orderBy("sort", Query.Direction.DESCENDING).limit(50).get().getResult()) {
            entries.add(entry.getString("reason") + " " + entry.getString("amount"));
        }
        return entries;
    }

    /**
     * Opens the top-up sheet, taps the row titled way, then starts the TopUpActivity that this row
     * asked for.
     */
    static TopUpActivity topUp(MainActivity main, String way) throws Exception {
        chooseTopUp(main, way);
        return next(main);
    }

    @Test
    public void topUpByMobileMoneyCollectsAndCreditsTheWallet() throws Exception {
        MainActivity main = home();
        TopUpActivity topUp = topUp(main, "Mobile Money");
        assertEquals(ANN, text(topUp, R.id.user_mobile));
        // Money that arrives while the screen is open is kept
        HomeTest.update("balance", "60000");
        long before = wallet(ANN);
        type(topUp, R.id.user_amnt, "5000");
        click(topUp, R.id.tv_updateuserdetail);

        // The stub server collected the 5000 from the wallet of the number shown on the screen.
        assertEquals(before - 5000, wallet(ANN));
        // 60000, set while the screen was open, plus the 5000 top-up; 55000 would mean the credit
        // was added to the balance read before the update.
        assertEquals("65000", field(HomeTest.UID, "balance"));
        // Only the bullet separator in the record's last field is checked, not the text around it.
        assertTrue(field(HomeTest.UID, "last").contains(" \u2022 "));
        assertEquals("[Mobile Money Top-Up +5,000 UGX]", history(HomeTest.UID).toString());
        assertEquals("Payment Successful", dialog().getTitleText());
        confirm();
        // Confirming the success dialog must start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(topUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topUpRefusals() throws Exception {
        // Each step changes one input to reach the next refusal, and the closing asserts require
        // the balance to stay 50000 and the history to stay empty.
        TopUpActivity topUp = topUp(home(), "Mobile Money");
        type(topUp, R.id.user_amnt, "50");
        click(topUp, R.id.tv_updateuserdetail);
        // 50 UGX is refused with a toast rather than a dialog.
        assertEquals("Enter Correct Amount!", toast());

        type(topUp, R.id.user_mobile, "256752300400");
        type(topUp, R.id.user_amnt, "5000");
        click(topUp, R.id.tv_updateuserdetail);
        // Brian Okello's number; the stub server is expected to answer Not Enough Amount for its
        // wallet.
        assertEquals("Not Enough Amount", dialog().getContentText());

        type(topUp, R.id.user_mobile, "256700000000");
        click(topUp, R.id.tv_updateuserdetail);
        // The stub server has no wallet for this number, and the dialog shows its message naming
        // the number.
        assertEquals("Unknown mobile money number 256700000000", dialog().getContentText());
        assertEquals("50000", field(HomeTest.UID, "balance"));
        assertEquals(0, history(HomeTest.UID).size());
    }

    @Test
    public void topUpByCardIsCancelledByTheUnpaidStandIn() throws Exception {
        TopUpActivity topUp = topUp(home(), "Card");
        type(topUp, R.id.user_amnt, "5000");
        click(topUp, R.id.tv_updateuserdetail);
        // Peeked rather than taken, because next() takes this intent to build the payment screen
        // and receiveResult needs the same intent to match the result to its request.
        Intent pay = shadowOf(topUp).peekNextStartedActivity();
        RavePayActivity rave = next(topUp);
        shadowOf(topUp).receiveResult(pay, shadowOf(rave).getResultCode(), shadowOf(rave).getResultIntent());
        idle();
        assertTrue(ShadowToast.showedToast("CANCELLED"));
        assertEquals("50000", field(HomeTest.UID, "balance"));

        // The data value is itself a JSON string, hence the double escaping; the test expects its
        // vbvrespmessage as the dialog title.
        String declined = "{\"data\":\"{\\\"chargeResponseMessage\\\":\\\"Declined\\\",\\\"vbvrespmessage\\\":\\\"Card declined\\\"}\"}";
        shadowOf(topUp).receiveResult(pay, RavePayActivity.RESULT_ERROR, new Intent().putExtra("response", declined));
        idle();
        assertEquals("Card declined", dialog().getTitleText());
        assertEquals("Failed ERROR", toast());
        assertEquals("50000", field(HomeTest.UID, "balance"));

        // A success result with an empty "{}" response is enough to credit: 50000 + 5000 = 55000,
        // with one Card entry, since the cancelled and declined results added none.
        shadowOf(topUp).receiveResult(pay, RavePayActivity.RESULT_SUCCESS, new Intent().putExtra("response", "{}"));
        idle();
        assertEquals("55000", field(HomeTest.UID, "balance"));
        assertEquals("[Card Top-Up +5,000 UGX]", history(HomeTest.UID).toString());
    }

    @Test
    public void withdrawPaysOutToThePhone() throws Exception {
        // Cell 1 of Home's grid opens WithdrawActivity.
        WithdrawActivity withdraw = gridScreen(home(), 1);
        long before = wallet(ANN);
        type(withdraw, R.id.editID, ANN);
        type(withdraw, R.id.editAmount, "2000");
        // "00" is the PIN these tests treat as correct; "11" and "12" are refused as wrong.
        type(withdraw, R.id.editpin, "00");
        click(withdraw, R.id.payingBtn);

        // The phone's wallet rises by 2000, while the record drops from 50000 to 48000 and spent
        // becomes 2000.
        assertEquals(before + 2000, wallet(ANN));
        assertEquals("48000", field(HomeTest.UID, "balance"));
        assertEquals("2000", field(HomeTest.UID, "spent"));
        // Withdrawal and top-up entries show grouped amounts such as 2,000, while scanned payments
        // show plain 1000.
        assertEquals("[Withdrew to " + ANN + " -2,000 UGX]", history(HomeTest.UID).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(withdraw).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawRefusals() throws Exception {
        // Refusals in order: amount 20 and the partial phone 2567 give toasts; PIN 11, 60000 above
        // the 50000 balance and an unknown number give dialogs.
        WithdrawActivity withdraw = gridScreen(home(), 1);
        type(withdraw, R.id.editID, ANN);
        type(withdraw, R.id.editAmount, "20");
        click(withdraw, R.id.payingBtn);
        assertEquals("Enter Amount", toast());
        type(withdraw, R.id.editAmount, "2000");
        type(withdraw, R.id.editID, "2567");
        click(withdraw, R.id.payingBtn);
        assertEquals("Enter Phone Number", toast());
        type(withdraw, R.id.editID, ANN);
        type(withdraw, R.id.editpin, "11");
        click(withdraw, R.id.payingBtn);
        assertEquals("Wrong Pin", dialog().getContentText());
        type(withdraw, R.id.editpin, "00");
        type(withdraw, R.id.editAmount, "60000");
        click(withdraw, R.id.payingBtn);
        assertEquals("TopUp Account!", dialog().getContentText());
        type(withdraw, R.id.editID, "256700000000");
        type(withdraw, R.id.editAmount, "2000");
        click(withdraw, R.id.payingBtn);
        assertEquals("Unknown mobile money number 256700000000", dialog().getContentText());
        assertEquals("50000", field(HomeTest.UID, "balance"));
    }

    /** A later change to the recipient's record, such as another payment reaching them. */
    static void paidElsewhere(String uid) {
        // Writes only the "last" field, then idles so that listeners on that record run.
        Map<String, Object> change = new HashMap<>();
        change.put("last", "paid elsewhere");
        FirebaseDatabase.getInstance().getReference("users").child(uid).updateChildren(change);
        idle();
    }

    /**
     * Hands the uid to the stub scanner view as a decoded QR result, as if the camera had read it.
     */
    static void scan(Activity screen, String uid) {
        ((CodeScannerView) screen.findViewById(R.id.scannerView)).decode(new Result(uid, null, null, BarcodeFormat.QR_CODE));
        idle();
    }

    /** Fills in the payment of a scanned recipient, and confirms the charges shown. */
    static String pay(Activity screen, String reason, String amount, String pin) {
        // A null reason keeps the field's current text, such as the reason the pay tab fills in
        // for a merchant.
        if (reason != null) {
            type(screen, R.id.user_reason, reason);
        }
        type(screen, R.id.user_amnt, amount);
        type(screen, R.id.editpin, pin);
        click(screen, R.id.tv_updateuserdetail);
        // The latest dialog holds the charge prompt when the checks pass, or the refusal
        // otherwise; nothing is paid until confirm().
        return dialog().getContentText();
    }

    @Test
    public void sendCreditsTheScannedUserAndNotifiesThem() throws Exception {
        UserDetails send = gridScreen(home(), 2);
        // Count before the payment, so the new notification is read at this index.
        int pushes = server.notifications.size();
        scan(send, "Brian4kOkello");
        assertEquals("Brian Okello", text(send, R.id.name));
        assertEquals("256752300400", text(send, R.id.phone));
        // 1000 lies in the 500 to 2500 tier, which charges 50.
        assertEquals("You will be charged 50 UGX", pay(send, "Lunch", "1000", "00"));
        confirm();

        assertEquals("21000", field("Brian4kOkello", "balance"));
        // 50000 - 1000 = 49000: the record loses only the amount sent, not the 50 charge shown,
        // and Brian goes from 20000 to 21000.
        assertEquals("49000", field(HomeTest.UID, "balance"));
        assertEquals("1000", field(HomeTest.UID, "spent"));
        assertEquals("[Lunch payment to Brian Okello -1000 UGX]", history(HomeTest.UID).toString());
        assertEquals("[Lunch payment from Ann Nakato +1000 UGX]", history("Brian4kOkello").toString());
        assertEquals("Amount Sent", dialog().getContentText());
        paidElsewhere("Brian4kOkello");
        // The later change to Brian's record must leave the second panel hidden.
        assertEquals(View.GONE, send.findViewById(R.id.second).getVisibility());
        JsonObject push = server.notifications.get(pushes);
        assertEquals("device-token-brian", push.get("to").getAsString());
        assertEquals("Payment Received", push.getAsJsonObject("notification").get("title").getAsString());
    }

    @Test
    public void payTabPaysAMerchantWithoutNotifying() throws Exception {
        MainActivity main = home();
        // Switches Home to its pay tab, where the scanner and payment fields are part of
        // MainActivity itself.
        click(main, R.id.pay);
        int pushes = server.notifications.size();
        scan(main, "Shop9Kikuubo");
        assertEquals("Payment to Kikuubo Hardware", text(main, R.id.user_reason));
        assertEquals("You will be charged 50 UGX", pay(main, null, "1000", "00"));
        confirm();

        assertEquals("101000", field("Shop9Kikuubo", "balance"));
        assertEquals("49000", field(HomeTest.UID, "balance"));
        // The prefilled reason is kept as typed, so the phrase appears twice in the entry.
        assertEquals("[Payment to Kikuubo Hardware payment to Kikuubo Hardware -1000 UGX]", history(HomeTest.UID).toString());
        assertEquals("Amount Sent", dialog().getContentText());
        // Paying a merchant adds no notification on the stub server.
        assertEquals(pushes, server.notifications.size());
        paidElsewhere("Shop9Kikuubo");
        assertEquals(View.GONE, main.findViewById(R.id.second).getVisibility());
    }

    @Test
    public void sendRefusals() throws Exception {
        UserDetails send = gridScreen(home(), 2);
        // A uid with no record gives Invalid QR-Code; a real user is then scanned for the
        // remaining checks.
        scan(send, "NoSuchUser");
        assertEquals("Invalid QR-Code", dialog().getContentText());
        scan(send, "Brian4kOkello");
        type(send, R.id.user_reason, "Rent");
        type(send, R.id.user_amnt, "5");
        click(send, R.id.tv_updateuserdetail);
        assertEquals("Enter Amount", toast());
        assertEquals("Wrong Pin", pay(send, null, "1000", "12"));
        // 50001 exceeds the 50000 balance by 1.
        assertEquals("Insufficient Balance!", pay(send, null, "50001", "00"));
        // 49900 is under the balance, but its tier charges 200, and 49900 + 200 = 50100 exceeds
        // 50000.
        assertEquals("You don't have enough credit to transact a fee of with charges", pay(send, null, "49900", "00"));
        // No attempt reached confirm, so Brian keeps 20000.
        assertEquals("20000", field("Brian4kOkello", "balance"));
    }

    @Test
    public void chargeTiersAtTheirEdges() throws Exception {
        // High enough that no amount in the table, up to 3000001, is refused for lack of funds.
        HomeTest.update("balance", "9000000");
        MainActivity main = home();
        UserDetails send = gridScreen(main, 2);
        click(main, R.id.pay);
        // Pairs of amount and expected charge at the lowest and highest amount of each tier; 10
        // and 3000001 lie beyond both ends and must still give 0 and 1000.
        int[][] tiers = {{10, 0}, {3000001, 1000}, {100, 0}, {499, 0}, {500, 50}, {2500, 50}, {2501, 100}, {15000, 100}, {15001, 150},
                {45000, 150}, {45001, 200}, {60000, 200}, {60001, 250}, {100000, 250}, {100001, 300},
                {150000, 300}, {150001, 350}, {250000, 350}, {250001, 375}, {350000, 375}, {350001, 400},
                {500000, 400}, {500001, 750}, {1000000, 750}, {1000001, 1000}, {3000000, 1000}};
        // Each screen scans Brian once, then prices every amount without confirming, so no money
        // moves and the same balance serves every row.
        for (Activity screen : new Activity[]{send, main}) {
            scan(screen, "Brian4kOkello");
            for (int[] tier : tiers) {
                // The amount is the assertion message, so a failure names the tier edge.
                assertEquals(tier[0] + "", "You will be charged " + tier[1] + " UGX",
                        pay(screen, "Goods", String.valueOf(tier[0]), "00"));
            }
        }
    }
}
