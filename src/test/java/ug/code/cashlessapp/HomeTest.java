/*
 * Opens MainActivity as the signed-in user UID and checks what the home screen shows and opens.
 * record and update write straight to users/<UID> in the realtime database, so each test can
 * change the data the screens listen to. The assertions take a starting balance of 50000, a pin of
 * "00", name Ann Nakato and no QR code yet. Further tests cover the pin screen, the top-up sheet,
 * QR sharing, the history list, grid cell reuse and Profile's return values.
 */
package ug.code.cashlessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ug.code.cashlessapp.activity.BillsActivity;
import ug.code.cashlessapp.activity.HistoryActivity;
import ug.code.cashlessapp.activity.PinActivity;
import ug.code.cashlessapp.activity.QRCodeActivity;
import ug.code.cashlessapp.activity.TopUpActivity;
import ug.code.cashlessapp.activity.UserDetails;
import ug.code.cashlessapp.activity.WithdrawActivity;
import ug.code.cashlessapp.adapter.GridViewAdapter;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.model.User;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Host {

    static final String UID = "Ann7uQz2signedIn";

    /**
     * Points at the record directly rather than through app code, so a test can change what the
     * screens are listening to.
     */
    static DatabaseReference record() {
        return FirebaseDatabase.getInstance().getReference("users").child(UID);
    }

    /**
     * updateChildren replaces only the named field. idle then lets listeners on the record run
     * before the caller asserts.
     */
    static void update(String name, String value) {
        Map<String, Object> change = new HashMap<>();
        change.put(name, value);
        record().updateChildren(change);
        idle();
    }

    /**
     * The balance 1234567 must appear as 1,234,567, and the value of last must be shown as stored.
     */
    @Test
    public void homeIsRedrawnOnEveryChangeOfTheRecord() throws Exception {
        MainActivity main = home();
        assertEquals("Add QR Code", toast());
        update("balance", "1234567");
        update("last", "17/12/2026 \u2022 10:00:00");
        assertEquals("1,234,567", text(main, R.id.amount));
        assertEquals("17/12/2026 \u2022 10:00:00", text(main, R.id.trans));
    }

    /**
     * Typing "123" leaves the pin at "00", while "4321" is stored and closes the screen. Only
     * dialogs shown after the count was taken are checked, so a Set Pin prompt must not reappear
     * once a pin is saved.
     */
    @Test
    public void pinDialogOpensPinScreenThatStoresFourDigits() throws Exception {
        MainActivity main = home();
        assertEquals("Set Pin", dialog().getTitleText());
        confirm();
        PinActivity pin = next(main);

        type(pin, R.id.editpin, "123");
        click(pin, R.id.payingBtn);
        assertEquals("Enter a 4 digit Pin", toast());
        assertEquals("00", field(UID, "pin"));

        int dialogs = ShadowDialog.getShownDialogs().size();
        type(pin, R.id.editpin, "4321");
        click(pin, R.id.payingBtn);
        assertEquals("4321", field(UID, "pin"));
        assertEquals("Successful", toast());
        assertTrue(pin.isFinishing());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertNotEquals("Set Pin", ((cn.pedant.SweetAlert.SweetAlertDialog) shown).getTitleText());
        }
    }

    /**
     * Both top-up ways start TopUpActivity, with PAYMENT set to CARD or MM and the record's name,
     * email and balance as extras. Grid positions 1 to 3 map in order onto screens.
     */
    @Test
    public void gridOpensTopUpSheetAndTheOtherScreens() throws Exception {
        MainActivity main = home();
        GridView grid = main.findViewById(R.id.gridView);
        for (String way : new String[]{"Mobile Money", "Card"}) {
            chooseTopUp(main, way);
            Intent topUp = shadowOf(main).getNextStartedActivity();
            assertEquals(TopUpActivity.class.getName(), topUp.getComponent().getClassName());
            assertEquals(way.equals("Card") ? "CARD" : "MM", topUp.getStringExtra("PAYMENT"));
            assertEquals("Ann Nakato", topUp.getStringExtra("NAME"));
            assertEquals("ann.nakato@example.com", topUp.getStringExtra("EMAIL"));
            assertEquals("50000", topUp.getStringExtra("BAL"));
        }
        Class<?>[] screens = {WithdrawActivity.class, UserDetails.class, BillsActivity.class};
        for (int position = 1; position <= 3; position++) {
            grid.performItemClick(null, position, 0);
            assertEquals(screens[position - 1].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The first click makes a code and stores its file: URL in qrcode. The second click passes
     * that URL as the QRCODE extra, and share wraps a send intent whose EXTRA_STREAM is the same
     * URL.
     */
    @Test
    public void myQrCodeIsMadeSavedReloadedAndShared() throws Exception {
        MainActivity main = home();
        click(main, R.id.qrC);
        QRCodeActivity made = next(main);
        String url = field(UID, "qrcode");
        assertTrue(url, url.startsWith("file:"));
        made.share(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(made).getNextStartedActivity().getAction());

        click(main, R.id.qrC);
        Intent again = shadowOf(main).peekNextStartedActivity();
        assertEquals(url, again.getStringExtra("QRCODE"));
        QRCodeActivity loaded = next(main);
        loaded.share(null);
        Intent chooser = shadowOf(loaded).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /**
     * Twelve entries get sort values 1700000000 to 1700000011, and one entry of another user has a
     * higher sort but must be left out. The newest ten run from Entry 11 down to Entry 2. Odd
     * entries carry "-" and show red; Entry 10 carries "+" and shows green.
     */
    @Test
    public void historyListsTheTenNewestEntriesOfTheUser() throws Exception {
        MainActivity main = home();
        click(main, R.id.stat);
        assertEquals("You don't have any transaction", toast());

        for (int i = 0; i < 12; i++) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", "h" + i);
            entry.put("reason", "Entry " + i);
            entry.put("amount", (i % 2 == 0 ? "+" : "-") + i + ",000 UGX");
            entry.put("date", "Date: 17/12/2026");
            entry.put("user", UID);
            entry.put("sort", String.valueOf(1700000000 + i));
            FirebaseFirestore.getInstance().collection("history").document("h" + i).set(entry);
        }
        Map<String, Object> other = new HashMap<>();
        other.put("user", "Brian4kOkello");
        other.put("sort", "1800000000");
        FirebaseFirestore.getInstance().collection("history").document("other").set(other);
        update("last", "17/12/2026 \u2022 10:00:00");

        click(main, R.id.stat);
        HistoryActivity history = next(main);
        RecyclerView list = history.findViewById(R.id.recyclerview);
        assertEquals(10, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        TextView first = list.getChildAt(0).findViewById(R.id.amount);
        TextView second = list.getChildAt(1).findViewById(R.id.amount);
        assertEquals("Entry 11", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Entry 2", ((TextView) list.getChildAt(9).findViewById(R.id.title)).getText().toString());
        assertEquals(Color.parseColor("#f44336"), first.getCurrentTextColor());
        assertEquals(Color.parseColor("#43A047"), second.getCurrentTextColor());
    }

    @Test
    public void gridCellHandedBackShowsTheNewPosition() {
        MainActivity activity = org.robolectric.Robolectric.setupActivity(MainActivity.class);
        GridViewAdapter adapter = new GridViewAdapter(activity, new String[]{"Top Up", "Withdraw"},
                new int[]{R.drawable.ic_add, R.drawable.ic_withdraw});
        // The cell made for position 0 is handed back as convertView for position 1, so a reused
        // cell must be rebound to show Withdraw.
        View cell = adapter.getView(0, null, null);
        View recycled = adapter.getView(1, cell, null);
        assertEquals("Withdraw", ((TextView) recycled.findViewById(R.id.gridview_text)).getText().toString());
    }

    /**
     * editProfile and update each return the very User instance they were given.
     */
    @Test
    public void profileEditsReturnTheirUser() throws Exception {
        Profile profile = new Profile(home());
        User ann = new User();
        assertSame(ann, profile.editProfile(ann, ann, ann, ann));
        assertSame(ann, profile.update(ann, ann));
    }
}
