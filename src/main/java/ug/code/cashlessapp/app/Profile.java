/*
 * Groups the signed-in user's Firebase work, with the dialogs and toasts around it, for one
 * Activity. checkUser shows a progress dialog, then looks the user up once by the ID field under
 * the users node. If found, it marks the session logged in and opens MainActivity; if not, it asks
 * the user to create a profile. credit raises a balance inside a transaction. writeFailed turns an
 * unsuccessful task into an error dialog. pDialog is shared: killDia, and so writeFailed, need
 * showDia to have run on this instance first.
 */
package ug.code.cashlessapp.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import ug.code.cashlessapp.MainActivity;
import ug.code.cashlessapp.helper.Session;
import ug.code.cashlessapp.model.User;

public class Profile {

    private Context mContext;
    private SweetAlertDialog pDialog;
    private DatabaseReference reference;
    private Session session;
    private FirebaseUser firebaseUser;
    private ProgressDialog pd;
    private StorageTask uploadTask;
    StorageReference storagePro;

    public Profile(Activity context) {
        mContext = context;
    }

    public void updateToken(String token) {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // updateToken, proPic, update and checkUser all call getUid on the current user and throw
        // if nobody is signed in. Only the token child changes here; updateChildren leaves the
        // user's other fields as they are, and the result is not awaited.
        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        HashMap<String, Object> map = new HashMap<>();
        map.put(Cashless.TOKEN, token);
        reference.updateChildren(map);
    }

    public User editProfile(final User name,final User phone,final User password,final User nin) {
        return name;
    }

    public User proPic(User user) {
        pd = new ProgressDialog(mContext);
        pd.setMessage("Creating Account...");
        pd.show();
        storagePro = FirebaseStorage.getInstance().getReference(Cashless.IMGSTO);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());

        return user;
    }

    public User update(User user, User phone){
        pd = new ProgressDialog(mContext);
        pd.setMessage("Updating Account...");
        pd.show();
        storagePro = FirebaseStorage.getInstance().getReference(Cashless.IMGSTO);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        return user;
    }

    /**
     * The dialog is kept in pDialog so killDia and the checkUser callbacks can close it, and the
     * user cannot cancel it. A second call replaces the reference, so killDia then reaches only
     * the newest dialog.
     */
    public void showDia(String message) {
        pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#ce2d4f"));
        pDialog.setTitleText(message);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void showError(String message) {
        // Error and success dialogs are built fresh and not stored, so killDia never closes them.
        new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(Cashless.FAILED)
                .setContentText(message)
                .show();
    }

    public void showSuccess(String message) {
        new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(Cashless.SUCCESS)
                .setContentText(message)
                .show();
    }

    public void checkUser() {
        showDia("Initializing.....");
        session = new Session(mContext);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB);
        // Matches the ID child against the uid rather than the node key, so a user is found only
        // if that field was written. The value is read once, and later changes bring no further
        // callback.
        reference.orderByChild(Cashless.ID).equalTo(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println(dataSnapshot);
                pDialog.dismissWithAnimation();
                if (dataSnapshot.exists()) {
                    // Login is recorded only when at least one matching record exists.
                    session.setLogin(true);
                    Intent in = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(in);
                    killDia();
                } else {
                    // With no record, the session is left untouched and the user is told to create
                    // a profile.
                    toastyI("Create Profile");
                    killDia();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError);
                pDialog.dismissWithAnimation();
                // A cancelled read closes the dialog and leaves the session as it was.
                toastyI("Cancelled");
            }
        });
    }

    /**
     * Adds the amount to the user's balance as it stands when written, in one transaction, and
     * runs then once that has been committed.
     */
    public void credit(String uid, final int amount, final String last, final Runnable then) {
        FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(uid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                // A missing balance returns the data unchanged, so the transaction credits
                // nothing. If that null came only from an empty local cache, Firebase runs the
                // handler again with the server's value.
                String current = data.child(Cashless.BAL).getValue(String.class);
                if (current == null) {
                    return Transaction.success(data);
                }
                // The balance is stored as a decimal string: "1200" with amount 300 becomes
                // "1500", and a negative amount lowers it. A non-numeric balance makes parseInt
                // throw.
                data.child(Cashless.BAL).setValue(String.valueOf(Integer.parseInt(current) + amount));
                // Written in the same transaction as the balance, so both change together.
                data.child(Cashless.LAST).setValue(last);
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                // then runs only after a commit. An aborted transaction, or one ending with an
                // error, runs nothing and shows no message.
                if (committed) {
                    then.run();
                }
            }
        });
    }

    /**
     * True when the write failed; the progress dialog is then closed and "Contact Admin" shown.
     */
    public boolean writeFailed(Task<?> task) {
        if (task.isSuccessful()) {
            return false;
        }
        killDia();
        showError("Contact Admin");
        return true;
    }

    public void killDia() {
        pDialog.dismiss();
        pDialog.onDetachedFromWindow();
    }

    public void toastyS() {
        Toasty.success(mContext, "Successful", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows "Failed" and the text, separated by a space.
     */
    public void toastyF(String message) {
        // For example, toastyF("network") shows "Failed network".
        Toasty.error(mContext, "Failed " + message, Toast.LENGTH_SHORT).show();
    }

    public void toastyI(String message) {
        Toasty.info(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
