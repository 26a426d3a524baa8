/*
 * Sends money from the signed-in user's cashless balance to a mobile-money phone number. After
 * length checks, a PIN match and a balance check against the values loadPro keeps from the user's
 * Realtime Database node, post sends an mmpayout JSON request. On success=1, updateData lowers the
 * balance, raises the spent total, stamps the last activity, then adds a Firestore history entry
 * and opens MainActivity on a cleared task. No fee is added here, so the amount typed is the
 * amount checked, sent and recorded. The listener attached in loadPro is detached in onDestroy.
 */
package ug.code.cashlessapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ug.code.cashlessapp.MainActivity;
import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.IRetrofit;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.app.ServiceGenerator;
import ug.code.cashlessapp.model.User;

import static ug.code.cashlessapp.app.Cashless.ACTION;
import static ug.code.cashlessapp.app.Cashless.ALL;
import static ug.code.cashlessapp.app.Cashless.AMOUNT;
import static ug.code.cashlessapp.app.Cashless.BAL;
import static ug.code.cashlessapp.app.Cashless.CURRENCY;
import static ug.code.cashlessapp.app.Cashless.DATE;
import static ug.code.cashlessapp.app.Cashless.DOT;
import static ug.code.cashlessapp.app.Cashless.HISTDB;
import static ug.code.cashlessapp.app.Cashless.ID;
import static ug.code.cashlessapp.app.Cashless.LAST;
import static ug.code.cashlessapp.app.Cashless.MNY;
import static ug.code.cashlessapp.app.Cashless.PASS;
import static ug.code.cashlessapp.app.Cashless.PHONE;
import static ug.code.cashlessapp.app.Cashless.REA;
import static ug.code.cashlessapp.app.Cashless.SORT;
import static ug.code.cashlessapp.app.Cashless.SPENT;
import static ug.code.cashlessapp.app.Cashless.TRY;
import static ug.code.cashlessapp.app.Cashless.UNAME;
import static ug.code.cashlessapp.app.Cashless.USERID;
import static ug.code.cashlessapp.app.Cashless.USERSDB;
import static ug.code.cashlessapp.app.Cashless.client_ID;
import static ug.code.cashlessapp.app.Cashless.secret;

public class WithdrawActivity extends AppCompatActivity {
    Profile profileClass;
    FirebaseFirestore db;
    private EditText mPin, editID, editAmount;
    private Button payingBtn;
    /**
     * Set from the amount field only after the PIN matches; compared against balance right away.
     */
    private int amount = 0;
    /**
     * balance and spent are 0 and pinCode is null until the first snapshot, so early clicks fail
     * the PIN or balance check.
     */
    private int balance = 0;
    private int spent = 0;
    private DatabaseReference ref;
    private DatabaseReference reference;
    private FirebaseUser firebaseUser;
    private String pinCode;
    private DatabaseReference userD;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        profileClass = new Profile(this);
        db = FirebaseFirestore.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // loadPro reads firebaseUser.getUid(), so firebaseUser must be assigned first, as it is on
        // the line above.
        loadPro();

        // Built here, then rebuilt on each updateData call before it is written to.
        reference = FirebaseDatabase.getInstance().getReference().child(USERSDB)
                .child(firebaseUser.getUid());

        payingBtn = findViewById(R.id.payingBtn);
        editID = findViewById(R.id.editID);
        editAmount= findViewById(R.id.editAmount);
        mPin = findViewById(R.id.editpin);

        payingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only lengths are checked here: "100" passes and "99" fails. A phone entry needs
                // at least 9 characters. The amount text is parsed only after the PIN matches.
                if (editAmount.getText().toString().length() < 3){
                    Toasty.error(getApplicationContext(),"Enter Amount", Toast.LENGTH_SHORT).show();
                } else if (editID.getText().toString().length() < 9){
                    Toasty.error(getApplicationContext(),"Enter Phone Number", Toast.LENGTH_SHORT).show();
                } else {
                    String check = mPin.getText().toString();
                    // The PIN is checked before the amount is parsed or compared, so a wrong PIN
                    // is reported even when the balance is short.
                    if (!check.equals(pinCode)) {
                        profileClass.showError("Wrong Pin");
                    } else {
                        amount = Integer.parseInt(editAmount.getText().toString());
                        // A balance equal to the amount passes.
                        if (amount > balance){
                            profileClass.showError("TopUp Account!");
                        }else {
                            post(String.valueOf(amount), editID.getText().toString());
                        }

                    }
                }
            }
        });
    }

    /**
     * The amount travels as a string. The same string is later parsed again in updateData.
     */
    public void post(String amount, String phone) {
        profileClass.showDia("Withdrawing....");
        JsonObject json = new JsonObject();
        json.addProperty(UNAME, client_ID);
        json.addProperty(PASS, secret);
        json.addProperty(ACTION, "mmpayout");
        json.addProperty(AMOUNT, amount);
        // The currency field is CURRENCY with every space removed.
        json.addProperty(MNY, CURRENCY.replace(" ",""));
        json.addProperty(PHONE, phone);

        IRetrofit postDataToServer = ServiceGenerator.createService(IRetrofit.class, ALL);
        Call<JsonObject> postBack = postDataToServer.postRawJSON(json);
        postBack.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    JsonObject res = response.body();
                    String r = res.toString();
                    JSONObject Jobject = new JSONObject(r);
                    int success = Jobject.getInt("success");

                    if (success == 1) {
                        // The callback captures the amount and phone given to post, so the history
                        // reason names the number actually paid out.
                        updateData(amount, "Withdrew to " + phone);

                    } else {
                        profileClass.killDia();
                        String message = Jobject.getString("errormsg");
                        profileClass.showError(message);
                    }

                } catch (Exception e) {
                    // A null body or a missing "success" field ends up here, closing the dialog
                    // and showing the TRY message.
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError(TRY);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Phone should start with 256");

            }
        });
    }

    public void updateData(String amount, String reason) {

        // Example: a balance of 50000 and amount "20000" give newB 30000, and spent rises by
        // 20000.
        int newB = balance - Integer.parseInt(amount);
        int newS = spent + Integer.parseInt(amount);

        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

        reference = FirebaseDatabase.getInstance().getReference().child(USERSDB)
                .child(firebaseUser.getUid());

        Map<String, Object> updates = new HashMap<>();
        updates.put(BAL, String.valueOf(newB));
        updates.put(SPENT, String.valueOf(newS));
        updates.put(LAST, date + DOT + time);

        // A successful write also fires the loadPro listener, which refreshes the cached balance
        // and spent.
        reference.updateChildren(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The history entry is written only when writeFailed returns false.
                if (profileClass.writeFailed(task)) {
                    return;
                }
                long time = System.currentTimeMillis() / 1000;

                DecimalFormat format = new DecimalFormat("#,###,###");
                // "20000" is formatted as "20,000" and then stored as "-20,000" followed by
                // CURRENCY.
                String formattedAmount = format.format(Integer.parseInt(amount));

                String id = UUID.randomUUID().toString();
                Map<String, String> history = new HashMap<>();
                history.put(ID, id);
                history.put(REA, reason);
                history.put(AMOUNT, "-" + formattedAmount + CURRENCY);
                history.put(DATE, "Date: " + date);
                // The uid is read from FirebaseAuth again here rather than from the firebaseUser
                // field.
                history.put(USERID, FirebaseAuth.getInstance().getCurrentUser().getUid());
                history.put(SORT, String.valueOf(time));

                db.collection(HISTDB).document(id).set(history).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            profileClass.killDia();
                            // Unlike the bill screen, no success dialog is shown; the app goes
                            // straight to MainActivity with the back stack cleared.
                            Intent intent = new Intent(WithdrawActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            profileClass.killDia();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        profileClass.toastyI("Contact Admin");
                        Log.d("Failed", e.toString());
                    }
                });

            }
        });
    }

    public void loadPro() {
        userD = FirebaseDatabase.getInstance().getReference(USERSDB)
                .child(firebaseUser.getUid());

        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Ignores snapshots that arrive after the activity is destroyed but before the
                // listener is removed.
                if (isDestroyed())
                    return;

                User user = dataSnapshot.getValue(User.class);

                // The balance and spent strings must parse as integers, and pinCode is matched
                // exactly against the typed PIN.
                balance = Integer.parseInt(user.getBalance());
                spent = Integer.parseInt(user.getSpent());
                pinCode = user.getPin();

                payingBtn.setClickable(true);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the same listener instance stored by loadPro, so no further snapshots reach
        // this activity.
        userD.removeEventListener(listener);
    }
}
